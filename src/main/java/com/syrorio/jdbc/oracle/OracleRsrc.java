/*
 * Integer message ids for the driver's localized error and debug text, resolved through one lazily
 * created resource manager. A caller passes an id to getString, as OraTypeMgr does with
 * ORACLE_CONVERSION_NOT_SUPPORTED when a conversion fails, and the id goes unchanged to that
 * manager.
 */
package com.syrorio.jdbc.oracle;

import com.syrorio.rt.util.AgoRsrcMgr;

public class OracleRsrc {

  public static final int ORACLE_NULL_ARG                                = 0;
  public static final int ORACLE_NOT_NULL_ARG                            = 1;
  public static final int ORACLE_STMT_CLOSED                             = 2;
  public static final int ORACLE_CONN_CLOSED                             = 3;
  public static final int ORACLE_RESULTSET_CLOSED                        = 4;
  public static final int ORACLE_RESULTSET_EOF                           = 5;
  public static final int ORACLE_RESULTSET_NEEDNEXT                      = 6;
  public static final int ORACLE_RESULTSET_NOCOLUMN                      = 7;
  public static final int ORACLE_UNICODE_MUST_BE_EVEN                    = 8;
  public static final int ORACLE_READ_WRONG                              = 9;
  public static final int ORACLE_FEATURE_NOT_SUPPORTED                   = 10;
  public static final int ORACLE_CONVERSION_NOT_SUPPORTED                = 11;
  public static final int JDBC_METHOD_NOT_IMPLEMENTED                    = 12;
  public static final int ORACLE_VERSION_UNAVAILABLE                     = 13;
  public static final int ORACLE_PROBLEM_SIGN                            = 14;
  public static final int ORACLE_COLUMN_NUMBER                           = 15;
  public static final int ORACLE_COLUMN_NAME                             = 16;
  public static final int ORACLE_NULL_OBJECT_TYPE                        = 17;
  public static final int JDBC_INVALID_STORED_PROCEDURE_INVOCATION       = 18;
  public static final int JDBC_INVALID_PARAMETER_INDEX                   = 19;
  public static final int JDBC_NON_OUT_PARAMETER_READ                    = 20;
  public static final int JDBC_CANT_REGISTER_OUT_PARAM_AFTER_EXEC        = 21;
  public static final int JDBC_PRECEDING_GET_REQUIRED                    = 22;
  public static final int ORACLE_OUT_OF_MEMEORY                          = 23;
  public static final int ORACLE_BAD_TRANSACTION_LEVEL                   = 24;
  public static final int JDBC_ATTEMPT_TO_SET_NON_INPUT_PARAMETER        = 25;
  public static final int ORACLE_UNKNOWN_PROCEDURE_OR_FUNCTION           = 26;
  public static final int JDBC_ALL_PARAMETERS_MUST_BE_DEFINED            = 27;
  public static final int ORACLE_DEBUG_CALL                              = 28;
  public static final int ORACLE_DEBUG_SUCCESS                           = 29;
  public static final int ORACLE_DEBUG_NON_ZERO_RC                       = 30;
  public static final int ORACLE_DEBUG_ERROR_MSG                         = 31;
  public static final int ORACLE_DEBUG_POSITION                          = 32;
  public static final int ORACLE_DEBUG_CURROW                            = 33;
  public static final int ORACLE_DEBUG_STMT                              = 34;
  public static final int ORACLE_DEBUG_BOUND_OBJECT                      = 35;
  public static final int ORACLE_DEBUG_BOUND_STRING_TRUNCATED            = 36;
  public static final int ORACLE_DEBUG_BOUND_OBJECT_NULL                 = 37;
  public static final int ORACLE_DEBUG_OFFSET                            = 38;
  public static final int ORACLE_DEBUG_WIDTH                             = 39;
  public static final int ORACLE_STREAM_CLOSED                           = 40;
  public static final int ORACLE_DATE_LIMITATION                         = 41;
  public static final int ORACLE_NLS_ACCESS_RESTRICTION                  = 42;

  /**
   * Created on the first getIC call and reused for every lookup afterwards.
   */
  private static com.syrorio.rt.util.AgoRsrcMgr m_IC;

  /**
   * The first call creates the manager through getIC.
   */
  public static String getString(int id) {
    return getIC().getString(id);
  }

  public static AgoRsrcMgr getIC() {
    // Built once from the package resource path and the bundle name string exactly as written.
    if (null == m_IC)
      m_IC = new AgoRsrcMgr("com/syrorio/jdbc/oracle/", "OracleRsrc%1.123");
    return m_IC;
  }
}
