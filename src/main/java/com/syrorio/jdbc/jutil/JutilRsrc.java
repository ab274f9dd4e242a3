/*
 * Gives static access to this package's resource strings through one lazily created AgoRsrcMgr,
 * which getString queries by integer key.
 */
package com.syrorio.jdbc.jutil;

import com.syrorio.rt.util.AgoRsrcMgr;

public class JutilRsrc 
{
  public static final int JDBC_INVALID_STORED_PROCEDURE_INVOCATION
    = 0;

  private static AgoRsrcMgr m_IC; // The one InternalizationContext

  // Access methods
  public static String getString(int i) 
  {
    return getIC().getString(i);
  }

  // IC view accessor
  public static AgoRsrcMgr getIC()
  {
    if (null == m_IC)
    {
      m_IC = new AgoRsrcMgr("com/syrorio/jdbc/jutil/","JutilRsrc%1.123");
    }
    return m_IC;
  }
}
