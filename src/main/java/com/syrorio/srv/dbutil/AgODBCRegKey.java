package com.syrorio.srv.dbutil;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;
import com.syrorio.rt.util.AgoCmdLine;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Static helpers that write ODBC data source entries for a SQL Anywhere database into the registry
 * through the toolkit. main runs them as a command-line tool. The private constructor prevents
 * instances.
 */
public class AgODBCRegKey
{
    /**
     * Key paths are relative to the root key passed to the toolkit's openRegKey.
     */
    private static final
        String  s_ODBC_INI_KEY      = "SOFTWARE\\ODBC\\ODBC.INI";
    private static final
        String  s_ODBCINST_INI_KEY  = "SOFTWARE\\ODBC\\ODBCINST.INI";
    private static final
        String  s_ODBC_DATA_SRCS    = "ODBC Data Sources";
    private static final
        String  s_SQLANYWHERE_50    = "Sybase SQL Anywhere 5.0";
    private static final
        String  s_PATHS_KEY         = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths";
    private static final
        String  s_SQLANYWHERE_EXE   = "dbeng50.exe";
    private static final
        String  s_driver            = "Driver";
    private static final
        String  s_database          = "Database";
    private static final
        String  s_start             = "Start";
    private static final
        String  s_dbFile            = "DatabaseFile";
    private static final
        String  s_dbName            = "DatabaseName";
    private static final
        String  s_dbServer          = "EngineName";
    private static final
        String  s_autoStop          = "AutoStop";

    private static
        boolean g_verbose;

    private static void
    dp(String s)
    {
        System.out.println(s);
    }

    private static void
    vdp(String s)
    {
        if (g_verbose) {
            System.out.println(s);
        }
    }

    private
    AgODBCRegKey()
    {
    }

    /**
     * Open an RegKey entry for ODBC.    
     * Valid options are :
     * @param   odbcKey     the key within the ODBC portion of the registry.
     * @param   sysDataSrc  system or user data source?
     * @exception       Exception if an exception occurs during the operation.
     */
    public static
    AgiRegKey
    openRegKey
    (
        String  odbcKey,
        boolean sysDataSrc
    )
    throws Exception
    {
        AgiRegKey   rkey    = null;
        /* root key 2 for a system data source, 3 for a user data source */
        int         rootKey = sysDataSrc ? 2 : 3;
        String      dataSrcKey = s_ODBC_INI_KEY + "\\" + odbcKey;

        vdp ("trying to open subkey : " + dataSrcKey);

        // The data source keys are opened with a third argument of 2. The lookups in getODBCDriver
        // and getExePath pass 1.
        rkey = AgToolkit.getToolkit().openRegKey(dataSrcKey, rootKey, 2);

        return rkey;
    }

    /**
     * Save the properties in a registry key as values.
     */
    public static void
    writeValues (AgiRegKey rkey, Properties values)
    {
        // Hashtable enumeration order is unspecified, so values are written in no fixed order.
        Enumeration e = values.propertyNames();
        while (e.hasMoreElements()) {
            String prop = (String) e.nextElement();
            String val  = values.getProperty(prop);
            vdp ("saving : " + prop + "/" + val);
            rkey.setValue(prop, val);
        }
    }

    /**
     * Create an entry in the global data source list.
     * Valid options are :
     * @param   dataSrc     the data source name.
     * @param   odbcDesc    the description of this data source
     * @param   sysDataSrc  system or user data source?
     * @exception   Exception if an exception occurs during the operation.
     */
    public static void
    createGlobalODBCDataSrc (String dataSrc, String odbcDesc, boolean sysDataSrc) throws Exception
    {
        AgiRegKey   rkey;
        /*
         * Create the registry entry
         */
        rkey = openRegKey (s_ODBC_DATA_SRCS, sysDataSrc);
        try {
            // The data source name is the value name, and the description is its data.
            rkey.setValue(dataSrc, odbcDesc);
        }
        finally {
            // The key is closed even when setValue throws.
            rkey.close();
        }
    }

