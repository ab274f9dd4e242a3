/*
 * Command-line bootstrap that creates or refreshes the catalog database. parseArgs fills the
 * static g_ switches, then main reads the boot environment, opens one AgConnection through init
 * and calls the instance methods in a fixed order. In full mode (-f) it drops and recreates
 * tables, loads resources, writes the AgInfo entry, templates, default properties, agents and
 * certificates, then creates the administrator user, groups and default security. In refresh mode
 * (-r) it instead removes obsolete resources, adds missing tables and indexes, and updates the
 * AgInfo entry only when the boot environment asks for it. A -D run only drops the boot schema's
 * tables from another database. Every instance method shares m_dbConn and m_dbSchema, so init must
 * come first and close last, and main finishes through System.exit with a code tied to the step
 * reached.
 */
package com.syrorio.srv.dbboot;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.ambry.DBTable;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.ambry.MDUtil;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.CertificateHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.ObjectHelper;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.SybInfoHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.RMDParserException;
import com.syrorio.srv.resources.ResourceMetaDataParser;
import com.syrorio.srv.security.AgPrincipal;
import com.syrorio.srv.security.SSGroup;
import com.syrorio.srv.security.SSUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.Informix.Cloudscape.CloudscapeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance holds one connection and the schema used against it. The static g_ fields are
 * process-wide switches written once by parseArgs and read both by main and by instance methods
 * such as populateUsersGroups and createResources. A second bootstrap in the same JVM would
 * therefore start from the switches left by the first.
 */
class BootCreateWebbase {
    /**
     * Object names under which saveBaseDBSchema and saveBaseResources store the template files
     * through ObjectHelper; the database copy is looked up by these names, not by the file paths.
     */
    private static final String s_NEW_WEBBASE_SCHEMA = "BaseWebbaseTables";
    private static final String s_NEW_WEBBASE_RESOURCES = "BaseResourcesMeta";
    /**
     * Name passed with cluster id -1 to PropertiesHelper in saveDefaultProperties, so the loaded
     * default properties are stored as their own block rather than against a real server.
     */
    private static final String s_DEFAULT_PROPS = "_DEFAULTS_";

    private static final String s_INSERT_GROUP_USER =
        "INSERT INTO AgGroupMembers (GroupID,UserID) VALUES (?,?)";

    private static final String s_QUOTE = "\'";
    private static final String s_COMMA = ",";

    /**
     * Catalog database name used as the AgInfo key in updateDBSchema and dropTablesFromFile; in a
     * -D run it is still the catalog name even though the connection goes to the -D database.
     */
    String m_dbname;
    /**
     * Connection settings given to init; close reads its logical data source key to decide whether
     * CloudscapeHelper.shutdown is needed.
     */
    dbEnv m_env;
    /**
     * The single connection opened in init and closed in close; every database step of the run
     * goes through it, so nothing may call the instance methods before init or after close.
     */
    AgConnection m_dbConn;
    /**
     * Working schema: set in init, replaced in main after MDUtil.adjustSystemTables, and replaced
     * again inside updateDBSchema by a merged copy cloned with the platform exclusion filter, so
     * every later step (templates, agents, certificates, users) sees that filtered copy.
     */
    AgMetaData m_dbSchema;
    /**
     * Only forwarded to BootStrapHelper.createResourcesForExistingTables; logging inside this
     * class is controlled by the static g_verbose instead.
     */
    boolean m_verbose;

    // parameters
    static boolean g_saveContents = true;
    /**
     * Never changed by parseArgs; main passes it, together with g_saveContents, straight to
     * createResources.
     */
    static boolean g_isRoot = true;
    /**
     * Set by -b; main then prints the boot environment even when -v is off.
     */
    static boolean g_printBootEnv = false;
    /**
     * Set by -U and -P; parseArgs exits with code 2 or 3 when either is missing, so both are
     * non-null once main builds the dbEnv.
     */
    static String g_dbUser;
    static String g_dbPassword;
    static String g_jdbcLogFile;
    /**
     * Set by -S and passed with g_propsFile to AgBootEnv.createBootEnv to choose the boot
     * environment.
     */
    static String g_httpSvrID;
    static String g_propsFile;
    /**
     * Set by -C; when it stays null, updatePortInfo loads nothing and writes no port properties.
     */
    static String g_cpPropsFile;
    /**
     * Set by -O; when present it overrides the table space from the boot environment in
     * applyTableSpace.
     */
    static String g_oracleTableNameSpace;
    /**
     * Set by -D; when non-null, main points the connection at this database, drops the boot schema
     * tables and exits without running any other step.
     */
    static String g_dropTablesDB;
    /**
     * Set by -l; main calls setLocksmith with it after the bootstrap steps, even when neither -f
     * nor -r was given.
     */
    static String g_locksmithAccount;
    static boolean g_printParams = false;
    /**
     * Set by -c and passed as the last argument of ResourceMetaDataParser.createResources.
     */
    static boolean g_checkBlobs = false;
    /**
     * Set by -a; main then calls setForceLogon(false) after the bootstrap steps.
     */
    static boolean g_forceLogon = false;
    static boolean g_verbose;
    /**
     * Tri-state run mode: null when neither -f nor -r is given (no bootstrap work), FALSE for -f
     * (full) and TRUE for -r (refresh). -f is read first and -r is only honoured while this is
     * still null, so -f wins when both appear.
     */
    static Boolean g_refreshMode = null;
    /**
     * Cleared by -n, which parseArgs only reads inside the -f branch; when false, main skips
     * setDefaultSecurity and passes true to forceBootStrapAgents.
     */
    static boolean g_restrict = true;
    /**
     * Only set by the -f branch of parseArgs, which exits unless both -A and -W are given;
     * populateUsersGroups relies on them and main calls it only in full mode.
     */
    private static String g_AdminName;
    private static String g_AdminPassword;

    /**
     * dp always prints; vdp below prints only when -v set g_verbose.
     */
    private static void dp(String s) {
        System.out.println(s);
    }

    private static void vdp(String s) {
        if (g_verbose)
            System.out.println(s);
    }

    /**
     * Stores the arguments and opens the connection; any connect or driver failure propagates
     * unchanged so main's catch blocks turn it into an exit code (500 for SQLException, 510 for
     * JDBCDriverNotFound, 520 otherwise).
     */
    public void init(String dbname, dbEnv env, AgMetaData schema, boolean verbose) throws SQLException,
        JDBCDriverNotFound, DBNotSupportedException, InstantiationException, IllegalAccessException,
        MalformedDBEnvException, DBXFailedToConnect {
        m_dbname = dbname;
        m_env = env;
        m_dbSchema = schema;
        m_verbose = verbose;
        m_dbConn = AgConnectionFactory.create(env, false);
    }

    /**
     * The connection is closed before CloudscapeHelper.shutdown, and shutdown only happens when
     * the data source key is recognised by CloudscapeHelper.isCloudscapeDB, matching the
     * initialize call made in main.
     */
    public final void close() throws SQLException {
        m_dbConn.close();

        final String ldsKey = m_env.getLogicalDataSourceKey();

        if (CloudscapeHelper.isCloudscapeDB(ldsKey))
            CloudscapeHelper.shutdown();
    }

    public final AgConnection getDBHandle() {
        return m_dbConn;
    }

    /**
     * Any failure in ResourceHelper.getRootSID yields -1, which main treats as "no root SID in the
     * database" and so keeps the value from the boot environment.
     */
    public Integer getRootSID() {
        Integer sid;
        try {
            sid = new Integer(ResourceHelper.getRootSID(m_dbConn));
        } catch (Exception x) {
            sid = new Integer(-1);
        }
        return sid;
    }

    public final void setDBSchema(AgMetaData schema) {
        m_dbSchema = schema;
    }

    public final AgMetaData getDBSchema() {
        return m_dbSchema;
    }

    /**
     * Returns null both when no schema is set and when PvDatabase.createTables returns null; main
     * calls it only in full mode with a schema file and exits with code 130 on null.
     */
    public Vector createDBSchema() throws AgoException, SQLException, DBNotSupportedException,
        InstantiationException, IllegalAccessException, MalformedMetaDataException {
        Vector v = null;

        vdp("=> Creating Tables ...");
        if (null != m_dbSchema) {
            v = PvDatabase.createTables(m_dbConn, m_dbSchema);
            if (null != v)
                vdp("++ Tables Created\n");
        } else {
            vdp("** No Database schema specified\n");
        }
        return v;
    }

