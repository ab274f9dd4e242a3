package com.syrorio.jdbc.oracle8;

import com.syrorio.rt.util.AGC;

import java.io.File;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Loading this class registers one instance with DriverManager through the static block.
 */
public final class Driver implements java.sql.Driver
{
    // Only load c-jni library once
    private static boolean m_nativeLoaded = false; 

    // debug
    protected static boolean m_debug = false;

    // optimization for BigDecimal
    protected static boolean m_bigDecimalLargeBuffer = false;


    // Our static URL prefix
    private static String OUR_URL_PREFIX = "jdbc:sssw:oracle:";
    /**
     * Derived from the prefix so the two always agree. For this prefix it is 17.
     */
    private static int OUR_URL_PREFIX_LENGTH = 
                       OUR_URL_PREFIX.length();

	private static String 	OUR_DLL_JNI_NAME 		= "agora8_jni";

    // The property names
    private static String STR_USER                          = "user";
    private static String STR_PASSWORD                      = "password";
    private static String STR_NLSCHARSET                    = "nls_characterset";

    // Get the DB character set
    private static String STR_NLSQUERY = "SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET'";

    // Include synonyms when calling getTables().
    private static String STR_SYNONYMS = "includeSynonyms";
    /**
     * Compared with equals, so only the exact lower-case "true" turns synonyms on.
     */
    private static String STR_SYN_ENABLED = "true";

