/*
 * An AgoException subclass that only passes a message string up.
 */
package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgoException;

public class AgSMTPProtocolException extends AgoException {
  public AgSMTPProtocolException(String string) {
    super(string);
  }
}