    /**
     * Merges up to three schemas and writes the result to the AgInfo entry. In refresh mode it
     * first tries the schema cached in AgInfo, then merges in the live database schema read
     * through PvDBMeta, clones both through the platform exclusion filter, and finally inserts a
     * new AgInfo entry or updates the existing one. When updating, it also refreshes the registry
     * user and password and the env entry.
     */
    public void updateDBSchema(int minConns, int maxConns, boolean refreshMode) throws SQLException, IOException,
        JDBCDriverNotFound {
        AgMetaData cachedDBSchema = null;

        // Only refresh runs read the cached AgInfo schema; a full run has just recreated the
        // tables, so it starts from the specified schema plus the live one.
        if (refreshMode) {
            try {
                vdp("Trying to convert encrypted data in " + m_dbname);

                dbEnv ev = m_dbConn.getDBEnv();
                // A failed conversion is only reported under -v; the run continues and still tries
                // to read AgInfo below.
                InfoHelper.convertRC4ToAES(m_dbConn, m_dbname, ev.getUser(), ev.getPasswd());
            } catch (SQLException ex) {
                vdp("Conversion in " + m_dbname + " failed: " + ex);
            }

            AgiDBPlatform platform = m_dbConn.getDBMSPlatform();
            AgMetaData driverMeta = platform.getMeta();
            // The cached schema is only read when the platform meta data has a SUPPORTED child for
            // HomeGrownAutoIncr; other platforms go straight to the live schema merge.
            final AgMetaData supportedMeta = driverMeta.findChild("SUPPORTED", "HomeGrownAutoIncr", null);

            final boolean homeGrownAutoIncr = (null != supportedMeta);

            AgInfo info = null;
            if (homeGrownAutoIncr) {

                // does the AgInfo table exist?
                boolean infoExists = false;
                Vector tables = new Vector();
                PvDBMeta.getAgTableNames(m_dbConn, tables);
                // Table names are compared ignoring case, so AGINFO, aginfo or AgInfo all count as
                // present.
                for (Enumeration e = tables.elements(); e.hasMoreElements();) {
                    String tbname = (String)e.nextElement();
                    if (tbname.equalsIgnoreCase("aginfo")) {
                        infoExists = true;
                        break;
                    }
                }

                if (infoExists) {
                    // A lookup failure is printed and leaves cachedDBSchema null, so the run
                    // continues with the specified schema alone instead of aborting.
                    try {
                        info = InfoHelper.lookup(m_dbConn, m_dbname);
                        cachedDBSchema = info.getDBSchema();
                    } catch (SQLException x) {
                        dp("*** : " + x.toString());
                    } catch (IOException x) {
                        dp("*** : " + x.toString());
                    }
                }
            }
        }

        // With no specified schema the cached one is used as is; otherwise the two are combined
        // with DBTable.mergeMeta, called in the same argument order as the live schema merge
        // below.
        if (null != cachedDBSchema) {
            if (null != m_dbSchema) {
                DBTable.mergeMeta(cachedDBSchema, m_dbSchema);
            } else {
                m_dbSchema = cachedDBSchema;
            }
        }

        // also merge the current database schema in with the specified
        // schema. The specified schema takes precedence but we need to
        // make anything new present in the database has an entry.
        AgMetaData dbSchema = PvDBMeta.getDatabaseSchema(m_dbConn);
        if (null != m_dbSchema) {
            DBTable.mergeMeta(dbSchema, m_dbSchema);
        }

        // Clone their schemas to strip out any infrastructure tables.
        final dbEnv env = m_dbConn.getDBEnv();
        final String ldskey = env.getLogicalDataSourceKey();
        // The platform comes from AgDBMSPlatformMgr by logical data source key, which main
        // initialised from the platform meta file before init.
        AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);
        // Both schemas are cloned through the same exclusion filter, so infrastructure tables
        // never reach the stored AgInfo schema; m_dbSchema is replaced by its filtered copy for
        // the rest of the run.
        dbSchema = dbSchema.clone(platform.getExclusionFilter());
        m_dbSchema = (null == m_dbSchema) ? null : m_dbSchema.clone(platform.getExclusionFilter());

