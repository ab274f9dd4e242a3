package com.syrorio.srv.resourcepool.trans;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Resources class for all transactional classes in
 * the resource pool package.
 */
public class TxPoolRsrc {
  /**
   * Transaction was marked rollback-only.
   */
  public static final int TX_ROLLBACK_ONLY = 0;
  /**
   * Transaction was marked rollback-only when a user transaction was started.
   */
  public static final int UTX_START_ROLLBACK_ONLY = 1;
  /**
   * Resource to be enlisted to a tx is already enlisted.
   */
  public static final int INTERNAL_ERR_XAPROTO_ENLIST = 2;
  /**
   * Resource to be delisted from a tx was not previously enlisted.
   */
  public static final int INTERNAL_ERR_XAPROTO_DELIST = 3;
  
  /**
   * Built lazily on the first getIC call.
   */
  private static AgoRsrcMgr m_IC;

  /**
   * id is one of the constants above; the text comes from the shared resource manager, which is
   * created on first use.
   */
  public static String getString (int id)
  {
    return getIC().getString(id);
  }
  
  public static AgoRsrcMgr getIC ()
  {
    // no need to sync because if 2 instances are created, only one is used
    if (null == m_IC)
      m_IC = new AgoRsrcMgr ("com/syrorio/srv/resourcepool/trans/", "TxPoolRsrc%1.123");
    return m_IC;
  }  
  
}
