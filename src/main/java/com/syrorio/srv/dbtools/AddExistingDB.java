/*
 * Command-line tool that registers an existing database as a webbase resource in a master catalog
 * and records its connection details in AgInfo. main first seeds the master credentials from
 * DBRegistry, then parseArgs reads the switches and loads the props file, which initializes the
 * platform manager and the pool sizes. main then loads the schema meta file, connects to the
 * master catalog and looks up the root SID, and stops if a resource with the new name already sits
 * under it. Otherwise it builds and pickles a webbase resource, inserts it into AgResources and,
 * on success, calls createAgInfoEntry. The steps share state only through the static g_ fields, so
 * parseArgs must run before anything reads them.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.util.ObservableProperties;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resources.AgWebbaseResource;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class AddExistingDB
{
    static boolean g_verbose = false;
    /**
     * Default master catalog name, replaced by -d.
     */
    static String g_masterDB = "Silvermaster";
    /**
     * Master credentials start as the DBRegistry defaults set in main and are then overwritten by
     * -U and -P, because parseArgs runs after that seeding.
     */
    static String g_masterUser; 
    static String g_masterPwd;
    static String g_newDB;
    static String g_newUser;
    static String g_newPwd;
    /**
     * User logical data source key; parseArgs copies g_ldsKey into it when -j is absent.
     */
    static String g_newldsKey;
    static String g_newjdbcURL;
    static String g_jdbcURL;
    static String g_dbSchema;
    static String g_ldsKey;
    static String g_jdbcAttr;
    static String g_propsFile;
    /**
     * Connection pool bounds read from the props file in parseArgs and written into the AgInfo
     * row.
     */
    static int g_minDBConnections;
    static int g_maxDBConnections;
    
    /**
     * Default driver classes for the master catalog (-D) and the user database (-z); each switch
     * replaces only its own field.
     */
    static String g_dbDriver = "com.syrorio.srv.sql.Sybase.SQLAnywhere6.AgDB";
    static String g_newdbDriver = "com.syrorio.srv.sql.Sybase.SQLAnywhere6.AgDB";
    /**
     * Schema version built in main as "major.minor" from the schema meta file, e.g. "3" and "1"
     * give "3.1"; it is stored in AgInfo.
     */
    static String g_version;

    /**
     * All output, errors included, goes to standard output.
     */
    private static void dp(String s)
    {
	System.out.println(s);
    }

    static void usage()
    {
	dp("");
	dp("======================================================");
	dp("Usage :");
	dp("\t-v                    - verbose");
	dp("\t-d <master db>        - set master catalog (default='Silvermaster')");
	dp("\t-n <new db>           - add this database to master catalog");
	dp("\t-s <db Schema>        - database schema meta file");
	dp("\t-D <db Driver>        - Database Driver class");
	dp("\t-z <user db Driver>   - user Database Driver class");
	dp("\t-J <lds Key>          - Logical Data Source Key - used to look up JDBC Driver");
	dp("\t-j <user lds Key>     - user Logical Data Source Key - used to look up JDBC Driver");
	dp("\t-L <jdbc db URL>      - jdbc DB Driver Specific URL");
	dp("\t-l <user jdbc db URL> - user jdbc DB Driver Specific URL");
	dp("\t-x <user acct>        - new db user account");
	dp("\t-y <user pwd>         - new db user password");
	dp("\t-U <master acct>      - user account for master catalog");
	dp("\t-P <master pwd>       - user password for master catalog");
	dp("\t-p <props file>       - httpd props file");
	dp("\t-?                    - print this message");
	dp("======================================================");
    }

    static void parseArgs(String[] args)
	throws MalformedDBEnvException
    {
	// The second string holds the switches tested only for presence with hasSwitch, and the third
	// holds those whose values are read with getSwitchString.
	AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args,
    						   "?v",
    						   "djlnpsxyzDLJUP");

	String str;

	if (cmdline.hasSwitch('v')) {
	    g_verbose = true;
	    dp("-v=verbose on");
	}

	if (null != (str = cmdline.getSwitchString('d'))) {
	    g_masterDB = str;
	    dp("-d="+g_masterDB);
	}

	if (null != (str = cmdline.getSwitchString('n'))) {
	    g_newDB = str;
	    dp("-n="+g_newDB);
	}

	if (null != (str = cmdline.getSwitchString('s'))) {
	    g_dbSchema = str;
	    dp("-s="+g_dbSchema);
	}
	
	if (null != (str = cmdline.getSwitchString('x'))) {
	    g_newUser = str;
	    // Account names and passwords are echoed as *** so they never reach the console.
	    dp("-x=***");
	}

	if (null != (str = cmdline.getSwitchString('y'))) {
	    g_newPwd = str;
	    dp("-y=***");
	}
	
	if (null != (str = cmdline.getSwitchString('L'))) {
	    g_jdbcURL = str;
	    dp("-L="+g_jdbcURL);
	}

	if (null != (str = cmdline.getSwitchString('l'))) {
	    g_newjdbcURL = str;
	    dp("-l="+g_newjdbcURL);
	}

	if (null != (str = cmdline.getSwitchString('J'))) {
	    g_ldsKey = str;
	    dp("-J="+g_ldsKey);
	}

	if (null != (str = cmdline.getSwitchString('j'))) {
	    g_newldsKey = str;
	    dp("-j="+g_newldsKey);
	}
	
	if (null != (str = cmdline.getSwitchString('D'))) {
	    g_dbDriver = str;
	    dp("-D="+g_dbDriver);
	}

	if (null != (str = cmdline.getSwitchString('z'))) {
	    g_newdbDriver = str;
	    dp("-z="+g_newdbDriver);
	}

	if (null != (str = cmdline.getSwitchString('U'))) {
	    g_masterUser = str;
	    dp("-U=***");
	}
	if (null != (str = cmdline.getSwitchString('P'))) {
	    g_masterPwd = str;
	    dp("-P=***");
	}

	if (null != (str = cmdline.getSwitchString('p'))) {
            g_propsFile = str;
            dp("-p="+str);
        }

	// -? is checked only after every switch has been read, then prints usage and exits with 0.
	if (cmdline.hasSwitch('?')) {
	    usage();
	    System.exit(0);
	}

        // Each missing-argument failure exits with its own code: 1 for the props file, 2 for the
        // schema file, 3 for the key, user URL or new database name, and 200 for an unreadable props file.
        if (null == g_propsFile) {
	    dp("** Must specify httpd props File!\n");
            usage();
            System.exit(1);
        }

	if (null == g_dbSchema) {
	    dp("** Must specify database Schema Meta File!\n");
	    usage();
	    System.exit(2);
	}

	//
	//initialize Platform Manager
	//
	try{
            // The props file is loaded before the lds key, user URL and new database checks, so a
            // bad props path stops the run with code 200 before those are reported; the finally
            // block closes the stream even when load fails.
            FileInputStream fin = new FileInputStream(g_propsFile);
            Properties props = new Properties();
            try {
                props.load(fin);
            } finally {
                fin.close();
            }

            String dbPlatformMeta
                = props.getProperty("http-server.com.syrorio.db.dbplatforms");

            AgDBMSPlatformMgr.initialize(dbPlatformMeta);

	    ObservableProperties oprops =
		new ObservableProperties(props);
	    // 2 and 10 are passed as the fallback minimum and maximum pool sizes.
	    g_minDBConnections =
		oprops.getInteger("http-server.com.syrorio.srv.minDBConnections",
				  2);
	    g_maxDBConnections =
		oprops.getInteger("http-server.com.syrorio.srv.maxDBConnections",
				  10);
	} catch (IOException x) {
	    dp("** Failed to initialize Platform Manager : "+x.toString());
            System.exit(200);
        }
	
	if (null == g_ldsKey) {
	    dp("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
	    usage();
	    System.exit(3);
	}

	// A missing user key is not fatal; it falls back to the master key from -J.
	if (null == g_newldsKey) {
	    dp("** Defaulting User Logical Data Source Key to "+g_ldsKey+"\n");
	    g_newldsKey = g_ldsKey;
	}

	if (null == g_newjdbcURL) {
	    dp("** Must specify User Database URL - used to create AgInfo entry\n");
	    usage();
	    System.exit(3);
	}

	if (null == g_newDB) {
	    dp("** Must specify new database to add to master catalog\n");
	    usage();
	    System.exit(3);
	}
    }

    public static void main(String[] args)
    {
	AgMetaData schema = null;

	try {

	    //
	    //initialize Registry of known user ID/Password pairs
	    //
	    DBRegistry.initialize();
	    // Seeded before parseArgs so that -U and -P can override these defaults.
	    g_masterUser = DBRegistry.getDefaultUser();
	    g_masterPwd = DBRegistry.getDefaultPwd();

	    parseArgs(args);

	    // The schema file supplies both the version keys and, later, the AgResources table meta.
	    schema = MetaDataParser.fromFileNE(g_dbSchema);
	    String verMajor = schema.getStringValue("_SchemaVerMajor");
	    String verMinor = schema.getStringValue("_SchemaVerMinor");
	    g_version = verMajor+"."+verMinor;
	    
	    dbEnv env = dbEnv.create(g_masterDB,
				     g_masterUser,
				     g_masterPwd,
				     g_ldsKey,
				     g_jdbcURL,
				     g_dbDriver,
				     g_jdbcAttr);
	    
	    // This connection is to the master catalog, built from the g_master*, -J, -L and -D
	    // values, not to the new database.
	    AgConnection dbConn = AgConnectionFactory.create(env, true);

	    int rootSID;
	    // A result of -1 means the catalog has no root, so nothing can be attached and the run
	    // exits with 1.
	    if (-1 == (rootSID =
		       ResourceHelper.getRootSID(dbConn))) {
		dp("** No ROOT SID found");
		System.exit(1);
	    }

	    int dbSID;
	    // A database name already registered under the root ends with exit code 0, so rerunning
	    // the tool adds no duplicate resource.
	    if (-1 != (dbSID =
		       ResourceHelper.lookupResourceSID(dbConn,
							g_newDB,
							rootSID))) {
		dp("++ Database already setup in Master Catalog!");
		System.exit(0);
	    }

	    //
	    //setup defaults for a 'new' web base
	    //NOTE :
	    //	-- webbase-name is dbname
	    //  -- url is bogus - no webbase found
	    //  -- repository is Root SID
	    //
	    Hashtable defs = new Hashtable();
	    defs.put("identifier", g_newDB);
	    defs.put("url", "xxxx");
	    defs.put("child-webbase-name", g_newDB);
	    defs.put("repository", new Integer(rootSID));
	    defs.put("content-type", 
		     new MimeType("text/plain;"+
				  "resource-class="+
				  "com.syrorio.srv.resources.AgWebbaseResource"));
	    // The timestamp is taken at run time, so each run stamps the resource with its own time.
	    defs.put("last-modified", new Long(System.currentTimeMillis()));

	    //
	    //create new web base reource

	    AgWebbaseResource resource = new AgWebbaseResource();
	    // The resource takes its fields from the defs table built above.
	    resource.initialize(defs);

	    //
	    //Pickle a resource into bytebuffer
	    //
	    ByteBufferOutputStream bout = new ByteBufferOutputStream();
	    // Closing the DataOutputStream flushes it, so every pickled byte is in bout before bin
	    // reads it.
	    DataOutputStream os = new DataOutputStream(bout);
	    resource.pickle(os);
	    os.close();

	    boolean createInfoEntry = true;

	    //
	    //and insert into database
	    //
	    ByteBufferInputStream bin =
		new ByteBufferInputStream(bout);

	    // The AgResources table meta from the schema file is passed along with the pickled bytes
	    // to insertResource.
	    AgMetaData tableSchema = DBDatabase.getTable(schema, "AgResources");
	    
	    dbSID = ResourceHelper.insertResource(dbConn,
						  g_newDB,
						  rootSID,
						  null,
						  bin,
						  tableSchema);

	    // insertResource returns -1 on failure; the AgInfo row is then skipped so no info entry
	    // exists without its resource.
	    if (-1 == dbSID) {
		dp("** Failed to create new Database Resource");
		createInfoEntry = false;
	    } else
		dp("New Database Sync with SID="+dbSID);
	    
	    // The AgInfo row uses the user database's own account, key, URL and driver, not the master
	    // catalog's.
	    if (createInfoEntry)
		createAgInfoEntry(dbConn,
				  g_newDB,
				  g_newUser,
				  g_newPwd,
				  g_newldsKey, g_newjdbcURL, g_newdbDriver);
	    
	    bin.close();
	    dbConn.close();
	} catch (Exception ex) {
	    dp("** Exception - "+ex.getMessage());
	    ex.printStackTrace();
	    System.exit(1);
	}
    }

    /**
     * Writes one AgInfo row for dbname under a freshly generated UUID and reports the outcome on
     * the console; the jdbcDriver parameter receives the user lds key from main, and main ignores
     * the returned status.
     */
    static boolean createAgInfoEntry(AgConnection dbConn,
				     String dbname,
				     String user,
				     String passwd,
				     String  jdbcDriver,
				     String  jdbcURL, String dbDriver)
	throws SQLException, IOException
    {
	UUID uuid = UUID.generate();

	boolean status;

	// Pool sizes and version come from the static fields set by parseArgs and main, so those must
	// run first.
	status = InfoHelper.insert(dbConn,
				   dbname,
				   null,
			           uuid,
				   null,
				   jdbcURL,
				   null,
				   jdbcDriver,
				   dbDriver,
				   null,
				   1,
				   g_minDBConnections, g_maxDBConnections,
				   g_version,
				   null,
				   user,
				   passwd);

	if (status)
	    dp("\nSuccessfully added entry in AgInfo for : "+dbname+"\n");
	else
	    dp("\n** Failed to add entry in AgInfo!\n");

	return status;
    }
}
