/*
 * Maps fixed integer message ids to text through one shared AgoRsrcMgr created on first use.
 * Callers pass a constant to getString, as OraConnection does for its debug lines and
 * OraInputStream for its closed-stream error.
 */
package com.syrorio.jdbc.oracle8;

import com.syrorio.rt.util.AgoRsrcMgr;

public class Oracle8Rsrc {
  /**
   * Ids run from 0 to 51 with no gaps or repeats. Each one is the key passed to
   * AgoRsrcMgr.getString, so a new message takes the next free value, and changing a value changes
   * which text its callers get.
   */
  public static final int ORACLE_INVALID_MAX_FIELD_SIZE                  = 0;
  public static final int ORACLE_INVALID_QUERY_TIMEOUT                   = 1;
  public static final int ORACLE_INVALID_FETCH_SIZE                      = 2;
  public static final int ORACLE_NULL_ARG                                = 3;
  public static final int ORACLE_NOT_NULL_ARG                            = 4;
  public static final int ORACLE_STMT_CLOSED                              = 5;
  public static final int ORACLE_CONN_CLOSED                              = 6;
  public static final int ORACLE_RESULTSET_CLOSED                        = 7;
  public static final int ORACLE_RESULTSET_EOF                           = 8;
  public static final int ORACLE_RESULTSET_NEEDNEXT                      = 9;
  public static final int ORACLE_RESULTSET_NOCOLUMN                      = 10;
  public static final int ORACLE_PARAMETERS_NOT_SET                      = 11;
  public static final int ORACLE_UNICODE_MUST_BE_EVEN                    = 12;
  public static final int ORACLE_READ_WRONG                              = 13;
  public static final int ORACLE_FEATURE_NOT_SUPPORTED                   = 14;
  public static final int ORACLE_CONVERSION_NOT_SUPPORTED                = 15;
  public static final int ORACLE_CONVERSION_NOT_SUPPORTED_TWO_ARGS       = 16;
  public static final int JDBC_METHOD_NOT_IMPLEMENTED                    = 17;
  public static final int ORACLE_VERSION_UNAVAILABLE                     = 18;
  public static final int ORACLE_PROBLEM_SIGN                            = 19;
  public static final int ORACLE_COLUMN_NUMBER                           = 20;
  public static final int ORACLE_COLUMN_NAME                             = 21;
  public static final int ORACLE_NULL_OBJECT_TYPE                        = 22;
  public static final int JDBC_INVALID_PARAMETER_INDEX                   = 23;
  public static final int JDBC_NON_OUT_PARAMETER_READ                    = 24;
  public static final int JDBC_CANT_REGISTER_OUT_PARAM_AFTER_EXEC        = 25;
  public static final int JDBC_PRECEDING_GET_REQUIRED                    = 26;
  public static final int ORACLE_OUT_OF_MEMEORY                          = 27;
  public static final int ORACLE_BAD_TRANSACTION_LEVEL                   = 28;
  public static final int JDBC_ATTEMPT_TO_SET_NON_INPUT_PARAMETER        = 29;
  public static final int ORACLE_UNKNOWN_PROCEDURE_OR_FUNCTION           = 30;
  public static final int JDBC_ALL_PARAMETERS_MUST_BE_DEFINED            = 31;
  /**
   * Ids 32 to 35 build OraConnection's debug output. It prints the call name, then either the
   * success text or the non-zero return code followed by the connection error text.
   */
  public static final int ORACLE_DEBUG_CALL                              = 32;
  public static final int ORACLE_DEBUG_SUCCESS                           = 33;
  public static final int ORACLE_DEBUG_NON_ZERO_RC                       = 34;
  public static final int ORACLE_DEBUG_ERROR_MSG                         = 35;
  public static final int ORACLE_DEBUG_POSITION                          = 36;
  public static final int ORACLE_DEBUG_CURROW                            = 37;
  public static final int ORACLE_DEBUG_STMT                              = 38;
  public static final int ORACLE_DEBUG_BOUND_OBJECT                      = 39;
  public static final int ORACLE_DEBUG_BOUND_STRING_TRUNCATED            = 40;
  public static final int ORACLE_DEBUG_BOUND_OBJECT_NULL                 = 41;
  public static final int ORACLE_DEBUG_OFFSET                            = 42;
  public static final int ORACLE_DEBUG_WIDTH                             = 43;
  /**
   * Text of the IOException thrown by OraInputStream.throwIfClosed.
   */
  public static final int ORACLE_STREAM_CLOSED                           = 44;
  public static final int ORACLE_LONG_BEFORE_LOB                         = 45;
  public static final int ORACLE_DATE_LIMITATION                         = 46;
  public static final int BATCH_UPDATE_ON                                = 47;
  public static final int BATCH_UPDATE_MIX                               = 48;
  public static final int ESCAPE_PROCESSING_NOTSET                       = 49;
  public static final int NOT_CONVERTED                                  = 50;
  public static final int NEGATIVE_PARAMETER                             = 51; 
  /**
   * Null until the first getIC call, then reused by every later lookup.
   */
  private static AgoRsrcMgr m_IC = null;
  
  public static String getString(int id) {
    // Each lookup goes through getIC, so the first message request also creates the manager.
    return getIC().getString(id);
  }

  public static AgoRsrcMgr getIC() {
    if (null == m_IC)
    {
      // Built from the package resource path and the name string exactly as given. Later calls
      // return this same instance.
      m_IC = new AgoRsrcMgr("com/syrorio/jdbc/oracle8/", "Oracle8Rsrc%1.123");
    }
    return m_IC;
  }
}
