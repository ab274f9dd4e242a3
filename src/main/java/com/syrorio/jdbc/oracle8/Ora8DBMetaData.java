package com.syrorio.jdbc.oracle8;

import com.syrorio.jdbc.jutil.SqlStatement;
import com.syrorio.rt.util.Misc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * This interface is implemented by driver vendors to let users know the capabilities of a Database
 * Management System (DBMS). It is a commonly used interface for providing information that users may
 * use for porting or as a front end description. A user for this interface is commonly a tool
 * developer or database designer.
 *
 */
public final class Ora8DBMetaData implements DatabaseMetaData, com.syrorio.jdbc.jutil.Jdbc4DatabaseMetaData
{
	/**
	 * An optimizer hint is only read when it directly follows the SELECT keyword; anywhere else
	 * the database treats it as a plain comment. The spaces on both sides let it be concatenated
	 * straight after "SELECT" and before the first column.
	 */
	private final static String DEFAULT_OPTIMIZER_HINT = " /*+ CHOOSE*/ ";

	private final static String STR_QUERY_DBPRODVERSION1 =
		"SELECT" +
		DEFAULT_OPTIMIZER_HINT +
		"version FROM product_component_version";
	private final static String STR_QUERY_DBPRODVERSION2 =
		"WHERE product LIKE 'Oracle%'";
	
	/**
	 * These aliases name the getTables result. The synonym branch in STR_QUERY_GETSYNONYMS1 and 2
	 * must keep the same five columns in the same order.
	 */
	private final static String STR_QUERY_GETTABLES1 =
		"SELECT" +
		DEFAULT_OPTIMIZER_HINT +
		" NULL TABLE_CAT, owner TABLE_SCHEM,";
	private final static String STR_QUERY_GETTABLES2 =
		" object_name TABLE_NAME, object_type TABLE_TYPE, NULL REMARKS ";
	private final static String STR_QUERY_GETTABLES3 =
		"FROM all_objects ";
	/**
	 * This is applied after the synonym union, so it sorts both branches together.
	 */
	private final static String STR_QUERY_GETTABLES4 =
		"ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME";

	private final static String STR_QUERY_GETSCHEMAS1 =
		"SELECT " +
		DEFAULT_OPTIMIZER_HINT +
		"username TABLE_SCHEM";
	/**
	 * This part starts without a leading space, and part 1 ends without a trailing one. The query
	 * only parses because appendln ends each appended part with a line break; the other multi-part
	 * constants depend on this in the same way.
	 */
	private final static String STR_QUERY_GETSCHEMAS2 =
		"FROM all_users WHERE username not in ('SYS','SYSTEM','MDSYS','SYSMAN')";
	/**
	 * Public synonyms are owned by PUBLIC, which is not a user in all_users. This branch therefore
	 * adds PUBLIC as a schema when synonyms are included. It is appended between parts 2 and 3,
	 * despite its name, because the ORDER BY in part 3 has to close the whole union.
	 */
	private final static String STR_QUERY_GETSCHEMAS4 =
		" UNION SELECT 'PUBLIC' FROM DUAL ";
	private final static String STR_QUERY_GETSCHEMAS3 =
		"ORDER BY TABLE_SCHEM";

	private final static String STR_QUERY_GETSYNONYMS1 =
		"SELECT" +
		DEFAULT_OPTIMIZER_HINT +
		" NULL TABLE_CAT, S.owner TABLE_SCHEM,";
	private final static String STR_QUERY_GETSYNONYMS2 =
		" S.synonym_name TABLE_NAME, 'SYNONYM' TABLE_TYPE, NULL REMARKS ";
	private final static String STR_QUERY_GETSYNONYMS3 =
		"FROM all_synonyms S";

	private final static String STR_QUERY_GETTABLETYPES1 =
		"SELECT" +
		DEFAULT_OPTIMIZER_HINT +
		" 'TABLE' TABLE_TYPE";
	private final static String STR_QUERY_GETTABLETYPES2 =
		"FROM DUAL";
	private final static String STR_QUERY_GETTABLETYPES3 =
		"SELECT 'VIEW'";
	private final static String STR_QUERY_GETTABLETYPES4 =
		"SELECT 'SYNONYM'";
	/**
	 * This sorts by the first column's position, because only the first literal branch has an
	 * alias.
	 */
	private final static String STR_QUERY_GETTABLETYPES5 =
		" 1";

	private final static String STR_QUERY_GETTABLEPRIVS1 =
		" SELECT" +
		DEFAULT_OPTIMIZER_HINT +
		" NULL TABLE_CAT, table_schema TABLE_SCHEM,";
	private final static String STR_QUERY_GETTABLEPRIVS2 =
		" table_name TABLE_NAME,grantor GRANTOR, grantee GRANTEE,";
	private final static String STR_QUERY_GETTABLEPRIVS3 =
		" privilege PRIVILEGE,grantable IS_GRANTABLE";
	private final static String STR_QUERY_GETTABLEPRIVS4 =
		" FROM all_tab_privs";
	/**
	 * The aliases in this second branch are not used for the result; only the column positions
	 * must line up with the first branch.
	 */
	private final static String STR_QUERY_GETTABLEPRIVS5 =
		" SELECT NULL, S.owner TABLE_SCHEMA, S.synonym_name TABLE_NAME, ";
	private final static String STR_QUERY_GETTABLEPRIVS6 =
		" tp.grantor GRANTOR,tp.grantee GRANTEE,tp.privilege PRIVILEGE,tp.grantable IS_GRANTABLE";
	private final static String STR_QUERY_GETTABLEPRIVS7 =
		" FROM all_tab_privs tp, all_synonyms S ";
	/**
	 * The lower-case s names the same alias as S, because unquoted identifiers are not
	 * case-sensitive.
	 */
	private final static String STR_QUERY_GETTABLEPRIVS8 =
		" tp.table_schema = s.table_owner ";
	private final static String STR_QUERY_GETTABLEPRIVS9 =
		" tp.table_name = s.table_name ";
	/**
	 * These are positions in the combined result: 2 is TABLE_SCHEM, 3 is TABLE_NAME and 6 is
	 * PRIVILEGE. Positions are used because the synonym branch labels its schema column
	 * TABLE_SCHEMA rather than TABLE_SCHEM. Renumber them if either SELECT list changes.
	 */
	private final static String STR_QUERY_GETTABLEPRIVS10 =
		" 2, 3, 6";

	private final static String STR_QUERY_TABLESCHEMA = "table_schema ";
	private final static String STR_QUERY_TABLENAME = "table_name ";
	private final static String STR_QUERY_SYNONYMNAME = "S.synonym_name ";
	private final static String STR_QUERY_SYNTABLEOWNER = "S.table_owner ";
	private final static String STR_QUERY_SYNONYMOWNER = "S.owner ";
	/**
	 * These owners are excluded from the synonym rows in getTablePrivileges. The list differs from
	 * STR_QUERY_SYN_SYSTEMTABLES, which getTables uses, only by SYSTEM.
	 */
	private final static String STR_QUERY_SYSTEMTABLES =
        " ('CTXSYS', 'MDSYS', 'MTSSYS', 'ORDSYS', 'SYS', 'SYSTEM') ";
            
    /**
     * This is the owner list that getTables applies to synonym targets. Unlike
     * STR_QUERY_SYSTEMTABLES, it does not contain SYSTEM.
     */
    private final static String STR_QUERY_SYN_SYSTEMTABLES =
        " ('CTXSYS', 'MDSYS', 'MTSSYS', 'ORDSYS', 'SYS') ";
	private final static String STR_QUERY_UNION = " UNION ";
	private final static String STR_QUERY_NOTIN = "  NOT IN ";
	private final static String STR_QUERY_ORDERBY = "  ORDER BY ";
	private final static String STR_QUERY_WHERE = "WHERE ";
	private final static String STR_QUERY_OWNER = "owner";
	private final static String STR_QUERY_AND = "  AND ";
	private final static String STR_QUERY_OBJECTNAME = "object_name";
	private final static String STR_QUERY_OBJECTTYPE ="object_type";

	private final static String STR_QUERY_GETPROCEDURES1 =
		" SELECT NULL PROCEDURE_CAT, ";
	private final static String STR_QUERY_GETPROCEDURES2 =
		" OWNER PROCEDURE_SCHEM, OBJECT_NAME PROCEDURE_NAME, ";
	private final static String STR_QUERY_GETPROCEDURES3 =
		" NULL RESERVED1, NULL RESERVED2, NULL RESERVED3, ";
	/**
	 * PROCEDURE_TYPE is a fixed 0, which is the value of DatabaseMetaData.procedureResultUnknown.
	 */
	private final static String STR_QUERY_GETPROCEDURES4 =
		" NULL REMARKS, 0 PROCEDURE_TYPE ";
	private final static String STR_QUERY_GETPROCEDURES5 =
		" FROM ALL_OBJECTS ";
	/**
	 * These sort keys are the aliases given in STR_QUERY_GETPROCEDURES2.
	 */
	private final static String STR_QUERY_GETPROCEDURES6 =
		" PROCEDURE_SCHEM, PROCEDURE_NAME ";
	private final static String STR_QUERY_GETPROCEDURES7 =
		" OBJECT_TYPE IN ('PROCEDURE','FUNCTION') ";
	private final static String STR_QUERY_GETUSERNAME = " SELECT USER FROM DUAL ";

	private final static String STR_ORACLE = "Oracle";
	private final static String STR_DRIVERNAME = "Silverstream JDBC Driver for Oracle8";
	private final static String STR_PERIOD = ".";
	private final static String STR_SQLQUOTECHAR = "\"";
	private final static String STR_SQLEXTRANAMECHARS = "_$#";
	private final static String STR_SCHEMATERM = "schema";
	private final static String STR_PROCEDURETERM = "procedure";
	private final static String STR_CATALOGTERM = "catalog";

	private final static String STR_SQLTIMEDATEFUNCTIONS =
		"ADD_MONTHS, LAST_DAY, MONTHS_BETWEEN, NEW_TIME, NEXT_DAY, ROUND, SYSDATE, TRUNC";

	private final static String STR_SQLSTRINGNUMFUNCTIONS =
		"CHR, CONCAT, INITCAP, LOWER, LPAD, LTRIM, NLS_INITCAP, NLS_LOWER, NLS_UPPER, REPLACE, RPAD, RTRIM, SOUNDEX, SUBSTR, SUBSTRB, TRANSLATE, UPPER, ASCII, INSTR, INSTRB, LENGTH, LENGTHB, NLSSORT";

	private final static String STR_SQLNUMFUNCTIONS =
		"ABS, ACOS, ASIN, ATAN, ATAN2, CEIL, COS, COSH, EXP, FLOOR, LN, LOG, MOD, POWER, ROUND, SIGN, SIN, SINH, SQRT, TAN, TANH, TRUNC";

	private final static String STR_SQLKEYWORDS =
	"ACCESS, ADD, ALTER, AUDIT, CLUSTER, COLUMN, COMMENT, COMPRESS, CONNECT, DATE, DECIMAL, DROP, ELSE, EXCLUSIVE, FILE, IDENTIFIED, IMMEDIATE, INCREMENT, INDEX, INITIAL, INTERSECT, LEVEL, LOCKLONG, MAXEXTENTS, MINUS, MODE, MODIFY, NOAUDIT, NOCOMPRESS, NOWAIT, NUMBER, OFFLINE, ONLINE, PCTFREE, PRIOR, RAW, RENAME, RESOURCE, REVOKE, ROW, ROWID, ROWLABEL, ROWNUM, ROWS, SESSION, SHARE, SIZE, START, SUCCESSFUL, SYNONYM, SYSDATE, THEN, TRIGGER, UID, VALIDATE, VARCHAR, VARCHAR2, WHENEVER, ADMIN, AFTER, ALLOCATE, ANALYZE, ARCHIVE, ARCHIVELOG, BACKUP, BECOME, BEFORE, BLOCK, BODY, CACHE, CANCEL, CASCADE, CHANGE, CHECKPOINT, COMPILE, CONSTRAINT, CONSTRAINTS, CONTENTS, CONTROLFILE, CYCLE, DATABASE, DATAFILE, DBA, DISABLE, DISMOUNT, DUMP, EACH, ENABLE, EVENTS, EXCEPT, EXCEPTIONS, EXPLAIN, EXECUTE, EXTENT, EXTERNALLY, FLUSH, FREELIST, FREELISTS, FORCE, FUNCTION, GROUPS, INCLUDING, INITRANS, INSTANCE, LAYER, LINK, LISTS, LOGFILE, MANAGE, MANUAL, MAXDATAFILES, MAXINISTANCES, MAXLOGFILES, MAXLOGHISTORY, MAXLOGMEMBERS, MAXTRANS, MAXVALUE, MINEXTENTS, MINVALUE, MOUNT, NEXT, NEW, NOARCHIVELOG, NOCACHE, NOCYCLE, NOMAXVALUE, NOMINVALUE, NONE, NOORDER, NORESETLOGS, NORMAL, NOSORT, OFF, OLD, ONLY, OPTIMAL, OWN, PACKAGE, PARALLEL, PCTINCREASE, PCTUSED, PLAN, PRIVATE, PROFILE, QUOTA, READ, RECOVER, REFERENCING, RESETLOGS, RESTRICTED, REUSE, ROLE, ROLES, SAVEPOINT, SCN, SEGMENT, SEQUENCE, SHARED, SNAPSHOT, SORT, STATEMENT_ID, STATISTICS, STOP, STORAGE, SWITCH, SYSTEM, TABLES, TABLESPACE, TEMPORARY, THREAD, TIME, TRACING, TRANSACTION, TRIGGERS, TRUNCATE, UNDER, UNLIMITED, UNTIL, USE, USING, WHEN, WRITE ";


	/**
	 * This is this package's Connection class, not java.sql.Connection, so driver calls such as
	 * getUrl and getIncludeSynonyms are available. getConnection hands it back as a
	 * java.sql.Connection. The unqualified Statement and ResultSet in this file are likewise the
	 * package's own classes.
	 */
	private Connection					m_conn;                //Connection object
	/**
	 * When true, executeQuery prints every generated metadata query.
	 */
	private boolean						m_debug;               //debug flag

	/**
	 * Constructor: Creates a new DatabaseMetaData instance. This is not a JDBC interface method.
	 *
	 * @param Connection c - the database connection
	 *
	 * @return void
	 *
	 * @exception none
	 */
	public Ora8DBMetaData(Connection c)
	{
		// The connection is stored as given. A null c fails with NullPointerException at the first
		// call that uses it.
		m_conn = c;
		m_debug = false;
	}

