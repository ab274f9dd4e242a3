package com.syrorio.jdbc.oracle;

import com.syrorio.rt.util.AGC;

import java.io.File;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This is an instantiation of the SSSW Oracle
 * JDBC driver.
 */

public final class Driver implements java.sql.Driver
{
    /**
     * Set once the library loads and initialises, so later connects skip loading. A failed load leaves it false
     * and the next connect retries.
     */
    private static boolean m_nativeLoaded = false;
    static Object m_lockObject = new Object();

    protected static boolean m_debug = false;

    /**
     * Matched case-insensitively. The rest of the URL is the server, e.g. "jdbc:sssw:oracle:ORCL"
     * gives "ORCL".
     */
    private static String OUR_URL_PREFIX = "jdbc:sssw:oracle:";
    private static int OUR_URL_PREFIX_LENGTH = OUR_URL_PREFIX.length();

    private static String OUR_DLL_RNI_NAME = "agora_rni";
    private static String OUR_DLL_JNI_NAME = "agora_jni";

/**
 * This static code is called when the driver is loaded.
 */
static
{
        try
    {
            //register ourselves
  		DriverManager.registerDriver(new Driver());
	}
    catch(SQLException x)
    {
         DriverManager.println("Cannot load Driver: "
            + x.getClass().getName() + " " + x.getMessage()); 
    }

    try
    {
        // Debug output is enabled when this file exists

   	File dbg = new File("debug.ora");
        
    	// The file is looked up relative to the working directory.
    	if(dbg.exists())
            m_debug = true;

    } catch(Exception e) { /* Ignore if we can't */ }
}


    /**
     * Accepts URLs that start with our URL prefix.
     */
public final boolean acceptsURL(String url)
    throws SQLException
{
    // The bare prefix alone is rejected; at least one server character must follow.
    if(url.length() <= OUR_URL_PREFIX_LENGTH )
        return false;
    String prefix = url.substring(0, OUR_URL_PREFIX_LENGTH);

    if ( ! prefix.equalsIgnoreCase(OUR_URL_PREFIX) )
    {
        return false;
    }
    else
    {
        return true;
    }
}

    /**
     * Loads the native library and creates a connection to the server.
     * Exceptions raised while loading the library are rethrown as
     * SQLException.
     */
public final java.sql.Connection connect(String url, Properties props)
    throws SQLException
{
    Connection  conn = null;
	String		dllname = null;
	String		codeset = null;

    // Another driver's URL is not ours: no library is loaded for it.
    if (! acceptsURL(url))
        return null;

    synchronized(m_lockObject)
    {
    if(! m_nativeLoaded)
    {
       try
       {
			dllname = AGC.isMSVM ? OUR_DLL_RNI_NAME : OUR_DLL_JNI_NAME;

			System.loadLibrary( dllname );

			AGC.initFromApplication( null, null, null );

			m_nativeLoaded = true;
	   }
	   catch(Exception | UnsatisfiedLinkError e)
       {
		   // Only the message survives; the original exception type is lost.
		   throw new SQLException(e.getMessage());
	   }
    }

        conn = new Connection(url);

		// Returning null tells DriverManager the URL belongs to another driver.
		if (url.length() <= OUR_URL_PREFIX_LENGTH )
			return null;

		String prefix = url.substring(0, OUR_URL_PREFIX_LENGTH);

		if ( ! prefix.equalsIgnoreCase(OUR_URL_PREFIX) )
			return null;

		String server= url.substring(OUR_URL_PREFIX_LENGTH, url.length());

        if(conn.m_oraconn.login(props.getProperty("user"),
                props.getProperty("password"), (String)server))
        {
			// Read before close so the login error, not a close error, is the one thrown.
			SQLException x = conn.m_oraconn.getException();

            try
            {
                conn.close();
            }
            catch(Exception e)
            {
                ;//just catch the exception so we can be sure to throw
                //the real exception
            }

            throw x;
        }

		try
		{
		//force autocommit on as the Spec seems to imply we need to
		//
		conn.setAutoCommit(true);

		//next, we need to find out what our codeset is by querying
		//the NLS_DATABASE_PARAMETERS view.
		//
		java.sql.Statement stmt = conn.createStatement();

		try
		{
			// The database character set decides how text is converted on this connection.
			java.sql.ResultSet rs = stmt.executeQuery("SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET'");

			if ( rs.next() )
			{
				codeset = rs.getString(1);

				rs.close();
			}
		}
		catch ( SQLException e )
		{
            SQLException sqe = e;                         

            int errCode = sqe.getErrorCode();
                           
            // Table not found
            if (942 == errCode)
            { 
                // Override with a more expressive message                
                String reason = "[" + props.getProperty("user") + "] " + 
                OracleRsrc.getString( 42 );
                    
                // The Oracle error code is kept; the SQLState is left null.
                sqe = new SQLException( reason, null, errCode );
            }

            throw sqe;
		}
		finally
		{
			stmt.close();
		}
		}
		catch(SQLException | RuntimeException e)
		{
			try
			{
				conn.close();
			}
			catch(Exception ce)
			{
				;//keep the original exception
			}

			throw e;
		}
    }

	// If the query returns no row, codeset stays null and the connection keeps its default
	// conversion.
	if ( null != conn && null != codeset )
		conn.setCodeset(codeset);

    return conn;
}

    /**
     * Returns the driver major version.
     */
public final int getMajorVersion()
{
    return 1;
}

    /**
     * Returns the driver minor version.
     */
public final int getMinorVersion()
{
    return 1;
}

    /**
     * Stubbed out getPropertyInfo
     */
public final DriverPropertyInfo[] getPropertyInfo(String url, Properties props)
    throws SQLException
{
    // No property descriptions are offered; callers get null, not an empty array.
    return null;
}

    /**
     * The driver hasn't been certified for
     * compliance with any specification
     * so we return a false.
     */
public final boolean jdbcCompliant()
{
    return false;
}

    // JDBC 4
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException();
    }
}