    /**
     * Get the ODBC library pathname from the Registry.
     * Valid options are :
     * @param   driver  the Data Source name for the ODBC driver.
     * @exception           Exception if an exception occurs during the operation.
     */
    public static String
    getODBCDriver (String driver) throws Exception
    {
        String      key = s_ODBCINST_INI_KEY + "\\" + driver;
        AgiRegKey   rkey;
        rkey = AgToolkit.getToolkit().openRegKey(key, 2, 1);
        try {
            return rkey.getStringValue(s_driver);
        }
        finally {
            rkey.close();
        }
    }

    /**
     * Get the path for an executable given the exe name.
     */
    public static String
    getExePath (String exe) throws Exception
    {
        String      key = s_PATHS_KEY + "\\" + exe;
        AgiRegKey   rkey;
        rkey = AgToolkit.getToolkit().openRegKey(key, 2, 1);
        try {
            // Under App Paths, an executable's path is the key's unnamed value, which is read here
            // with a null name.
            return rkey.getStringValue(null);
        }
        finally {
            rkey.close();
        }
    }

    /**
     * Create the ODBC registry entry for a SQLAnywhere data source.
     * Valid options are :
     * @param   dataSrc     the data source name.
     * @param   dbName      the database name
     * @param   database    the database name
     * @param   dbFile      the database file path
     * @param   dbServer    the name to start the server as
     * @param   dbEngine    the Sybase database engine (dbeng50.exe if null)
     * @param   sysDataSrc  system or user data source?
     * @exception           Exception if an exception occurs during the operation.
     */
    public static void
    createSQLAnywhereDataSrc
    (
        String  dataSrc,
        String  dbName,
        String  database,
        String  dbFile,
        String  dbServer,
        String  dbEngine,
        boolean sysDataSrc
    )
    throws Exception
    {
        AgiRegKey   rkey = null;
        /*
         * Try to get the Engine Path
         */
        if (null == dbEngine) {
            // The engine and driver lookups both run before any write. A failed lookup leaves the
            // registry untouched.
            dbEngine = getExePath(s_SQLANYWHERE_EXE);
        }
        /*
         * Get the path to the driver library
         */
        String  driverPath = (null != g_driver ? g_driver : getODBCDriver(s_SQLANYWHERE_50));
        /*
         * Create values for the entry
         */
        Properties  props = new Properties();
        // Properties is a Hashtable, so a null value throws NullPointerException. dbName falls
        // back to dataSrc and database falls back to dbFile. main fills dbServer. A null engine or
        // driver path fails here, before any key is written.
        props.put(s_dbName,     (null != dbName ? dbName : dataSrc));
        props.put(s_driver,     driverPath);
        props.put(s_database,   (null != database ? database : dbFile));
        props.put(s_start,      dbEngine);
        props.put(s_dbFile,     dbFile);
        props.put(s_dbServer,   dbServer);
        // AutoStop comes from the static flag, not a parameter. Callers from other classes get
        // "yes" unless parseArgs ran with -a.
        props.put(s_autoStop,   (g_autoStop ? "yes" : "no"));
        /*
         * Create the registry key
         */
        rkey = openRegKey(dataSrc, sysDataSrc);
        try {
            writeValues(rkey, props);
        }
        finally {
            rkey.close();
        }
        /*
         * Create the global entry
         */
        createGlobalODBCDataSrc (dataSrc, s_SQLANYWHERE_50, sysDataSrc);
    }

    /**
     * Defaults: system data source with AutoStop on. -u and -a turn these off.
     */
    private static
        boolean g_systemDriver = true;
    private static
        boolean g_autoStop = true;
    private static
        String  g_dataSrc;
    private static
        String  g_driver;
    private static
        String  g_uid;
    private static
        String  g_pwd;
    private static
        String  g_database;
    private static
        String  g_start;
    private static
        String  g_dbFile;
    private static
        String  g_dbName;
    private static
        String  g_dbServer;

