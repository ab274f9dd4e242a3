/*
 * Probes a database through JDBC metadata and writes a report of which SQL features it claims to
 * support, one padded "name: T/F" line each. main loads registry defaults, lets parseArgs
 * overwrite the static g_ settings from the command line, loads the profile file, then builds a
 * dbEnv from those settings. The constructor opens the connection from that dbEnv and fixes the
 * output file name. testSupports then writes a product header and every feature line through
 * printSupport, and closes the stream, file and connection when done. All settings live in static
 * fields, so parseArgs must run before the dbEnv is built.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

class dbsupports
{
	private final static String g_Types[] = { "TABLE" };

	/**
	 * Always writes to standard output, whether or not verbose mode is on; used for usage text,
	 * switch echoes and errors.
	 */
	private static final void dp(String s)
	{
		System.out.println(s);
	}

	/**
	 * Prints only when -v set g_verbose, so report lines are mirrored to the console without
	 * changing what goes to the file.
	 */
	private static final void vdp(String s)
	{
		if (g_verbose) {
			System.out.println(s);
		}
	}

	/**
	 * Padding source for printSupport; it must stay at least g_maxLen long so the substring there
	 * cannot run past its end.
	 */
	static final String g_blanks = "                                                            ";
	/**
	 * Column width that feature names are padded to, so every ": T"/": F" lines up for names
	 * shorter than this.
	 */
	static final int g_maxLen = 55;
	static boolean g_verbose = false;
	/**
	 * Default data source name, used when -d is absent and also as the tail of the default ODBC
	 * URL.
	 */
	static String g_db = "TestDb";
	static String g_file;
	static String g_jdbcURL;
	/**
	 * Default driver class, replaced by -D.
	 */
	static String g_jdbcDriver = "com.ms.jdbc.odbc.JdbcOdbcDriver";
	static String g_user;
	static String g_passwd;
	static String g_profileFile;
	private static String g_ldsKey = null;


	/**
	 * Connection opened by the constructor and closed at the end of testSupports, so each instance
	 * can run testSupports only once.
	 */
	AgConnection m_db = null;
	String m_outputFile= null;

	dbsupports(dbEnv env,
		   String   outFile)
		throws SQLException, JDBCDriverNotFound, DBNotSupportedException, InstantiationException, IllegalAccessException, MalformedDBEnvException
	{
		// Opens the connection at construction time, so a bad driver, URL or environment fails
		// here before any output file is created.
		m_db = AgConnectionFactory.create( env, g_verbose );
		// With no -o the report is named after the environment's database, e.g. a database "Sales"
		// gives "Sales.sup".
		m_outputFile = ((null == outFile)
				? env.getDBName() + ".sup"
				: outFile);
	}

	/**
	 * Writes one report line and echoes it in verbose mode; supported maps to "T" or "F".
	 */
	void printSupport(PrintStream out, String title, boolean supported )
		throws IOException
	{	String prop = title;
		int len = title.length();

		// Names shorter than g_maxLen get the blank run appended and are cut back to exactly
		// g_maxLen, e.g. "GroupBy" (7 chars) becomes "GroupBy" plus 48 spaces; names of g_maxLen
		// or more are left whole, so their column shifts right.
		if (g_maxLen > len) {
			prop += g_blanks;
			prop = prop.substring(0, g_maxLen);
		}

		String s = prop
			   + ": "
			   + ((true == supported ) ? "T" : "F")
			   ;

		out.println(s);
		vdp(s);
	}

	void testSupports()
		throws SQLException, IOException, JDBCDriverNotFound
	{
		// The file is created, or truncated, before any metadata is read, so a later failure still
		// leaves a partial report behind.
		FileOutputStream fout = new FileOutputStream(m_outputFile);
		PrintStream out = new PrintStream(fout);
		try {
		// All feature answers come from the driver's DatabaseMetaData, so the report shows what
		// the driver claims, not what was tested with real SQL.
		DatabaseMetaData dmd = m_db.getConnection().getMetaData();
		String productName = dmd.getDatabaseProductName();
		String productVersion = dmd.getDatabaseProductVersion();
		String dbURL = dmd.getURL();

		// Header block identifying the product, its version and the URL, so reports from several
		// databases can be told apart.
		out.println("============================================================");
		out.println(productName);
		out.println(productVersion);
		out.println(dbURL);
		out.println("============================================================");

		// supported is reused for every feature probe; each result is printed straight away, so no
		// value carries over between probes.
		boolean supported;
		boolean upperCase;
		boolean lowerCase;

		supported = dmd.supportsAlterTableWithAddColumn();
		printSupport(out, "AlterTableWithAddColumn", supported);

		supported = dmd.supportsAlterTableWithDropColumn();
		printSupport(out, "AlterTableWithDropColumn", supported);

		supported = dmd.supportsANSI92EntryLevelSQL();
		printSupport(out, "ANSI92EntryLevelSQL", supported);

		supported = dmd.supportsANSI92FullSQL();
		printSupport(out, "ANSI92FullSQL", supported);

		supported = dmd.supportsANSI92IntermediateSQL();
		printSupport(out, "ANSI92IntermediateSQL", supported);

		supported = dmd.supportsCatalogsInDataManipulation();
		printSupport(out, "CatalogsInDataManipulation", supported);

		supported = dmd.supportsCatalogsInIndexDefinitions();
		printSupport(out, "CatalogsInIndexDefinitions", supported);

		supported = dmd.supportsCatalogsInPrivilegeDefinitions();
		printSupport(out, "CatalogsInPrivilegeDefinitions", supported);

		supported = dmd.supportsCatalogsInProcedureCalls();
		printSupport(out, "CatalogsInProcedureCalls", supported);

		supported = dmd.supportsCatalogsInTableDefinitions();
		printSupport(out, "CatalogsInTableDefinitions", supported);

		supported = dmd.supportsColumnAliasing();
		printSupport(out, "ColumnAliasing", supported);

		supported = dmd.supportsConvert();
		printSupport(out, "Convert", supported);

		supported = dmd.supportsCoreSQLGrammar();
		printSupport(out, "CoreSQLGrammar", supported);

		supported = dmd.supportsCorrelatedSubqueries();
		printSupport(out, "CorrelatedSubqueries", supported);

		supported = dmd.supportsDataDefinitionAndDataManipulationTransactions();
		printSupport(out, "DataDefinitionAndDataManipulationTransactions", supported);

		supported = dmd.supportsDataManipulationTransactionsOnly();
		printSupport(out, "DataManipulationTransactionsOnly", supported);

		supported = dmd.supportsDifferentTableCorrelationNames();
		printSupport(out, "DifferentTableCorrelationNames", supported);

		supported = dmd.supportsExpressionsInOrderBy();
		printSupport(out, "ExpressionsInOrderBy", supported);

		supported = dmd.supportsExtendedSQLGrammar();
		printSupport(out, "ExtendedSQLGrammar", supported);

		supported = dmd.supportsFullOuterJoins();
		printSupport(out, "FullOuterJoins", supported);

		supported = dmd.supportsGroupBy();
		printSupport(out, "GroupBy", supported);

		supported = dmd.supportsGroupByBeyondSelect();
		printSupport(out, "GroupByBeyondSelect", supported);

		supported = dmd.supportsGroupByUnrelated();
		printSupport(out, "GroupByUnrelated", supported);

		supported = dmd.supportsIntegrityEnhancementFacility();
		printSupport(out, "IntegrityEnhancementFacility", supported);

		supported = dmd.supportsLikeEscapeClause();
		printSupport(out, "LikeEscapeClause", supported);

		supported = dmd.supportsLimitedOuterJoins();
		printSupport(out, "LimitedOuterJoins", supported);

		supported = dmd.supportsMinimumSQLGrammar();
		printSupport(out, "MinimumSQLGrammar", supported);

		supported = dmd.supportsMixedCaseIdentifiers();
		printSupport(out, "MixedCaseIdentifiers", supported);

		supported = dmd.supportsMixedCaseQuotedIdentifiers();
		printSupport(out, "MixedCaseQuotedIdentifiers", supported);

		supported = dmd.supportsMultipleResultSets();
		printSupport(out, "MultipleResultSets", supported);

		supported = dmd.supportsMultipleTransactions();
		printSupport(out, "MultipleTransactions", supported);

		supported = dmd.supportsNonNullableColumns();
		printSupport(out, "NonNullableColumns", supported);

		supported = dmd.supportsOpenCursorsAcrossCommit();
		printSupport(out, "OpenCursorsAcrossCommit", supported);

		supported = dmd.supportsOpenCursorsAcrossRollback();
		printSupport(out, "OpenCursorsAcrossRollback", supported);

		supported = dmd.supportsOpenStatementsAcrossCommit();
		printSupport(out, "OpenStatementsAcrossCommit", supported);

		supported = dmd.supportsOpenStatementsAcrossRollback();
		printSupport(out, "OpenStatementsAcrossRollback", supported);

		supported = dmd.supportsOrderByUnrelated();
		printSupport(out, "OrderByUnrelated", supported);

		supported = dmd.supportsOuterJoins();
		printSupport(out, "OuterJoins", supported);

		supported = dmd.supportsPositionedDelete();
		printSupport(out, "PositionedDelete", supported);

		supported = dmd.supportsPositionedUpdate();
		printSupport(out, "PositionedUpdate", supported);

		supported = dmd.supportsSchemasInDataManipulation();
		printSupport(out, "SchemasInDataManipulation", supported);

		supported = dmd.supportsSchemasInIndexDefinitions();
		printSupport(out, "SchemasInIndexDefinitions", supported);

		supported = dmd.supportsSchemasInPrivilegeDefinitions();
		printSupport(out, "SchemasInPrivilegeDefinitions", supported);

		supported = dmd.supportsSchemasInProcedureCalls();
		printSupport(out, "SchemasInProcedureCalls", supported);

		supported = dmd.supportsSchemasInTableDefinitions();
		printSupport(out, "SchemasInTableDefinitions", supported);

		supported = dmd.supportsSelectForUpdate();
		printSupport(out, "SelectForUpdate", supported);

		supported = dmd.supportsStoredProcedures();
		printSupport(out, "StoredProcedures", supported);

		supported = dmd.supportsSubqueriesInComparisons();
		printSupport(out, "SubqueriesInComparisons", supported);

		supported = dmd.supportsSubqueriesInExists();
		printSupport(out, "SubqueriesInExists", supported);

		supported = dmd.supportsSubqueriesInIns();
		printSupport(out, "SubqueriesInIns", supported);

		supported = dmd.supportsSubqueriesInQuantifieds();
		printSupport(out, "SubqueriesInQuantifieds", supported);

		supported = dmd.supportsTableCorrelationNames();
		printSupport(out, "TableCorrelationNames", supported);

		// Isolation support is asked for each Connection level in turn, giving five separate lines
		// labelled by level name.
		supported = dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE);
		printSupport(out, "TransactionIsolationLevel(NONE)", supported);

		supported = dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED);
		printSupport(out, "TransactionIsolationLevel(READ_COMMITTED)", supported);

		supported = dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
		printSupport(out, "TransactionIsolationLevel(READ_UNCOMMITTED)", supported);

		supported = dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ);
		printSupport(out, "TransactionIsolationLevel(REPEATABLE_READ)", supported);

		supported = dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE);
		printSupport(out, "TransactionIsolationLevel(SERIALIZABLE)", supported);

		supported = dmd.supportsTransactions();
		printSupport(out, "Transactions", supported);

		supported = dmd.supportsUnion();
		printSupport(out, "Union", supported);

		supported = dmd.supportsUnionAll();
		printSupport(out, "unionAll", supported);

		// The identifier-case answers are written as ordinary T/F lines alongside the support
		// flags.
		upperCase = dmd.storesUpperCaseIdentifiers();
		printSupport(out, "storesUpperCaseIdentifiers", upperCase);

		lowerCase = dmd.storesLowerCaseIdentifiers();
		printSupport(out, "storesLowerCaseIdentifiers", lowerCase);
		} finally {
			// The finally block releases the stream, the file and the connection even when a
			// metadata call throws, so the caller sees the exception with nothing left open.
			out.close();
			fout.close();

			m_db.close();
		}
	}

	/**
	 * Lists the switches parseArgs reads; called for -? and before each exit on a missing required
	 * setting.
	 */
	static void usage()
	{
		dp("Usage :");
		dp("\t-v - verbose");
		dp("\t-d <datasource>  - data source");
		dp("\t-K <LDS key>\t \t   - Logical Data Source Key");
		dp("\t-L <jdbc db URL> - jdbc DB Driver Specific URL");
		dp("\t-D <jdbc Driver> - jdbc DB Driver");
		dp("\t-U <user>        - user account to login");
		dp("\t-P <password>    - pass word for user account");
		dp("\t-p <db profile>  - database profiles AgMetaData file");
		dp("\t-o <filename>    - output file");
	}


	static void parseArgs(String[] args)
	{
		// "?v" holds the switches read with hasSwitch below and "dopDLUPK" those read as strings
		// with getSwitchString.
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?v", "dopDLUPK");
		String value;

		// Each switch that is given overwrites its static setting and is echoed, so -U and -P
		// override the registry defaults main loaded earlier.
		if (cmdline.hasSwitch('v') ) {
			g_verbose = true;
			dp("-v=verbose on");
		}

		if (null != (value = cmdline.getSwitchString('d'))) {
			g_db = value;
			dp("-d=" + g_db);
		}

		if (null != (value = cmdline.getSwitchString('o'))) {
			g_file = value;
			dp("-o=" + g_file);
		}

		if (null != (value = cmdline.getSwitchString('K'))) {
			g_ldsKey = value;
			dp("-K=" + g_ldsKey);
		}

		if (null != (value = cmdline.getSwitchString('L'))) {
			g_jdbcURL = value;
			dp("-L=" + g_jdbcURL);
		}

		if (null != (value = cmdline.getSwitchString('D'))) {
			g_jdbcDriver = value;
			dp("-D=" + g_jdbcDriver);
		}
		if (null != (value = cmdline.getSwitchString('U'))) {
			g_user = value;
			dp("-U=" + g_user);
		}
		if (null != (value = cmdline.getSwitchString('P'))) {
			g_passwd = value;
			// The password is echoed masked so it does not appear in console output.
			dp("-P=********");
		}
		if (null != (value = cmdline.getSwitchString('p'))) {
			g_profileFile = value;
			dp("-p=" + value);
		}


		// Help is checked only after the other switches are read and echoed, then exits with
		// status 0 without connecting.
		if (cmdline.hasSwitch('?')) {
			usage();
			System.exit(0);
		}

		// Missing required settings end the run with distinct exit codes: 1 for the database name,
		// 2 for the profile file.
		if (null == g_db) {
			dp("** Must Specify Database name");
			usage();
			System.exit(1);
		}

		if (null == g_profileFile) {
			dp("** Must Specify Database Profile AgMetaData file");
			usage();
			System.exit(2);
		}

		// Without -L the URL is built from the data source name, e.g. -d Sales gives
		// "jdbc:odbc:Sales".
		if (null == g_jdbcURL) {
			g_jdbcURL = "jdbc:odbc:" + g_db;
		}
	}

	public static void main(String[] args)
	{
		try {
			// Registry defaults for user and password are read before parsing, so they act as
			// fallbacks that -U and -P can replace.
			DBRegistry.initialize();
			g_user = DBRegistry.getDefaultUser();
			g_passwd = DBRegistry.getDefaultPwd();

			parseArgs(args);

			// The platform manager is loaded from the -p profile file, which parseArgs has already
			// required, before any environment or connection is built.
			AgDBMSPlatformMgr.initialize( g_profileFile );

			// The two trailing arguments are passed as null.
			dbEnv env = dbEnv.create(g_db,
					   g_user,
					   g_passwd,
					   g_ldsKey,
					   g_jdbcURL,
					   null,
					   null);

			// A null g_file makes the constructor choose the "<db>.sup" default name.
			dbsupports db = new dbsupports( env, g_file );

			db.testSupports();
		}
		catch (Exception ex) {
			dp("** Exception - " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