    // Register ourselves with the Driver Manager
    static
    {
        try
        {
           DriverManager.registerDriver( new Driver() );
        }
        catch( SQLException x )
        {
            DriverManager.println("Cannot load Driver: " + 
                            x.getClass().getName() + " " + x.getMessage() );
        }
        try
        {
            // The file is looked up relative to the working directory. Its presence alone turns
            // debug on, and any error while checking is ignored.
            File dbg = new File("debug.ora");
            if( dbg.exists() )
            {
                m_debug = true;
            }
        } catch( Exception e ) { }

        // is the flag file is there?
        try
        {
            // Same pattern: the file's presence alone selects the 132-byte BigDecimal buffer later
            // applied in connect.
            File BigDecimalBufferSizeFlagFile = new File("bigDecimalLargeBuffer.ora");
            if( BigDecimalBufferSizeFlagFile.exists() )
            {
                System.out.println("com.syrorio.jdbc.oracle8: 'bigDecimalLargeBuffer.ora' file detected, large BigDecimal fetch buffer will be used (132 bytes).");
                m_bigDecimalLargeBuffer = true;
            }
        } catch( Exception e ) { }

    }

/****************************************************************************************
*
*  acceptsURL
*
****************************************************************************************/
public final boolean acceptsURL(String url)
    throws SQLException
{
    String prefix;
    // Length has to be greater than our prefix
    if((url == null) || (url.length() <= OUR_URL_PREFIX_LENGTH))
    {
   	    // A URL equal to the prefix alone is rejected. The prefix match ignores case, so
   	    // "JDBC:SSSW:ORACLE:x" is accepted.
   	    return false;
    }
    // First {OUR_URL_PREFIX_LENGTH} characters of the url MUST be {OUR_URL_PREFIX}
    prefix = url.substring(0, OUR_URL_PREFIX_LENGTH);
    if(!prefix.equalsIgnoreCase(OUR_URL_PREFIX))
    {
        return false;
    }
    return true;
}

/****************************************************************************************
*
*	Connect, returns a new Connection to the database.
*
****************************************************************************************/
public final java.sql.Connection connect( String url,  Properties props )
    throws SQLException
{
	// Create an OCI connection
	Connection conn = null;
    String dllname = null;
    String codeset = null;
    String bSyn = null; // flag to include synonyms

    // Length has to be greater than our prefix
    if((url == null) || (url.length() <= OUR_URL_PREFIX_LENGTH))
    {
        // Returning null for a URL that is not ours lets DriverManager try other drivers.
        return null;
    }

    // First {OUR_URL_PREFIX_LENGTH} characters of the url MUST be {OUR_URL_PREFIX} 
    String prefix = url.substring(0, OUR_URL_PREFIX_LENGTH);
    if( !prefix.equalsIgnoreCase(OUR_URL_PREFIX) )
    {
        return null;
    }
    
    // The flag is set after AGC initialization, so if initialization throws, the next connect
    // loads and initializes again.
    if( !m_nativeLoaded )
    {
        try
        {
            // Load the native driver
            dllname = OUR_DLL_JNI_NAME;
            System.loadLibrary( dllname );
            AGC.initFromApplication( null, null, null );
            m_nativeLoaded = true;
        }
        catch( Exception | UnsatisfiedLinkError e )
        {
            throw new SQLException( e.getMessage() );
        }
    }
	conn = new Connection(url);
    // Get server name only if server name includes character set info
    // jdbc:sssw:oracle:personnel:wx8utf  client characterset wx8utf8
    // jdbc:sssw:oracle:personnel         client characterset of database
    // server here is either oracle@server or just current oracle_sid
    String server = url.substring(OUR_URL_PREFIX_LENGTH);
    // Only the first colon splits the text. Everything after it, including further colons, becomes
    // the codeset.
    int positionOfColon = server.indexOf(':');
    if (positionOfColon >= 0)
    {
        // get character set info
        codeset = server.substring(positionOfColon+1);
        server = server.substring(0, positionOfColon);
    }

    // Get username/pwd/server from properties
    if( conn.m_oraconn.login(props.getProperty(STR_USER), 
						props.getProperty(STR_PASSWORD), server) )
    {
        // Close the connection
	    SQLException x = conn.m_oraconn.getException();
	    try
	    {
		    // Errors from close are dropped so that the login error is the one the caller gets.
		    conn.close();
    	} 
        catch(Exception e)
	    {
	    }
	    // Throw an exception to the caller	now at this point
	    throw x;
	} 
    try
    {
    // Define the autocommit state
    conn.setAutoCommit(true); // from login
    // Codeset precedence: the URL suffix, then the nls_characterset property, then the database's
    // own setting.
    if( null == codeset )
        codeset = props.getProperty(STR_NLSCHARSET);
    if( null == codeset )
    {
        java.sql.Statement stmt = conn.createStatement();
        try
        {
            java.sql.ResultSet rs = stmt.executeQuery( STR_NLSQUERY );
            // If the query returns no row, codeset stays null and setCodeset is not called.
            if( rs.next() )
            {
                codeset = rs.getString( 1 );
                rs.close();
            }
        } finally
        {
            stmt.close();
        }
    }
    // Set the codeset and encoding
    if( (null != conn) && (null != codeset) )
    {
        conn.setCodeset( codeset );
    }
    }
    catch( SQLException | RuntimeException e )
    {
        try
        {
            conn.close();
        }
        catch( Exception e2 )
        {
        }
        throw e;
    }

    // "turn on or off" test for synonyms
    bSyn = props.getProperty(STR_SYNONYMS);
    if (bSyn != null && bSyn.equals(STR_SYN_ENABLED))
        conn.setIncludeSynonyms(true);

    // Set this properties if the oracle driver option should be used.
    if( m_bigDecimalLargeBuffer )
    {
        // The 132-byte size matches the message printed when the flag file is found.
        conn.setBigDecimalSizeInBytes( 132 );
    }

	return conn;
}

/****************************************************************************************
*
* getMajorVersion
*
****************************************************************************************/
public final int getMajorVersion()
{
    return 2;
}



/****************************************************************************************
*
* getMinorVersion
*
****************************************************************************************/
public final int getMinorVersion()
{
    return 0;
}



/****************************************************************************************
*
* getPropertyInfo
*
****************************************************************************************/
public final DriverPropertyInfo[] getPropertyInfo(String url, Properties props)
     throws SQLException
{
    // The order is user, password, nls_characterset. Only the first two are marked required.
    DriverPropertyInfo result[] = new DriverPropertyInfo[3];
    result[0] = new DriverPropertyInfo( STR_USER, null );
    result[0].description = new String( "user name" );
    result[0].name = new String( STR_USER );
    result[0].required = true;
    result[1] = new DriverPropertyInfo( STR_PASSWORD, null );
    result[1].description = new String( "user password" );
    result[1].name = new String( STR_PASSWORD );
    result[1].required = true;
    result[2] = new DriverPropertyInfo( STR_NLSCHARSET, null );
    result[2].description = new String( "client setting for the NLS_CHARACTERSET value (default is database server NLS_CHARACTERSET), must match local client NLS_LANG setting for character set component" );
    result[2].name = new String( STR_NLSCHARSET );
    result[2].required = false;
    result[2].choices =  OraTypeMgr.getCodesetSupported();
    return result;
}



/****************************************************************************************
*
* jdbcCompliant
*
****************************************************************************************/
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
