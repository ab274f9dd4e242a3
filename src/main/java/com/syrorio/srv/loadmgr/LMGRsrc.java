/*
 * Hands out one resource manager for this package, created by the first getIC call and returned on
 * later calls.
 */
package com.syrorio.srv.loadmgr;

import com.syrorio.rt.util.AgoRsrcMgr;

public class LMGRsrc
{
  private static AgoRsrcMgr m_IC = null;

  public static AgoRsrcMgr getIC()
  {
    if (null == m_IC) m_IC = new AgoRsrcMgr("com/syrorio/srv/loadmgr/", "LMGRsrc%1.123");
    return m_IC;
  }
}