	/**
	 * Constructor: Creates a new DatabaseMetaData instance. This is not a JDBC interface method.
	 *
	 * @param Connection c - the database connection
	 * @param boolean debugOn - whether the generated queries are printed to standard output
	 *
	 * @return void
	 *
	 * @exception none
	 */
	public Ora8DBMetaData(Connection c, boolean debugOn)
	{
		// This is the same as the one-argument constructor, except that it chooses the debug flag.
		m_conn = c;
		m_debug = debugOn;
	}

	/**
	 * Internal method to throw a Not Implemented SQLException.
	 *
	 * @param none
	 *
	 * @return void
	 *
	 * @exception SQLException if the method is not implemented
	 */
	private final void throwNotImplemented() throws SQLException
	{
		throw new SQLException(Oracle8Rsrc.getString(17));
	}

	// Returns the given value, or throws if the connection has been closed.
	private boolean ifConnected(boolean passThrough) throws SQLException
	{
		// isClosed is asked on every call, so a constant answer fails after close in the same way
		// a query would. m_conn must not be null.
		if (m_conn.isClosed())
			throw new SQLException(Oracle8Rsrc.getString(6));
		return passThrough;
	}
	
	/**
	 * The same rule applies for int answers.
	 */
	private int ifConnected(int passThrough) throws SQLException
	{
		if (m_conn.isClosed())
			throw new SQLException(Oracle8Rsrc.getString(6));
		return passThrough;
	}
	
	/**
	 * The same rule applies for String answers.
	 */
	private String ifConnected(String passThrough) throws SQLException
	{
		if (m_conn.isClosed())
			throw new SQLException(Oracle8Rsrc.getString(6));
		return passThrough;
	}

	/**
	 * Executes the specified query and returns a result set
	 *
	 * @param SqlStatement q - the query string
	 *
	 * @return ResultSet - the result set object with the query's results
	 *
	 * @exception SQLException if unable to create or execute the query statement
	 */
	private java.sql.ResultSet executeQuery(SqlStatement q) throws SQLException
	{
		// In debug mode the full generated SQL is printed to standard output before it runs.
		if (m_debug)
			System.out.println(q.toString());
		// The cast requires the connection to hand out this package's Statement class; any other
		// class makes it throw ClassCastException. The statement is not closed here, because
		// closing it would also close the result set being returned.
		java.sql.Statement s = m_conn.createStatement();
		((com.syrorio.jdbc.oracle8.Statement)s).m_bMetaStatement = true;
		return s.executeQuery(q.toString());
	}

	/**
	 * Can all the procedures returned by getProcedures be called by the current user
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean allProceduresAreCallable() throws SQLException
	{
		return false;
	}

	/**
	 * Can all the tables returned by getTable be Selected by the current user
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean allTablesAreSelectable() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Returns the URL for this ORACLE database
	 *
	 * @return String - the url or null if it cannot be generated
	 *
	 * @exception none
	 */
	public final String getURL() throws SQLException
	{
		// Java evaluates the argument first, so the URL is fetched from the connection before the
		// closed check runs. The check then decides only whether that URL is returned.
		return ifConnected(m_conn.getUrl());
	}

	/**
	 * Returns the user name as known to the database
	 *
	 * @return String - the database user name
	 *
	 * @exception SQLException if a database access error occurs
	 */
	public final String getUserName() throws SQLException
	{
		// This query runs on its own statement rather than through executeQuery. It is therefore
		// not marked as a metadata statement and is not printed in debug mode.
		SqlStatement q = new SqlStatement();
		q.appendln(STR_QUERY_GETUSERNAME);
		java.sql.ResultSet user = null;
		java.sql.Statement s = null;
		try
		{
			s = m_conn.createStatement();
			user = s.executeQuery(q.toString());
			if (user != null && user.next())
			{
				String rez = user.getString(1);
				return rez;
			}
			// A query that returns no row gives null, not an exception.
			return null;
		}
		finally
		{
			// Both objects are closed on success and on error alike, the result set before its
			// statement.
			if (user != null)
				user.close();
			if (s != null)
				s.close();
		}
	}

	/**
	 * Is the database in readonly mode?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean isReadOnly() throws SQLException
	{
		return false;
	}

	/**
	 * Are NULL values sorted high? ie. Are they sorted so they come after non-Null values?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean nullsAreSortedHigh() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Are NULL values sorted low? ie. Are they sorted so they come before non-Null values?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean nullsAreSortedLow() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are NULL values sorted at the start regardless of sort order?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean nullsAreSortedAtStart() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Are NULL values sorted at the end regardless of sort order?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean nullsAreSortedAtEnd() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * What is the name of this database product.
	 *
	 * @return String - the name of the database product
	 *
	 * @exception none
	 */
	public final String getDatabaseProductName() throws SQLException
	{
		return STR_ORACLE;
	}

	/**
	 * What is the version of this database product.
	 *
	 * @return String - the version of the database product.
	 *
	 * @exception none
	 */
	public final String getDatabaseProductVersion() throws SQLException
	{
		// Only the first matching row is read. When several products match, which version is
		// returned depends on the row order the database gives.
		SqlStatement q = new SqlStatement();
		q.appendln(STR_QUERY_DBPRODVERSION1);
		q.appendln(STR_QUERY_DBPRODVERSION2);

		java.sql.Statement s = m_conn.createStatement();

		try
		{
			java.sql.ResultSet version = s.executeQuery(q.toString());
			if (version != null && version.next())
			{
				String rez = version.getString(1);
				version.close();
				return rez;
			}
			else
				throw new SQLException(Oracle8Rsrc.getString(18) +
									   Oracle8Rsrc.getString(19));
		}
		catch (SQLException sqe)
		{
			throw sqe;
		}
		finally
		{
			// On the throwing path version.close() is never reached. Closing the statement also
			// closes its current result set.
			s.close();
		}
	}

	/**
	 * What is the name of this JDBC driver?
	 *
	 * @return String - the name of the JDBC driver
	 *
	 * @exception none
	 */
	public final String getDriverName() throws SQLException
	{
		return ifConnected(STR_DRIVERNAME);
	}

	/**
	 * What is the version string of this JDBC driver?
	 *
	 * @return String - the version of the JDBC driver
	 *
	 * @exception none
	 */
	public final String getDriverVersion() throws SQLException
	{
		// With major 2 and minor 0 this gives "2.0". Unlike getDriverName, it answers even after
		// the connection is closed.
		return getDriverMajorVersion() + STR_PERIOD + getDriverMinorVersion();
	}

	/**
	 * What is this JDBC driver's major version number?
	 *
	 * @return int - JDBC driver's major version number
	 *
	 * @exception none
	 */
	public final int getDriverMajorVersion()
	{
		return 2;
	}

	/**
	 * What is this JDBC driver's minor version number?
	 *
	 * @return int - JDBC driver's minor version number
	 *
	 * @exception none
	 */
	public final int getDriverMinorVersion()
	{
		return 0;
	}

	/**
	 * Does this data source use a local file that we need to worry about?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean usesLocalFiles() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Does this data source use of a file per table?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean usesLocalFilePerTable() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Does the database treat mixed case unquoted SQL identifiers as case sensitive and as a result
	 * store them in mixed case?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsMixedCaseIdentifiers() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Does the database treat mixed case unquoted SQL identifiers as case insensitive and store
	 * them in upper case?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean storesUpperCaseIdentifiers() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Does the database treat mixed case unquoted SQL identifiers as case insensitive and as a
	 * result store them in lower case?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean storesLowerCaseIdentifiers() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Does the database treat mixed case unquoted SQL identifiers as case insensitive and as a
	 * result store them in mixed case?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean storesMixedCaseIdentifiers() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Does the database treat mixed case quoted SQL identifiers as case sensitive and as a result
	 * store them in mixed case?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Does the database treat mixed case quoted SQL identifiers as case insensitive and store them
	 * in Upper case?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean storesUpperCaseQuotedIdentifiers() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Does the database treat mixed case quoted SQL identifiers as case insensitive and as a result
	 * store them in lower case?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean storesLowerCaseQuotedIdentifiers() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Does the database treat mixed case quoted SQL identifiers as case insensitive and as a result
	 * store them in mixed case?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean storesMixedCaseQuotedIdentifiers() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * What is the String the database uses as the quote string for SQL identifiers?
	 *
	 * @return String - the quote string for SQL identifiers
	 *
	 * @exception SQLException on connection closed
	 */
	public final String getIdentifierQuoteString() throws SQLException
	{
		return ifConnected(STR_SQLQUOTECHAR);
	}

	/**
	 *  Gets a comma-separated list of all a database's SQL keywords that are NOT also SQL92
	 * keywords.
	 *
	 * @param none
	 *
	 * @return String - the list
	 *
	 * @exception none
	 */
	public final String getSQLKeywords() throws SQLException
	{
		return ifConnected(STR_SQLKEYWORDS);
	}

	/**
	 * What are the numeric functions supported by this database?
	 *
	 * @return String - a list of numeric functions in a comma separated string
	 *
	 * @exception SQLException
	 */
	public final String getNumericFunctions() throws SQLException
	{
		return ifConnected(STR_SQLNUMFUNCTIONS);
	}

	/**
	 * What are the string functions supported by this database?
	 *
	 * @return String - a list of string functions in a comma separated string
	 *
	 * @exception SQLException
	 */
	public final String getStringFunctions() throws SQLException
	{
		return ifConnected(STR_SQLSTRINGNUMFUNCTIONS);
	}

	/**
	 * What are the system functions supported by this database?
	 *
	 * @return String - a list of system functions in a comma separated string
	 *
	 * @exception none
	 */
	public final String getSystemFunctions() throws SQLException
	{
		return "DUMP, GREATEST, GREATEST_LB, LEAST, LEAST_UB, NVL, UID, USER, USERENV, VSIZE";
	}

	/**
	 * What are the time/date functions supported by this database?
	 *
	 * @return String - a list of time/date functions in a comma separated string
	 *
	 * @exception SQLException
	 */
	public final String getTimeDateFunctions() throws SQLException
	{
		return ifConnected(STR_SQLTIMEDATEFUNCTIONS);
	}

	/**
	 * What are the characters used to escape wildcards in search patterns?
	 *
	 * @return String - the escape character or null if not supported
	 *
	 * @exception none
	 */
	public final String getSearchStringEscape() throws SQLException
	{
		return "//";
	}

	/**
	 * What are the additional characters allowed in an identifier besides the standard alphabetics
	 * and digits.
	 *
	 * @return String - a list of characters that can be used in a identifier
	 *
	 * @exception SQLException
	 */
	public final String getExtraNameCharacters() throws SQLException
	{
		return ifConnected(STR_SQLEXTRANAMECHARS);
	}

	/**
	 * Is 'ALTER TABLE' with add column supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is 'ALTER TABLE' with drop column supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is column aliasing supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsColumnAliasing() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are concatenations between NULL and non-NULL values NULL?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean nullPlusNonNullIsNull() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is the CONVERT function between SQL types supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsConvert() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is CONVERT between the given SQL types supported?
	 *
	 * @param int fromType - the type to convert from
	 * @param int toType - the type to convert to
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsConvert(int fromType, int toType) throws SQLException
	{
		return false;
	}

	/**
	 * Are table correlation names supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsTableCorrelationNames() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * If table correlation names are supported, are they restricted to be different from the names
	 * of the tables?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsDifferentTableCorrelationNames() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Are expressions in 'ORDER BY' lists supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsExpressionsInOrderBy() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can an `ORDER BY' clause use columns not in the `SELECT' statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsOrderByUnrelated() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is some form of `GROUP BY' clause supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsGroupBy() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can a `GROUP BY' clause use columns not in the `SELECT'?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsGroupByUnrelated() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can a `GROUP BY' clause add columns not in the `SELECT' provided it specifies all the columns
	 * in the `SELECT'?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsGroupByBeyondSelect() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is the escape character in `LIKE' clauses supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsLikeEscapeClause() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are multiple `ResultSet's from a single execute supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsMultipleResultSets() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Can we have multiple transactions open at once (on different connections)?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsMultipleTransactions() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can columns be defined as non-nullable?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsNonNullableColumns() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is the ODBC Minimum SQL grammar supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsMinimumSQLGrammar() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is the ODBC Core SQL grammar supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsCoreSQLGrammar() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is the ODBC Extended SQL grammar supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsExtendedSQLGrammar() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is the ANSI92 entry level SQL grammar supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsANSI92EntryLevelSQL() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is the ANSI92 intermediate SQL grammar supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is the ANSI92 full SQL grammar supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsANSI92FullSQL() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is the SQL Integrity Enhancement Facility supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is some form of outer join supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsOuterJoins() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are full nested outer joins supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsFullOuterJoins() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is there limited support for outer joins? (This will be true if supportFullOuterJoins is
	 * true.)
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException on connection close
	 */
	public final boolean supportsLimitedOuterJoins() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * What is the database vendor's preferred term for "schema"?
	 *
	 * @return String - the vendor term
	 *
	 * @exception none
	 */
	public final String getSchemaTerm() throws SQLException
	{
		return STR_SCHEMATERM;
	}

	/**
	 * What is the database vendor's preferred term for "procedure"?
	 *
	 * @return String - the vendor term
	 *
	 * @exception none
	 */
	public final String getProcedureTerm() throws SQLException
	{
		return STR_PROCEDURETERM;
	}

	/**
	 * What is the database vendor's preferred term for "catalog"?
	 *
	 * @return String - the vendor term
	 *
	 * @exception none
	 */
	public final String getCatalogTerm() throws SQLException
	{
		return STR_CATALOGTERM;
	}

	/**
	 * Does a catalog appear at the start of a qualified table name? (Otherwise it appears at the
	 * end)
	 *
	 * @return boolean - true if it appears at the start
	 *
	 * @exception none
	 */
	public final boolean isCatalogAtStart() throws SQLException
	{
		return false;
	}

	/**
	 * What is the Catalog separator String?
	 *
	 * @return String - the separator string
	 *
	 * @exception none
	 */
	public final String getCatalogSeparator() throws SQLException
	{
		return "";
	}

