package com.syrorio.srv.busobj;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * The servlet input stream of a request event: it reads the body of the request from the
 * request's own input stream.
 */
class AgoServletInputStream extends ServletInputStream
{
  private final InputStream m_in;

  AgoServletInputStream(InputStream in)
  {
    m_in = in;
  }

  public int read() throws IOException
  {
    return m_in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    return m_in.read(b, off, len);
  }

  public int available() throws IOException
  {
    return m_in.available();
  }

  public void close() throws IOException
  {
    m_in.close();
  }
}