        // Whichever schema is written, the specified one wins and the live one is the fallback
        // when no schema was specified or cached.
        if (!InfoHelper.checkContentExist(m_dbConn, m_dbname)) {
            insertDBSchema((null == m_dbSchema) ? dbSchema : m_dbSchema, minConns, maxConns);
        } else {
            //
            //  Entry exists in AgInfo
            //
            vdp("=> Updating DB Schema (AgInfo Entry) : " + m_dbname);
            // The connection decides which helper writes the schema; both receive the same name
            // and schema.
            if (!m_dbConn.useSybHelpers()) {
                InfoHelper.updateSchema(m_dbConn, m_dbname, (null == m_dbSchema) ? dbSchema : m_dbSchema);
            } else {
                SybInfoHelper.updateSchema(m_dbConn, m_dbname, (null == m_dbSchema) ? dbSchema : m_dbSchema);
            }

            // Add or update the registry entry
            try {
                // A false result throws a RuntimeException that the catch below wraps again, so
                // the message that escapes reads "java.lang.RuntimeException: Failed to add
                // Registry entry." and main reports it as a Throwable with exit 520.
                if (!DBRegistry.addDBUserPass(m_dbname, env.getUser(), env.getPasswd()))
                    throw new RuntimeException("Failed to add Registry entry.");
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }

            // refresh the env entry
            AmbryWebbase.updateEnvEntry(m_dbConn, m_dbname, env);
            vdp("++ DB Schema Updated.\n");
        }
    }

    /**
     * Creates the AgInfo row through AmbryWebbase.createInfoEntry with a fixed description and the
     * connection pool sizes from the boot environment; the third argument is passed as null.
     */
    public void insertDBSchema(AgMetaData schema, int minConns, int maxConns) throws SQLException, IOException,
        JDBCDriverNotFound {
        vdp("=> Inserting New AgInfo Entry : " + m_dbname);
        final String desc = "SilverStream Catalog Database";
        AmbryWebbase.createInfoEntry(m_dbConn, m_env, null, desc, schema, minConns, maxConns);
        vdp("++ New AgInfo created.\n");
    }

    /**
     * The file stream is closed in finally before save is called, so save works only from what the
     * ObjectHelper constructor took from the stream; a false save becomes an SQLException, which
     * main maps to exit 500.
     */
    public void saveBaseDBSchema(String schemaFile) throws SQLException, IOException {
        vdp("=> Saving Base Ag System Schema : " + schemaFile);
        FileInputStream fin = new FileInputStream(schemaFile);
        ObjectHelper oh;
        try {
            oh = new ObjectHelper(s_NEW_WEBBASE_SCHEMA, fin);
        } finally {
            fin.close();
        }
        if (!oh.save(m_dbConn)) {
            throw new SQLException("Failed to save Base DB Schema Template");
        }

        vdp("++ Base Ag System Schema saved\n");
    }

    /**
     * Same sequence as saveBaseDBSchema, under the s_NEW_WEBBASE_RESOURCES name.
     */
    public void saveBaseResources(String resourcesFile) throws SQLException, IOException {
        vdp("=> Saving Base Resources AgMetaData : " + resourcesFile + "\n");
        FileInputStream fin = new FileInputStream(resourcesFile);
        ObjectHelper oh;
        try {
            oh = new ObjectHelper(s_NEW_WEBBASE_RESOURCES, fin);
        } finally {
            fin.close();
        }
        if (!oh.save(m_dbConn)) {
            throw new SQLException("Failed to save Base Resources Template");
        }

        vdp("++ Base Resource AgMetaData saved.\n");
    }

    /**
     * Makes sure an AgProperties table exists, creating it from the schema file when it is
     * missing, then loads the sminit properties file and stores it as the default properties
     * block.
     */
    public void saveDefaultProperties(AgBootEnv bootEnv) throws SQLException, IOException {
        final String sminitPropsFile = bootEnv.getSminitPropsFile();

        vdp("=> Saving Default Properties : " + sminitPropsFile + "\n");
        
        final String dbname = bootEnv.getSilverMaster();
        String file = bootEnv.getDBSchemaFile();
        if (null == file) {
            file = bootEnv.getSQLGenSchemaFile();
        }

        // Without a schema file the method returns before checking the table or loading the
        // properties, so no defaults are saved at all.
        if (null == file) {
            return;
        }

        // is there an AgProperties Table?
        final String[] kTables = { "TABLE" };
        // The lookup is tried with the mixed-case, the upper-case and the lower-case spelling,
        // stopping at the first that returns any names, so the table is found whichever case the
        // database reports it in.
        Vector names =
            PvDBMeta.getTableList(m_dbConn, kTables, null, "AgProperties", null);
        // still nothing?
        if (names.size() == 0) {
            names =
                PvDBMeta.getTableList(m_dbConn, kTables, null, "AgProperties".toUpperCase(), null);
        }
        if (names.size() == 0) {
            names =
                PvDBMeta.getTableList(m_dbConn, kTables, null, "AgProperties".toLowerCase(), null);
        }

        boolean createTable = true;
        // The loop confirms an exact name ignoring case, because the list may hold other tables
        // matched by the name pattern.
        for (Enumeration e = names.elements(); e.hasMoreElements();) {
            String s = (String)e.nextElement();
            if ("AgProperties".equalsIgnoreCase(s)) {
                createTable = false;
                break;
            }
        }

        if (createTable) {
            // create the AgProperties table
            vdp("++ CREATING AgProperties table.\n");
            // The table definition is taken from the schema file, with the -p properties file and
            // catalog name passed along.
            PropertiesHelper.createTable(m_dbConn, file, g_propsFile, dbname, false);
        }

        // ok, now let's load those *PROPERTIES*
        Properties props = new Properties();
        // A missing sminit properties file throws FileNotFoundException, which main reports as an
        // IOException with exit 510.
        FileInputStream fin = new FileInputStream(sminitPropsFile);
        try {
            props.load(fin);
        } finally {
            fin.close();
        }

        // Cluster id -1 with s_DEFAULT_PROPS keeps the defaults apart from any real server's
        // properties block.
        PropertiesHelper ph = new PropertiesHelper(-1, s_DEFAULT_PROPS, props);
        if (!ph.save(m_dbConn)) {
            throw new SQLException("Failed to save Default Properties");
        }

        vdp("++ Default Properties saved.\n");
    }

    /**
     * Copies every property in the -C file whose key holds ".com." into the stored http-server
     * properties of the server named by the key's prefix. An optional numeric last segment of that
     * prefix is turned into a ":port" suffix.
     */
    public void updatePortInfo(AgBootEnv bootEnv) throws SQLException, IOException {
        vdp("=> Moving port information to DB");

        // Get properties
        Properties cpProps = new Properties();
        if (g_cpPropsFile != null) {
            FileInputStream fin = new FileInputStream(g_cpPropsFile);
            try {
                cpProps.load(fin);
            } finally {
                fin.close();
            }
        }

        // Now extract all the port information from the props, find the
        // appropriate property block and put the props in the DB
        for (Enumeration enumeration = cpProps.propertyNames(); enumeration.hasMoreElements(); ) {
            String name = (String)enumeration.nextElement();
            // Example: key "srv1.8080.com.p" gives dIdx 9, propName "com.p" and serverName
            // "srv1.8080"; pIdx is 4 and "8080" parses, so serverName becomes "srv1:8080". A key
            // without ".com." is skipped.
            int dIdx = name.lastIndexOf(".com.");
            if (dIdx != -1) {
                String propName = name.substring(dIdx + 1);
                String serverName = name.substring(0, dIdx);
                // Look for the optionally appended port number
                int pIdx = serverName.lastIndexOf('.');
                if (pIdx != -1) {
                    try {
                        String port = serverName.substring(pIdx + 1);
                        // check if it is a port by parsing
                        Integer.parseInt(port);
                        serverName = name.substring(0, pIdx) + ":" + port;
                    } catch (NumberFormatException e) {
                        // This was not a port number, it's a part of the server name
                    }
                }
                // The cluster id is looked up per key, and the server's current properties are
                // read first so that only the one named property changes.
                int clusterID = PropertiesHelper.getClusterID(m_dbConn, serverName);
                PropertiesHelper ph = PropertiesHelper.getPropertiesHelper(m_dbConn, clusterID, serverName);
                DaemonProperties props = ph.getProperties();
                // getPropertyName maps the short name into the "http-server" block of
                // DaemonProperties before it is set.
                String propertyName = props.getPropertyName("http-server", propName);
                String propertyValue = cpProps.getProperty(name);
                vdp(" + Setting " + name + " to " + propertyValue + " for server " + serverName + " in DB");
                props.setProperty(propertyName, propertyValue);

                // And put the properties back in the DB
                ph = new PropertiesHelper(clusterID, serverName, props);
                if (!ph.save(m_dbConn)) {
                    throw new SQLException("Failed to save port information for server " + serverName);
                }
            }
        }
    }

    /**
     * Drops the tables and views listed in the boot schema file at path. When the platform uses
     * HomeGrownAutoIncr and AgInfo can be read, each object is dropped using its stored
     * definition; otherwise PvDatabase.dropTablesFromFile does the work. Both old AgProperties
     * spellings are then dropped, with errors ignored.
     */
    public boolean dropTablesFromFile(String path) throws SQLException {
        vdp("=> Dropping Specified tables ...");

        // check for home grown AI, and find aginfo schema. If we find it, use
        // that to drop the tables.
        AgiDBPlatform platform = m_dbConn.getDBMSPlatform();
        AgMetaData driverMeta = platform.getMeta();
        final AgMetaData supportedMeta = driverMeta.findChild("SUPPORTED", "HomeGrownAutoIncr", null);
        final boolean homeGrownAutoIncr = (null != supportedMeta);

        AgInfo info = null;
        if (homeGrownAutoIncr) {
            // does the AgInfo table exist?
            boolean infoExists = false;
            Vector tables = new Vector();
            PvDBMeta.getAgTableNames(m_dbConn, tables);
            for (Enumeration e = tables.elements(); e.hasMoreElements();) {
                String tbname = (String)e.nextElement();
                if (tbname.equalsIgnoreCase("aginfo")) {
                    infoExists = true;
                    break;
                }
            }

            if (infoExists) {
                try {
                    // Convert the encrypted AgInfo data if needed
                    dbEnv ev = m_dbConn.getDBEnv();
                    // Conversion runs here even in full mode, before InfoHelper.lookup, so the
                    // stored AgInfo entry can be read by this run.
                    InfoHelper.convertRC4ToAES(m_dbConn, m_dbname, ev.getUser(), ev.getPasswd());

                    info = InfoHelper.lookup(m_dbConn, m_dbname);
                } catch (SQLException x) {
                    dp("*** : " + x.toString());
                } catch (IOException x) {
                    dp("*** : " + x.toString());
                }
            }
        }

        // got all the meta data?
        if (homeGrownAutoIncr && (null != info)) {
            // The stored schema is used only when the lookup succeeded; a failed lookup leaves
            // info null and falls to the file-based branch.
            AgMetaData schema = info.getDBSchema();

            // read the BOOT schema
            AgMetaData bootSchema = MetaDataParser.fromFileNE(path);
            // The only false return; main reports message 17 or 18 for it, and in full mode exits
            // with 120.
            if (null == bootSchema) {
                dp("*** Failed to find drop table schema at " + path);
                return false;
            }

            // drop'em
            int failedDrops = 0;
            // Only TABLE and VIEW children are dropped; indexes and other entries in the boot
            // schema are skipped.
            for (AgMetaData m = bootSchema.getFirstChild(); null != m; m = m.getNextMetaData()) {
                final String type = m.getType();
                if ("TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type)) {
                    final String name = m.getNameProperty();
                    // The stored definition is preferred, matched by type and name ignoring case,
                    // so the drop uses the form the table was created with; the boot file entry is
                    // the fallback.
                    AgMetaData dropTableMeta = schema.findChildIgnoreCase(type, "Name", name);
                    if (null == dropTableMeta)
                        dropTableMeta = m;
                    try {
                        PvDatabase.dropTable(getDBHandle(), name, dropTableMeta);
                    } catch (SQLException x) {
                        vdp("** FAILED TO DROP TABLE : " + name + "\n\t" + x.toString());
                        failedDrops++;
                    }
                }
            }

            if (failedDrops == 0)
                vdp("++ All specified tables dropped");

        } else {
            // report all table names that we failed to successfully drop
            Vector v = PvDatabase.dropTablesFromFile(getDBHandle(), path);
            // A non-null vector lists the tables that could not be dropped; like the loop above,
            // such failures are only reported and the method still returns true.
            if (null != v) {
                vdp("** FAILED TO DROP TABLES : " + v);
            } else {
                vdp("++ All specified tables dropped");
            }
        }

        // Try to remove the old AgProperties table if it exists
        try {
            // Both the quoted mixed-case and the unquoted upper-case spelling are tried, and
            // SQLException is ignored because either table may be absent.
            final String hackForAgProperties = "drop table \"AgProperties\"";
            getDBHandle().executeUpdate(hackForAgProperties);
        } catch (SQLException x) {
        }
        try {
            final String hackForAgProperties = "drop table AGPROPERTIES";
            getDBHandle().executeUpdate(hackForAgProperties);
        } catch (SQLException x) {
        }

        return true;
    }

    /**
     * Stores each CA certificate from DummyCertificates.getCACert in AgCertificates. A failure or
     * exception for one certificate is logged and the loop goes on, so the return value counts
     * only those stored; for example 3 certificates with 1 failure return 2.
     */
    public int populateCAcertificates() {
        byte[][] cas;
        boolean added;
        int rc;

        rc = 0;

        // The AgCertificates definition comes from the working schema, so this must run after main
        // has set the adjusted schema.
        AgMetaData tabMeta = DBDatabase.getTable(m_dbSchema, "AgCertificates");

        cas = DummyCertificates.getCACert();
        for (int i = 0; i < cas.length; i++) {
            added = false;
            try {
                added = CertificateHelper.putCACert(getDBHandle(), cas[i], tabMeta);
            } catch (Exception e) {
                added = false;
            }
            if (!added) BootStrapHelper.edp(SilvermasterRsrc.getString(3));
            else rc++;
        }
        return rc;
    }

    /**
     * Records the private key password in the registry, then stores the server certificate,
     * returning 1 when it was stored and 0 otherwise.
     */
    public int populateSRVcertificate() {
        boolean added;
        int rc;

        rc = 0;

        AgMetaData tabMeta = DBDatabase.getTable(m_dbSchema, "AgCertificates");

        {
            // Make sure the password of the private key is in the registry
            try {
                // A registry failure is only logged; the certificate is still written.
                if (!DBRegistry.setPrikeyPwd(DummyCertificates.getServerCertPassword()))
                    BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(4, "", ""));
            } catch (Exception e) {
                BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(4, " (" + e.toString() + ")", ""));
            }

            // Unlike the CA loop, no exception from putServerCert is caught here, so one would
            // leave main through its catch blocks.
            added = CertificateHelper.putServerCert(getDBHandle(), DummyCertificates.getServerCertInfo(), tabMeta,
                null);
            if (!added) BootStrapHelper.edp(SilvermasterRsrc.getString(5));
            else rc++;
        }
        return rc;
    }

    /**
     * Creates the administrator user from -A and -W and two groups, adding the user to both. Only
     * AgoNameSpaceException is turned into a false return; main ignores the result, and other
     * runtime exceptions reach main's catch.
     */
    public boolean populateUsersGroups() {
        String Group_Admin = "Administrators";
        String Group_Design = "Developers";
        AgoPrincipalName qualName;
        boolean bRet;

        bRet = true;

        try {
            // g_AdminName was checked with inSSRealm in parseArgs, so this name is already known
            // to be in the realm when the -f path reaches here.
            qualName = new AgoPrincipalName(g_AdminName);
            SSUser user =
                new SSUser(m_dbConn, m_dbSchema, qualName, "Administrator", "SilverStream Administrator",
                           16384, g_AdminPassword);
            user.add();

            qualName = new AgoPrincipalName(Group_Admin);
            // Each group is added before addUser, so the membership refers to an existing group.
            SSGroup group = new SSGroup(m_dbConn, m_dbSchema, qualName, "SilverStream Administrators", 0); // No (immediate) permissions
            group.add();
            group.addUser(user);

            qualName = new AgoPrincipalName(Group_Design);
            group = new SSGroup(m_dbConn, m_dbSchema, qualName, "SilverStream developers", 0); // No (immediate) permissions
            group.add();
            group.addUser(user);

        } catch (AgoNameSpaceException e) {
            bRet = false;
        }

        return bRet;
    }

    private String quotedString(String s) {
        return s_QUOTE + s + s_QUOTE;
    }

    /**
     * Sets _TableSpace on every TABLE child in place and returns the same object; indexes, views
     * and other children keep no table space.
     */
    public static AgMetaData applyTableSpace(String tableSpace, AgMetaData dbSchema) {
        for (AgMetaData meta = dbSchema.getFirstChild(); null != meta; meta = meta.getNextMetaData()) {
            if ("TABLE".equalsIgnoreCase(meta.getType())) {
                meta.setValue("_TableSpace", tableSpace);
            }
        }

        return dbSchema;
    }

    /**
     * Delegates with the shared connection, the working schema and m_verbose; main calls it right
     * after createResources.
     */
    public void createResourcesForExistingTables() throws SQLException, IOException, DBNotSupportedException,
        InstantiationException, IllegalAccessException, MalformedMetaDataException {
        BootStrapHelper.createResourcesForExistingTables(m_dbConn, m_dbSchema, m_verbose);
    }

    /**
     * A null logfile leaves JDBC logging untouched and returns true. On failure the error is shown
     * only under -v and false is returned, which main ignores. The PrintStream stays open as
     * DriverManager's log stream for the rest of the run.
     */
    static boolean setJdbcTraceLog(String logfile) {
        if (null != logfile) {
            try {
                File f = new File(logfile);
                PrintStream pout = new PrintStream(new FileOutputStream(f));
                DriverManager.setLogStream(pout);
            } catch (Exception x) {
                vdp("** Failed to set JDBC Logging : " + x.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * All arguments except rootResrcName are handed to ResourceMetaDataParser.createResources,
     * together with the shared connection, the working schema and g_checkBlobs.
     */
    public void createResources(AgMetaData meta, String rootResrcName, Integer rootSID, boolean isRoot,
        boolean updateResrc, boolean saveContent, String rootDir, boolean verbose) throws IOException, SQLException,
        RMDParserException {
        vdp("=> Creating Resources ...");
        ResourceMetaDataParser.createResources(m_dbConn, meta, null, rootSID, isRoot, m_dbSchema, updateResrc,
            saveContent, rootDir, verbose, g_checkBlobs);
        vdp("++ Resources created.");
    }

    /**
     * Builds an httpd from the JVM system properties only so that AgPrincipal can be initialised,
     * then gives the named account the permission value 16384 and saves it. An unknown account is
     * logged and the method returns normally. Every exception inside is logged and rethrown as
     * AgoNameSpaceException, which main maps to exit 520.
     */
    public void setLocksmith(String locksmithAccount) throws SQLException, IOException, AgoNameSpaceException {
        try {
            AgPrincipal prin;
            httpd serv;
            DaemonProperties props;

            serv = new httpd();
            props = new DaemonProperties(System.getProperties());

            serv.initializeForProps("http-server", props, m_env);
            AgPrincipal.initialize(serv);

            prin = AgPrincipal.getPrincipal(locksmithAccount, getDBHandle(), getDBSchema());

            if (prin == null) {
                BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(25, locksmithAccount, null));
                return;
            }

            prin.setPermissions(16384);
            prin.update();
        } catch (Exception e) {
            String msg;

            msg = SilvermasterRsrc.getIC().buildMessage(27, (String)null, null);
            BootStrapHelper.edp(msg, e);

            throw new AgoNameSpaceException(msg);
        }
    }

    /**
     * Sets com.syrorio.srv.client.reqauth to "true" through updatePropertyAll with the bDefault
     * flag; main passes true in a restricted full run and false for -a. A false result is only
     * logged.
     */
    public void setForceLogon(boolean bDefault) throws SQLException, IOException {
        if (!PropertiesHelper.updatePropertyAll(getDBHandle(), "com.syrorio.srv.client.reqauth", "true", bDefault)) {
            BootStrapHelper.edp(SilvermasterRsrc.getIC().getString(26));
        }
    }

    /**
     * add the BoraBora tables that are missing from the database
     */
    public void addBoraBoraTables(AgBootEnv bootEnv) throws SQLException, IOException, Exception {
        // The table names are in upper case and addBoraBoraTable looks each one up in three
        // spellings, so tables already present in any case are not created again.
        final String [] tables = { "AGSESSBEANS", "AGSESSSUBJECT" };

        vdp("=> Add BoraBora tables");
        for (int i = 0; i < tables.length; i++) {
            addBoraBoraTable(bootEnv, tables[i]);
        }
        
        vdp("++ BoraBora tables added.\n");
    }

    /**
     * create the given table from the schema file if it doesn't exist yet
     */
    public void addBoraBoraTable(AgBootEnv bootEnv, String tableName) throws SQLException, IOException, Exception {
        vdp("=> Add BoraBora table " + tableName + "\n");
        
        // The file choice matches saveDefaultProperties: DBSchemaFile first, then
        // SQLGenSchemaFile, and nothing is done when neither is set.
        bootEnv.getSilverMaster();
        String file = bootEnv.getDBSchemaFile();
        if (null == file) {
            file = bootEnv.getSQLGenSchemaFile();
        }

        if (null == file) {
            return;
        }

        // is there such a Table?
        final String[] kTables = { "TABLE" };
        // Same three-spelling lookup and case-insensitive confirmation as for AgProperties in
        // saveDefaultProperties.
        Vector names = PvDBMeta.getTableList(m_dbConn, kTables, null, tableName, null);
        // still nothing?
        if (names.size() == 0) {
            names = PvDBMeta.getTableList(m_dbConn, kTables, null, tableName.toUpperCase(), null);
        }
        if (names.size() == 0) {
            names =
                PvDBMeta.getTableList(m_dbConn, kTables, null, tableName.toLowerCase(), null);
        }

        boolean createTable = true;
        for (Enumeration e = names.elements(); e.hasMoreElements();) {
            String s = (String)e.nextElement();
            if (tableName.equalsIgnoreCase(s)) {
                createTable = false;
                break;
            }
        }

        if (createTable) {
            // create the table
            vdp("++ CREATING " + tableName + " table.\n");
            // The schema file is parsed again on each call; a table missing from the file is
            // skipped without any message.
            AgMetaData inputSchema = MetaDataParser.fromFileNE(file);
            AgMetaData propsTableMeta = DBDatabase.getTable(inputSchema, tableName);
            if (null != propsTableMeta) {
                PvDatabase.createTable(m_dbConn, propsTableMeta);
                vdp(tableName + " table created.\n");    
            }
        }
    }

    /**
     * remove old mixed-case AgSessBeans table if it exists
     */
    private void dropMixedCaseAgSessBeansTable() {
        // Drops the table only when it is listed with the exact mixed-case name or in its quoted
        // form, trying the unquoted and then the quoted DROP with errors ignored. main calls it
        // before addBoraBoraTables, so the upper-case AGSESSBEANS created there is not a target of
        // the unquoted DROP.
        String tableName = "AgSessBeans";

        final String[] kTables = { "TABLE" };
    
        boolean tableExists = false;
        Vector names = null;
        try {
            // A lookup failure leaves names null and tableExists false, so nothing is dropped.
            names = PvDBMeta.getTableList(m_dbConn, kTables, null, tableName, null);
            // still nothing?
            if (names.size() == 0) {
                // The quoted spelling is only tried when the plain pattern finds nothing.
                names = PvDBMeta.getTableList(m_dbConn, kTables, null, "\"" + tableName + "\"", null);
            }
        } catch (SQLException x) { 
        }

        if (names != null && names.size()!=0) {
            for (Enumeration e = names.elements(); e.hasMoreElements();) {
                String s = (String)e.nextElement();
                // The comparison is case-sensitive on purpose here, unlike the other lookups, so
                // an upper-case AGSESSBEANS does not count as the mixed-case table.
                if (tableName.equals(s) || s.equals("\"" + tableName + "\"")) {
                    tableExists = true;
                    break;
                }
            }
        }
        
        if (tableExists) {
            final String dropSessTabNoQuotes = "drop table AgSessBeans";
            try {
                getDBHandle().executeUpdate(dropSessTabNoQuotes);
            } catch (SQLException x) {
            }
            final String dropSessTab = "drop table \"AgSessBeans\"";
            try {
                getDBHandle().executeUpdate(dropSessTab);
            } catch (SQLException x) {
            }
        }
    }

    /**
     * Send Usage to stdout.
     */
    private static void usage() {
        // Passes null as the argument array of SilverMasterInitUsage.main.
        SilverMasterInitUsage.main(null);
    }

    /**
     * Reads the switches into the static g_ fields, echoing each one; passwords are echoed as
     * "******". parseArgs exits the process for -? (0), a missing -p (1), -U (2) or -P (3), and,
     * under -f, for an admin name outside the realm (4), a missing -A (5) or a missing -W (6).
     */
    static void parseArgs(String args[]) {
        // The first string lists the flag switches read with hasSwitch, and the second lists the
        // switches that carry a value, read with getSwitchString.
        AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?avbxcfrn", "eplDGLOUPCSAW");
        if (cmdline.hasSwitch('v')) {
            g_verbose = true;
            dp("-v=verbose on");
        }

        if (cmdline.hasSwitch('b')) {
            g_printBootEnv = true;
            dp("-b=Print Boot Environment");
        }

        if (cmdline.hasSwitch('x')) {
            g_printParams = true;
            dp("-x=Print Params and Exit");
        }

        if (cmdline.hasSwitch('c')) {
            g_checkBlobs = true;
            dp("-c=Check that the blobs are inserted correctly");
        }

        // -A, -W and -n are only read inside this branch, so they have no effect with -r or
        // without any mode.
        if (cmdline.hasSwitch('f')) {
            String str;

            g_refreshMode = Boolean.FALSE;
            dp("-f=Running SilverMasterInit in full mode");

            if (null != (str = cmdline.getSwitchString('A'))) {
                AgoPrincipalName qualName;

                g_AdminName = str;
                dp("-A=" + g_AdminName);

                // The admin name is validated here, before any database work, so
                // populateUsersGroups later gets a name known to be in the realm.
                qualName = new AgoPrincipalName(g_AdminName);
                if (!qualName.inSSRealm()) {
                    BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(30, (String)null, null)); // Illegal admin name
                    System.exit(4);
                }
            } else {
                BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(31, (String)null, null)); // No admin name
                System.exit(5);
            }

            if (null != (str = cmdline.getSwitchString('W'))) {
                g_AdminPassword = str;
                dp("-W=******");
            } else {
                BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(32, (String)null, null)); // No admin password
                System.exit(6);
            }

            if (cmdline.hasSwitch('n')) {
                g_restrict = false;
                dp("-n= ACCESS TO THE SERVER AND THE SILVERMASTER DB WILL BE UNRESTRICTED.");
                dp("");
                dp("    NOTE: Unrestricted access to the server is NOT recommended");
                dp("          for a production environment.");
                dp("");
            }
        }

        // Because g_refreshMode is already FALSE after -f, "-f -r" runs in full mode.
        if (cmdline.hasSwitch('r') && (g_refreshMode == null)) {
            g_refreshMode = Boolean.TRUE;
            dp("-r=Running SilverMasterInit in refresh mode");
        }

        if (cmdline.hasSwitch('a')) {
            g_forceLogon = true;
            dp("-a=set user authentication required");
        }

        String str;

        if (null != (str = cmdline.getSwitchString('p'))) {
            g_propsFile = str;
            dp("-p=" + g_propsFile);
        }

        if (null != (str = cmdline.getSwitchString('L'))) {
            g_jdbcLogFile = str;
            dp("-L=" + g_jdbcLogFile);
        }

        if (null != (str = cmdline.getSwitchString('O'))) {
            g_oracleTableNameSpace = str;
            dp("-O=" + g_oracleTableNameSpace);
        }

        if (null != (str = cmdline.getSwitchString('S'))) {
            g_httpSvrID = str;
            dp("-S=" + g_httpSvrID);
        }

        if (null != (str = cmdline.getSwitchString('U'))) {
            g_dbUser = str;
            dp("-U=" + g_dbUser);
        }

        if (null != (str = cmdline.getSwitchString('P'))) {
            g_dbPassword = str;
            dp("-P=******");
        }

        if (null != (str = cmdline.getSwitchString('D'))) {
            g_dropTablesDB = str;
            dp("-D=" + str);
        }

        if (null != (str = cmdline.getSwitchString('C'))) {
            g_cpPropsFile = str;
            dp("-C=" + str);
        }

        if (null != (str = cmdline.getSwitchString('l'))) {
            g_locksmithAccount = str;
            dp("-l=" + str);
        }

        // print usage and exit
        if (cmdline.hasSwitch('?')) {
            // -? is handled after the other switches but before the -p check, so it prints usage
            // and exits 0 even when required switches are missing.
            usage();
            System.exit(0);
        }

        // -p is a must
        if (null == g_propsFile) {
            // -p is checked before -e, -U and -P, so a run missing several of them stops here with
            // code 1.
            dp("** Must specify Property file");
            usage();
            System.exit(1);
        }

        // Error logging is set up only after the -p check, so the earlier messages do not go to
        // this log file.
        if (null != (str = cmdline.getSwitchString('e'))) {
            dp("-e=" + str);
            BootStrapHelper.setLogging(str);
            BootStrapHelper.removeErrorLogFile(str);
        }

        // The order of these checks fixes which exit code a run missing both -U and -P gets: 2.
        if (null == g_dbUser) {
            BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(33, (String)null, null));
            usage();
            System.exit(2);
        }
        if (null == g_dbPassword) {
            BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(34, (String)null, null));
            usage();
            System.exit(3);
        }
    }

    /**
     * Drives the whole bootstrap. It sets up the registry and arguments, loads the boot
     * environment and platform meta data, builds the dbEnv and schema, then runs the drop-only
     * path or the full or refresh sequence. The locksmith and force-logon steps follow, and the
     * run ends with a done or usage message. Every path ends in System.exit; the exit code names
     * the step that failed.
     */
    public static void main(String args[]) {
        BootCreateWebbase bootDB = null;
        String registryAccessFailureMsg = null;
        Exception registryAccessException = null;
        boolean doneWork = false;

        // Application initialisation runs before anything touches the registry or parses
        // arguments.
        AGC.initFromApplication(null, null, args);

        //
        // Convert the registry encryption from RC4 to AES before trying to read it.
        //
        DBRegistry.convertRC4ToAES();

        // initialize the registry
        try {
            // A registry failure is only recorded here; it is reported after parseArgs, so -? and
            // argument errors exit with their own codes before exit 100.
            DBRegistry.initialize();
        } catch (Exception x) {
            registryAccessFailureMsg = x.getMessage();
            registryAccessException = x;
        }

        parseArgs(args);

        // A registry failure stops the run with code 100 before any database connection is opened.
        if (null != registryAccessFailureMsg) {
            BootStrapHelper.edp("DBRegistry initialize failed : " + registryAccessFailureMsg, registryAccessException);
            System.exit(100);
        }

        try {
            PvDatabase.setVerbose(g_verbose);
            setJdbcTraceLog(g_jdbcLogFile);

            // With -x the boot environment is printed and the run exits 0 before any database or
            // platform work.
            AgBootEnv bootEnv = AgBootEnv.createBootEnv(g_httpSvrID, g_propsFile);
            if (g_printParams) {
                dp(bootEnv.toString());
                System.exit(0);
            }

            if (g_verbose || g_printBootEnv) {
                dp(bootEnv.toString());
            }

            // A missing platform meta file exits with 888 before AgDBMSPlatformMgr is initialised,
            // since updateDBSchema and the connection need that manager.
            String filename = bootEnv.getDBPlatformMetaFile();
            if (null == filename) {
                BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(15, filename, null));
                System.exit(888);
            }
            // This must run before init, because updateDBSchema later fetches the platform from
            // this manager by data source key.
            AgDBMSPlatformMgr pmgr = AgDBMSPlatformMgr.initialize(filename);

            //
            // initialize CloudscapeHelper if need be.
            //
            String ldsKey = bootEnv.getLogicalDataSourceKey();
            // The initialize call pairs with the shutdown made in close for the same data source
            // key.
            if (CloudscapeHelper.isCloudscapeDB(ldsKey))
                CloudscapeHelper.initialize(pmgr, false);

            // determine if we need to be lenient on views.
            final boolean viewLenience = bootEnv.getBoolean(AgBootEnv.s_ViewLenient_P, false);
            // The view leniency flag must be set before PvDBMeta reads any schema in the later
            // steps.
            PvDBMeta.setViewLenient(viewLenience);

            String dbname = bootEnv.getSilverMaster();

            // The default user and password go to the registry only when a bootstrap mode is set
            // and the boot environment asks for it.
            if (g_refreshMode != null) {
                vdp("\n================================================");
                vdp("=> BootStrapping Catalog Database : " + dbname);
                vdp("================================================\n");

                if (bootEnv.getRegDefUsrPwd()) {
                    vdp("=> Saving Default Database User and Password to registry ...");
                    DBRegistry.setDefaultUser(g_dbUser, g_dbPassword);
                    vdp("++ User and Password registered.");
                }
            }

            //
            // Missing logical data source key. This is fatal.
            //
            if (null == ldsKey) {
                // A missing logical data source key exits with 101 before any connection is
                // attempted.
                String xmsg = SilvermasterRsrc.getString(24);
                BootStrapHelper.edp(xmsg);
                vdp(xmsg);
                System.exit(101);
            }

            // With -D the connection goes to the named database rather than the catalog database
            // (the URL's path names it). That branch then drops the tables, closes and exits 0
            // whether or not the drop succeeded.
            String url = bootEnv.getJdbcURL();
            if (g_dropTablesDB != null && url != null)
                url = url.replaceFirst("(//[^/]*/)[^?;]*", "$1" + java.util.regex.Matcher.quoteReplacement(g_dropTablesDB));
            // Under -D the dbEnv gets the -D database name, while init below still receives the
            // catalog name as m_dbname.
            dbEnv env =
                dbEnv.create(g_dropTablesDB != null ? g_dropTablesDB : dbname, g_dbUser, g_dbPassword, ldsKey,
                             url, bootEnv.getDBDriver(), bootEnv.getJdbcURLAttr());
            vdp("dbEnv = " + String.valueOf(env));

            // The schema file is chosen as DBSchemaFile first and SQLGenSchemaFile second, the
            // same choice saveDefaultProperties and addBoraBoraTable make.
            String file = bootEnv.getDBSchemaFile();
            if (null == file) {
                file = bootEnv.getSQLGenSchemaFile();
            }

            // A missing or unreadable file gives a null schema here; createDBSchema then returns
            // null and a full run exits with 130.
            AgMetaData dbSchema = MetaDataParser.fromFileNE(file);

            // 
            // Set the Oracle Table Name Space. Use the command line switch over any setting that
            // comes from the boot environment.
            //
            String tableSpace = bootEnv.getOracleTableNameSpace();

            // The -O switch wins over the table space from the boot environment; without either,
            // the schema keeps no _TableSpace values.
            if (null != g_oracleTableNameSpace) {
                dbSchema = applyTableSpace(g_oracleTableNameSpace, dbSchema);
            } else if (null != tableSpace) {
                dbSchema = applyTableSpace(tableSpace, dbSchema);
            }

            // init opens the connection here, so the adjustment below can use it.
            bootDB = new BootCreateWebbase();

            // must supply proper verbose flag when creating tables
            bootDB.init(dbname, env, dbSchema, g_verbose);

            // adjust dbMetaData for System Tables based on the connection
            // we have just made.
            dbSchema = MDUtil.adjustSystemTables(bootDB.getDBHandle(), dbSchema);
            // The adjusted schema replaces the one given to init, so every later step works on it.
            bootDB.setDBSchema(dbSchema);

            //
            // Are we drop'ing the tables? If so we need not check any of the
            // other parameters so ... do the drop and exit!
            //
            if (null != g_dropTablesDB) {
                // Only DBSchemaFile is used for the drop; without it the run just closes and exits
                // 0 without dropping anything.
                vdp("=> Removing all Ag Tables from " + g_dropTablesDB);
                String tmpStr;

                if (null != (tmpStr = bootEnv.getDBSchemaFile())) {
                    if (!bootDB.dropTablesFromFile(tmpStr)) {
                        BootStrapHelper.edp(SilvermasterRsrc.getString(17));
                    }
                }

                // Close runs before the exit so the CloudscapeHelper shutdown in close is not
                // skipped.
                bootDB.close();
                System.exit(0);
            }

            // The whole block is skipped when neither -f nor -r was given; only -l and -a can then
            // do work.
            if (g_refreshMode != null) {
                String tmpStr;

                // g_refreshMode cannot be null here because of the enclosing check, so unboxing it
                // is fine; the drop file is used only in full mode, and exit 120 follows a failed
                // drop.
                if (!g_refreshMode) {
                    //
                    // Drop specified
                    //
                    if (null != (tmpStr = bootEnv.getDropTablesFile())) {
                        if (!bootDB.dropTablesFromFile(tmpStr)) {
                            BootStrapHelper.edp(SilvermasterRsrc.getString(18));
                            bootDB.close();
                            System.exit(120);
                        }
                    }
                }

                // In full mode all tables are created; in refresh mode, obsolete resources are
                // removed, the old mixed-case AgSessBeans is dropped, missing tables are added and
                // the schema's indexes are created.
                if (!g_refreshMode) {
                    //
                    // Make sure all Tables are created
                    //
                    if (null != bootEnv.getDBSchemaFile()) {
                        Vector v = bootDB.createDBSchema();
                        if (null == v) {
                            BootStrapHelper.edp(SilvermasterRsrc.getString(19));
                            bootDB.close();
                            System.exit(130);
                        }
                    }
                } else {
                    // remove obsolete resources
                    vdp("=> Removing obsolete resources...");
                    // Removes each name listed in obsoleteItems40 through
                    // BootStrapHelper.removeResources.
                    BootStrapHelper.removeResources(bootDB.getDBHandle(), obsoleteItems40);

                    // remove old AgSessBeans table if it exists
                    bootDB.dropMixedCaseAgSessBeansTable();

                    // upgrade BoraBora Tables
                    bootDB.addBoraBoraTables(bootEnv);

                    // create the indexes of the schema
                    for (AgMetaData meta = bootDB.m_dbSchema.getFirstChild(); null != meta;
                        meta = meta.getNextMetaData()) {
                        // Index creation failures are reported under -v and ignored, so a refresh
                        // over indexes that already exist still continues.
                        if (DBMDUtil.isIndexMeta(meta)) {
                            //DROP INDEX wont work with all schemes, only do create
                            try {
                                PvDatabase.createIndex(bootDB.m_dbConn, meta);
                            } catch (Exception ex) {
                                vdp("++ Failed trying to CREATE INDEX!" + ex);
                                vdp("   Can be ignored if INDEX already exists...");
                            }
                        }
                    }

                }

                //
                // Create the Resources.
                //
                if (null != (tmpStr = bootEnv.getResourcesFile())) {
                    // Resources are created only when a resources file is configured, in either
                    // mode.
                    AgMetaData resrcs = null;

                    // get the root id
                    Integer rootSID = bootEnv.getRootSID();
                    // The root SID from the database replaces the boot environment value only when
                    // an update is requested and getRootSID did not return -1.
                    boolean updateResrc = bootEnv.getUpdateResources();
                    if (updateResrc) {
                        //
                        // User has specified update. We better get the root SID from
                        // somewhere, and if it comes from DB then overwrite the
                        // one specified in property file.
                        //
                        Integer sid = bootDB.getRootSID();
                        if (-1 != sid.intValue()) {
                            rootSID = sid;
                        }
                    }

                    // The packed meta directories are resolved in place within the parsed tree
                    // before the tree is handed to createResources.
                    resrcs = MetaDataParser.fromFileNE(tmpStr);
                    // The same tree is passed twice, as the data to resolve and as the root it
                    // resolves against.
                    AgResolveResourceMetaData.resolvePackedMetaDir(resrcs, resrcs);

                    //
                    // keep quiet while creating the resources.
                    //
                    PvDatabase.setVerbose(false);

                    //
                    // must use the global switch!
                    //
                    dp(SilvermasterRsrc.getString(1));
                    // The message from SilvermasterRsrc is printed with dp, so it appears even
                    // without -v; PvDatabase verbosity stays off until the resources for existing
                    // tables are created too.
                    bootDB.createResources(resrcs, null, rootSID, g_isRoot, updateResrc, g_saveContents, bootEnv
                        .getResourcesRootDir(), g_verbose);
                    // Runs after createResources so that the resources for tables already present
                    // are created in the same quiet stretch.
                    bootDB.createResourcesForExistingTables();
                    // Restores the -v setting that was turned off for resource creation.
                    PvDatabase.setVerbose(g_verbose);
                }

                //
                // In refresh mode, updating the Catalog Database entry is
                // dependent on the UpdateDBSchema property.
                //
                if (bootEnv.getUpdateDBSchema() || !g_refreshMode) {
                    // A full run always writes the AgInfo schema; a refresh run does so only when
                    // the UpdateDBSchema property is set, and then also reads the cached AgInfo
                    // schema.
                    bootDB.updateDBSchema(bootEnv.getMinConnections(), bootEnv.getMaxConnections(), g_refreshMode);
                }

                // parameter checking is done above, once you get here, have done work.
                doneWork = true;

                //
                // base system catalogue meta data
                //
                if (null != (tmpStr = bootEnv.getBaseDBSchemaFile())) {
                    // Base templates, default properties and port information are written after
                    // updateDBSchema, so they see the filtered working schema.
                    bootDB.saveBaseDBSchema(tmpStr);
                }

                //
                // base resource meta data
                //
                if (null != (tmpStr = bootEnv.getBaseResourcesFile())) {
                    // Skipped when the boot environment names no base resources file.
                    bootDB.saveBaseResources(tmpStr);
                }

                //
                // default properties. Store in DB.
                //
                bootDB.saveDefaultProperties(bootEnv);

                //
                // Update the server properties with the port information set by the current
                // running of SilverMasterInit
                //
                bootDB.updatePortInfo(bootEnv);

                // The agents are bootstrapped from the resources root directory, with !g_restrict
                // passed as the last argument; a false result exits with 500 without closing the
                // connection.
                String rootDir = bootEnv.getResourcesRootDir();
                // In full mode without -n, g_restrict is true, so false is passed; -n passes true.
                if (!BootStrapHelper.forceBootStrapAgents(bootDB.getDBHandle(), rootDir, bootDB.getDBSchema(), !g_restrict)) {
                    System.exit(500);
                }

                //
                // Handle the certificates
                //
                if (bootEnv.getUpdateCACerts()) {
                    // The return count of populateCAcertificates is ignored; individual failures
                    // were already logged inside.
                    vdp("=> Creating CA Certificates ...");
                    bootDB.populateCAcertificates();
                    vdp("++ CA Certificates created.\n");
                }
                // The server certificate step runs on its own property, independent of the CA
                // certificates step.
                if (bootEnv.getUpdateSrvCert()) {
                    vdp("=> Creating Server Certificate ...");
                    bootDB.populateSRVcertificate();
                    vdp("++ Server Certificates created.\n");
                }

                //
                // Ensure a basic configuration of user and groups
                //
                if (!g_refreshMode) {
                    // Only full runs create the administrator user and groups, because -A and -W
                    // are only parsed with -f.
                    vdp("=> Creating Users and Groups ...");
                    bootDB.populateUsersGroups();
                    vdp("++ Users and Groups created.\n");
                }

                //
                // Set the default security and require user authentication
                //
                if (!g_refreshMode && g_restrict) {
                    // Security is set only in a full run without -n; PvDatabase output is silenced
                    // during the step and restored afterwards.
                    vdp("=> Securing the server ...");
                    PvDatabase.setVerbose(false);
                    // A false result exits with 501 before the force-logon property is written.
                    if (!BootStrapHelper.setDefaultSecurity(bootDB.getDBHandle(), bootDB.getDBSchema(), g_verbose))
                        System.exit(501);
                    vdp("=> Setting user authentication required property");
                    // Called with true here, unlike the -a path below, which passes false.
                    bootDB.setForceLogon(true);
                    PvDatabase.setVerbose(g_verbose);
                    vdp("++ Server is secure.\n");
                }
            }

            //
            // All database work is done
            //
            vdp("++ Catalog Database Created!");
            vdp("================================================\n");

            // The locksmith step runs in any mode, including runs with neither -f nor -r, and
            // counts as work done.
            if (g_locksmithAccount != null) {
                vdp("=> Setting locksmith privilege on account '" + g_locksmithAccount + "'");
                bootDB.setLocksmith(g_locksmithAccount);
                doneWork = true;
            }

            // With -a the authentication property is written with false as bDefault, after any
            // full-mode call made with true.
            if (g_forceLogon) {
                vdp("=> Setting user authentication required property");
                bootDB.setForceLogon(false);
                doneWork = true;
            }

            // Without a bootstrap mode, -l or -a, no work was done, so message 35 and the usage
            // text are shown, yet the exit code is still 0.
            if (doneWork) {
                dp(SilvermasterRsrc.getString(2));
            } else {
                BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(35, (String)null, null));
                usage();
            }

            // The connection is closed before the final exit so close can shut down
            // CloudscapeHelper when needed.
            bootDB.close();
            System.exit(0);
        } catch (SQLException sqlX) {
            // The message may be null, so it is checked before the substring test.
            String exMsg = sqlX.getMessage();

            // A "suitable driver" text selects the resource message 20 for a missing JDBC driver;
            // any other SQLException is printed as is.
            if ((exMsg != null) && (exMsg.indexOf("suitable driver") >= 0)) {
                BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(20, exMsg, null), sqlX);
            } else {
                BootStrapHelper.edp("** SQLException : " + exMsg, sqlX);
            }
            // After logging, the SQLException is also printed through AgConnection.SQLXPrint, and
            // then the run exits with 500.
            AgConnection.SQLXPrint("in main", sqlX);
            System.exit(500);
        } catch (JDBCDriverNotFound dnfX) {
            // A driver that could not be loaded and an IOException both exit with 510; only the
            // message differs.
            BootStrapHelper.edp(SilvermasterRsrc.getIC().buildMessage(21, dnfX.getMessage(), null), dnfX);
            System.exit(510);
        } catch (IOException ioX) {
            BootStrapHelper.edp("** IOException : " + ioX.getMessage(), ioX);
            System.exit(510);
        } catch (Throwable x) {
            // Runtime errors from any step, including the wrapped registry error of updateDBSchema
            // and the AgoNameSpaceException of setLocksmith, end here with 520.
            BootStrapHelper.edp("** Throwable : " + x.getClass().getName() + " : " + x.getMessage(), x);
            System.exit(520);
        }
    }

    // Constant array of obsolete resource items for SilverMaster init for -r
    private static String[] obsoleteItems40 = {
        // dialogs 
       "smc_dlgAbout",
       "smc_dlgAddClusterProvider",
       "smc_dlgAddDispatcher",
       "smc_dlgAddPlotWizard",
       "smc_dlgAddProvider",
       "smc_dlgAddServer",
       "smc_dlgAddUsersToGroup",
       "smc_dlgCipherSuites",
       "smc_dlgClusterWizard",
       "smc_dlgLogSort",       
       "smc_dlgNewGroup",
       "smc_dlgNewUser",
       "smc_dlgNewUserWizard",
       "smc_dlgPlotDetail",
       "smc_dlgServerStopRestart",
       "smc_dlgSysDbProps",
       "smc_dlgUGProperties",
    
       // forms
       "smc_frmAddServer",
       "smc_frmAdvanced",
       "smc_frmCertificatesCA",
       "smc_frmCertificatesDSA",
       "smc_frmCertificatesMain",
       "smc_frmCertificatesRSA",
       "smc_frmChart",
       "smc_frmCluster",
       "smc_frmClusterAdvanced",
       "smc_frmClusterGeneral",
       "smc_frmClusterMgrs",
       "smc_frmClusterProfiles",
       "smc_frmClusterServerAdvanced",
       "smc_frmClusterServerConnections",
       "smc_frmClusterServerGeneral",
       "smc_frmConnections",
       "smc_frmDatabase",
       "smc_frmDeployedObjects",
       "smc_frmGeneral",
       "smc_frmLicenses",
       "smc_frmLogData",
       "smc_frmLogsMain",
       "smc_frmMailAccounts",
       "smc_frmMain",
       "smc_frmMainOptions",
       "smc_frmRightPane",
       "smc_frmSecurityCluster",
       "smc_frmSecurityClusterServer",
       "smc_frmSecurityPermissions",
       "smc_frmSecurityPermissionsSubForm",
       "smc_frmSecurityProviders",
       "smc_frmSecurityProvidersCluster",
       "smc_frmSecurityServer",
       "smc_frmSecurityUsersGroups",
       "smc_frmStatistics",
       "smc_frmStatisticsView",
    
       // misc
       "AgSNMPGetStats",
       "AgChartBean.jar",
       "SilverAdmin.jar",
       "SMCForms.jar",
       "boViewBuilder",
       "dsoErrorLog",
       "dsoLog",
       "dsoTraceLog",
       "FormManager",
       "NodeData",
       "objFileFilter",
       "SMCTreeCellRenderer",
       "srvltSMCHelp",
       "UsersGroups",
       "srvletEDCReleaseNotes",
       "srvletJBrokerHelp",
       "srvletProductTour",
       "srvletReleaseNotes",
       "srvletSearchNotSupported",
       "SMCConstants",
    
       "SMC.html",
       "SMC.beans",
       "SMC.class",
       "/jbroker/docs/index.html",
       "/jbroker/docs",
       "/jbroker",
       "/SMCHelp/Docs",
       "/SMCHelp/edcrelnotes.html",
       "/SMCHelp/relnotes.html",
       "/SMCHelp/SearchNotSupported.html",
       "/SMCHelp/tour/home.htm",
       "/SMCHelp/tour",
    
       "/SilverStream/Classes/com/syrorio/smc/servlets",
       "/SilverStream/Classes/com/syrorio/smc",
       "/SilverStream/Meta/Agents/Types/com/syrorio/smc/servlets",
       "/SilverStream/Meta/Agents/Types/com/syrorio/smc",
    
       "/SMCHelp",
       "/ObjectStore/WizardStyles",
       "/Objectstore/PageControls/Images",
    
       // Forms
       "/SilverStream/Classes/com/syrorio/gen/forms",
    
       // Pages - Classes
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyEdit.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyEdit.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyEdit.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyEditMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyEditMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyEditMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyFind.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyFind.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyFind.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyFindMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyFindMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyFindMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyNav.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyNav.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyNav.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyNavMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyNavMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/nightSkyNavMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperEdit.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperEdit.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperEdit.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperEditMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperEditMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperEditMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperFind.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperFind.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperFind.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperFindMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperFindMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperFindMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperNav.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperNav.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperNav.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperNavMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperNavMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/paperNavMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleEdit.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleEdit.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleEdit.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleEditMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleEditMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleEditMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleFind.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleFind.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleFind.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleFindMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleFindMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleFindMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleNav.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleNav.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleNav.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleNavMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleNavMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/simpleNavMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoEdit.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoEdit.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoEdit.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoEditMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoEditMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoEditMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoFind.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoFind.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoFind.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoFindMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoFindMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoFindMap.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoNav.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoNav.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoNav.html",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoNavMap.beans",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoNavMap.class",
       "/SilverStream/Classes/com/syrorio/gen/pages/stuccoNavMap.html",
    
       // Pages - Presentation
       "/SilverStream/Pages/nightSkyEdit.html",
       "/SilverStream/Pages/nightSkyEditMap.html",
       "/SilverStream/Pages/nightSkyFind.html",
       "/SilverStream/Pages/nightSkyFindMap.html",
       "/SilverStream/Pages/nightSkyNav.html",
       "/SilverStream/Pages/nightSkyNavMap.html",
       "/SilverStream/Pages/paperEdit.html",
       "/SilverStream/Pages/paperEditMap.html",
       "/SilverStream/Pages/paperFind.html",
       "/SilverStream/Pages/paperFindMap.html",
       "/SilverStream/Pages/paperNav.html",
       "/SilverStream/Pages/paperNavMap.html",
       "/SilverStream/Pages/simpleEdit.html",
       "/SilverStream/Pages/simpleEditMap.html",
       "/SilverStream/Pages/simpleFind.html",
       "/SilverStream/Pages/simpleFindMap.html",
       "/SilverStream/Pages/simpleNav.html",
       "/SilverStream/Pages/simpleNavMap.html",
       "/SilverStream/Pages/stuccoEdit.html",
       "/SilverStream/Pages/stuccoEditMap.html",
       "/SilverStream/Pages/stuccoFind.html",
       "/SilverStream/Pages/stuccoFindMap.html",
       "/SilverStream/Pages/stuccoNav.html",
       "/SilverStream/Pages/stuccoNavMap.html",
    };
}