	/**
	 * Can a schema name be used in a data manipulation statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsSchemasInDataManipulation() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can a schema name be used in a procedure call statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsSchemasInProcedureCalls() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can a schema name be used in a table definition statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsSchemasInTableDefinitions() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can a schema name be used in an index definition statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsSchemasInIndexDefinitions() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can a schema name be used in a privilege definition statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can a catalog name be used in a data manipulation statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsCatalogsInDataManipulation() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Can a catalog name be used in a procedure call statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsCatalogsInProcedureCalls() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Can a catalog name be used in a table definition statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsCatalogsInTableDefinitions() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Can a catalog name be used in an index definition statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsCatalogsInIndexDefinitions() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Can a catalog name be used in a privilege definition statement?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is positioned DELETE supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsPositionedDelete() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is positioned UPDATE supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsPositionedUpdate() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Is SELECT for UPDATE supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsSelectForUpdate() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are stored procedure calls using the stored procedure escape syntax supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsStoredProcedures() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are subqueries in comparison expressions supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsSubqueriesInComparisons() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are subqueries in `EXISTS' expressions supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsSubqueriesInExists() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are subqueries in `INs' statements supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsSubqueriesInIns() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are subqueries in quantified expressions supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsSubqueriesInQuantifieds() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Are correlated subqueries supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsCorrelatedSubqueries() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is SQL UNION supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsUnion() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Is SQL UNION ALL supported?
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsUnionAll() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can cursors remain open across commits?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsOpenCursorsAcrossCommit() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Can cursors remain open across rollbacks?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsOpenCursorsAcrossRollback() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Can statements remain open across commits?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsOpenStatementsAcrossCommit() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Can statements remain open across rollbacks?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsOpenStatementsAcrossRollback() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * How many hex characters can you have in an inline binary literal?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxBinaryLiteralLength() throws SQLException
	{
		return 1000;
	}

	/**
	 * What is the maximum length for a character literal?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxCharLiteralLength() throws SQLException
	{
		return 2000;
	}

	/**
	 * What is the limit on column name length?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxColumnNameLength() throws SQLException
	{
		return ifConnected(30);
	}

	/**
	 * What is the maximum number of columns in a "GROUP BY" clause?
	 *
	 * @return int - the max number
	 *
	 * @exception none
	 */
	public final int getMaxColumnsInGroupBy() throws SQLException
	{
		// In JDBC a maximum of 0 means no limit, or a limit that is not known. The other
		// zero-valued maxima here follow the same rule.
		return 0;
	}

	/**
	 * What is the maximum number of columns allowed in an index?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxColumnsInIndex() throws SQLException
	{
		return 32;
	}

	/**
	 * What is the maximum number of columns in an "ORDER BY" clause?
	 *
	 * @return int - the max number
	 *
	 * @exception none
	 */
	public final int getMaxColumnsInOrderBy() throws SQLException
	{
		return 0;
	}

	/**
	 * What is the maximum number of columns in a "SELECT" list?
	 *
	 * @return int - the max number
	 *
	 * @exception none
	 */
	public final int getMaxColumnsInSelect() throws SQLException
	{
		return 0;
	}

	/**
	 * What is the maximum number of columns in a table?
	 *
	 * @return int - the max number
	 *
	 * @exception none
	 */
	public final int getMaxColumnsInTable() throws SQLException
	{
		return 1000;
	}

	/**
	 * How many active connections can we have at a time to this database?
	 *
	 * @return int - the max number of connections
	 *
	 * @exception none
	 */
	public final int getMaxConnections() throws SQLException
	{
		return 0;
	}

	/**
	 * What is the maximum length of a cursor name?
	 *
	 * @return int - max length for cursor name
	 *
	 * @exception none
	 */
	public final int getMaxCursorNameLength() throws SQLException
	{
		return 0;
	}

	/**
	 * What is the maximum length of an index (in bytes)?
	 *
	 * @return int - max length for an index
	 *
	 * @exception none
	 */
	public final int getMaxIndexLength() throws SQLException
	{
		return 0;
	}

	/**
	 * What is the maximum length allowed for a schema name?
	 *
	 * @return int - max length for a schema name
	 *
	 * @exception none
	 */
	public final int getMaxSchemaNameLength() throws SQLException
	{
		return 30;
	}

	/**
	 * What is the maximum length of a procedure name?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxProcedureNameLength() throws SQLException
	{
		return 30;
	}

	/**
	 * What is the maximum length of a catalog name?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxCatalogNameLength() throws SQLException
	{
		return 0;
	}

	/**
	 * What is the maximum length of a single row?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxRowSize() throws SQLException
	{
		return 0;
	}

	/**
	 * Does the maximum row size include blob?
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		return true;
	}

	/**
	 * What is the maximum length of a SQL statement?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxStatementLength() throws SQLException
	{
		return 65535;
	}

	/**
	 * How many active statements can we have open at one time to this database?  This will be 0 if
	 * it's unlimited or unknown.
	 *
	 * @return int - the maximum
	 *
	 * @exception none
	 */
	public final int getMaxStatements() throws SQLException
	{
		return 0;
	}

	/**
	 * What is the maximum length of a table name?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxTableNameLength() throws SQLException
	{
		return ifConnected(30);
	}

	/**
	 * What is the maximum number of tables in a SELECT?
	 *
	 * @return int - the max number of tables
	 *
	 * @exception none
	 */
	public final int getMaxTablesInSelect() throws SQLException
	{
		return 0;
	}

	/**
	 * What is the maximum length of a user name?
	 *
	 * @return int - the max length
	 *
	 * @exception none
	 */
	public final int getMaxUserNameLength() throws SQLException
	{
		return ifConnected(30);
	}

