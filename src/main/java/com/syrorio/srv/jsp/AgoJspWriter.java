/*
 * Collects a JSP page's output in a StringBuffer and passes it on to the response's writer. Every
 * print and println becomes a write of the value's string form, and write(char[],int,int) decides
 * between buffering, flushing and writing straight through.
 */
package com.syrorio.srv.jsp;

import java.io.IOException;
import java.io.Writer;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * A page's output: buffered up to the page's buffer size, then written to the
 * response (automatically when autoflush is on, otherwise an overflow is an error).
 * The response's writer is taken only when the first output goes out, so that a
 * page that forwards before flushing leaves the response untouched.
 */
public class AgoJspWriter extends JspWriter
{
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  private ServletResponse m_response;
  private Writer m_out;
  /**
   * Holds output not yet sent; with NO_BUFFER it stays empty because writes bypass it.
   */
  private StringBuffer m_buffer = new StringBuffer();
  private boolean m_closed;

  AgoJspWriter(ServletResponse response, int bufferSize, boolean autoFlush)
  {
    // DEFAULT_BUFFER takes the response's own buffer size; any other value is used as given.
    super(bufferSize == DEFAULT_BUFFER ? response.getBufferSize() : bufferSize, autoFlush);
    m_response = response;
  }

  public void write(char[] cbuf, int off, int len) throws IOException
  {
    if (m_closed)
      throw new IOException("the page's output is closed");
    // Unbuffered: each write goes to the response at once.
    if (bufferSize == NO_BUFFER) {
      writeOut(new String(cbuf, off, len));
      return;
    }
    // Example with bufferSize 8 and 5 chars held: writing 4 more makes 9, so the 5 are flushed and
    // the 4 buffered; writing 10 flushes and then sends the 10 directly, since they could never
    // fit.
    if (m_buffer.length() + len > bufferSize) {
      if (!autoFlush)
        throw new IOException("the page's output buffer overflowed");
      flushBuffer();
      if (len > bufferSize) {
        writeOut(new String(cbuf, off, len));
        return;
      }
    }
    m_buffer.append(cbuf, off, len);
  }

  private void writeOut(String s) throws IOException
  {
    // The response's writer is taken lazily here; a non-null m_out is what clear() reads as output
    // having gone out.
    if (null == m_out)
      m_out = m_response.getWriter();
    m_out.write(s);
  }

  private void flushBuffer() throws IOException
  {
    if (m_buffer.length() > 0) {
      writeOut(m_buffer.toString());
      m_buffer.setLength(0);
    }
  }

  /**
   * Each print and println funnels into write, so all output obeys the same buffer limits;
   * print(String) of null writes the text null.
   */
  public void newLine() throws IOException      { write(LINE_SEPARATOR); }
  public void print(boolean b) throws IOException { write(String.valueOf(b)); }
  public void print(char c) throws IOException    { write(String.valueOf(c)); }
  public void print(int i) throws IOException     { write(String.valueOf(i)); }
  public void print(long l) throws IOException    { write(String.valueOf(l)); }
  public void print(float f) throws IOException   { write(String.valueOf(f)); }
  public void print(double d) throws IOException  { write(String.valueOf(d)); }
  public void print(char[] s) throws IOException  { write(s); }
  public void print(String s) throws IOException  { write(String.valueOf(s)); }
  public void print(Object o) throws IOException  { write(String.valueOf(o)); }
  public void println() throws IOException          { newLine(); }
  public void println(boolean b) throws IOException { print(b); newLine(); }
  public void println(char c) throws IOException    { print(c); newLine(); }
  public void println(int i) throws IOException     { print(i); newLine(); }
  public void println(long l) throws IOException    { print(l); newLine(); }
  public void println(float f) throws IOException   { print(f); newLine(); }
  public void println(double d) throws IOException  { print(d); newLine(); }
  public void println(char[] s) throws IOException  { print(s); newLine(); }
  public void println(String s) throws IOException  { print(s); newLine(); }
  public void println(Object o) throws IOException  { print(o); newLine(); }

  /** Discards the buffer; once output went to the client, that can no longer be done. */
  public void clear() throws IOException
  {
    if (null != m_out)
      throw new IOException("the page's output was already flushed");
    m_buffer.setLength(0);
  }

  /**
   * Unlike clear(), this discards the buffer even after earlier output was flushed.
   */
  public void clearBuffer() throws IOException
  {
    m_buffer.setLength(0);
  }

  public void flush() throws IOException
  {
    flushBuffer();
    if (null != m_out)
      m_out.flush();
  }

  public void close() throws IOException
  {
    // A second close does nothing; after close, write throws.
    if (!m_closed) {
      flush();
      m_closed = true;
    }
  }

  public int getRemaining()
  {
    // For example, bufferSize 8192 with 100 chars buffered leaves 8092; unbuffered reports 0.
    return bufferSize == NO_BUFFER ? 0 : bufferSize - m_buffer.length();
  }
}
