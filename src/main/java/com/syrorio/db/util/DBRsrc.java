package com.syrorio.db.util;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
  DBRsrc - Class with all the resource strings used in the package.
*/

public class DBRsrc
{
  // Identifier Constants
  public static final int APP_ID_BUILDNUMBER        = 0;

  /**
   * Resource identifiers passed to getString.
   */
  public static final int DDL_GEN_NOT_FOUND         = 1;
  public static final int DML_GEN_NOT_FOUND         = 2;
  public static final int Q_GEN_NOT_FOUND           = 3;
  public static final int CONN_MGR_NOT_FOUND        = 4;

  // Helper Methods:
  public static String getString( int id )
  {
    return ( getIC().getString( id ) );
  }

  private static AgoRsrcMgr m_IC;

  public static AgoRsrcMgr getIC()
  {
    // The resource manager is created on first use and reused afterwards.
    if ( m_IC == null )
      m_IC = new AgoRsrcMgr("com/syrorio/db/util/",
                            "DBRsrc%1.123");
    return ( m_IC );
  }
}