	/**
	 * What is the database's default transaction isolation level.  The values are defined in
	 * java.sql.Connection.
	 *
	 * @return int - the default transaction isolation level
	 *
	 * @exception none
	 */
	public final int getDefaultTransactionIsolation() throws SQLException
	{
		// This matches supportsTransactionIsolationLevel, which accepts this level.
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	/**
	 * Are transactions supported?  if not, commit is a noop and the isolation level is
	 * TRANSACTION_NONE.
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsTransactions() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Does the database support the given transaction isolation level?
	 *
	 * @param int level - one of the TRANSACTION* isolation values defined in java.sql.Connection
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		// Only READ_COMMITTED and SERIALIZABLE are reported as supported; every other level
		// answers false.
		if ((level == Connection.TRANSACTION_READ_COMMITTED) ||
			(level == Connection.TRANSACTION_SERIALIZABLE))
			return ifConnected(true);

		return ifConnected(false);
	}

	/**
	 * Are both data definition and data manipulation statements within a transaction supported?
	 *
	 * @param none
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
	{
		return ifConnected(false);
	}

	/**
	 * Are only data manipulation statements within a transaction supported?
	 *
	 * @param none
	 *
	 * @return boolean - true if so
	 *
	 * @exception SQLException
	 */
	public final boolean supportsDataManipulationTransactionsOnly() throws SQLException
	{
		return ifConnected(true);
	}

	/**
	 * Does a data definition statement within a transaction force the transaction to commit?
	 *
	 * @param none
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean dataDefinitionCausesTransactionCommit() throws SQLException
	{
		return true;
	}

	/**
	 * Are data definition statements within a transaction ignored?
	 *
	 * @param none
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public final boolean dataDefinitionIgnoredInTransactions() throws SQLException
	{
		return false;
	}

	/**
	 * Retrieves a description of the stored procedures available in the given catalog.  Only
	 * procedure descriptions matching the schema and procedure name criteria are returned.  They
	 * are ordered by PROCEDURE_SCHEM, and PROCEDURE_NAME.  Each procedure description has the
	 * following columns: PROCEDURE_CAT String -> procedure catalog (may be null) PROCEDURE_SCHEM
	 * String -> procedure schema (may be null) PROCEDURE_NAME String -> procedure name input params
	 * reserved for future use output params reserved for future use return value reserved for
	 * future use REMARKS String -> explanatory comment on the procedure PROCEDURE_TYPE short ->
	 * procedure type: procedureResultUnknown - May return a result procedureNoResult - Does not
	 * return a result procedureReturnsResult - Returns a result The PROCEDURE_SCHEM and
	 * PROCEDURE_NAME parameters are String parameters.  They accept schema and procedure names
	 * pattern; '%' means match any substring of 0 or more characters; '_' means match any one
	 * character.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; null or "" drops the schema from the
	 *		  criteria
	 * @param String procedureNamePattern - a procedure name pattern
	 *
	 * @return ResultSet - ResultSet - each row is a stored procedure description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getProcedures(String catalog,
										String schemaPattern,
										String procedureNamePattern) throws SQLException
	{
		SqlStatement q = new SqlStatement();
		q.appendln(STR_QUERY_GETPROCEDURES1);
		q.appendln(STR_QUERY_GETPROCEDURES2);
		q.appendln(STR_QUERY_GETPROCEDURES3);
		q.appendln(STR_QUERY_GETPROCEDURES4);
		q.appendln(STR_QUERY_GETPROCEDURES5);
		q.appendln(STR_QUERY_WHERE);
		q.appendln(STR_QUERY_GETPROCEDURES7);
		// With a schema, both the owner and the name filters are appended. Without one, the name
		// filter is added only for a non-empty pattern. So null or "" for both lists every
		// procedure and function visible to the user. WHERE is already opened by the object_type
		// condition, so each filter starts with AND.
		if ((null != schemaPattern) && (!schemaPattern.equals("")))
		{
			q.appLike(STR_QUERY_AND, STR_QUERY_OWNER, schemaPattern);
			q.appLike(STR_QUERY_AND, STR_QUERY_OBJECTNAME, procedureNamePattern);
		}
		else if ((null != procedureNamePattern) && (!procedureNamePattern.equals("")))
			q.appLike(STR_QUERY_AND, STR_QUERY_OBJECTNAME, procedureNamePattern);

		q.appendln(STR_QUERY_ORDERBY);
		q.appendln(STR_QUERY_GETPROCEDURES6);

		return executeQuery(q);
	}

	/**
	 * Get a description of parameters of the stored procedures available in the given
	 * catalog.<P>Only descriptions matching the schema, procedure and parameter name criteria are
	 * returned.  They are ordered by PROCEDURE_SCHEM and PROCEDURE_NAME.  Within this, the return
	 * value, if any, is first.  Next are the parameter descriptions in call order.  The column
	 * descriptions follow in column number order.<P>Each row in the ResultSet is a parameter
	 * description or column description with the following fields: 1. PROCEDURE_CAT String =>
	 * procedure catalog (may be null) 2. PROCEDURE_SCHEM String => procedure schema (may be null)
	 * 3. PROCEDURE_NAME String => procedure name 4. COLUMN_NAME String => column/parameter name 5.
	 * COLUMN_TYPE Short => kind of column/parameter: * procedureColumnUnknown - nobody knows *
	 * procedureColumnIn - IN parameter * procedureColumnInOut - INOUT parameter *
	 * procedureColumnOut - OUT parameter * procedureColumnReturn - procedure return value *
	 * procedureColumnResult - result column in ResultSet 6. DATA_TYPE short => SQL type from
	 * java.sql.Types 7. TYPE_NAME String => SQL type name 8. PRECISION int => precision 9. LENGTH
	 * int => length in bytes of data 10. SCALE short => scale 11. RADIX short => radix 12. NULLABLE
	 * short => can it contain NULL? * procedureNoNulls - does not allow NULL values *
	 * procedureNullable - allows NULL values 13. REMARKS String => comment describing parameter /
	 * column The PROCEDURE_SCHEM and PROCEDURE_NAME parameters are String parameters.  They accept
	 * schema and procedure names patterns; '%' means match any substring of 0 or more characters;
	 * '_' means match any one character.  The COLUMN_NAME parameter is a String parameter.  It
	 * accepts column names patterns; '%' means match any substring of 0 or more characters; '_'
	 * means match any one character.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; null or "" drops the schema from the
	 *		  criteria
	 * @param String procedureNamePattern - a procedure name pattern
	 * @param String columnNamePattern - a column name pattern
	 *
	 * @return ResultSet - ResultSet - each row describes a stored procedure parameter or column
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getProcedureColumns(
										String catalog,
										String schemaPattern,
										String procedureNamePattern,
										String columnNamePattern) throws SQLException
	{
		SqlStatement q = new SqlStatement();
		q.appendln(" SELECT NULL PROCEDURE_CAT, ");
		q.appendln(" OWNER PROCEDURE_SCHEM, OBJECT_NAME PROCEDURE_NAME, ");
		q.appendln(" ARGUMENT_NAME COLUMN_NAME, ");
		// A NULL position is reported as a result column. Otherwise in_out picks IN, OUT or
		// IN/OUT, and any other value gives NULL. The DatabaseMetaData constants are written into
		// the SQL as their numeric values.
		q.appendln(" DECODE (position, NULL, " + DatabaseMetaData.procedureColumnResult + ", ");
		q.appendln(" DECODE (in_out, 'IN',", DatabaseMetaData.procedureColumnIn, ",");
		q.appendln(" 'OUT',", DatabaseMetaData.procedureColumnOut, ",");
		q.appendln("'IN/OUT',", DatabaseMetaData.procedureColumnInOut, ", null)) ");
		q.appendln(" COLUMN_TYPE, ");
		// the numeric codes are java.sql.Types values
		q.appendln(" DECODE(DATA_TYPE, ");
		q.appendln("    'CHAR',     ", 1, ",");
		q.appendln("    'DATE',     ", 93, ",");
		q.appendln("    'LONG',     ", -1, ",");
		q.appendln("    'LONG RAW', ", -4, ",");
		q.appendln("    'NUMBER', ");
		// A NUMBER with precision 126 gets the same code as FLOAT, and any other NUMBER gets 3.
		// The final 1111, Types.OTHER, covers every data type not listed.
		q.appendln("       DECODE (DATA_PRECISION, 126, ", 8, ",");
		q.appendln("                     ", 3, "),");
		q.appendln("    'FLOAT',    ", 8, ",");
		q.appendln("    'RAW',      ", -3, ",");
		q.appendln("    'VARCHAR2', ", 12, ",");
		q.appendln("           ", 1111, ") DATA_TYPE, ");
		q.appendln(" DATA_TYPE TYPE_NAME, ");
		// PRECISION falls back to data_length when no precision is stored for the argument.
		q.appendln(" DECODE (DATA_PRECISION, NULL, data_length, data_precision) PRECISION, ");
		q.appendln(" DATA_LENGTH LENGTH, DATA_SCALE SCALE, 10 RADIX, ");
		// Every argument is reported as nullable; all_arguments is not read for this.
		q.appendln(DatabaseMetaData.procedureNullable + " nullable, ");
		// PACKAGE_NAME, SEQUENCE and OVERLOAD follow the thirteen standard columns, so a row has
		// sixteen columns. The ORDER BY uses OVERLOAD and SEQUENCE so that each overloaded
		// version's arguments stay together, in argument order.
		q.appendln(" NULL REMARKS, PACKAGE_NAME,SEQUENCE,OVERLOAD ");
		q.appendln(" FROM all_arguments ");

		// With a schema, the name and column filters follow the owner filter. Without one,
		// object_name opens the WHERE. Here the name and column patterns go to appLike even when
		// null or empty.
		if ((schemaPattern != null) && (!schemaPattern.equals("")))
		{
			q.appLike(STR_QUERY_WHERE, "owner", schemaPattern);
			q.appLike(STR_QUERY_AND, "object_name", procedureNamePattern);
			q.appLike(STR_QUERY_AND, "argument_name", columnNamePattern);
		}
		else
		{
			q.appLike(STR_QUERY_WHERE, "object_name", procedureNamePattern);
			q.appLike(STR_QUERY_AND, "argument_name", columnNamePattern);
		}
		q.appendln(STR_QUERY_ORDERBY);
		q.appendln(" PROCEDURE_SCHEM, PROCEDURE_NAME,OVERLOAD,SEQUENCE ");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of the tables available in the given catalog.  Only table
	 * descriptions matching the catalog, schema, table name and type criteria are returned.  They
	 * are ordered by TABLE_TYPE, TABLE_SCHEM and TABLE_NAME.  Each table description has the
	 * following columns: TABLE_CAT String -> table catalog (may be null) TABLE_SCHEM String ->
	 * table schema (may be null) TABLE_NAME String -> table name TABLE_TYPE String -> table type.
	 * Typical types are "TABLE", "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY",
	 * "ALIAS", "SYNONYM". REMARKS String -> explanatory comment on the table.  The valid values
	 * for the types parameter are: TABLE, VIEW, and, perhaps, SYNONYM, depending on the value
	 * returned by the getIncludeSynonyms() method.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; null or "" drops the schema from the
	 *		  criteria
	 * @param String tableNamePattern - a table name pattern
	 * @param String types[] - a list of table types to include; null returns tables and views
	 *		  (and synonyms, if they are included)
	 *
	 * @return ResultSet - ResultSet - each row is a table description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getTables(String catalog,
											  String schemaPattern,
											  String tableNamePattern,
											  String[] types) throws SQLException
	{
		boolean IsSynonym = true;
		SqlStatement q = new SqlStatement();
		// SYNONYM is taken out of the type list before it reaches the object_type IN clause, so
		// synonyms are listed only by the all_synonyms branch further down. That branch leaves out
		// synonyms whose target belongs to an owner in STR_QUERY_SYN_SYSTEMTABLES. For example,
		// {"TABLE", "SYNONYM"} becomes {"TABLE"} with IsSynonym still true.
		if(types != null)
		{
			IsSynonym = Misc.contains(types, "SYNONYM");
			if (IsSynonym)
			{
				// The new array is sized for exactly one dropped entry.
				String[] types2 = new String[types.length -1];
				int index = 0;
				for (int i = 0; i < types.length; i++)
				{
					if (!types[i].equals("SYNONYM"))
							types2[index++] = types[i];
				}
				types = types2;
			}
		}
		else
		{
			String[] types2 = {"TABLE", "VIEW"};
			types = types2;
		}

		q.appendln(STR_QUERY_GETTABLES1);
		q.appendln(STR_QUERY_GETTABLES2);
		q.appendln(STR_QUERY_GETTABLES3);
		// Exactly one WHERE must open the filter list, and every later condition starts with AND.
		// Hence there are three branches: schema and name, name only, or type only. An empty
		// schema or table pattern counts as null and drops that filter.
		if ( (null != schemaPattern) && (!schemaPattern.equals("")))
		{
			q.appLike("WHERE ", "owner", schemaPattern);
			q.appLike("  AND ", "object_name", tableNamePattern);
			q.appIn("  AND ", "object_type", types);
		}
		else if ((null != tableNamePattern) && (!tableNamePattern.equals("")))
		{
			q.appLike ("WHERE ", "object_name", tableNamePattern);
			q.appIn ("  AND ", "object_type", types);
		}
		else
			q.appIn ("WHERE ", "object_type", types);

		// Synonym rows are added only when the connection includes synonyms and the caller asked
		// for them, either by passing null types or by naming SYNONYM. With synonyms switched off
		// on the connection, a request for SYNONYM yields no rows of that type.
		if (m_conn.getIncludeSynonyms() && IsSynonym)
		{
			q.appendln (STR_QUERY_UNION);
			q.appendln (STR_QUERY_GETSYNONYMS1);
			q.appendln (STR_QUERY_GETSYNONYMS2);
			q.appendln (STR_QUERY_GETSYNONYMS3);
			q.appendln (STR_QUERY_WHERE);
			q.appendln (STR_QUERY_SYNTABLEOWNER);
			q.appendln (STR_QUERY_NOTIN);
			q.appendln (STR_QUERY_SYN_SYSTEMTABLES);

			if ((null != schemaPattern) && (!schemaPattern.equals("")))
			{
				q.appLike("  AND ", STR_QUERY_SYNONYMOWNER, schemaPattern);
				q.appLike("  AND ", STR_QUERY_SYNONYMNAME, tableNamePattern);
			}
			else if ((null != tableNamePattern) && (!tableNamePattern.equals("")))
				q.appLike("  AND ", STR_QUERY_SYNONYMNAME, tableNamePattern);
		}
		// ORDER BY is appended after all UNION branches, so it sorts the combined rows. The names
		// it uses resolve to the aliases of the first SELECT.
		q.appendln(STR_QUERY_GETTABLES4);
		return executeQuery(q);
	}

	/**
	 * Retrieves the schema names available in this database.  The results are ordered by schema
	 * name. The schema column is: TABLE_SCHEM String => schema name
	 *
	 * @param none
	 *
	 * @return ResultSet - ResultSet - each row has a single String column that is a schema name
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getSchemas() throws SQLException
	{
		SqlStatement q = new SqlStatement();
		// The parts are appended in the order 1, 2, 4, 3, so that the ORDER BY stays last.
		q.appendln(STR_QUERY_GETSCHEMAS1);
		q.appendln(STR_QUERY_GETSCHEMAS2);
		if (m_conn.getIncludeSynonyms())
			q.appendln(STR_QUERY_GETSCHEMAS4);
		q.appendln(STR_QUERY_GETSCHEMAS3);
		return executeQuery(q);
	}

	/**
	 * Retrieves the catalog names available in this database, taken from the owners in
	 * ALL_CATALOG.  The catalog column is: TABLE_CAT String => catalog name
	 *
	 * @param none
	 *
	 * @return ResultSet - ResultSet - each row has a single String column that is a catalog name
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getCatalogs() throws SQLException
	{
		SqlStatement q = new SqlStatement();
		q.appendln(" SELECT owner TABLE_CAT ");
		// ALL_CATALOG has one row per object, so GROUP BY reduces it to one row per owner. There
		// is no ORDER BY, so the row order is not defined.
		q.appendln(" FROM ALL_CATALOG GROUP BY owner ");
		return executeQuery(q);
	}

	/**
	 * Retrieves the table types available in this database.  The results are ordered by table type.
	 * The table type is: TABLE_TYPE String => table type.  "TABLE" and "VIEW" are always returned;
	 * "SYNONYM" is returned when synonyms are included.
	 *
	 * @param none
	 *
	 * @return ResultSet - ResultSet - each row has a single String column that is a table type
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getTableTypes() throws SQLException
	{
		SqlStatement q = new SqlStatement();
		q.appendln(STR_QUERY_GETTABLETYPES1);
		q.appendln(STR_QUERY_GETTABLETYPES2);
		// The later branches carry no alias and take the name TABLE_TYPE from the first one. Every
		// branch reuses STR_QUERY_GETTABLETYPES2 for FROM DUAL.
		q.appendln(STR_QUERY_UNION);
		q.appendln(STR_QUERY_GETTABLETYPES3);
		q.appendln(STR_QUERY_GETTABLETYPES2);
		if (m_conn.getIncludeSynonyms())
		{
			q.appendln(STR_QUERY_UNION);
			q.appendln(STR_QUERY_GETTABLETYPES4);
			q.appendln(STR_QUERY_GETTABLETYPES2);
		}
		// Sorting by position 1 orders the types alphabetically, so SYNONYM, when present, comes
		// before TABLE and VIEW.
		q.appendln(STR_QUERY_ORDERBY);
		q.appendln(STR_QUERY_GETTABLETYPES5);
		return executeQuery(q);
	}

	/**
	 * Retrieves a description of table columns available in the specified catalog.  Only column
	 * descriptions matching the catalog, schema, table and column name criteria are returned. They
	 * are ordered by TABLE_SCHEM, TABLE_NAME and ORDINAL_POSITION. Each column description has the
	 * following columns: TABLE_CAT String => table catalog (may be null) TABLE_SCHEM String =>
	 * table schema (may be null) TABLE_NAME String => table name COLUMN_NAME String => column name
	 * DATA_TYPE short  => SQL type from java.sql.Types TYPE_NAME String => Data source dependent
	 * type name COLUMN_SIZE int  => column size.  For char or date types this is the maximum
	 * number of characters, for numeric or decimal types this is precision. BUFFER_LENGTH is not
	 * Used. DECIMAL_DIGITS int  => the number of fractional digits NUM_PREC_RADIX int  => Radix
	 * (typically either 10 or 2) NULLABLE int => is NULL allowed? *  columnNoNulls - might not
	 * allow NULL values * columnNullable - definitely allows NULL values *  columnNullableUnknown
	 * - nullability unknown REMARKS String => comment describing column (may be null) COLUMN_DEF
	 * String => default value (may be null) SQL_DATA_TYPE int => unused (ODBC uses this for use in
	 * SQL DESCRIBE) SQL_DATETIME_SUB int => unused (ODBC uses this for use in SQL DESCRIBE)
	 * CHAR_OCTET_LENGTH int  => for char types the maximum number of bytes in the column
	 * ORDINAL_POSITION int  => index of column in table (starting at 1) IS_NULLABLE String  => "NO"
	 * means column definitely does not allow NULL values; "YES" means the column might allow NULL
	 * values.  An empty string means nobody knows.  The COLUMN_NAME parameter is a String
	 * parameter.  It accepts column names patterns; '%' means match any substring of 0 or more
	 * characters; '_' means match any one character.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; null drops the schema from the criteria
	 * @param String tableNamePattern - a table name pattern
	 * @param String columnNamePattern - a column name pattern
	 *
	 * @return ResultSet - ResultSet - each row is a column description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getColumns(String catalog,
											   String schemaPattern,
											   String tableNamePattern,
											   String columnNamePattern) throws SQLException
	{
		SqlStatement q = new SqlStatement();
		q.appendln("SELECT" + DEFAULT_OPTIMIZER_HINT + " NULL TABLE_CAT, owner TABLE_SCHEM, ");
		q.appendln("  table_name TABLE_NAME, column_name COLUMN_NAME, ");
		q.appendln("  DECODE (data_type,");
		q.appendln("    'CHAR',     ", 1, ",");
		q.appendln("    'DATE',     ", 93, ",");
		q.appendln("    'LONG',     ", -1, ",");
		q.appendln("    'LONG RAW', ", -4, ",");
		q.appendln("    'NUMBER', ");
		q.appendln("       decode (data_precision, 126, ", 8, ",");
		q.appendln("                     ", 3, "),");
    q.appendln("    'FLOAT',    ", 8, ",");
		q.appendln("    'RAW',      ", -3, ",");
		q.appendln("    'VARCHAR2', ", 12, ",");
		q.appendln("           ", 1111, ") DATA_TYPE, ");
		q.appendln("  data_type TYPE_NAME, ");
		q.appendln("  DECODE (data_type, ");
		q.appendln("            'NUMBER', DECODE (data_precision, NULL, 38,");
		q.appendln("                                          data_precision),");
		// FLOAT precision is stored in binary digits, so it is scaled by 0.30103, the base-10
		// logarithm of 2, to give decimal digits. For example, a precision of 126 gives FLOOR(126
		// * 0.30103) + 1 = FLOOR(37.92978) + 1 = 38. A NUMBER with no declared precision is
		// reported as 38, and every other type falls back to data_length.
		q.appendln("            'FLOAT', FLOOR(data_precision * 0.30103) + 1,");
		q.appendln("                           data_length) COLUMN_SIZE,");
		q.appendln("  NULL BUFFER_LENGTH,");
		q.appendln("  data_scale DECIMAL_DIGITS, 10 NUM_PREC_RADIX,");
		q.appendln("  DECODE (nullable, ");
		// 'Y' and 'N' map to the matching DatabaseMetaData constants, and any other value maps to
		// columnNullableUnknown. IS_NULLABLE below decodes the same three cases.
		q.appendln("    'Y', ", DatabaseMetaData.columnNullable, ",");
		q.appendln("    'N', ", DatabaseMetaData.columnNoNulls, ",");
		q.appendln("           ", DatabaseMetaData.columnNullableUnknown, ") NULLABLE,");
		q.appendln("  NULL REMARKS, ");
		q.appendln("  NULL COLUMN_DEF, NULL SQL_DATA_TYPE,");
		q.appendln("  NULL SQL_DATETIME_SUB, ");
		// CHAR_OCTET_LENGTH is data_length for every type, not only for character types.
		q.appendln("  data_length CHAR_OCTET_LENGTH, ");
		q.appendln("  column_id ORDINAL_POSITION, ");
		q.appendln("  DECODE (nullable, ");
		q.appendln("    'Y', 'YES',");
		q.appendln("    'N', 'NO',");
    q.appendln("         '') IS_NULLABLE");
    q.appendln("FROM all_tab_columns ");

		// Only null drops the schema filter here; an empty string is passed to appLike as a
		// pattern. The table filter is always applied, and the column filter only when its pattern
		// is not null.
		if (null != schemaPattern)
		{
			q.appLike("WHERE ", "owner", schemaPattern);
			q.appLike("  AND ", "table_name", tableNamePattern);
		}
		else
			q.appLike ("WHERE ", "table_name", tableNamePattern);

		if (null != columnNamePattern)
			q.appLike ("  AND ", "column_name", columnNamePattern);

		if (m_conn.getIncludeSynonyms())
		{
      // Every SELECT joined by UNION must list the same number of columns in the same order, and
      // the result's column names come from the first SELECT only. A column added or moved in the
      // first branch must be added or moved here too. UNION also drops rows that are identical in
      // every column.
      q.appendln(" UNION ");
      q.appendln("SELECT NULL , S.owner TABLE_SCHEM, ");
      q.appendln("  S.synonym_name TABLE_NAME, " +
        "tc.column_name COLUMN_NAME, ");
      q.appendln("  DECODE (tc.data_type,");
      q.appendln("    'CHAR',     ", 1, ",");
      q.appendln("    'DATE',     ", 93, ",");
      q.appendln("    'LONG',     ", -1, ",");
      q.appendln("    'LONG RAW', ", -4, ",");
      q.appendln("    'NUMBER', ");
      q.appendln("       decode (tc.data_precision, 126, ", 8, ",");
      q.appendln("                     ", 3, "),");
      q.appendln("    'FLOAT',    ", 8, ",");
      q.appendln("    'RAW',      ", -3, ",");
      q.appendln("    'VARCHAR2', ", 12, ",");
      q.appendln("           ", 1111, ") DATA_TYPE, ");
      q.appendln("  tc.data_type TYPE_NAME, ");
      q.appendln("  DECODE (tc.data_type, ");
      q.appendln("            'NUMBER', DECODE (tc.data_precision, NULL, 38,");
      q.appendln("                                          tc.data_precision),");
      // This is the same conversion as in the first branch, applied to the base table's columns
      // behind the synonym. A binary precision of 126 again comes out as 38 decimal digits.
      q.appendln("            'FLOAT', FLOOR(tc.data_precision * 0.30103) + 1,");
      q.appendln("                           tc.data_length) COLUMN_SIZE,");
      q.appendln("  NULL BUFFER_LENGTH,");
      q.appendln("  tc.data_scale DECIMAL_DIGITS, 10 NUM_PREC_RADIX,");
      q.appendln("  DECODE (tc.nullable, ");
      q.appendln("    'Y', ", DatabaseMetaData.columnNullable, ",");
      q.appendln("    'N', ", DatabaseMetaData.columnNoNulls, ",");
      q.appendln("           ", DatabaseMetaData.columnNullableUnknown, ") NULLABLE,");
      q.appendln("  NULL REMARKS, ");
      q.appendln("  NULL COLUMN_DEF, NULL SQL_DATA_TYPE,");
      q.appendln("  NULL SQL_DATETIME_SUB, ");
      q.appendln("  tc.data_length CHAR_OCTET_LENGTH, ");
      q.appendln("  tc.column_id ORDINAL_POSITION, ");
      q.appendln("  DECODE (tc.nullable, ");
      q.appendln("    'Y', 'YES',");
      q.appendln("    'N', 'NO',");
      q.appendln("         '') IS_NULLABLE");
      q.appendln(" from all_tab_columns tc, all_synonyms S");
      // Synonym rows describe the base table's columns under the synonym's own owner and name. The
      // base table is found by matching the synonym's target owner and table name.
      q.appendln(" where tc.owner = S.table_owner and tc.table_name = S.table_name");

			if (null != schemaPattern)
      {
        q.appLike(" AND ", "S.owner", schemaPattern);
        q.appLike("  AND ", "S.synonym_name", tableNamePattern);
      }
			else
        q.appLike (" AND ", "S.synonym_name", tableNamePattern);
			if (null != columnNamePattern) 
        q.appLike ("  AND ", "tc.column_name", columnNamePattern);
		}
		// This sorts the whole union, so a synonym's columns sort under the synonym's owner and
		// name among the tables.
		q.appendln ("ORDER BY TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of the access rights for a table's columns.  Only privileges matching
	 * the column name criteria are returned.  They are ordered by COLUMN_NAME and PRIVILEGE.  Each
	 * privilige description has the following columns: TABLE_CAT String => table catalog (may be
	 * null) TABLE_SCHEM String => table schema (may be null) TABLE_NAME String => table name
	 * COLUMN_NAME String => column name GRANTOR => grantor of access (may be null) GRANTEE String
	 * => grantee of access PRIVILEGE String => name of access (SELECT, INSERT, UPDATE, REFRENCES,
	 * ...) IS_GRANTABLE String => "YES" if grantee is permitted to grant to others, "NO" if not,
	 * "" if unknown The COLUMN_NAME parameter is a String parameter.  It accepts column name
	 * patterns; '%' means match any substring of 0 or more characters; '_' means match any one
	 * character.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schema - a schema name; null drops the schema from the criteria
	 * @param String table - a table name
	 * @param String columnNamePattern - a column name pattern
	 *
	 * @return ResultSet - ResultSet - each row is a column privilege description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getColumnPrivileges(String catalog,
														String schema,
														String table,
														String columnNamePattern) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		q.appendln(" SELECT" + DEFAULT_OPTIMIZER_HINT + " NULL TABLE_CAT, table_schema TABLE_SCHEM, ");
		q.appendln(" table_name TABLE_NAME, column_name COLUMN_NAME, ");
	    q.appendln(" grantor GRANTOR, grantee GRANTEE, ");
		q.appendln(" privilege PRIVILEGE, grantable IS_GRANTABLE ");
		q.appendln(" FROM all_col_privs ");
		// Schema and table are matched exactly with appEqual; only the column name is a pattern. A
		// null schema drops the schema condition, and the table condition then opens the WHERE.
		if (null != schema)
		{
			q.appEqual("WHERE ", "table_schema", schema);
			q.appEqual("  AND ", "table_name", table);
		}
		else
			q.appEqual("WHERE ", "table_name", table);

		// This is appended after both branches of the schema test, so the column filter always
		// applies.
		q.appLike("  AND ", "column_name", columnNamePattern);

		if (m_conn.getIncludeSynonyms())
		{
			q.appendln(" UNION ");
			q.appendln(" SELECT NULL , S.owner TABLE_SCHEM, ");
			q.appendln(" S.synonym_name TABLE_NAME, col.column_name COLUMN_NAME, ");
			q.appendln(" col.grantor GRANTOR, col.grantee GRANTEE, ");
			q.appendln(" col.privilege PRIVILEGE, col.grantable IS_GRANTABLE ");
			q.appendln(" FROM all_col_privs col, all_synonyms S ");
			// Grants on a base table are repeated under each synonym that points to it.
			q.appendln(" where col.table_schema = S.table_owner and col.table_name = S.table_name");

			if (null != schema)
			{
				q.appEqual(" AND ",  "S.owner", schema);
				q.appEqual(" AND ",  "S.synonym_name", table);
			}
			else
				q.appEqual (" AND ", "S.synonym_name", table);
			q.appLike("  AND ", "col.column_name", columnNamePattern);
		}
		// The sort mixes rows from the base table and from its synonyms.
		q.appendln ("ORDER BY COLUMN_NAME, PRIVILEGE");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of the access rights for each table available in a catalog. Note that
	 * a table privilege applies to one or more columns in the table.  It would be wrong to assume
	 * that this priviledge applies to all columns (this may be true for some systems but is not
	 * true for all.) Only privileges matching the schema and table name criteria are returned.
	 * They are ordered by TABLE_SCHEM, TABLE_NAME, and PRIVILEGE.  Each privilige description has
	 * the following columns: TABLE_CAT String => table catalog (may be null) TABLE_SCHEM String =>
	 * table schema (may be null) TABLE_NAME String => table name GRANTOR => grantor of access (may
	 * be null) GRANTEE String => grantee of access PRIVILEGE String => name of access (SELECT,
	 * INSERT, UPDATE, REFRENCES, ...) IS_GRANTABLE String => "YES" if grantee is permitted to grant
	 * to others, "NO" if not, "" if unknown The TABLE_NAME parameter is a String parameter.  It
	 * accepts column name patterns; '%' means match any substring of 0 or more characters; '_'
	 * means match any one character.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; null drops the schema from the criteria
	 * @param String tableNamePattern - a table name pattern
	 *
	 * @return ResultSet - ResultSet - each row is a table privilege description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getTablePrivileges(String catalog,
											  String schemaPattern,
											  String tableNamePattern) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		q.appendln (STR_QUERY_GETTABLEPRIVS1);
		q.appendln (STR_QUERY_GETTABLEPRIVS2);
		q.appendln (STR_QUERY_GETTABLEPRIVS3);
		q.appendln (STR_QUERY_GETTABLEPRIVS4);
		// Only null drops the schema filter here; an empty string is used as a pattern.
		if (null != schemaPattern)
		{
			q.appLike (STR_QUERY_WHERE, STR_QUERY_TABLESCHEMA, schemaPattern);
			q.appLike ("  AND ", STR_QUERY_TABLENAME, tableNamePattern);
		}
		else
        q.appLike (STR_QUERY_WHERE, STR_QUERY_TABLENAME, tableNamePattern);

		if (m_conn.getIncludeSynonyms())
		{
			// Privileges on a base table are repeated under each synonym pointing to it, except
			// for synonyms on tables owned by an owner in STR_QUERY_SYSTEMTABLES.
			q.appendln (STR_QUERY_UNION);
			q.appendln (STR_QUERY_GETTABLEPRIVS5);
			q.appendln (STR_QUERY_GETTABLEPRIVS6);
			q.appendln (STR_QUERY_GETTABLEPRIVS7);
			q.appendln (STR_QUERY_WHERE);
			q.appendln (STR_QUERY_GETTABLEPRIVS8);
			q.appendln (STR_QUERY_AND);
			q.appendln (STR_QUERY_GETTABLEPRIVS9);
			q.appendln (STR_QUERY_AND);
			q.appendln (STR_QUERY_SYNTABLEOWNER);
			q.appendln (STR_QUERY_NOTIN);
			q.appendln (STR_QUERY_SYSTEMTABLES);
			if (null != schemaPattern)
			{
				q.appLike("  AND ", STR_QUERY_SYNONYMOWNER, schemaPattern);
				q.appLike("  AND ", STR_QUERY_SYNONYMNAME, tableNamePattern);
			}
			else
				q.appLike("  AND ", STR_QUERY_SYNONYMNAME, tableNamePattern);
		}
		// The sort uses column positions rather than names; see STR_QUERY_GETTABLEPRIVS10.
		q.appendln (STR_QUERY_ORDERBY);
		q.appendln (STR_QUERY_GETTABLEPRIVS10);

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of a table's optimal set of columns that uniquely identifies a row.
	 * They are ordered by SCOPE. Each column description has the following columns: SCOPE short  =>
	 * actual scope of result * bestRowTemporary - very temporary, while using row * bestRowTransaction -
	 * valid for remainder of current transaction * bestRowSession - valid for remainder of current
	 * session COLUMN_NAME String => column name DATA_TYPE short  => SQL data type from java.sql.Types
	 * TYPE_NAME String => Data source dependent type name COLUMN_SIZE int  => precision
	 * BUFFER_LENGTH int  => not used DECIMAL_DIGITS short  => scale PSEUDO_COLUMN short => is this a
	 * pseudo column like an Oracle ROWID * bestRowUnknown - may or may not be pseudo column *
	 * bestRowNotPseudo - is NOT a pseudo column * bestRowPseudo - is a pseudo column
	 *
	 * @param String schema - a schema name; null or "" drops the schema from the criteria
	 * @param int scope - the scope of interest; use same values as SCOPE
	 * @param boolean nullable - include columns that are nullable?
	 *
	 * @return ResultSet - ResultSet - each row is a column description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getBestRowIdentifier(String catalog,
											    String schema,
											    String table,
											    int scope,
											    boolean nullable) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		// Transaction scope gets the ROWID pseudo column first, then the index columns; session
		// scope gets only the index columns. The ROWID row is labelled bestRowTransaction and the
		// column rows bestRowSession, whichever of the two scopes was asked for.
		if (scope == bestRowTransaction)
		{
			q.appendln(" SELECT " + bestRowTransaction + " SCOPE, ");
			// The ROWID row carries 12 in DATA_TYPE, the same code used for VARCHAR2, with size,
			// buffer length and digits all 0.
			q.appendln(" 'ROWID' COLUMN_NAME,", 12, " DATA_TYPE, 'ROWID' TYPE_NAME, ");
			q.appendln(" 0 COLUMN_SIZE, 0 BUFFER_LENGTH, 0 DECIMAL_DIGITS, ");
			q.appendln(DatabaseMetaData.bestRowPseudo + " PSEUDO_COLUMN FROM DUAL ");
			q.appendln (" UNION ");
		}

	    if (scope == bestRowTransaction || scope == bestRowSession)
		{
			q.appendln(" SELECT " + bestRowSession + " SCOPE, ");
			q.appendln(" t.column_name COLUMN_NAME, ");
			q.appendln(" DECODE (t.data_type, ");
			q.appendln("    'CHAR',     ", 1, ",");
			q.appendln("    'DATE',     ", 93, ",");
			q.appendln("    'LONG',     ", -1, ",");
			q.appendln("    'LONG RAW', ", -4, ",");
			q.appendln("    'NUMBER', ");
			q.appendln("       DECODE (t.data_precision, 126, ", 8, ",");
			q.appendln("                     ", 3, "),");
			q.appendln("    'FLOAT',    ", 8, ",");
			q.appendln("    'RAW',      ", -3, ",");
			q.appendln("    'VARCHAR2', ", 12, ",");
			q.appendln("           ", 1111, ") DATA_TYPE, ");
			q.appendln(" t.data_type TYPE_NAME, ");
			q.appendln(" DECODE (t.data_precision, null, t.data_length, t.data_precision) ");
			q.appendln(" COLUMN_SIZE, 0 BUFFER_LENGTH, t.data_scale DECIMAL_DIGITS, ");
			q.appendln(DatabaseMetaData.bestRowNotPseudo + " PSEUDO_COLUMN ");
			// A column qualifies by appearing in any index on the table, through the join with
			// all_ind_columns on owner, table and column name.
			q.appendln(" FROM ALL_TAB_COLUMNS t, all_ind_columns i ");

			// A null or empty schema matches the table name in every schema visible to the user.
			// Otherwise the schema is matched as a pattern and the table name exactly.
			if (null == schema || schema.equals(""))
				q.appEqual("WHERE ", "t.table_name", table);
			else
			{
				q.appLike("WHERE ", "t.owner", schema);
				q.appEqual("  AND ", "t.table_name", table);
			}

			if (!nullable)
				q.appendln("  AND t.nullable != 'Y'");
			q.appendln("  AND t.owner = i.table_owner");
			q.appendln("  AND t.table_name = i.table_name");
			q.appendln("  AND t.column_name = i.column_name");
		}
		// 1=2 is never true, so DUAL yields an empty result that still goes through executeQuery.
		if (scope == bestRowUnknown)
			q.appendln(" SELECT * FROM DUAL WHERE 1=2 ");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of a table's columns that are automatically updated when any value in
	 * a row is updated.  They are unordered. Each column description has the following columns:
	 * SCOPE short  => is not used COLUMN_NAME String => column name DATA_TYPE short  => SQL data
	 * type from java.sql.Types TYPE_NAME String => Data source dependent type name COLUMN_SIZE int
	 * => precision BUFFER_LENGTH int  => length of column value in bytes DECIMAL_DIGITS short  =>
	 * scale PSEUDO_COLUMN short => is this a pseudo column like an Oracle ROWID * versionColumnUnknown
	 * - may or may not be pseudo column * versionColumnNotPseudo - is NOT a pseudo column *
	 * versionColumnPseudo - is a pseudo column
	 *
	 * @param String schema - a schema name; null or "" drops the schema from the criteria
	 * @param String table - a table name
	 *
	 * @return ResultSet - ResultSet - each row is a column description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getVersionColumns(String catalog,
											String schema,
											String table) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		// SCOPE and PSEUDO_COLUMN are fixed 0; a PSEUDO_COLUMN of 0 is versionColumnUnknown.
		// Columns come from ALL_TRIGGER_COLS, so any column named by a trigger on the table is
		// listed.
		q.appendln(" SELECT 0 SCOPE, t.column_name COLUMN_NAME, ");
		q.appendln(" DECODE (c.data_type, ");
		q.appendln("    'CHAR',     ", 1, ",");
		q.appendln("    'DATE',     ", 93, ",");
		q.appendln("    'LONG',     ", -1, ",");
		q.appendln("    'LONG RAW', ", -4, ",");
		q.appendln("    'NUMBER', ");
		q.appendln("       DECODE (c.data_precision, 126, ", 8, ",");
		q.appendln("                     ", 3, "),");
		q.appendln("    'FLOAT',    ", 8, ",");
		q.appendln("    'RAW',      ", -3, ",");
		q.appendln("    'VARCHAR2', ", 12, ",");
		q.appendln("           ", 1111, ") DATA_TYPE, ");
		q.appendln(" c.data_type TYPE_NAME, ");
		q.appendln(" DECODE (c.data_precision, null, c.data_length, c.data_precision) ");
		q.appendln(" COLUMN_SIZE, 0 BUFFER_LENGTH, c.data_scale DECIMAL_DIGITS, ");
		q.appendln(" 0 PSEUDO_COLUMN FROM ALL_TRIGGER_COLS t, ");
		q.appendln(" ALL_TAB_COLUMNS c ");

		// A null or empty schema matches the table in every schema. Otherwise the schema is a
		// pattern on c.owner and the table is an exact match.
		if (null == schema || schema.equals(""))
			q.appEqual("WHERE ", "t.table_name", table);
		else
		{
			q.appLike("WHERE ", "c.owner", schema);
			q.appEqual("  AND ", "t.table_name", table);
		}

		q.appendln("  AND t.table_owner = c.owner");
		q.appendln("  AND t.table_name = c.table_name");
		q.appendln("  AND t.column_name = c.column_name");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of the given table's primary key columns.  They are ordered by
	 * COLUMN_NAME. Each primary key column description has the following columns: TABLE_CAT String
	 * => table catalog (may be null) TABLE_SCHEM String => table schema (may be null) TABLE_NAME
	 * String => table name COLUMN_NAME String => column name KEY_SEQ short => sequence number
	 * within primary key PK_NAME String => primary key name (may be null)
	 *
	 * @param String schema - a schema name pattern
	 * @param String table - a table name
	 *
	 * @return ResultSet - ResultSet - each primary key column description has the following columns
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getPrimaryKeys(String catalog,
											String schema,
											String table) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		// Schema and table go to appLike without a null or empty test, here and in the synonym
		// branch. KEY_SEQ is the column's position inside the constraint.
		q.appendln("SELECT" + DEFAULT_OPTIMIZER_HINT + " NULL TABLE_CAT,");
		q.appendln("  all_cons.owner TABLE_SCHEM,");
		q.appendln("  all_cons.table_name TABLE_NAME, ");
		q.appendln("  cons_col.column_name COLUMN_NAME, ");
		q.appendln("  cons_col.position KEY_SEQ,");
		q.appendln("  all_cons.constraint_name PK_NAME");
		q.appendln("FROM all_constraints all_cons, ");
		q.appendln("all_cons_columns cons_col ");
		// 'P' selects primary key constraints. The two dictionary views are joined on owner and
		// constraint name.
		q.appendln("WHERE all_cons.constraint_type = 'P'");
		q.appLike("AND ", "all_cons.owner", schema);
		q.appLike("AND ", "all_cons.table_name", table);
		q.appendln("AND all_cons.owner = cons_col.owner");
		q.appendln("AND all_cons.constraint_name = cons_col.constraint_name");

		// Synonym rows repeat the base table's key columns under the synonym's owner and name.
		if (m_conn.getIncludeSynonyms())
		{
      q.appendln(" UNION ");
      q.appendln("SELECT NULL TABLE_CAT,");
      q.appendln("  S.owner TABLE_SCHEM,");
      q.appendln("  S.synonym_name TABLE_NAME, ");
      q.appendln("  cons_col1.column_name COLUMN_NAME, ");
      q.appendln("  cons_col1.position KEY_SEQ,");
      q.appendln("  all_cons1.constraint_name PK_NAME");
      q.appendln("FROM all_constraints all_cons1, ");
      q.appendln("all_cons_columns cons_col1, all_synonyms S ");
      q.appendln("WHERE all_cons1.constraint_type = 'P'");
      q.appLike("AND ", "S.owner", schema);
      q.appLike("AND ", "S.synonym_name", table);
      q.appendln("AND all_cons1.owner = S.table_owner");
      q.appendln("AND all_cons1.table_name = S.table_name");
      q.appendln("AND all_cons1.owner = cons_col1.owner");
      q.appendln("AND all_cons1.constraint_name = cons_col1.constraint_name");
		}
		// Rows are sorted by COLUMN_NAME, so a multi-column key is not returned in KEY_SEQ order.
		q.appendln("ORDER BY COLUMN_NAME");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of the primary key columns that are referenced by a table's foreign
	 * keys (columns that are foreign keys in other tables).  They are ordered by PKTABLE_SCHEM,
	 * PKTABLE_NAME, KEY_SEQ.  Each primary key column description has the following columns:
	 * PKTABLE_CAT String => primary key table catalog being imported (may be null) PKTABLE_SCHEM
	 * String => primary key table schema being imported (may be null) PKTABLE_NAME String => primary
	 * key table name being imported PKCOLUMN_NAME String => primary key column name being imported
	 * FKTABLE_CAT String => foreign key table catalog (may be null) FKTABLE_SCHEM String => foreign
	 * key table schema (may be null) FKTABLE_NAME String => foreign key table name FKCOLUMN_NAME
	 * String => foreign key column name KEY_SEQ short => sequence number within foreign key
	 * UPDATE_RULE short =>  What happens to foreign key when primary is updated: *
	 * importedNoAction - do not allow update of primary key if it has been imported *
	 * importedKeyCascade - change imported key to agree with primary key update *
	 * importedKeySetNull - change imported key to NULL if its primary key has been updated
	 * DELETE_RULE short => What happens to the foreign key when primary is deleted. * importedKeyNoAction -
	 * do not allow delete of primary key if it has been imported * importedKeyCascade - delete rows
	 * that import a deleted key * importedKeySetNull - change imported key to NULL if its primary
	 * key has been deleted FK_NAME String => foreign key name (may be null) PK_NAME String => primary
	 * key name (may be null) DEFERRABILITY short => can the evaluation of foreign key constraints be
	 * deferred until commit *importedKeyInitiallyDeferred - see SQL92 for definition *
	 * importedKeyInitiallyImmediate - see SQL92 for definition * importedKeyNotDeferrable - see SQL92
	 * for definition
	 *
	 * @param String schema - a schema name pattern
	 * @param String table - a table name
	 *
	 * @return ResultSet - ResultSet - each row is a primary key column description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getImportedKeys(String catalog,
											String schema,
											String table) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		q.appendln("SELECT" + DEFAULT_OPTIMIZER_HINT + " NULL PKTABLE_CAT, " +
									"parent.OWNER PKTABLE_SCHEM,");
		q.appendln("  parent.TABLE_NAME PKTABLE_NAME,");
		q.appendln("  parent.COLUMN_NAME PKCOLUMN_NAME,");
		q.appendln("  NULL FKTABLE_CAT,");
		q.appendln("  child.OWNER FKTABLE_SCHEM,");
		q.appendln("  child.TABLE_NAME FKTABLE_NAME,");
		q.appendln("  child.COLUMN_NAME FKCOLUMN_NAME,");
		q.appendln("  child.POSITION KEY_SEQ,");
		// UPDATE_RULE is the same constant on every row; only DELETE_RULE is read from the
		// dictionary.
		q.appendln("  ", DatabaseMetaData.importedKeyRestrict, " UPDATE_RULE,");
		// DECODE with no default gives NULL for any delete rule not listed. 'CASCADE' is matched
		// both with and without two trailing spaces.
		q.appendln("  DECODE ( all_con.DELETE_RULE,");
		q.appendln("           'NO ACTION' ,", DatabaseMetaData.importedKeyRestrict, ",");
		q.appendln("           'CASCADE' ,", DatabaseMetaData.importedKeyCascade, ",");
		q.appendln("           'CASCADE  ', ", DatabaseMetaData.importedKeyCascade, ") DELETE_RULE,");
		q.appendln("  all_con.constraint_name FK_NAME,");
		q.appendln("  all_con.r_constraint_name PK_NAME,");
		q.appendln("  ", DatabaseMetaData.importedKeyNotDeferrable, " DEFERRABILITY");
		q.appendln("FROM ALL_CONSTRAINTS all_con,");
		q.appendln("  ALL_CONS_COLUMNS parent, ");
		q.appendln("  ALL_CONS_COLUMNS child ");
		// 'R' selects the referential constraints of the given table. Parent columns come from the
		// constraint each one references, through R_OWNER and R_CONSTRAINT_NAME. The schema is a
		// pattern and the table is an exact match.
		q.appendln("WHERE all_con.CONSTRAINT_TYPE = 'R'");
		q.appLike("AND ", "all_con.owner", schema);
		q.appEqual("AND ", "all_con.table_name", table);
		q.appendln("AND all_con.OWNER = child.OWNER");
		q.appendln("AND all_con.CONSTRAINT_NAME = child.CONSTRAINT_NAME");
		q.appendln("AND all_con.R_OWNER = parent.OWNER");
		q.appendln("AND all_con.R_CONSTRAINT_NAME = parent.CONSTRAINT_NAME");
		// Pairing parent and child columns by position keeps one row per key column. Without this
		// condition, every child column would join every parent column of the referenced
		// constraint, so a two-column key would give four rows instead of two.
		q.appendln("AND parent.POSITION = child.POSITION");
		q.appendln(" ORDER BY ");
		q.appendln("   PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of the foreign key columns that reference a table's primary key
	 * columns (the foreign keys exported by a table).  They are ordered by FKTABLE_SCHEM,
	 * FKTABLE_NAME, KEY_SEQ.  Each foreign key column description has the following columns:
	 * PKTABLE_CAT String => primary key table catalog (may be null) PKTABLE_SCHEM String =>
	 * primary key table schema (may be null) PKTABLE_NAME String => primary key table name
	 * PKCOLUMN_NAME String => primary key column name FKTABLE_CAT String => foreign key table
	 * catalog (may be null) being exported (may be null) FKTABLE_SCHEM String => foreign key table
	 * schema (may be null) being exported FKTABLE_NAME String => foreign key table name being
	 * exported FKCOLUMN_NAME String => foreign key column name being exported KEY_SEQ short =>
	 * sequence number within foreign key UPDATE_RULE short =>  What happens to foreign key when
	 * primary is updated: * importedNoAction - do not allow update of primary key if it has been
	 * imported * importedKeyCascade - change imported key to agree with primary key update *
	 * importedKeySetNull - change imported key to NULL if its primary key has been updated
	 * DELETE_RULE short => What happens to the foreign key when primary is deleted. *
	 * importedKeyNoAction - do not allow delete of primary key if it has been imported *
	 * importedKeyCascade - delete rows that import a deleted key * importedKeySetNull - change
	 * imported key to NULL if its primary key has been deleted FK_NAME String => foreign key name
	 * (may be null) PK_NAME String => primary key name (may be null) DEFERRABILITY short => can the
	 * evaluation of foreign key constraints be deferred until commit *importedKeyInitiallyDeferred
	 * - see SQL92 for definition * importedKeyInitiallyImmediate - see SQL92 for definition *
	 * importedKeyNotDeferrable - see SQL92 for definition
	 *
	 * @param String schema - a schema name pattern
	 * @param String table - a table name
	 *
	 * @return ResultSet - ResultSet - each row is a foreign key column description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getExportedKeys(String catalog,
											String schema,
											String table) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		q.appendln("SELECT" + DEFAULT_OPTIMIZER_HINT + " NULL PKTABLE_CAT, parent.OWNER PKTABLE_SCHEM,");
		q.appendln("  parent.TABLE_NAME PKTABLE_NAME,");
		q.appendln("  parent.COLUMN_NAME PKCOLUMN_NAME,");
		q.appendln("  NULL FKTABLE_CAT,");
		q.appendln("  child.OWNER FKTABLE_SCHEM,");
		q.appendln("  child.TABLE_NAME FKTABLE_NAME,");
		q.appendln("  child.COLUMN_NAME FKCOLUMN_NAME,");
		q.appendln("  child.POSITION KEY_SEQ,");
		// Every row carries the same UPDATE_RULE constant; only DELETE_RULE is decoded.
		q.appendln("  ", DatabaseMetaData.importedKeyRestrict, " UPDATE_RULE,");
		q.appendln("  DECODE ( all_con_c.DELETE_RULE,");
		q.appendln("           'NO ACTION' ,", DatabaseMetaData.importedKeyRestrict, ",");
		q.appendln("           'CASCADE', ", DatabaseMetaData.importedKeyCascade, ",");
		q.appendln("           'CASCADE  ', ", DatabaseMetaData.importedKeyCascade, ") DELETE_RULE,");
		q.appendln("  all_con_c.constraint_name FK_NAME,");
		q.appendln("  all_con_c.r_constraint_name PK_NAME,");
		q.appendln("  ", DatabaseMetaData.importedKeyNotDeferrable, " DEFERRABILITY");
		q.appendln("FROM ALL_CONS_COLUMNS parent,");
		q.appendln("  ALL_CONS_COLUMNS child,");
		q.appendln("  ALL_CONSTRAINTS all_con_p,");
		q.appendln("  ALL_CONSTRAINTS all_con_c");
		// The query starts from the table's primary key ('P') and finds the referential ('R')
		// constraints that name it. Parent rows are the primary key's columns, and child rows are
		// the foreign key's columns.
		q.appendln("WHERE all_con_p.CONSTRAINT_TYPE = 'P'");
		q.appendln("AND all_con_c.CONSTRAINT_TYPE = 'R'");
		q.appendln("AND all_con_p.CONSTRAINT_NAME = all_con_c.R_CONSTRAINT_NAME");
		q.appendln("AND parent.CONSTRAINT_NAME = all_con_p.CONSTRAINT_NAME");
		q.appendln("AND child.CONSTRAINT_NAME = all_con_c.CONSTRAINT_NAME");
		q.appendln("AND parent.POSITION = child.POSITION");
		q.appEqual("AND ", "all_con_p.table_name", table);
		q.appLike("AND ", "all_con_p.owner", schema);
		q.appendln("ORDER BY");
		q.appendln("   FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of the foreign key columns in the given foreign key table that
	 * reference the primary key or the columns representing a unique constraint of the parent
	 * table (could be the same or a different table).  The number of columns returned from the
	 * parent table must match the number of columns that make up the foreign key.  They are ordered
	 * by FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ.  Each foreign key column description has the
	 * following columns: PKTABLE_CAT String => parent key table catalog (may be null) PKTABLE_SCHEM
	 * String => parent key table schema (may be null) PKTABLE_NAME String => parent key table name
	 * PKCOLUMN_NAME String => parent key column name FKTABLE_CAT String => foreign key table
	 * catalog (may be null) FKTABLE_SCHEM String => foreign key table schema (may be null)
	 * FKTABLE_NAME String => foreign key table name FKCOLUMN_NAME String => foreign key column name
	 * KEY_SEQ short => sequence number within foreign key UPDATE_RULE short => What happens to
	 * foreign key when parent key is updated: * importedNoAction - do not allow update of parent
	 * key if it has been imported * importedKeyCascade - change imported key to agree with parent key
	 * update * importedKeySetNull - change imported key to NULL if its parent key has been updated
	 * DELETE_RULE short => What happens to the foreign key when parent key is deleted. *
	 * importedKeyNoAction - do not allow delete of parent key if it has been imported *
	 * importedKeyCascade - delete rows that import a deleted key * importedKeySetNull - change
	 * imported key to NULL if its primary key has been deleted FK_NAME String => foreign key name
	 * (may be null) PK_NAME String => parent key name (may be null) DEFERRABILITY short => can the
	 * evaluation of foreign key constraints be deferred until commit * importedKeyInitiallyDeferred -
	 * see SQL92 for definition * importedKeyInitiallyImmediate - see SQL92 for definition *
	 * importedKeyNotDeferrable - see SQL92 for definition
	 *
	 * @param String primaryCatalog - primary key table catalog name; ignored
	 * @param String primarySchema - primary key table schema name
	 * @param String primaryTable - primary key table name
	 * @param String foreignCatalog - foreign key table catalog name; ignored
	 * @param String foreignSchema - foreign key table schema name
	 * @param String foreignTable - foreign key table name
	 *
	 * @return ResultSet - ResultSet - each row is a foreign key column description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getCrossReference(
								String primaryCatalog,
								String primarySchema,
								String primaryTable,
								String foreignCatalog,
								String foreignSchema,
								String foreignTable) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		q.appendln(" SELECT" + DEFAULT_OPTIMIZER_HINT + " NULL PKTABLE_CAT, parent.OWNER PKTABLE_SCHEM, ");
		q.appendln(" parent.TABLE_NAME PKTABLE_NAME, ");
		q.appendln(" parent.COLUMN_NAME PKCOLUMN_NAME, ");
		q.appendln(" NULL FKTABLE_CAT, child.OWNER FKTABLE_SCHEM, ");
		q.appendln(" child.TABLE_NAME FKTABLE_NAME, ");
		q.appendln(" child.COLUMN_NAME FKCOLUMN_NAME, ");
		q.appendln(" child.POSITION KEY_SEQ, ");
		// As in getExportedKeys, UPDATE_RULE is a constant and only DELETE_RULE is decoded.
		q.appendln(" ", DatabaseMetaData.importedKeyRestrict, " UPDATE_RULE, ");
		q.appendln(" DECODE (all_con_c.DELETE_RULE, ");
		q.appendln(" 'NO ACTION' , ", DatabaseMetaData.importedKeyRestrict, ", ");
		q.appendln(" 'CASCADE' , ", DatabaseMetaData.importedKeyCascade, ", ");
		q.appendln(" 'CASCADE  ' , ", DatabaseMetaData.importedKeyCascade, ") DELETE_RULE, ");
		q.appendln(" all_con_c.constraint_name FK_NAME, ");
		q.appendln(" all_con_c.r_constraint_name PK_NAME, ");
		q.appendln(" ", DatabaseMetaData.importedKeyNotDeferrable, " DEFERRABILITY ");
		q.appendln(" FROM ALL_CONS_COLUMNS parent, ALL_CONS_COLUMNS child, ");
		q.appendln(" ALL_CONSTRAINTS all_con_p, ALL_CONSTRAINTS all_con_c ");
		q.appendln(" WHERE all_con_p.CONSTRAINT_TYPE = 'P' ");
		q.appendln(" AND all_con_c.CONSTRAINT_TYPE = 'R' ");
		q.appendln(" AND all_con_p.CONSTRAINT_NAME = all_con_c.R_CONSTRAINT_NAME ");
		q.appendln(" AND parent.CONSTRAINT_NAME = all_con_p.CONSTRAINT_NAME ");
		q.appendln(" AND child.CONSTRAINT_NAME = all_con_c.CONSTRAINT_NAME ");
		q.appendln(" AND parent.POSITION = child.POSITION ");
		// All four schema and table names are compared exactly, and the catalog arguments are not
		// used.
		q.appEqual(" AND ", "all_con_p.table_name", primaryTable);
		q.appEqual(" AND ", "all_con_p.owner", primarySchema);
		q.appEqual(" AND ", "all_con_c.table_name", foreignTable);
		q.appEqual(" AND ", "all_con_c.owner", foreignSchema);
		q.appendln(" ORDER BY ");
		q.appendln(" FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");

		return executeQuery(q);
	}

	/**
	 * Retrieves a description of all the data types supported by this database. They are ordered by
	 * DATA_TYPE and then by how closely the data type maps to the corresponding JDBC SQL type.  The
	 * columns are: TYPE_NAME String  => Type name DATA_TYPE short  => SQL data type from java.sql.Types
	 * PRECISION int  => maximum precision LITERAL_PREFIX String  => prefix used to quote a literal
	 * (may be null) LITERAL_SUFFIX String  => suffix used to quote a literal (may be null)
	 * CREATE_PARAMS String  => parameters used in creating the type (may be null) NULLABLE short  =>
	 * can you use NULL for this type? * typeNoNulls - does not allow NULL values *  typeNullable -
	 * allows NULL values * typeNullableUnknown - nullability unknown CASE_SENSITIVE boolean=> is it
	 * case sensitive? SEARCHABLE short => can you use "WHERE" based on this type: * typePredNone -
	 * No support * typePredChar - Only supported with WHERE .. LIKE * typePredBasic - Supported
	 * except for WHERE .. LIKE * typeSearchable - Supported for all WHERE .. UNSIGNED_ATTRIBUTE
	 * boolean => is it unsigned? FIXED_PREC_SCALE boolean => can it be a money value? AUTO_INCREMENT
	 * boolean => can it be used for an auto-increment value? LOCAL_TYPE_NAME String => localized
	 * version of type name (may be null) MINIMUM_SCALE short => minimum scale supported
	 * MAXIMUM_SCALE short => maximum scale supported SQL_DATA_TYPE int => unused SQL_DATETIME_SUB
	 * int => unused NUM_PREC_RADIX int => usually 2 or 10
	 *
	 * @param none
	 *
	 * @return ResultSet - ResultSet - each row is a SQL type description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getTypeInfo() throws SQLException
	{
		SqlStatement q = new SqlStatement();
		// Each type row is a SELECT from DUAL, joined by UNION. The first SELECT names the
		// eighteen columns, and every later one must give eighteen values in the same order. UNION
		// keeps the several NUMBER rows apart because their DATA_TYPE differs.
		String fromDual = "FROM DUAL";
    // The separator carries its own line breaks, so it stays apart from the FROM DUAL before it
    // and from the SELECT after it.
    String union = "\nUNION\n";

		// DATA_TYPE codes are java.sql.Types values
  	q.append("SELECT 'RAW'  TYPE_NAME, ");
		q.append("", -3, " DATA_TYPE, ");
		q.appendln("255 PRECISION, ");
		q.append("NULL LITERAL_PREFIX, ");
		q.append("NULL LITERAL_SUFFIX, ");
		q.appendln("NULL CREATE_PARAMS, ");
		q.append("", DatabaseMetaData.typeNullable, " NULLABLE, ");
		q.append("0 CASE_SENSITIVE, ");
		q.appendln("", DatabaseMetaData.typeSearchable, " SEARCHABLE, ");
		q.append("0 UNSIGNED_ATTRIBUTE, ");
		q.append("0 FIXED_PREC_SCALE, ");
		q.appendln("0 AUTO_INCREMENT, ");
		q.append("null LOCAL_TYPE_NAME, ");
		q.append("0 MINIMUM_SCALE, ");
		q.appendln("0 MAXIMUM_SCALE, ");
		q.append("'RAW' SQL_DATA_TYPE, ");
		q.append("null SQL_DATETIME_SUB, ");
		q.appendln("10 NUM_PREC_RADIX ");
		q.appendln(fromDual);
    q.appendln(union);
		
		// This row gives TYPE_NAME 'NUMBER', DATA_TYPE -5 and PRECISION 64, then NULLs for prefix,
		// suffix and create params, then NULLABLE. Next come CASE_SENSITIVE 0 and SEARCHABLE, then
		// UNSIGNED 0, FIXED_PREC_SCALE 1 and AUTO_INCREMENT 0. The row ends with LOCAL_TYPE_NAME
		// NULL, scales 0 and 0, two unused NULLs and radix 2.
		q.append("SELECT 'NUMBER', ", -5, " , 64, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		q.appendln("0, ", DatabaseMetaData.typeSearchable, ", 0, 1, 0, NULL, 0, 0, NULL, NULL, 2");
		q.appendln(fromDual);
    q.appendln(union);
		
		q.append("SELECT 'CHAR', ", 1, ", 255, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		q.appendln("1, ", DatabaseMetaData.typeSearchable, ", 1, 0, 0, NULL, 0, 0, NULL, NULL, 0");
		q.appendln(fromDual);
    q.appendln(union);
		
		q.append("SELECT 'NUMBER', ", 8, " , 38, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		// Here -84 and 127 fill the MINIMUM_SCALE and MAXIMUM_SCALE slots.
		q.appendln("0, ", DatabaseMetaData.typeSearchable, ", 0, 1, 0, NULL, -84, 127, NULL, NULL, 10");
		q.appendln(fromDual);
    q.appendln(union);

		q.append("SELECT 'NUMBER', ", 4, " , 9, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		// The 1 in the AUTO_INCREMENT slot marks this row as usable for auto-increment values.
		q.appendln("0, ", DatabaseMetaData.typeSearchable, ", 0, 1, 1, NULL, 0, 0, NULL, NULL, 10");
		q.appendln(fromDual);
    q.appendln(union);

		q.append("SELECT 'LONG RAW', ", -4, " , 2147483647, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		// LONG RAW, and LONG below, are typePredNone, so they are reported as unusable in a WHERE
		// clause.
		q.appendln("1, ", DatabaseMetaData.typePredNone, ", 0, 0, 0, NULL, 0, 0, NULL, NULL, 10");
		q.appendln(fromDual);
    q.appendln(union);

		q.append("SELECT 'LONG', ", -1, " , 2147483647, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		q.appendln("1, ", DatabaseMetaData.typePredNone, ", 1, 0, 0, NULL, 0, 0, NULL, NULL, 10");
		q.appendln(fromDual);
    q.appendln(union);

		q.append("SELECT 'DATE', ", 93, " , 0, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		q.appendln("0, ", DatabaseMetaData.typeSearchable, ", 1, 0, 0, NULL, 0, 0, NULL, NULL, 0");
		q.appendln(fromDual);
    q.appendln(union);

		q.append("SELECT 'NUMBER', ", 5, " , 16, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		q.appendln("0, ", DatabaseMetaData.typeSearchable, ", 0, 1, 0, NULL, 0, 0, NULL, NULL, 2");
		q.appendln(fromDual);
    q.appendln(union);

		q.append("SELECT 'NUMBER', ", -6, " , 8, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		q.appendln("0, ", DatabaseMetaData.typeSearchable, ", 0, 1, 0, NULL, 0, 0, NULL, NULL, 2");
		q.appendln(fromDual);
    q.appendln(union);

		q.append("SELECT 'VARCHAR2', ", 12, " , 2000, NULL, NULL, ");
		q.append("NULL, ", DatabaseMetaData.typeNullable, ", ");
		q.appendln("1, ", DatabaseMetaData.typeSearchable, ", 1, 0, 0, NULL, 0, 0, NULL, NULL, 0");
		// The last row has no UNION after it, so a row added below must be preceded by one.
		q.appendln(fromDual);

    return executeQuery(q);
	}

	/**
	 * Retrieves a description of the given table's indices and statistics. They are
	 * ordered by NON_UNIQUE, TYPE, INDEX_NAME, and ORDINAL_POSITION.  Each index column description
	 * has the following columns: TABLE_CAT String => table catalog (may be null) TABLE_SCHEM String
	 * => table schema (may be null) TABLE_NAME String => table name NON_UNIQUE boolean => Can index
	 * values be non-unique? false when TYPE is tableIndexStatistic INDEX_QUALIFIER String => index
	 * catalog (may be null); null when TYPE is tableIndexStatistic INDEX_NAME String => index name;
	 * null when TYPE is tableIndexStatistic TYPE short => index type: * tableIndexStatistic - this
	 * identifies table statistics that are returned in conjuction with a table's index descriptions
	 * * tableIndexClustered - this is a clustered index * tableIndexHashed - this is a hashed index
	 * * tableIndexOther - this is some other style of index ORDINAL_POSITION short => column sequence
	 * number within index; zero when TYPE is tableIndexStatistic COLUMN_NAME String => column name;
	 * null when TYPE is tableIndexStatistic ASC_OR_DESC String => column sort sequence, "A" =>
	 * ascending, "D" => descending, may be null if sort sequence is not supported; null when TYPE
	 * is tableIndexStatistic CARDINALITY int => When TYPE is tableIndexStatisic then this is the
	 * number of rows in the table; otherwise it is the number of unique values in the index.  PAGES
	 * int => When TYPE is tableIndexStatisic then this is the number of pages used for the table,
	 * otherwise it is the number of pages used for the current index. FILTER_CONDITION String =>
	 * Filter condition, if any. (may be null)
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schema - a schema name
	 * @param String table - a table name
	 * @param boolean unique - when true, return only indices for unique values; when false, return
	 *		  indices regardless of whether unique or not
	 * @param boolean approximate - ignored
	 *
	 * @return ResultSet - ResultSet - each row is an index column description
	 *
	 * @exception none
	 */
	public final java.sql.ResultSet getIndexInfo(String catalog,
										String schema,
										String table,
										boolean unique,
										boolean approximate) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		q.appendln("SELECT" + DEFAULT_OPTIMIZER_HINT + " NULL TABLE_CAT, ind.table_owner TABLE_SCHEM,");
		q.appendln("  ind.table_name TABLE_NAME, ");
		// NON_UNIQUE is 1 for NONUNIQUE and 0 for any other uniqueness value. Every row is an
		// index column row with TYPE tableIndexOther, ASC_OR_DESC 'A' and PAGES 0. CARDINALITY is
		// the index's distinct_keys.
		q.appendln("  DECODE (ind.uniqueness, 'NONUNIQUE', 1, 0) NON_UNIQUE,");
		q.appendln("  NULL INDEX_QUALIFIER, ind.index_name INDEX_NAME,");
		q.appendln(tableIndexOther + " TYPE, col.column_position ORDINAL_POSITION, ");
		q.appendln("  col.column_name COLUMN_NAME,");
		q.appendln("  'A' ASC_OR_DESC, ind.distinct_keys CARDINALITY,");
		q.appendln("  0 PAGES, NULL FILTER_CONDITION");
		q.appendln("FROM all_indexes ind,");
		q.appendln("  all_ind_columns col");
		// Table and schema are exact matches; catalog and approximate are not used.
		q.appEqual("WHERE ", "ind.table_name", table);
		q.appEqual("  AND ", "ind.table_owner", schema);
		// With unique true, both branches keep only UNIQUE indexes.
		if (unique)
			q.appendln("  AND ind.uniqueness = 'UNIQUE'");

		q.appendln("  AND ind.table_owner = col.table_owner");
		q.appendln("  AND ind.table_name = col.table_name");
		q.appendln("  AND ind.index_name = col.index_name");

		if (m_conn.getIncludeSynonyms())
		{
      // Synonym rows list the base table's indexes under the synonym's owner and name.
      q.appendln(" UNION ");
      q.appendln("SELECT NULL TABLE_CAT, S.owner TABLE_SCHEM,");
      q.appendln("  S.synonym_name TABLE_NAME, ");
      q.appendln("  DECODE (ind1.uniqueness, 'NONUNIQUE', 1, 0) NON_UNIQUE,");
      q.appendln("  NULL INDEX_QUALIFIER, ind1.index_name INDEX_NAME,");
      q.appendln( tableIndexOther + " TYPE, col1.column_position ORDINAL_POSITION, ");
      q.appendln("  col1.column_name COLUMN_NAME,");
      q.appendln("  'A' ASC_OR_DESC, ind1.distinct_keys CARDINALITY,");
      q.appendln("  0 PAGES, NULL FILTER_CONDITION");
      q.appendln("FROM all_indexes ind1,");
      q.appendln("  all_ind_columns col1,");
      q.appendln("  all_synonyms S");
      q.appEqual("WHERE ", "S.synonym_name", table);
      q.appEqual("  AND ", "S.owner", schema);
      if (unique)
      	q.appendln("  AND ind1.uniqueness = 'UNIQUE'");
      q.appendln("  AND S.table_owner = ind1.table_owner");
      q.appendln("  AND S.table_name = ind1.table_name");
      q.appendln("  AND ind1.table_owner = col1.table_owner");
      q.appendln("  AND ind1.table_name = col1.table_name");
      q.appendln("  AND ind1.index_name = col1.index_name");
		}
		// The sort covers both branches. NON_UNIQUE comes first, so unique indexes are listed
		// before non-unique ones.
		q.appendln("ORDER BY NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION");

		return executeQuery(q);
	}

