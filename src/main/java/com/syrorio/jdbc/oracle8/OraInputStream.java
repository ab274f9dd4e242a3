package com.syrorio.jdbc.oracle8;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract base class for smart Streams. Provides a method to throw an
 * exception if the stream is closed and declares a flush method.
 */
public abstract class OraInputStream extends InputStream 
{
  /**
   * Flag that gets set when the stream is closed.
   */
  protected boolean m_closed = false;
  
  //************************************************************************************
  protected abstract void flush();

  //************************************************************************************
  protected void throwIfClosed() throws IOException 
  {
    // Subclasses call this before each operation, so any use after close fails with an IOException
    // carrying the localized closed-stream message.
    if (m_closed) 
    {
      throw new IOException(Oracle8Rsrc.getString(Oracle8Rsrc.ORACLE_STREAM_CLOSED));
    }
  }
}
