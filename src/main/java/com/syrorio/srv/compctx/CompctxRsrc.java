/*
 * Turns the integer message IDs used in this package into text through an AgoRsrcMgr. The manager
 * is created on the first getIC call, and getString delegates to it.
 */
package com.syrorio.srv.compctx;

import com.syrorio.rt.util.AgoRsrcMgr;

public class CompctxRsrc
{
  public static final int RESREF_INFO_NOT_SPECIFIED           = 0;
  public static final int RESENVREF_INFO_NOT_SPECIFIED        = 1;
  public static final int RESREF_TYPE_INCORRECT               = 2;
  public static final int RESENVREF_TYPE_INCORRECT            = 3;
  public static final int CONTEXT_DESTROYED                   = 4;
  
  private static AgoRsrcMgr m_IC;
  
  public static String getString(int id)
  {
    return getIC().getString(id);    
  }
  
  public static AgoRsrcMgr getIC() 
  {
    if (null == m_IC) {
      m_IC = new AgoRsrcMgr("com/syrorio/srv/compctx/","CompctxRsrc%1.123");
    }
    return m_IC;
  }
}