	/**
	 * Does the database support the given result set type.
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean supportsResultSetType(int type) throws SQLException
	{
		boolean IsSupported = false;

		// Only forward-only result sets are reported; every scrollable type answers false.
		if (type == ResultSet.TYPE_FORWARD_ONLY)
			IsSupported = true;

		return IsSupported;
	}

	/**
	 * Does the database support the concurrency type in combination
	 * with the given result set type.
	 *
	 * @param int type - defined in java.sql.ResultSet
	 * @param int concurrency - type defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		boolean IsSupported = false;

		// Forward-only is reported with both read-only and updatable concurrency. Scrollable types
		// are refused whatever the concurrency.
		if (type == ResultSet.TYPE_FORWARD_ONLY
			&& (concurrency == ResultSet.CONCUR_READ_ONLY
				|| concurrency == ResultSet.CONCUR_UPDATABLE))
			IsSupported = true;

		return IsSupported;
	}

	/**
	 * Are updates made by the caller visible?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean ownUpdatesAreVisible(int type) throws SQLException
	{
		boolean IsUpdatesAreVisible = false;

		return IsUpdatesAreVisible;
	}

	/**
	 * Are deletes made by the caller visible?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean ownDeletesAreVisible(int type) throws SQLException
	{
		boolean IsOwnDeletesVisible = false;

		return IsOwnDeletesVisible;
	}

	/**
	 * Are inserts made by the caller visible?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean ownInsertsAreVisible(int type) throws SQLException
	{
		boolean IsOwnInsertsVisible = false;

		return IsOwnInsertsVisible;
	}

	/**
	 * Are updates made by others visible?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean othersUpdatesAreVisible(int type) throws SQLException
	{
		boolean IsOthersUpdatesVisible = false;

		return IsOthersUpdatesVisible;
	}

	/**
	 * Are deletes made by others visible?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean othersDeletesAreVisible(int type) throws SQLException
	{
		boolean IsOthersDeletesVisible = false;

		return IsOthersDeletesVisible;
	}

	/**
	 * Are inserts made by others visible?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean othersInsertsAreVisible(int type) throws SQLException
	{
		boolean IsOthersInsertsVisible = false;

		return IsOthersInsertsVisible;
	}

	/**
	 * Can a row be changed in a result set?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean updatesAreDetected(int type) throws SQLException
	{
		boolean IsRowChangeDetected = false;

		return IsRowChangeDetected;
	}

	/**
	 * Can a row be deleted in a result set?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean deletesAreDetected(int type) throws SQLException
	{
		boolean IsRowDeleteDetected = false;

		return IsRowDeleteDetected;
	}

	/**
	 * Can a row be inserted in a result set?
	 *
	 * @param int type - defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean insertsAreDetected(int type) throws SQLException
	{
		boolean IsRowInsertDetected = false;

		return IsRowInsertDetected;
	}

	/**
	 * Does the database support batch update?
	 *
	 * @param none
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean supportsBatchUpdates() throws SQLException
	{
		return true;
	}

	/**
	 * Retrieves a description of the user-defined types (UDTs) defined in a particular
	 * schema.  This driver always returns an empty result set.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; ignored
	 * @param String typeNamePattern - a type name pattern; ignored
	 * @param int[] types - a list of user-named types to include; ignored
	 *
	 * @return ResultSet - ResultSet - an empty result set
	 *
	 * @exception SQLException if a database access error occurs
	 */
	public java.sql.ResultSet getUDTs(String catalog,
								   String schemaPattern,
								   String typeNamePattern,
								   int[] types) throws SQLException
	{
		SqlStatement q = new SqlStatement();

		// 1=2 is never true, so the result is empty. Unlike getSuperTypes, this runs a query and
		// needs an open connection.
		q.appendln(" SELECT 'NOTHING' FROM DUAL WHERE 1=2");

		return executeQuery(q);
	}

