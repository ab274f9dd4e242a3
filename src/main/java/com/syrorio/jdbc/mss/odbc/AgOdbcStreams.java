/*
 * Holds stream-related state: a caller's InputStream with its stated length, a separate
 * AgOdbcInputStream, type and length values, a stream type and an output flag. Setters only store
 * values and getters return them. The two setInputStream overloads fill different fields, and
 * closeInputStream touches only the AgOdbcInputStream one.
 */
package com.syrorio.jdbc.mss.odbc;

import java.io.InputStream;

public class AgOdbcStreams extends AgOdbcObject {

  protected int m_paramInputStreamLen;
  protected InputStream m_paramInputStream; 
  protected AgOdbcInputStream m_inputStream;
  /**
   * Both type fields stay 9999 until a setter replaces them.
   */
  protected int m_coltype = 9999;
  protected int m_collen;
  protected int m_sqlType = 9999;
  protected int m_streamType;
  protected boolean m_outputParameter;
  
  public AgOdbcStreams() {
    // getLength returns -1 until setLength stores a value.
    m_collen = -1;  
  }

  public void initialize() {
  }
  public int getInputStreamLen () {
    return m_paramInputStreamLen;
  }
  public InputStream getInputStream () {
    return m_paramInputStream;
  }
  public void setInputStream (InputStream is, int len) {
    m_paramInputStream = is;
    m_paramInputStreamLen = len;
  }
  public void setInputStream (AgOdbcInputStream is) {
    m_inputStream = is;
  }
  public void closeInputStream () {
    if (m_inputStream != null) {
      // Invalidate before dropping the reference; a repeated call does nothing once the field is
      // null.
      m_inputStream.invalidate();
      m_inputStream = null;
    }
  }
  
  public int getType () {
    return m_coltype;
  }
  public void setType (int type) {
    m_coltype = type;
  }
  
  public int getLength () {
    return m_collen;
  }
  public void setLength (int len) {
    m_collen = len;
  }
  
  public int getSqlType () {
    return m_sqlType;
  }
  public void setSqlType (int sqltype) {
		m_sqlType = sqltype;
	}
	
	public boolean isOutputParameter() {
		return m_outputParameter;
	}
	
	public int getStreamType() {
		return m_streamType;
	}
	
	public void setStreamType(int stream_type) {
		m_streamType = stream_type;
	}
	
	public void setOutputParameter(boolean bOutput) {
		m_outputParameter = bOutput;
	}
	
}
