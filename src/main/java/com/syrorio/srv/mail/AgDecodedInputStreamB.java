package com.syrorio.srv.mail;

import java.io.InputStream;

/**
 * 
 * AgDecodedInputStreamB
 *
 * Identical to the base64 decoder.
 * 
 */

public class AgDecodedInputStreamB extends AgDecodedInputStreamBase64 {

  /**
   * Decodes exactly as the base64 stream; this class adds nothing.
   */
  public AgDecodedInputStreamB(InputStream in) {
    super(in);
  }

}