	/**
	 * Retrieves the connection that produced this metadata object.
	 *
	 * @return Connection - The Connection that produced this metadata object.
	 *
	 * @exception none
	 */
	public java.sql.Connection getConnection() throws SQLException
	{
		// This has no ifConnected check, so it answers even after close.
		return m_conn;
	}

	/**
	 * Retrieves whether this database supports savepoints.
	 *
	 * @param none
	 *
	 * @return boolean - True if savepoints are supported; false otherwise
	 *
	 * @exception none
	 */
	public boolean supportsSavepoints()
	{
		return false;
	}

	/**
	 * Retrieves whether this database supports named parameters to callable statements.
	 *
	 * @param none
	 *
	 * @return boolean - True if named parameters are supported; false otherwise
	 *
	 * @exception none
	 */
	public boolean supportsNamedParameters()
	{
		return false;
	}


	/**
	 * Retrieves whether it is possible to have multiple ResultSet objects returned from a CallableStatement object simultaneously.
	 *
	 * @param none
	 *
	 * @return boolean - true if a CallableStatement object may return multiple ResultSet objects simultaneously; false otherwise.
	 *
	 * @exception none
	 */
	public boolean supportsMultipleOpenResults()
	{
		return false;
	}

	/**
	 * Retrieves whether auto-generated keys can be retrieved after a statement has been executed
	 *
	 * @param none
	 *
	 * @return boolean - true or false
	 *
	 * @exception none
	 */
	public boolean supportsGetGeneratedKeys()
	{
		return false;
	}


