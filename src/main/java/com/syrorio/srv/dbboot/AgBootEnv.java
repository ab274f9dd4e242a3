/*
 * Builds the boot configuration for one HTTP server from property files and prints it.
 * createBootEnv loads a first properties file and wraps it in an AgBootEnv to find the sminit file
 * name. When a name is found, it loads that file, copies selected server-qualified keys into it
 * with mergeProperties, and returns a second AgBootEnv built on the merged sminit properties.
 * Typed getters read through the inherited lookups using the AgBootServer made in the constructor,
 * and setters store string forms with put. main initializes DBRegistry first, then parses -p and
 * -S, and builds and dumps the environment.
 */
package com.syrorio.srv.dbboot;

import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.daemon.DaemonProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class AgBootEnv extends DaemonProperties {

	/**
	 * Opens and closes the report built by toString; the leading newline puts the rule on its own
	 * line.
	 */
	private static String s_divider = "\n===========================================================================";

	public static final String s_DefaultHttpServerID = "http-server";

	public static final String s_DefaultSilverMaster = "Silvermaster";

	/* BootEnv environment properties... */
	public static final String s_HttpdServerID_P = "com.syrorio.dbboot.httpd.id";

	/**
	 * mergeProperties reads keys like this one with a server ID and a dot in front; for ID web1
	 * this becomes web1.com.syrorio.srv.http.webmaster.
	 */
	public static final String s_SilverMaster_P = "com.syrorio.srv.http" + ".webmaster";

	public static final String s_MinConnections_P = "com.syrorio.srv.minDBConnections";

	public static final String s_MaxConnections_P = "com.syrorio.srv.maxDBConnections";

	public static final String s_DBSchemaFile_P = "com.syrorio.dbboot.db.masterschema";

	public static final String s_DropAllTables_P = "com.syrorio.dbboot.db.dropalltables";

	public static final String s_DropTablesFile_P = "com.syrorio.dbboot.db.droptablesfile";

	public static final String s_BaseDBSchemaFile_P = "com.syrorio.dbboot.db.baseschema";

	public static final String s_UpdateDBSchema_P = "com.syrorio.dbboot.db.updateschema";

	public static final String s_DBProfilesFile_P = "com.syrorio.dbboot.db.dbprofiles";

	public static final String s_SQLGenSchemaFile_P = "com.syrorio.dbboot.db.sqlgenschema";
	
	public static final String s_RegDefUsrPwd_P = "com.syrorio.dbboot.db.regusrpwd";
	
	public static final String s_OracleTableNameSpace_P = "com.syrorio.dbboot.db.oracle.tablenamespace";

	public static final String s_ResourcesFile_P = "com.syrorio.dbboot." + "resrc.masterresources";

	public static final String s_BaseResourcesFile_P = "com.syrorio.dbboot." + "resrc.baseresources";

	public static final String s_RootSID_P = "com.syrorio.dbboot.resrc.rootsid";

	public static final String s_UpdateResources_P = "com.syrorio.dbboot.resrc.updateresources";

	public static final String s_ResourcesRootDir_P = "com.syrorio.dbboot.resrc.rootdir";

	/**
	 * The Jdbc.* and DB.* keys have no com.syrorio prefix, unlike the other keys.
	 */
	public static final String s_JdbcDriver_P = "Jdbc.Driver";

	public static final String s_JdbcURL_P = "Jdbc.URL";

	public static final String s_JdbcURLAttr_P = "Jdbc.URL.Attributes";

	public static final String s_DBDriver_P = "DB.Driver";

	public static final String s_LDSKey_P = "Jdbc.LDSKey";

	public static final String s_UpdateCACerts_P = "com.syrorio.dbboot.updatecacerts";

	public static final String s_UpdateSrvCert_P = "com.syrorio.dbboot.updatesrvcert";

	public static final String s_UpdateUsers_P = "com.syrorio.dbboot.updateusers";
	
	public static String s_ViewLenient_P = "com.syrorio.db.viewLenient";

	/* Sminit.properties vital property data... */

	public static final String s_DBPlatformMetaFile_P = "com.syrorio.db." + "dbplatforms";

	public static final String s_SminitPropsFile_P = "com.syrorio.srv." + "sminit";

	/**
	 * Passed by the three typed getters; its identifier is the server ID read once in the
	 * constructor, so later setHttpdServerID calls do not change it.
	 */
	AgBootServer m_bootSvr;

	/**
	 * Properties file path taken from -p; parseArgs exits if it is still null after parsing.
	 */
	static String g_propsFile;

	/**
	 * Default database credentials fetched from DBRegistry at the start of main.
	 */
	static String g_dbUser;

	static String g_dbPassword;

	public AgBootEnv(Properties props) {
		super(props);
		// Reads the ID key straight from the raw properties, falling back to http-server, so the
		// handler exists before any typed getter needs it.
		String httpSvrID = props.getProperty(s_HttpdServerID_P, s_DefaultHttpServerID);
		m_bootSvr = new AgBootServer(httpSvrID);
	}

	/**
	 * Copies server-specific entries from the httpd properties into the sminit properties, each
	 * under svrID + "." + name; for svrID web1 the sminit file name is read and written as
	 * web1.com.syrorio.srv.sminit. Existing sminit values for these keys are overwritten.
	 */
	public static void mergeProperties(Properties httpdProps, Properties sminitProps, String svrID) {
		// sminit properties file name ...
		String sminitPropsFile = (String) httpdProps.get(svrID + "." + s_SminitPropsFile_P);
		// Copied without a null check: Properties.put throws NullPointerException when the httpd
		// properties lack this key, and the same holds for the webmaster key below.
		sminitProps.put(svrID + "." + s_SminitPropsFile_P, sminitPropsFile);

		// SilverMaster name ...
		String silverMaster = (String) httpdProps.get(svrID + "." + s_SilverMaster_P);
		sminitProps.put(svrID + "." + s_SilverMaster_P, silverMaster);
		// DB plaform metadata file name ...
		String dbPlatformMetaFile = (String) httpdProps.get(svrID + "." + s_DBPlatformMetaFile_P);
		// The remaining six entries are optional: each is copied only when present, and any sminit
		// value is otherwise left in place.
		if (null != dbPlatformMetaFile) {
			sminitProps.put(svrID + "." + s_DBPlatformMetaFile_P, dbPlatformMetaFile);
		}
		// Default logical driver key
		String LDSKey = (String) httpdProps.get(svrID + "." + s_LDSKey_P);
		if (null != LDSKey) {
			sminitProps.put(svrID + "." + s_LDSKey_P, LDSKey);
		}

		// JDBC driver ...
		String jdbcDriver = (String) httpdProps.get(svrID + "." + s_JdbcDriver_P);
		if (null != jdbcDriver) {
			sminitProps.put(svrID + "." + s_JdbcDriver_P, jdbcDriver);
		}
		// JDBC url ...
		String jdbcURL = (String) httpdProps.get(svrID + "." + s_JdbcURL_P);
		if (null != jdbcURL) {
			sminitProps.put(svrID + "." + s_JdbcURL_P, jdbcURL);
		}
		// JDBC attributes ...
		String jdbcURLAttr = (String) httpdProps.get(svrID + "." + s_JdbcURLAttr_P);
		if (null != jdbcURLAttr) {
			sminitProps.put(svrID + "." + s_JdbcURLAttr_P, jdbcURLAttr);
		}
		// DB driver ...
		String dbDriver = (String) httpdProps.get(svrID + "." + s_DBDriver_P);
		if (null != dbDriver) {
			sminitProps.put(svrID + "." + s_DBDriver_P, dbDriver);
		}
	}

	public void set(String property, String value) {
		// Stores the value under the key exactly as given, with no server prefix added.
		put(property, value);
	}

	public void set(String property, boolean value) {
		// Stored as the text true or false so the string-valued properties can hold it.
		put(property, (value ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
	}

	public void set(String property, int value) {
		put(property, Integer.toString(value));
	}

	public String getString(String name, String def) {
		// Delegates to the inherited lookup, passing the boot server handler along with the key
		// and default.
		return getString(m_bootSvr, name, def);
	}

	public boolean getBoolean(String name, boolean def) {
		return getBoolean(m_bootSvr, name, def);
	}

	public int getInteger(String name, int def) {
		return getInteger(m_bootSvr, name, def);
	}

	public String getHttpdServerID() {
		// Reads the raw key directly instead of through getString, so it sees the ID exactly as
		// supplied to the constructor or stored by setHttpdServerID.
		return getProperty(s_HttpdServerID_P, s_DefaultHttpServerID);
	}

	public void setHttpdServerID(String prop) {
		put(s_HttpdServerID_P, prop);
	}

	public String getSilverMaster() {
		return getString(s_SilverMaster_P, s_DefaultSilverMaster);
	}

	public void setSilverMaster(String newval) {
		set(s_SilverMaster_P, newval);
	}

	public int getMinConnections() {
		// Defaults to 2 when unset; getMaxConnections defaults to 10.
		return getInteger(s_MinConnections_P, 2);
	}

	public void setMinConnections(int minConns) {
		set(s_MinConnections_P, minConns);
	}

	public int getMaxConnections() {
		return getInteger(s_MaxConnections_P, 10);
	}

	public void setMaxConnections(int maxConns) {
		set(s_MaxConnections_P, maxConns);
	}

	public String getDBSchemaFile() {
		return getString(s_DBSchemaFile_P, null);
	}

	public void setDBSchemaFile(String newval) {
		set(s_DBSchemaFile_P, newval);
	}

	public boolean getDropAllTables() {
		return getBoolean(s_DropAllTables_P, false);
	}

	public void setDropAllTables(boolean newval) {
		set(s_DropAllTables_P, newval);
	}

	public String getDropTablesFile() {
		return getString(s_DropTablesFile_P, null);
	}

	public void setDropTablesFile(String newval) {
		set(s_DropTablesFile_P, newval);
	}

	public String getBaseDBSchemaFile() {
		return getString(s_BaseDBSchemaFile_P, null);
	}

	public void setBaseDBSchemaFile(String newval) {
		set(s_BaseDBSchemaFile_P, newval);
	}

	public boolean getUpdateDBSchema() {
		// Defaults to true when the key is absent.
		return getBoolean(s_UpdateDBSchema_P, true);
	}

	public void setUpdateDBSchema() {
		set(s_UpdateDBSchema_P, false);
	}

	public String getDBProfilesFile() {
		return getString(s_DBProfilesFile_P, null);
	}

	public void setDBProfilesFile(String newval) {
		set(s_DBProfilesFile_P, newval);
	}

	public String getSQLGenSchemaFile() {
		return getString(s_SQLGenSchemaFile_P, null);
	}

	public void setSQLGenSchemaFile(String newval) {
		set(s_SQLGenSchemaFile_P, newval);
	}

	public boolean getRegDefUsrPwd() {
		return getBoolean(s_RegDefUsrPwd_P, true);
	}

	public void setRegDefUsrPwd(boolean newval) {
		set(s_RegDefUsrPwd_P, newval);
	}

	public String getOracleTableNameSpace() {
		return getString(s_OracleTableNameSpace_P, null);
	}

	public void setOracleTableNameSpace(String newval) {
		set(s_OracleTableNameSpace_P, newval);
	}

	public String getDBPlatformMetaFile() {
		return getString(s_DBPlatformMetaFile_P, null);
	}

	public void setDBPlatformMetaFile(String newval) {
		set(s_DBPlatformMetaFile_P, newval);
	}

	public String getResourcesFile() {
		return getString(s_ResourcesFile_P, null);
	}

	public void setResourcesFile(String newval) {
		set(s_ResourcesFile_P, newval);
	}

	public String getBaseResourcesFile() {
		return getString(s_BaseResourcesFile_P, null);
	}

	public void setBaseResourcesFile(String newval) {
		set(s_BaseResourcesFile_P, newval);
	}

	public Integer getRootSID() {
		// Reads the SID as an int with default 0 and converts it with Misc.getInteger to the
		// Integer return type.
		return Misc.getInteger(getInteger(s_RootSID_P, 0));
	}

	public void setRootSID(int newval) {
		set(s_RootSID_P, newval);
	}

	public boolean getUpdateResources() {
		return getBoolean(s_UpdateResources_P, true);
	}

	public void setUpdateResources(boolean newval) {
		set(s_UpdateResources_P, newval);
	}

	public String getResourcesRootDir() {
		return getString(s_ResourcesRootDir_P, null);
	}

	public void setResourcesRootDir(String newval) {
		set(s_ResourcesRootDir_P, newval);
	}

	public String getLogicalDataSourceKey() {
		return getString(s_LDSKey_P, null);
	}

	public void setLogicalDataSourceKey(String newval) {
		set(s_LDSKey_P, newval);
	}

	public String getJdbcDriver() {
		return getString(s_JdbcDriver_P, null);
	}

	public void setJdbcDriver(String newval) {
		set(s_JdbcDriver_P, newval);
	}

	public String getJdbcURL() {
		return getString(s_JdbcURL_P, null);
	}

	public void setJdbcURL(String newval) {
		set(s_JdbcURL_P, newval);
	}

	public String getJdbcURLAttr() {
		return getString(s_JdbcURLAttr_P, null);
	}

	public void setJdbcURLAttr(String newval) {
		set(s_JdbcURLAttr_P, newval);
	}

	public String getDBDriver() {
		return getString(s_DBDriver_P, null);
	}

	public void setDBDriver(String newval) {
		set(s_DBDriver_P, newval);
	}

	public String getSminitPropsFile() {
		return getString(s_SminitPropsFile_P, null);
	}

	public void setSminitPropsFile(String newval) {
		set(s_SminitPropsFile_P, newval);
	}

	public boolean getUpdateCACerts() {
		return getBoolean(s_UpdateCACerts_P, true);
	}

	public void setUpdateCACerts(boolean newval) {
		set(s_UpdateCACerts_P, newval);
	}

	public boolean getUpdateSrvCert() {
		// Unlike the other update flags, which default to true, this one defaults to false.
		return getBoolean(s_UpdateSrvCert_P, false);
	}

	public void setUpdateSrvCert(boolean newval) {
		set(s_UpdateSrvCert_P, newval);
	}

	public boolean getUpdateUsers() {
		return getBoolean(s_UpdateUsers_P, true);
	}

	public void setUpdateUsers(boolean newval) {
		set(s_UpdateUsers_P, newval);
	}

	// ----------------------------------------------------------------------
	public String toString() {
		// Every value comes through its getter, so unset keys show their defaults, and unset
		// string keys print as null because StringBuffer.append writes null for a null String.
		StringBuffer buf = new StringBuffer();
		buf.append(s_divider);
		// HTTP Server ID ...
		buf.append("\n HTTP Server ID\t\t\t= ");
		buf.append(getHttpdServerID());

		// Repository related properties ...
		buf.append("\n\n++ Database Properties...");
		buf.append("\n Database Name\t\t\t= ");
		buf.append(getSilverMaster());
		buf.append("\n Minimum DB Connections\t\t= ");
		buf.append(getMinConnections());
		buf.append("\n Maximum DB Connections\t\t= ");
		buf.append(getMaxConnections());
		buf.append("\n Master DB Ag Schema\t\t= ");
		buf.append(getDBSchemaFile());
		buf.append("\n Drop All Tables\t\t= ");
		buf.append(getDropAllTables());
		buf.append("\n Drop Tables List\t\t= ");
		buf.append(getDropTablesFile());
		buf.append("\n Non-Master DB Ag Schema File\t= ");
		buf.append(getBaseDBSchemaFile());
		buf.append("\n Update Existing Schema\t\t= ");
		buf.append(getUpdateDBSchema());
		buf.append("\n Database Profiles\t\t= ");
		buf.append(getDBProfilesFile());
		buf.append("\n DB Specific DML Generation Schema = ");
		buf.append(getSQLGenSchemaFile());
		buf.append("\n Register Default User/Pwd\t= ");
		buf.append(getRegDefUsrPwd());
		buf.append("\n Oracle Tablespace Name\t\t= ");
		buf.append(getOracleTableNameSpace());

		// Resources related info ...
		buf.append("\n\n++ Resource Properties...");
		buf.append("\n Master Resources Template\t= ");
		buf.append(getResourcesFile());
		buf.append("\n Non-Master Resources Template\t= ");
		buf.append(getBaseResourcesFile());
		buf.append("\n Root Resource SID\t\t= ");
		buf.append(getRootSID());
		buf.append("\n Update Existing Resources\t= ");
		buf.append(getUpdateResources());
		buf.append("\n Contents Root Directory\t= ");
		buf.append(getResourcesRootDir());

		// Jdbc driver related ...
		buf.append("\n\n++ Driver Properties...");
		// Logical data source key
		buf.append("\n Logical Data Source Key\t= ");
		buf.append(getLogicalDataSourceKey());
		// Jdbc driver
		buf.append("\n Jdbc Driver\t\t\t= ");
		buf.append(getJdbcDriver());
		// Jdbc URL
		buf.append("\n Jdbc Driver Specific URL\t= ");
		buf.append(getJdbcURL());
		// Jdbc URL Attributes
		buf.append("\n Additional Jdbc URL Attributes\t= ");
		buf.append(getJdbcURLAttr());
		// DB driver
		buf.append("\n Ag Database Driver\t\t= ");
		buf.append(getDBDriver());

		// Other ...
		buf.append("\n\n++ Other Properties...");
		buf.append("\n Update CA Certificates\t\t= ");
		buf.append(getUpdateCACerts());
		buf.append("\n Update Server Certificate\t= ");
		buf.append(getUpdateSrvCert());
		buf.append("\n Update Users & Group Accounts\t= ");
		buf.append(getUpdateUsers());

		buf.append(s_divider);
		return buf.toString();
	}

	public void dump() {
		// Writes a header, the full report and a blank line to standard output.
		dp("Boot Strap Environment :\n");
		dp(toString());
		dp("");
	}

	/**
	 * Loads propsFile, and if it names an sminit file, loads that too and returns an environment
	 * built from the sminit entries plus the server-qualified keys merged from the first file;
	 * otherwise it returns the environment over the first file. A non-null svrID overrides the ID
	 * key in both files.
	 */
	public static AgBootEnv createBootEnv(String svrID, String propsFile) throws IOException, FileNotFoundException {
		Properties theProps = new Properties();
		// Opening throws FileNotFoundException for a missing file; the finally block closes the
		// stream even when load fails.
		FileInputStream propsIn = new FileInputStream(propsFile);
		try {
			theProps.load(propsIn);
		} finally {
			propsIn.close();
		}
		if (null != svrID)
			theProps.put(s_HttpdServerID_P, svrID);

		// This first environment is needed to resolve the sminit file name through the typed
		// lookup.
		AgBootEnv dbEnv = new AgBootEnv(theProps);
		String sminitPropsFile = dbEnv.getSminitPropsFile();
		if (null == sminitPropsFile)
			return dbEnv;
		Properties sminitProps = new Properties();
		FileInputStream sminitIn = new FileInputStream(sminitPropsFile);
		try {
			sminitProps.load(sminitIn);
		} finally {
			sminitIn.close();
		}
		if (null != svrID)
			sminitProps.put(s_HttpdServerID_P, svrID);
		// Uses the ID from the first environment, which is svrID when one was given and the file's
		// own ID otherwise.
		mergeProperties(theProps, sminitProps, dbEnv.getHttpdServerID());
		// Built from sminitProps alone, so entries of the first file reach it only through
		// mergeProperties.
		AgBootEnv bootEnv = new AgBootEnv(sminitProps);
		return bootEnv;
	}
	// AgBootEnv environment properties ...

	static String g_httpSvrID = s_DefaultHttpServerID;

	/**
	 * Prints to standard output.
	 */
	private static void dp(String s) {
		System.out.println(s);
	}

	private static void usage() {
		dp("");
		dp("=============================================================");
		dp("Usage :");
		dp("\t-p <Properties file>     - (Boot environment) properties file");
		dp("\t-S <Server ID>           - Http Server name");
		dp("\t-?                       - print this message");
		dp("=============================================================");
	}

	static void parseArgs(String[] args) {
		// Follows usage: -? is tested with hasSwitch, while p and S are read as values with
		// getSwitchString.
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?", "pS");

		String str = null;
		// Each accepted value is echoed before the help check below, so -? prints them first.
		if (null != (str = cmdline.getSwitchString('p'))) {
			g_propsFile = str;
			dp("-p=" + g_propsFile);
		}
		if (null != (str = cmdline.getSwitchString('S'))) {
			g_httpSvrID = str;
			dp("-S=" + g_httpSvrID);
		}

		if (cmdline.hasSwitch('?')) {
			usage();
			// Exits with 0 after help, and with 1 below when -p is missing.
			System.exit(0);
		}

		if (null == g_propsFile) {
			dp("** Must specify Properties file");
			usage();
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		// Registry driver providers initialize ...
		try {
			// The registry is initialized before arguments are parsed, so a failure exits with
			// status 100 even when -? was given.
			DBRegistry.initialize();
			g_dbUser = DBRegistry.getDefaultUser();
			g_dbPassword = DBRegistry.getDefaultPwd();
		} catch (Exception x) {
			dp("DBRegistry initialize failed : " + x.getMessage());
			System.exit(100);
		}
		parseArgs(args);
		try {
			// Any load or read failure prints the exception and stack trace, then exits with
			// status 520.
			AgBootEnv bootEnv = createBootEnv(g_httpSvrID, g_propsFile);
			bootEnv.dump();
		} catch (Exception x) {
			dp("** Exception : " + x.getClass().getName() + " : " + x.getMessage());
			x.printStackTrace();
			System.exit(520);
		}
	}
}
