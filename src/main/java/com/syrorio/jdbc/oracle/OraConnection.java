package com.syrorio.jdbc.oracle;

import java.sql.SQLException;
import java.util.Vector;

/*
* This class provides connection management to/from Oracle through
* native calls. The native pointer structures are pooled and reused
* by later instances once a connection has been finalized.
*/
public final class OraConnection
{
	/**
	 * Pool of native pointer structures shared by every instance. The first constructor creates
	 * it, and finalize adds structures back to it.
	 */
	private static Vector m_nativePtrs;

	private OraNativePtrs m_onps;
	protected int m_lrc; 
 	protected int m_conn; 
	protected String m_codeset;
	protected String m_encoding;
	protected int m_codesetType; 
	protected boolean m_debug;

	/**
	* Initialise an OraConnection instance.
	*
	* Reuses a pooled native pointer structure if one is available,
	* otherwise asks the native code for a new one.
	*/
    public OraConnection () throws SQLException 
    	{
		if (null == m_nativePtrs)
			m_nativePtrs = new Vector ();
	
		// Only an empty pool calls into native code. Otherwise the structure at index 0 is taken
		// and removed, so no two live instances hold the same one.
		if (m_nativePtrs.size () == 0)
			m_onps = (OraNativePtrs) oraConnectionInit ();
		else
			{
		    m_onps = (OraNativePtrs) m_nativePtrs.elementAt (0);
		    m_nativePtrs.removeElementAt (0);
			}
			
	    // m_conn is copied from the structure. finalize sets it to -1 to mark an instance whose
	    // structure has gone back to the pool.
	    m_conn = m_onps.m_conn;
	    m_debug = Driver.m_debug;
    	}
    
    private synchronized native Object oraConnectionInit ();
		
	/*
	* Instruct the environment to AutoCommit every statement?
	* 
	* autoCommit:	true is yes. false is no
	*/
    public final boolean autoCommit (boolean autoCommit)
    	{
		return debug_return ("oraAutocommit", oraAutocommit (autoCommit));
   		}

    private synchronized native boolean oraAutocommit (boolean autoCommit);
    
	/*
	* Commit
	*/
    public final boolean commit ()
    	{
		return debug_return ("oraCommit", oraCommit ());
    	}

    private synchronized native boolean oraCommit ();

    public final boolean cancel ()
    	{
		return debug_return ("oraCancel", oraCancel ());
    	}

    private synchronized native boolean oraCancel ();     	
    
	/*
    * Return the native pointer structure to the pool
    */
    public void finalize ()
    	{
    	try {
		    super.finalize ();
    		}
    	catch (Throwable t)
    		{
    		}
    	// The -1 check keeps a second finalize call from adding the same structure to the pool
    	// twice.
    	if (-1 == m_conn)
    		return;
		m_nativePtrs.addElement (m_onps);
		m_conn = -1;
    	}
    	
	/*
    * return SQLException generated during the native call.
    *
    * Return:	SQLException
    */
    public final SQLException getException ()
    	{
    	// Message and vendor code come from the native error state of this connection. SQLState is
    	// always null.
    	return new SQLException (oraGetConnectionError (), null, oraGetConnectionCode ());
    	}

    private synchronized native String oraGetConnectionError ();
	private synchronized native int oraGetConnectionCode ();
    
    /**
  	* Login to Oracle.
	*
	* user: 	User name
	*
	* password: Password
	*
	* server: 	Database name
	*/
    public final boolean login (String user, String password, String server)
    	{
		return (debug_return ("oraLogin", oraLogin (user, password, server)));
    	}

    private synchronized native boolean oraLogin (String user, String password, String server);

    /**
  	* Logout from Oracle.
	*/
    public final boolean logout ()
    	{
    	// After finalize has set m_conn to -1, logout returns false without calling native code.
    	if (-1 == m_conn)
    		return false;
   		return debug_return ("oraLogout", oraLogout ());
   		}

    private synchronized native boolean oraLogout ();

	/*
	* Rollback
	*/
    public final boolean rollback ()
    	{
		return debug_return ("oraRollback", oraRollback ());
    	}
    
    private synchronized native boolean oraRollback ();

	/*
	* Determine whether a pl/sql call returns cursors
	*
	* procOrFuncName:	pl/sql proc/func name
	* parameterCount:	number of parameters
	* Return:	one of the PLSQL_* constants
	*/
    public final int plSqlCallReturnsResultSet (String procOrFuncName, int parameterCount)
    	{
		return (oraCallReturnsCursor (procOrFuncName, parameterCount));
    	}

    private synchronized native int oraCallReturnsCursor (String procOrFuncName, int parameterCount);
    
   	/*******************************************************************
   	* Debug Methods
   	*******************************************************************/

    // Displays the result of the native call and any error message
    // generated, and passes the return value through
    private boolean debug_return (String method, boolean bReturn)
	    {
    	if (m_debug) 
	    	{	    	
    		System.out.println ("");
	    	System.out.println (OracleRsrc.getString (28) + method);
	    	// A zero m_lrc prints the no-error line. Any other value prints the code and the
	    	// native error text.
	    	if (m_lrc == 0)
	    		System.out.println (OracleRsrc.getString (29));
	    	else	    	
	    		{
		    	System.out.println (OracleRsrc.getString (30) + m_lrc);
		    	System.out.println (OracleRsrc.getString (31) + oraGetConnectionError ());
		    	}
	    	}
    	return (bReturn);
    	}


	/**
	 * Values returned by plSqlCallReturnsResultSet.
	 */
	public static final int PLSQL_CURSOR_ONLY	= 1000;
	public static final int PLSQL_CURSOR_MIX	= 1001;
	public static final int PLSQL_NO_CURSOR		= 1002;
	public static final int PLSQL_CURSOR_UNKNOWN= 1003;
    }
