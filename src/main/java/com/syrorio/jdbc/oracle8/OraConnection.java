package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Java side of one native connection. m_conn is the native handle: 0 after construction means
 * setup failed, and -1 means close() was called.
 */
public final class OraConnection 
{
  /*
   * Member value to determine if the oraProcessInitialize function has been called yet
   */
  private static boolean m_processInitialized = false;
  /*
   * Mutex to create a critical section within that will prevent multiple 
   * clients from calling oraProcessInitialize more than once per process run.
   */
  private static Object m_classLockObject = new Object();
  /*
   * synchronization object used to serialize multi-threaded access to a single connection
   */
  private Object m_lockObject;

  private String m_user = null;
  
  protected int m_lrc;
  protected int m_lnativeerror;
  protected int     m_conn;
  protected String  m_codeset;
  protected String  m_encoding;
  protected int m_codesetType;
  protected boolean m_debug;
  protected boolean m_autoCommit;
  private static final String STR_EMPTY_STR           = "";
  private static final String STR_DEBUG_ORAPROCINIT   = "oraProcessInitialize";
  private static final String STR_DEBUG_ORACOMMIT     = "oraCommit";
  private static final String STR_DEBUG_ORACANCEL     = "oraCancel";
  private static final String STR_DEBUG_ORALOGIN      = "oraLogin";
  private static final String STR_DEBUG_ORALOGOUT     = "oraLogout";
  private static final String STR_DEBUG_ORAROLLBACK   = "oraRollback";
  