	/**
	 * Retrieves a description of the user-defined type (UDT) hierarchies defined in a particular
	 * schema in this database.  This driver always returns an empty result set.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; ignored
	 * @param String typeNamePattern - a type name pattern; ignored
	 *
	 * @return ResultSet - an empty result set
	 *
	 * @exception none
	 */
	public java.sql.ResultSet getSuperTypes(String catalog,
			String schemaPattern,
			String typeNamePattern)
	{
		// type hierarchies are not reported
		return new ResultSet();
	}

	/**
	 * Retrieves a description of the table hierarchies defined in a particular schema in this
	 * database.  This driver always returns an empty result set.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; ignored
	 * @param String tableNamePattern - a table name pattern; ignored
	 *
	 * @return ResultSet - an empty result set
	 *
	 * @exception none
	 */
	public java.sql.ResultSet getSuperTables(String catalog,
			String schemaPattern,
			String tableNamePattern)
	{
		// table hierarchies are not reported
		return new ResultSet();
	}

	/**
	 * Retrieves a description of the given attribute of the given type for a user-defined type
	 * (UDT) that is available in the given schema and catalog.  This driver always returns an
	 * empty result set.
	 *
	 * @param String catalog - a catalog name; ignored
	 * @param String schemaPattern - a schema name pattern; ignored
	 * @param String typeNamePattern - a type name pattern; ignored
	 * @param String attributeNamePattern - an attribute name pattern; ignored
	 *
	 * @return ResultSet - an empty result set
	 *
	 * @exception none
	 */
	public java.sql.ResultSet getAttributes(String catalog,
			String schemaPattern,
			String typeNamePattern,
			String attributeNamePattern)
	{
		// attributes of structured types are not reported
		return new ResultSet();
	}