    /**
     * Parse the command line options.
     */
    static void
    parseArgs(String args[])
    {
        AgoCmdLine  cmdline;
        String      str;
        /*
         * Parse the command line.
         */
        cmdline = AgoCmdLine.getCmdLine (args, "?auv", "dbefnDs");
        /*
         * Check the boolean switches.
         */
        if (cmdline.hasSwitch ('v')) {
            g_verbose = true;
            dp ("-v=verbose on");
        }
        if (cmdline.hasSwitch ('a')) {
            g_autoStop = false;
            dp ("-a=Auto Stop OFF");
        }
        if (cmdline.hasSwitch ('u')) {
            g_systemDriver = false;
            dp ("-u=User Driver ON");
        }
        /*
         * Get the switch args.
         */
        str = cmdline.getSwitchString ('d');
        if (null != str) {
            g_dataSrc = str;
            dp ("-d="+g_dataSrc);
        }
        str = cmdline.getSwitchString ('b');
        if (null != str) {
            g_database = str;
            dp ("-b="+g_database);
        }
        str = cmdline.getSwitchString ('e');
        if (null != str) {
            g_start = str;
            dp ("-e="+g_start);
        }
        str = cmdline.getSwitchString ('f');
        if (null != str) {
            g_dbFile = str;
            dp ("-f="+g_dbFile);
        }
        str = cmdline.getSwitchString ('n');
        if (null != str) {
            g_dbName = str;
            dp ("-n="+g_dbName);
        }
        str = cmdline.getSwitchString ('s');
        if (null != str) {
            g_dbServer = str;
            dp ("-s="+g_dbServer);
        }
        str = cmdline.getSwitchString ('D');
        if (null != str) {
            g_driver = str;
            dp ("-D="+g_driver);
        }
        /*
         * Check for help request.
         */
        if (cmdline.hasSwitch ('?')) {
            // Help is printed after all switches are read and exits with 0 before the mandatory
            // checks.
            dp (
                "\n" +
                "Usage : {-?|-v|-a|-u|-d <data source>|-b <database>|-e <database executable>|-f <database file>|-n <database name>|-D <database ODBC driver>}\n" +
                "\t-v                  - verbose\n" +
                "\t-a                  - turn autoStop ON\n" +
                "\t-u                  - create as User Data Source\n" +
                "\t-d <data source>    - data source\n" +
                "\t-b <database>       - database name\n" +
                "\t-e <database exe>   - database executable\n" +
                "\t-f <database file>  - database file\n" +
                "\t-n <database name>  - database name\n" +
                "\t-s <database server>- database server\n" +
                "\t-D <ODBC driver>    - ODBC driver library\n" +
                "\t-?  - print this message"
            );
            System.exit(0);
        }
        /*
         * Check mandatory arguments
         */
        if (null == g_dataSrc) {
            // Data source and database file are the only required options. Every other value has a
            // fallback.
            dp ("** Must specify data source!");
            System.exit(1);
        }
        if (null == g_dbFile) {
            dp ("** Must specify database file!");
            System.exit(1);
        }
    }

    /**
     * The driver for this class.
     */
    public static void
    main(String args[])
    {
        /*
         * Get the command line options.
         */
        parseArgs(args);
        /*
         * Create the data source.
         */
        try {
            if (null == g_dbServer) {
                // The server name defaults to the data source name.
                g_dbServer = g_dataSrc;
            }
            createSQLAnywhereDataSrc(g_dataSrc, g_dbName, g_database, g_dbFile, g_dbServer, g_start, g_systemDriver);
        }
        catch (Exception x) {
            // A failure is printed and main exits with a non-zero exit code.
            dp("Exception : " + x.getClass().getName() + " : " + x.getMessage());
            System.exit(1);
        }
    }
}
