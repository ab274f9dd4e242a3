package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Messages of the EJB container; each number is a key of EJBRsrc.properties.
 */
public class EJBRsrc
{
  public static final int TX_CONTEXT_NOT_REGISTERED = 20;
  public static final int HOME_ALREADY_BOUND        = 59;

  private static AgoRsrcMgr m_IC;

  public static String getString(int id)
  {
    return getIC().getString(id);
  }

  public static AgoRsrcMgr getIC()
  {
    if (null == m_IC) {
      m_IC = new AgoRsrcMgr("com/syrorio/srv/ejb/", "EJBRsrc%1.123");
    }
    return m_IC;
  }
}