  public static final int PLSQL_CURSOR_ONLY = 1000;
  public static final int PLSQL_CURSOR_MIX  = 1001;
  public static final int PLSQL_NO_CURSOR   = 1002;
  public static final int PLSQL_CURSOR_UNKNOWN = 1003;
  //********************************************************************
  /*
   * one time initialization of the native access libraries
   */
  private boolean OraProcessInitialize() throws SQLException {
    return debug_return (STR_DEBUG_ORAPROCINIT,   oraProcessInitialize());
  }
  private native boolean oraProcessInitialize();
  //********************************************************************
  public int getCodesetType() {
    return m_codesetType;
  }
  public int getConnectionHandle() {
    return m_conn;
  }
  public Object getConnectionLockObject() {
    return m_lockObject;
  }
  //********************************************************************
  /*
   * constructor - we use the provided connection synchronization object lock
   */
  public OraConnection (Object connectionLock) throws SQLException
  {
    /*
     * the constructor of an object is not required to
     * be synchronized, but this prevents multiple getConnection() callers
     * from interfering with the initialization of the m_processInitialized value.
     */
    m_lockObject = connectionLock;
    // This class-wide lock makes the one-time process initialization run once, even when
    // connections are created concurrently. oraConnectionInit also runs under it, so native
    // connection setup is serialized across all connections.
    synchronized (m_classLockObject) 
    {
      // The flag is set only after OraProcessInitialize succeeds, so a failed initialization
      // is attempted again by the next connection.
      if (false == m_processInitialized)
      {
        if (OraProcessInitialize())
          throw new SQLException ("Could not initialize Oracle8 native layer");
        m_processInitialized = true;
      }

      oraConnectionInit();
    }// end synchronized
    
    // A zero handle here means native setup produced no connection. The debug flag is copied from
    // Driver only on success.
    if (0 == m_conn)
      throw new SQLException ("Could not create internal Oracle8 Login instance");
    else
      m_debug = Driver.m_debug;
  }
  private native void oraConnectionInit();
  //********************************************************************
  /* Switches the native connection into or out of auto commit mode.
   * In non auto commit mode, the commit() method must be called
   * explicitly to ensure database consistency.
   *
   * autoCommit   true to enable autocommit mode
   *              false to disable autocommit mode
   * returns      the result of the native call
   */
  public final boolean autoCommit (boolean autoCommit)
  {
    // The flag is stored only when the native call succeeds, and the native result is returned.
    boolean result = oraAutocommit (autoCommit);
    if (!result)
      m_autoCommit = autoCommit;
    
    return result;    
  }
  private native boolean oraAutocommit (boolean autoCommit);
  //********************************************************************
  public final boolean commit()
  {
    return debug_return (STR_DEBUG_ORACOMMIT, oraCommit());
  }
  private native boolean oraCommit();
  //********************************************************************
  public final boolean cancel()
  {
    return debug_return (STR_DEBUG_ORACANCEL, oraCancel());
  }
  private native boolean oraCancel();
  //********************************************************************
  public void close()
  {
    // A connection still logged in (m_user set by login, cleared by logout) is logged out first.
    // The handle then becomes -1, the value logout() checks for; it is distinct from 0, which the
    // constructor treats as a failed setup.
    if (null != m_user)
      logout();
    m_conn = -1;
  }
  //********************************************************************
  /*
   * finalize closes the connection, logging it out if still logged in
   */
  public void finalize()
  {
    // Errors from super.finalize are swallowed so that close() still runs.
    try
    {
      super.finalize();
    }
    catch (Throwable value)
    {
    }
    
    close();
  }
  //********************************************************************
	public final SQLWarning getWarnings()
  {
    return null;
  }
  private native String oraGetWarning();
  //********************************************************************
	public final void clearWarnings()
  {
  }
  private native void oraClearWarning();
  //********************************************************************
	public final SQLException getException()
  {
    // The message text comes from the native layer. m_lnativeerror becomes the vendor code, and no
    // SQLState is given.
    String err = oraGetConnectionError();
    return new SQLException(err, (String)null, m_lnativeerror);
  }
  private native String oraGetConnectionError();
  //********************************************************************
	public final boolean login(String user, String password, String server) 
  {
    // The user name is recorded before the login attempt, so getUser returns it even when oraLogin
    // fails.
    m_user = user;
    return debug_return (STR_DEBUG_ORALOGIN, oraLogin(user, password, server));
  }
  public String getUser()
  {
    return m_user;
  }
  private native boolean oraLogin(String user, String password, String server);
  //********************************************************************
	public final boolean logout()
  {
    // On a closed connection, logout returns false without a native call and leaves m_user as it
    // was.
    if ((-1 == m_conn))
    {
      return false;
    }
    m_user = null;
    return debug_return (STR_DEBUG_ORALOGOUT, oraLogout());
  }
  private native boolean oraLogout();
  //********************************************************************
	public final boolean rollback()
  {
    return debug_return (STR_DEBUG_ORAROLLBACK, oraRollback());
  }
  private native boolean oraRollback();
  //********************************************************************
  void setBigDecimalSizeInBytes(int len)
  {
    oraSetBigDecimalSizeInBytes(len);
  }
  private native void oraSetBigDecimalSizeInBytes(int len);
  //********************************************************************
  public final int plSqlCallReturnsResultSet(String procOrFuncName, int parameterCount)
  {
    return oraCallReturnsCursor (procOrFuncName, parameterCount);
  }
  private native int oraCallReturnsCursor(String procOrFuncName, int parameterCount);
  //********************************************************************
  private boolean debug_return (String function, boolean bReturn)
  {
    if (m_debug)
    {                                     
      System.out.println ("");
      System.out.println (Oracle8Rsrc.getString(Oracle8Rsrc.ORACLE_DEBUG_CALL) + function);
      
      if (0 == m_lrc)
        System.out.println (Oracle8Rsrc.getString(Oracle8Rsrc.ORACLE_DEBUG_SUCCESS));
      else
      {
        System.out.println (Oracle8Rsrc.getString(Oracle8Rsrc.ORACLE_DEBUG_NON_ZERO_RC) + m_lrc);
        System.out.println (Oracle8Rsrc.getString(Oracle8Rsrc.ORACLE_DEBUG_ERROR_MSG) + oraGetConnectionError());
      }
    }
    
    return bReturn;                     
  }
}