	/**
	 * Retrieves whether this database supports the given result set holdability.
	 *
	 * @param int holdability - a holdability constant defined in java.sql.ResultSet
	 *
	 * @return boolean - true if so; false otherwise
	 *
	 * @exception none
	 */
	public boolean supportsResultSetHoldability(int holdability)
	{
		// Only CLOSE_CURSORS_AT_COMMIT is reported, which matches getResultSetHoldability.
		if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			return true;
		return false;
	}

	/**
	 * Retrieves the default holdability of this ResultSet object.
	 *
	 * @param none
	 *
	 * @return int - the default holdability.
	 *
	 * @exception none
	 */
	public int getResultSetHoldability()
	{
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}


	/**
	 * Retrieves the major version number of the underlying database.
	 *
	 * @param none
	 *
	 * @return int - the underlying database's major version
	 *
	 * @exception none
	 */
	public int getDatabaseMajorVersion()
	{
		return 0;
	}

	/**
	 * Retrieves the minor version number of the underlying database.
	 *
	 * @param none
	 *
	 * @return int - underlying database's minor version.
	 *
	 * @exception none
	 */
	public int getDatabaseMinorVersion()
	{
		return 0;
	}


	/**
	 * Retrieves the major JDBC version number for this driver.
	 *
	 * @param none
	 *
	 * @return int - JDBC version major number
	 *
	 * @exception none
	 */
	public int getJDBCMajorVersion()
	{
		return 0;
	}

	/**
	 * Retrieves the minor JDBC version number for this driver.
	 *
	 * @param none
	 *
	 * @return int - JDBC version minor number.
	 *
	 * @exception none
	 */
	public int getJDBCMinorVersion()
	{
		return 0;
	}


	/**
	 * Indicates whether the SQLSTATE returned by SQLException.getSQLState
	 * is X/Open (now known as Open Group) SQL CLI or SQL99.
	 *
	 * @param none
	 *
	 *
	 * @return int - the SQL state type constant
	 *
	 * @exception none
	 */
	public int getSQLStateType()
	{
		return sqlStateSQL;
	}


	/**
	 * Indicates whether updates made to a LOB are made on a copy or directly to the LOB.
	 *
	 * @param none
	 *
	 * @return result - true if updates are made to a copy of the LOB; false if updates are made directly to the LOB
	 *
	 * @exception none
	 */
	public boolean locatorsUpdateCopy()
	{
		return false;
	}


	/**
	 * Indicates whether this data source supports the SQL Statement pooling.
	 *
	 * @param none
	 *
	 * @return boolean - true if so
	 *
	 * @exception none
	 */
	public boolean supportsStatementPooling()
	{
		return false;
	}
}
