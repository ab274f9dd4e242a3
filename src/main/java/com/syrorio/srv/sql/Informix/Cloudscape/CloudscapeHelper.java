package com.syrorio.srv.sql.Informix.Cloudscape;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.dbEnv;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Static helpers that configure, load, optionally expose through RmiJdbc, and shut down the
 * embedded Cloudscape database.
 */
public class CloudscapeHelper 
{
private static final String CLOUDSCAPE_HOME = "cloudscape.system.home";
private static final String CLOUDSCAPE_URL = "jdbc:cloudscape:";
private static final String CLOUDSCAPE_LDSKEY = "CloudscapeEmbeddedDriver";
/**
 * Written only by EmbedRmiJdbcServer.run after the server's main returns. Read by shutdown() to
 * choose the shutdown path.
 */
private static volatile boolean m_rmiJdbcStarted = false;
private static volatile int m_rmiJdbcPort = -1;

public static void setCloudscapeHomeProperty()
{
	String cloudscapeHome = System.getProperty( CLOUDSCAPE_HOME );
	
	// An existing value, for example one given on the command line, is kept.
	if ( cloudscapeHome == null )
	{
		cloudscapeHome = AGC.getCloudscapePath();
        System.setProperty( CLOUDSCAPE_HOME, cloudscapeHome );
	}
}

public static boolean isCloudscapeDB( String ldsKey )
{
	// Prefix match, so any key beginning with the embedded driver key counts. A null key throws
	// NullPointerException.
	boolean result = ldsKey.startsWith( CLOUDSCAPE_LDSKEY );
	return( result );	
}


public static void initialize(AgDBMSPlatformMgr pMgr, boolean startRmiJdbc) throws JDBCDriverNotFound, DBXFailedInitialization
{
	// A port of -1 passes no -port argument to RmiJdbc; a null hostname leaves
	// java.rmi.server.hostname untouched.
	initialize( pMgr, startRmiJdbc, -1, null );
}

public static void initialize(AgDBMSPlatformMgr pMgr, boolean startRmiJdbc, int port, String hostname) throws JDBCDriverNotFound, DBXFailedInitialization
{
	String cloudscapeJdbcDriver =  null;
	AgiDBPlatform platform = null;
	
	try
	{
        platform = pMgr.getPlatform(CLOUDSCAPE_LDSKEY);
		cloudscapeJdbcDriver = platform.getDefaultJdbcDriver();
	}
	catch( Exception e )
	{
		// throw a JDBC Driver exception (implying that Cloudscape wasn't configured in Platforms)

		throw new JDBCDriverNotFound( e, "Couldn't find Cloudscape definition in Platforms file: " + cloudscapeJdbcDriver );
	}

    // load the JDBC driver and catch if it isn't found.
    
	try
    {
		// must set Cloudscape Home property after we loaded platforms, or it won't be set.
		setCloudscapeHomeProperty();
        // Loading the class lets the driver register itself with DriverManager, which the shutdown
        // methods depend on.
        Class.forName(cloudscapeJdbcDriver);
    }
    catch(ClassNotFoundException nfe)
    {
        throw new JDBCDriverNotFound( nfe, "Failed attempting to load Cloudscape Driver: " + cloudscapeJdbcDriver );
    }

    // if the DB is configured with the desire to enable multi-DB access (via RmiJdbc) then
    // start our RmiJdbc jdbc driver in a separate thread.

    if ( startRmiJdbc )
	{
		try
		{
            // set the RMI server hostname when one is given
            if ( hostname != null )
                System.setProperty( "java.rmi.server.hostname", hostname );
			
            // prevent exit if the client ends on a shutdown
            System.setProperty( "RmiJdbc.exitOnShutdown", "false" );    
            // An RmiJdbc.verbose value that is already set is kept.
            String verbose = System.getProperty( "RmiJdbc.verbose");
            if (verbose == null)
                System.setProperty( "RmiJdbc.verbose", "false" );

            // run in a daemon thread so it won't keep the JVM alive
			
            CloudscapeHelper ch = new CloudscapeHelper();
            // EmbedRmiJdbcServer is an inner class, so it needs an enclosing instance.
            EmbedRmiJdbcServer rmiJdbcServer = ch.new EmbedRmiJdbcServer( cloudscapeJdbcDriver, port );
            Thread rmiJdbcThread = new Thread( rmiJdbcServer );

            rmiJdbcThread.setDaemon(true);
            rmiJdbcThread.start();
		}
		catch( Exception e )
		{
			// Only failures while setting up the thread land here. Errors inside run() are
			// swallowed there and never reach this method.
			throw new DBXFailedInitialization( e, "Failed starting Cloudscape RmiJdbc thread" );
		}
	}
}

private static void simpleShutdown()
{
    try
    {
        // If no driver accepts the URL, getDriver throws SQLException and the method returns
        // quietly.
        if ( DriverManager.getDriver(CLOUDSCAPE_URL) != null )
            DriverManager.getConnection( CLOUDSCAPE_URL + ";shutdown=true" );
    }
    catch( SQLException se )
    {
        // just eat the exception
    }
}


public static void shutdown()
{
	if (m_rmiJdbcStarted)
    { // shut down through the RmiJdbc server
        try
        {
            Class rjPingClass = Class.forName("com.syrorio.srv.sql.Informix.Cloudscape.RJPing");
            Constructor rjPingConstructor = rjPingClass.getConstructor(null);
            Object rjPing = rjPingConstructor.newInstance();
            Method shutdownMethod =  rjPingClass.getMethod("shutdownRmiJdbcServer",
                cachedStringClass == null ? cachedStringClass = classForName( "java.lang.String" ) : cachedStringClass);
            String rmiJdbcUrl = null;
            if (m_rmiJdbcPort != -1)
                rmiJdbcUrl = "jdbc:rmi://localhost:"+String.valueOf(m_rmiJdbcPort)+"/"+CLOUDSCAPE_URL;
            else
                rmiJdbcUrl = "jdbc:rmi:"+CLOUDSCAPE_URL;
            shutdownMethod.invoke(rjPing, rmiJdbcUrl);
        }
        catch (ClassNotFoundException cnf)
        {
            cnf.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    else
    	simpleShutdown();
}


public static void shutdown( dbEnv env )
{
	String jdbcUrl = env.getJdbcURL();
	String user = env.getUser();
	String password = env.getPasswd();

	try
    {
        // The driver check uses the base Cloudscape URL, not env's URL. Credentials go into the
        // URL, e.g. "<url>;shutdown=true;user=u;password=p".
        if ( DriverManager.getDriver(CLOUDSCAPE_URL) != null )
            DriverManager.getConnection( jdbcUrl + ";shutdown=true" + ";user=" + user + ";password=" + password );
    }
    catch( SQLException se )
    {
        // just eat the exception
    }
}

public static void dp( String s )
{
	System.out.println(  "::CloudscapeHelper: " + s );
}

/**
 * Runs RmiJdbc's RJJdbcServer.main by reflection. With port 1099 the arguments are { driver,
 * "-port", "1099" }.
 */
class EmbedRmiJdbcServer implements Runnable
{
    String m_cloudscapeJdbcDriver = null;
    int m_port;


    public synchronized void run()
    {
        String rmiJdbcArgs[] = null;

        if ( m_port != -1 )
            rmiJdbcArgs = new String[] { m_cloudscapeJdbcDriver, "-port", String.valueOf( m_port) };
        else
            rmiJdbcArgs = new String[] { m_cloudscapeJdbcDriver };
        try
        { // start the RmiJdbc server only once
            if (!CloudscapeHelper.m_rmiJdbcStarted)
            {
                Class listClass = Class.forName("RmiJdbc.RJJdbcServer");
                Method mainMethod = listClass.getMethod("main", 
                    cachedStringArrayClass == null ? cachedStringArrayClass = classForName("[Ljava.lang.String;") : cachedStringArrayClass );
                mainMethod.invoke(null, new Object[] { rmiJdbcArgs });
                // The flags are set only after main returns normally. Any failure leaves them
                // unset, so shutdown() uses simpleShutdown.
                CloudscapeHelper.m_rmiJdbcPort = m_port;
                CloudscapeHelper.m_rmiJdbcStarted = true;
            }
        }
        catch (ClassNotFoundException cnf)
        {
            // RmiJdbc is not available; nothing to start
        }
        catch (Exception e)
        {
            // ignored
        }
    }
    public EmbedRmiJdbcServer(String jdbcDriver, int port)
    {
        m_cloudscapeJdbcDriver = jdbcDriver;
        m_port = port;
    }
}
/**
 * Filled the first time each is needed, then reused.
 */
static Class cachedStringArrayClass; 
static Class cachedStringClass; 

static Class classForName( String className )
{
    try 
    {
        // A ClassNotFoundException becomes NoClassDefFoundError, so callers need no checked
        // handler.
        return Class.forName( className );    
    } 
    catch ( ClassNotFoundException e ) 
    {
        // This exception is checked, so we have to rethrow it as unchecked.
        throw new NoClassDefFoundError( e.getMessage() );    
    }
}



}
