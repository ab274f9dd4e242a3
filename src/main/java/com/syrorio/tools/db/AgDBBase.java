/*
 * Provides the shared base for database command-line tools. Each instance holds a database name, a
 * verbose flag, an environment and a connection, while the static g_ fields hold command-line
 * settings shared with subclasses. init stores an environment and calls connect, which creates the
 * connection at most once; close releases it and clears the environment. parseGlobalArgs copies
 * switch values into the statics and then validates them through checkGenericOptions, which exits
 * with a distinct code for each missing setting.
 */
package com.syrorio.tools.db;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.File;
import java.sql.SQLException;

//=========================================================

public class AgDBBase
{
    
    //=================================================================
    // Protected Methods
    protected static void dp(String s)
    {
        System.out.println(s);
    }

    /**
     * dp always prints, while vdp prints only when this instance's verbose flag is set.
     */
    protected void vdp(String s)
    {
        if(m_verbose)
            System.out.println(s);
    }

    //=================================================================
    // Public Methods

    public AgDBBase(String dbname, boolean verbose)
    {
        m_dbname = dbname;
        m_verbose = verbose;
    }

    public void connect()
        throws DBNotSupportedException, InstantiationException,
            IllegalAccessException, MalformedDBEnvException,
            JDBCDriverNotFound, SQLException
    {
        // connect does nothing if a connection already exists or no environment has been set, so
        // init must run first; repeated calls reuse the same connection.
        if(null == m_agConn && null != m_env) {
            m_agConn = AgConnectionFactory.create(m_env, false);
        }
    }
    
    public void close() throws SQLException
    {
        // The environment is cleared before the connection is closed, so after close, connect does
        // nothing until init is called again. If close throws, m_env is already null while
        // m_agConn is still set.
        if(null != m_agConn) {
            m_env = null;
            m_agConn.close();
            m_agConn = null;
        }
    }

    public AgConnection getAgConnection()
    {
        return m_agConn;
    }

    public void init(dbEnv env) 
        throws DBNotSupportedException, InstantiationException,
            IllegalAccessException, MalformedDBEnvException,
            JDBCDriverNotFound, SQLException
    {
        // m_env must be set before connect runs, because connect returns without connecting when
        // it is null.
        m_env = dbEnv.createDBEnv(env);
        connect();
    }

    //=================================================================
    // Members
    protected boolean m_verbose;
    protected String m_dbname;
    protected dbEnv m_env;
    protected AgConnection m_agConn;

    //=================================================================
    // Static - For global command line options

    protected static boolean g_verbose = false;
    protected static String g_dbname;
    protected static String g_jdbcURL;
    protected static String g_ldsKey;
    /**
     * parseGlobalArgs only assigns non-null strings. With these defaults, the user and password
     * checks in checkGenericOptions fail only if other code sets these fields to null.
     */
    protected static String g_user = "dba";
    protected static String g_passwd = "sql";
    protected static String g_dbPlatformMeta;


    //=================================================================
    // Static methods

    final static String kBorder = "===================================================================";

    /**
     * Passing false leaves off the closing border, so a caller can append its own switch lines
     * first, as AgCheckDBSetup.usage does.
     */
    protected static void genericUsage(boolean printEndBorder)
    {
        dp("");
        dp(kBorder);
        dp("Usage :");
        dp("\t-?                    - Print this help message");
        dp("\t-v                    - verbose"); 
        dp("\t-d <db name>          - current database name or DSN"); 
        dp("\t-L <jdbc db URL>      - JDBC Driver Specific URL, null assumes bridge"); 
        dp("\t-J <LDS Key>          - Logical Data Source Key - used to look up JDBC Driver"); 
        dp("\t-U <user>             - User account"); 
        dp("\t-P <password>         - Password for user account"); 
        dp("\t-D <dbplatforms file> - database platform meta file");
        if(printEndBorder) {
            dp(kBorder);
            dp("");
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure. The exit codes are 101 for no
     * database name, 102 for no user, 103 for no password, 104 for no LDS key, 105 for no platform
     * meta file, and 106 when that file does not exist.
     */
    protected static void checkGenericOptions()
    {
        if(null == g_dbname) {
            dp("** Must Specify Database Name!");
            AgDBBase.genericUsage(true);
            System.exit(101);
        }    
        
        if(null == g_user) {
            dp("** Must Specify User account!");
            AgDBBase.genericUsage(true);
            System.exit(102);
        }    

        if(null == g_passwd) {
            dp("** Must Specify Account Password!");
            AgDBBase.genericUsage(true);
            System.exit(103);
        }    

        if(null == g_ldsKey) {
            dp("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
            AgDBBase.genericUsage(true);
            System.exit(104);
        }
        
        if(null == g_dbPlatformMeta){
            dp("** Must Specify Database Platform AgMetaData file!");
            AgDBBase.genericUsage(true);
            System.exit(105);
        }

        // File.exists also returns true for a directory, so a directory path passes this check.
        File file = new File(g_dbPlatformMeta);
        if(!file.exists()){
            dp("** Platform AgMetaData file does not exist!");
            AgDBBase.genericUsage(true);
            System.exit(106);
        }

    }

    static void parseGlobalArgs(AgoCmdLine cmdline)
    {
        String str;

        if(cmdline.hasSwitch('v')){
            g_verbose = true;
            dp("-v=verbose");
        }
        
        // user has specified a database name !
        if(null != (str = cmdline.getSwitchString('d'))) {
            g_dbname = str;
            dp("-d=" + str);
        }
        
        // user has specified a database url !
        if(null != (str = cmdline.getSwitchString('L'))) {
            g_jdbcURL = str;
            dp("-L=" + str);
        }
        
        // user has specified a logical data source key or DSN !
        if(null != (str = cmdline.getSwitchString('J'))) {
            g_ldsKey = str;
            dp("-J=" + str);
        }
        
        // user has specified a user account !
        if(null != (str = cmdline.getSwitchString('U'))) {
            g_user = str;
            dp("-U=" + str);
        }
                
        // user has specified a password !
        if(null != (str = cmdline.getSwitchString('P'))) {
            g_passwd = str;
            dp("-P=******");
        }
        
        // user has specified a platform meta file !
        if(null != (str = cmdline.getSwitchString('D'))){
            g_dbPlatformMeta = str;
            dp("-D="+str);
        }

        // user has specified a logical data source key or DSN !
        if(null != (str = cmdline.getSwitchString('J'))) {
            g_ldsKey = str;
            dp("-J=" + g_ldsKey);
        }

        // Validation runs last, so values from switches have already replaced any set earlier,
        // such as those from a properties file.
        checkGenericOptions();
    }
}
