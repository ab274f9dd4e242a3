/*
 * Answers JDBC metadata requests for an Oracle 7.3 server, either with constants or by running SQL
 * against the data dictionary views through the connection it was built with. Each catalog method
 * builds a SELECT whose column labels are the names JDBC expects, binds any placeholders in order
 * (patterns normalised by pattern), and passes it to query. query adds an ESCAPE clause to every
 * LIKE placeholder and returns the open result set. Catalog features the server lacks come from
 * empty, a zero-row query over DUAL that still carries the expected column labels. The backslash
 * reported by getSearchStringEscape and the one query writes into each ESCAPE clause must stay the
 * same character.
 */
package com.syrorio.jdbc.oracle;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The database metadata of an Oracle 7.3 connection. Fixed answers describe the server's SQL; the
 * catalog queries read the data dictionary views (ALL_OBJECTS, ALL_TAB_COLUMNS, ALL_CONSTRAINTS,
 * ALL_INDEXES, ...) through the connection's own prepared statements, each closed with its result
 * set. Patterns and names are passed as parameters.
 */
public final class Ora73DBMetaData implements DatabaseMetaData, com.syrorio.jdbc.jutil.Jdbc4DatabaseMetaData
{
	/** The dictionary's data type, as a java.sql.Types code. */
	private static final String DATA_TYPE =
		"DECODE(data_type, 'CHAR', " + Types.CHAR + ", 'VARCHAR2', " + Types.VARCHAR + ", 'DATE', " + Types.TIMESTAMP
		+ ", 'LONG', " + Types.LONGVARCHAR + ", 'RAW', " + Types.VARBINARY + ", 'LONG RAW', " + Types.LONGVARBINARY
		+ ", 'NUMBER', DECODE(data_precision, 126, " + Types.DOUBLE + ", " + Types.DECIMAL + "), 'FLOAT', " + Types.DOUBLE
		+ ", " + Types.OTHER + ")";

	/**
	 * The connection every dictionary query is prepared on and the one getConnection, getURL and
	 * isReadOnly report, so metadata results run in that connection's session.
	 */
	private Connection m_conn;

	/**
	 * Keeps the given connection without querying the server; the first round trip happens on the
	 * first catalog call.
	 */
	public Ora73DBMetaData(Connection c)
	{
		m_conn = c;
	}

	/**
	 * Runs a dictionary query. Each "?" takes the next argument; each "LIKE ?" takes the search
	 * string escape; the statement closes with its result set.
	 */
	private ResultSet query(String sql, String[] args) throws SQLException
	{
		// Rewrites every occurrence of "LIKE ?" so a backslash escapes pattern wildcards, e.g.
		// "owner LIKE ?" becomes "owner LIKE ? ESCAPE '\'"; exact-match "= ?" placeholders and "(?
		// = 'N' ...)" are left alone and take their values literally.
		PreparedStatement ps = (PreparedStatement) m_conn.prepareStatement(sql.replace("LIKE ?", "LIKE ? ESCAPE '\\'"));
		try {
			// The flag is set on the driver's own statement type before execution, which is why
			// the result of prepareStatement is cast to it.
			ps.m_bMetaStatement = true;
			// The array length must match the number of placeholders, and their order must follow
			// the SQL text, since argument i binds to JDBC index i + 1.
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			// The statement stays open and is handed back with its result set; the caller owns
			// closing the result set.
			return ps.executeQuery();
		} catch (SQLException e) {
			// When preparing succeeded but binding or execution failed, no result set exists to
			// carry the statement, so it is closed here before the exception propagates.
			ps.close();
			throw e;
		}
	}

	/** "%" for a missing pattern. */
	private static String pattern(String p)
	{
		// Turns a missing filter into "match everything": null or "" gives "%", while "SCOTT" or
		// "EMP%" pass through unchanged and are matched with LIKE.
		return (null == p || p.length() == 0) ? "%" : p;
	}

	/** A query with the given columns and no rows. */
	private ResultSet empty(String columns) throws SQLException
	{
		// The condition 1 = 0 yields no rows, yet the select list still fixes the column labels
		// and count, so callers can read the result's metadata and simply see no rows.
		return query("SELECT " + columns + " FROM DUAL WHERE 1 = 0", new String[0]);
	}

	// ----- catalog queries -----

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
	{
		// Collects one "?" per requested table type for the IN list.
		StringBuffer in = new StringBuffer();
		// A null types array means the three default object types; otherwise the caller's strings
		// are matched exactly against object_type.
		String[] list = (null == types) ? new String[] {"TABLE", "VIEW", "SYNONYM"} : types;
		// The first two slots hold the LIKE patterns, matching their order in the WHERE clause;
		// the type values follow.
		String[] args = new String[2 + list.length];
		args[0] = pattern(schemaPattern);
		args[1] = pattern(tableNamePattern);
		for (int i = 0; i < list.length; i++)
		{
			// Separators are written only after the first placeholder, e.g. types {"TABLE",
			// "VIEW"} give "?, ?" and args [schema, table, "TABLE", "VIEW"].
			in.append(i == 0 ? "?" : ", ?");
			args[2 + i] = list[i];
		}
		// Reads all_objects, so synonyms and views appear next to tables; TABLE_CAT and REMARKS
		// are always NULL.
		return query("SELECT NULL TABLE_CAT, owner TABLE_SCHEM, object_name TABLE_NAME, object_type TABLE_TYPE, NULL REMARKS"
			+ " FROM all_objects WHERE owner LIKE ? AND object_name LIKE ? AND object_type IN (" + in + ")"
			+ " ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME", args);
	}

	public ResultSet getSchemas() throws SQLException
	{
		// Every user in all_users is reported as a schema; TABLE_CATALOG is always NULL.
		return query("SELECT username TABLE_SCHEM, NULL TABLE_CATALOG FROM all_users ORDER BY TABLE_SCHEM", new String[0]);
	}

	public ResultSet getCatalogs() throws SQLException
	{
		// Catalogs are not used, so the result has the TABLE_CAT column and no rows.
		return empty("NULL TABLE_CAT");
	}

	public ResultSet getTableTypes() throws SQLException
	{
		// Three literal rows merged with UNION and sorted on the single column, giving SYNONYM,
		// TABLE, VIEW in that order.
		return query("SELECT 'SYNONYM' TABLE_TYPE FROM DUAL UNION SELECT 'TABLE' FROM DUAL UNION SELECT 'VIEW' FROM DUAL ORDER BY 1", new String[0]);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		// COLUMN_SIZE is the precision for NUMBER, falling back to 38 when the dictionary leaves
		// it NULL, and data_length for every other type. NULLABLE maps 'Y' and 'N' to the JDBC
		// constants and anything else to columnNullableUnknown, and IS_NULLABLE then becomes an
		// empty string.
		return query("SELECT NULL TABLE_CAT, owner TABLE_SCHEM, table_name TABLE_NAME, column_name COLUMN_NAME, "
			+ DATA_TYPE + " DATA_TYPE, data_type TYPE_NAME,"
			+ " DECODE(data_type, 'NUMBER', NVL(data_precision, 38), data_length) COLUMN_SIZE, NULL BUFFER_LENGTH,"
			+ " data_scale DECIMAL_DIGITS, 10 NUM_PREC_RADIX,"
			+ " DECODE(nullable, 'Y', " + columnNullable + ", 'N', " + columnNoNulls + ", " + columnNullableUnknown + ") NULLABLE,"
			+ " NULL REMARKS, NULL COLUMN_DEF, NULL SQL_DATA_TYPE, NULL SQL_DATETIME_SUB, data_length CHAR_OCTET_LENGTH,"
			+ " column_id ORDINAL_POSITION, DECODE(nullable, 'Y', 'YES', 'N', 'NO', '') IS_NULLABLE"
			+ " FROM all_tab_columns WHERE owner LIKE ? AND table_name LIKE ? AND column_name LIKE ?"
			+ " ORDER BY TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION",
			new String[] {pattern(schemaPattern), pattern(tableNamePattern), pattern(columnNamePattern)});
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		// Joins each primary key constraint ('P') with its columns on owner and constraint name;
		// the table name is matched exactly, the schema as a pattern, and KEY_SEQ comes from the
		// column's position in the constraint.
		return query("SELECT NULL TABLE_CAT, c.owner TABLE_SCHEM, c.table_name TABLE_NAME, cc.column_name COLUMN_NAME,"
			+ " cc.position KEY_SEQ, c.constraint_name PK_NAME"
			+ " FROM all_constraints c, all_cons_columns cc"
			+ " WHERE c.constraint_type = 'P' AND c.owner LIKE ? AND c.table_name = ?"
			+ " AND cc.owner = c.owner AND cc.constraint_name = c.constraint_name ORDER BY COLUMN_NAME",
			new String[] {pattern(schema), table});
	}

	/** Foreign keys from the referencing (foreign) side to the referenced (primary) side. */
	private ResultSet keys(String condition, String[] args) throws SQLException
	{
		// f is a referential constraint ('R') and p the constraint it points to through r_owner
		// and r_constraint_name. Their columns are paired by equal position, so a two-column key
		// yields two rows with KEY_SEQ 1 and 2. UPDATE_RULE is always restrict, and DELETE_RULE is
		// cascade only for 'CASCADE'. condition must start with " AND", and args must list its
		// placeholders in order.
		return query("SELECT NULL PKTABLE_CAT, p.owner PKTABLE_SCHEM, p.table_name PKTABLE_NAME, pc.column_name PKCOLUMN_NAME,"
			+ " NULL FKTABLE_CAT, f.owner FKTABLE_SCHEM, f.table_name FKTABLE_NAME, fc.column_name FKCOLUMN_NAME,"
			+ " fc.position KEY_SEQ, " + importedKeyRestrict + " UPDATE_RULE,"
			+ " DECODE(f.delete_rule, 'CASCADE', " + importedKeyCascade + ", " + importedKeyRestrict + ") DELETE_RULE,"
			+ " f.constraint_name FK_NAME, p.constraint_name PK_NAME, " + importedKeyNotDeferrable + " DEFERRABILITY"
			+ " FROM all_constraints f, all_cons_columns fc, all_constraints p, all_cons_columns pc"
			+ " WHERE f.constraint_type = 'R' AND p.owner = f.r_owner AND p.constraint_name = f.r_constraint_name"
			+ " AND fc.owner = f.owner AND fc.constraint_name = f.constraint_name"
			+ " AND pc.owner = p.owner AND pc.constraint_name = p.constraint_name AND pc.position = fc.position"
			+ condition + " ORDER BY PKTABLE_SCHEM, PKTABLE_NAME, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ", args);
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
	{
		// Filters on the referencing side, so the rows list the keys the given table uses to point
		// at other tables.
		return keys(" AND f.owner LIKE ? AND f.table_name = ?", new String[] {pattern(schema), table});
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
	{
		// Filters on the referenced side, so the rows list the foreign keys in other tables that
		// point at the given table.
		return keys(" AND p.owner LIKE ? AND p.table_name = ?", new String[] {pattern(schema), table});
	}

	public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		// Argument order follows the condition text: the primary schema and table first, then the
		// foreign schema and table.
		return keys(" AND p.owner LIKE ? AND p.table_name = ? AND f.owner LIKE ? AND f.table_name = ?",
			new String[] {pattern(primarySchema), primaryTable, pattern(foreignSchema), foreignTable});
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
	{
		// Unique indexes sort first because NON_UNIQUE is 0 for 'UNIQUE' and 1 otherwise. The
		// bound flag drives the filter: unique false binds 'N', making "'N' = 'N'" true for every
		// index, while true binds 'Y', leaving only unique ones. CARDINALITY and PAGES come from
		// the index's distinct_keys and leaf_blocks.
		return query("SELECT NULL TABLE_CAT, i.table_owner TABLE_SCHEM, i.table_name TABLE_NAME,"
			+ " DECODE(i.uniqueness, 'UNIQUE', 0, 1) NON_UNIQUE, NULL INDEX_QUALIFIER, i.index_name INDEX_NAME,"
			+ " " + tableIndexOther + " TYPE, c.column_position ORDINAL_POSITION, c.column_name COLUMN_NAME,"
			+ " 'A' ASC_OR_DESC, i.distinct_keys CARDINALITY, i.leaf_blocks PAGES, NULL FILTER_CONDITION"
			+ " FROM all_indexes i, all_ind_columns c"
			+ " WHERE i.table_owner LIKE ? AND i.table_name = ? AND (? = 'N' OR i.uniqueness = 'UNIQUE')"
			+ " AND c.index_owner = i.owner AND c.index_name = i.index_name"
			+ " ORDER BY NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION",
			new String[] {pattern(schema), table, unique ? "Y" : "N"});
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
	{
		// Lists stand-alone PROCEDURE and FUNCTION objects; functions are reported as returning a
		// result and procedures as returning none.
		return query("SELECT NULL PROCEDURE_CAT, owner PROCEDURE_SCHEM, object_name PROCEDURE_NAME,"
			+ " NULL RESERVED1, NULL RESERVED2, NULL RESERVED3, NULL REMARKS,"
			+ " DECODE(object_type, 'FUNCTION', " + procedureReturnsResult + ", " + procedureNoResult + ") PROCEDURE_TYPE"
			+ " FROM all_objects WHERE object_type IN ('PROCEDURE', 'FUNCTION') AND owner LIKE ? AND object_name LIKE ?"
			+ " ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME",
			new String[] {pattern(schemaPattern), pattern(procedureNamePattern)});
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
	{
		// An argument at position 0 is the function's return value, and a NULL argument_name is
		// shown as 'RETURN'. The column pattern is matched against that same NVL expression, so
		// the pattern "RETURN" finds return values. in_out values other than IN and OUT count as
		// in-out, and rows keep the dictionary's sequence order.
		return query("SELECT NULL PROCEDURE_CAT, owner PROCEDURE_SCHEM, object_name PROCEDURE_NAME,"
			+ " NVL(argument_name, 'RETURN') COLUMN_NAME, DECODE(position, 0, " + procedureColumnReturn
			+ ", DECODE(in_out, 'IN', " + procedureColumnIn + ", 'OUT', " + procedureColumnOut + ", " + procedureColumnInOut + ")) COLUMN_TYPE,"
			+ " " + DATA_TYPE + " DATA_TYPE, data_type TYPE_NAME, data_precision PRECISION, data_length LENGTH,"
			+ " data_scale SCALE, radix RADIX, " + procedureNullable + " NULLABLE, NULL REMARKS"
			+ " FROM all_arguments WHERE owner LIKE ? AND object_name LIKE ? AND NVL(argument_name, 'RETURN') LIKE ?"
			+ " ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME, sequence",
			new String[] {pattern(schemaPattern), pattern(procedureNamePattern), pattern(columnNamePattern)});
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		// One row per grant in all_tab_privs whose schema and table name match the patterns.
		return query("SELECT NULL TABLE_CAT, table_schema TABLE_SCHEM, table_name TABLE_NAME, grantor GRANTOR, grantee GRANTEE,"
			+ " privilege PRIVILEGE, grantable IS_GRANTABLE FROM all_tab_privs"
			+ " WHERE table_schema LIKE ? AND table_name LIKE ? ORDER BY TABLE_SCHEM, TABLE_NAME, PRIVILEGE",
			new String[] {pattern(schemaPattern), pattern(tableNamePattern)});
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
	{
		// Unlike getTablePrivileges, the table name must match exactly; only the schema and column
		// names are patterns.
		return query("SELECT NULL TABLE_CAT, table_schema TABLE_SCHEM, table_name TABLE_NAME, column_name COLUMN_NAME,"
			+ " grantor GRANTOR, grantee GRANTEE, privilege PRIVILEGE, grantable IS_GRANTABLE FROM all_col_privs"
			+ " WHERE table_schema LIKE ? AND table_name = ? AND column_name LIKE ? ORDER BY COLUMN_NAME, PRIVILEGE",
			new String[] {pattern(schema), table, pattern(columnNamePattern)});
	}

	/** The ROWID pseudo column identifies a row best. */
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
	{
		// Yields one ROWID row per matching object of type TABLE, so a view, a synonym or an
		// unknown name gives no rows. SCOPE and PSEUDO_COLUMN are the session and pseudo
		// constants.
		return query("SELECT " + bestRowSession + " SCOPE, 'ROWID' COLUMN_NAME, " + Types.OTHER + " DATA_TYPE, 'ROWID' TYPE_NAME,"
			+ " 18 COLUMN_SIZE, NULL BUFFER_LENGTH, 0 DECIMAL_DIGITS, " + bestRowPseudo + " PSEUDO_COLUMN"
			+ " FROM all_objects WHERE owner LIKE ? AND object_name = ? AND object_type = 'TABLE'",
			new String[] {pattern(schema), table});
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
	{
		// No version columns are reported; the zero literals only give the typed columns a numeric
		// shape.
		return empty("NULL SCOPE, NULL COLUMN_NAME, 0 DATA_TYPE, NULL TYPE_NAME, 0 COLUMN_SIZE, 0 BUFFER_LENGTH, 0 DECIMAL_DIGITS, 0 PSEUDO_COLUMN");
	}

	public ResultSet getTypeInfo() throws SQLException
	{
		StringBuffer q = new StringBuffer();
		// Each row holds the type name, its Types code, precision, literal quote, create params,
		// case sensitivity, minimum scale and maximum scale. "''''" becomes the SQL literal for a
		// single quote, used as both prefix and suffix.
		String[][] types = {
			{"CHAR", "" + Types.CHAR, "255", "''''", "'length'", "1", "0", "0"},
			{"DATE", "" + Types.TIMESTAMP, "7", "NULL", "NULL", "0", "0", "0"},
			{"LONG", "" + Types.LONGVARCHAR, "2147483647", "''''", "NULL", "1", "0", "0"},
			{"LONG RAW", "" + Types.LONGVARBINARY, "2147483647", "''''", "NULL", "0", "0", "0"},
			{"NUMBER", "" + Types.DECIMAL, "38", "NULL", "'precision,scale'", "0", "-84", "127"},
			{"RAW", "" + Types.VARBINARY, "255", "''''", "'length'", "0", "0", "0"},
			{"VARCHAR2", "" + Types.VARCHAR, "2000", "''''", "'length'", "1", "0", "0"}};
		// Builds one single-row SELECT FROM DUAL per array row and joins them with UNION.
		for (int i = 0; i < types.length; i++)
		{
			String[] t = types[i];
			// No " UNION " before the first row, e.g. the CHAR row starts the text as "SELECT
			// 'CHAR' TYPE_NAME, 1 DATA_TYPE, 255 PRECISION, ''''...". NULLABLE and SEARCHABLE are
			// the same constants for every type.
			q.append(i == 0 ? "" : " UNION ").append("SELECT '").append(t[0]).append("' TYPE_NAME, ").append(t[1])
				.append(" DATA_TYPE, ").append(t[2]).append(" PRECISION, ").append(t[3]).append(" LITERAL_PREFIX, ")
				.append(t[3]).append(" LITERAL_SUFFIX, ").append(t[4]).append(" CREATE_PARAMS, ").append(typeNullable)
				.append(" NULLABLE, ").append(t[5]).append(" CASE_SENSITIVE, ").append(typeSearchable)
				.append(" SEARCHABLE, 0 UNSIGNED_ATTRIBUTE, 0 FIXED_PREC_SCALE, 0 AUTO_INCREMENT, NULL LOCAL_TYPE_NAME, ")
				.append(t[6]).append(" MINIMUM_SCALE, ").append(t[7]).append(" MAXIMUM_SCALE, NULL SQL_DATA_TYPE, ")
				.append("NULL SQL_DATETIME_SUB, 10 NUM_PREC_RADIX FROM DUAL");
		}
		// The ORDER BY is appended once after the whole UNION and sorts the rows by DATA_TYPE, the
		// second column.
		return query(q.append(" ORDER BY 2").toString(), new String[0]);
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
	{
		// The server is not given user-defined types here, so this and the next three methods
		// return labelled empty results.
		return empty("NULL TYPE_CAT, NULL TYPE_SCHEM, NULL TYPE_NAME, NULL CLASS_NAME, 0 DATA_TYPE, NULL REMARKS, 0 BASE_TYPE");
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
	{
		return empty("NULL TYPE_CAT, NULL TYPE_SCHEM, NULL TYPE_NAME, NULL SUPERTYPE_CAT, NULL SUPERTYPE_SCHEM, NULL SUPERTYPE_NAME");
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
	{
		return empty("NULL TABLE_CAT, NULL TABLE_SCHEM, NULL TABLE_NAME, NULL SUPERTABLE_NAME");
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
	{
		return empty("NULL TYPE_CAT, NULL TYPE_SCHEM, NULL TYPE_NAME, NULL ATTR_NAME, 0 DATA_TYPE, NULL ATTR_TYPE_NAME");
	}

	public String getUserName() throws SQLException
	{
		// USER in Oracle SQL is the login name of the session running the query.
		ResultSet rs = query("SELECT USER FROM DUAL", new String[0]);
		try {
			// Returns null only when the query yields no row.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			// Closing the result set in finally runs on both the return and an exception from next
			// or getString.
			rs.close();
		}
	}

	public String getDatabaseProductVersion() throws SQLException
	{
		// "Oracle%" passes through the LIKE rewrite in query, so it matches any banner starting
		// with "Oracle".
		ResultSet rs = query("SELECT banner FROM v$version WHERE banner LIKE ?", new String[] {"Oracle%"});
		try {
			// Only the first matching banner is read, and an empty string stands for no match.
			return rs.next() ? rs.getString(1) : "";
		} finally {
			rs.close();
		}
	}

	// ----- fixed answers -----
	public java.sql.Connection getConnection() throws SQLException { return m_conn; }
	/**
	 * Both getURL and isReadOnly read the live connection, so they follow its current state.
	 */
	public String getURL() throws SQLException { return m_conn.getUrl(); }
	public boolean isReadOnly() throws SQLException { return m_conn.isReadOnly(); }
	public String getDatabaseProductName() throws SQLException { return "Oracle"; }
	public String getDriverName() throws SQLException { return "com.syrorio.jdbc.oracle"; }
	/**
	 * Built from the two methods below, giving "1.1".
	 */
	public String getDriverVersion() throws SQLException { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
	public int getDriverMajorVersion() { return 1; }
	public int getDriverMinorVersion() { return 1; }
	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean allTablesAreSelectable() throws SQLException { return false; }
	public boolean nullsAreSortedHigh() throws SQLException { return true; }
	public boolean nullsAreSortedLow() throws SQLException { return false; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public boolean usesLocalFiles() throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseIdentifiers() throws SQLException { return true; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	/**
	 * A double quote delimits identifiers, which keeps their case as written, as
	 * storesMixedCaseQuotedIdentifiers reports.
	 */
	public String getIdentifierQuoteString() throws SQLException { return "\""; }
	public String getSQLKeywords() throws SQLException { return "ACCESS, AUDIT, CLUSTER, COMMENT, COMPRESS, EXCLUSIVE, FILE, IDENTIFIED, INCREMENT, INDEX, INITIAL, LOCK, LONG, MAXEXTENTS, MINUS, MODE, MODIFY, NOAUDIT, NOCOMPRESS, NOWAIT, NUMBER, OFFLINE, ONLINE, PCTFREE, RAW, RENAME, RESOURCE, ROW, ROWID, ROWNUM, ROWS, SHARE, START, SUCCESSFUL, SYNONYM, SYSDATE, TRIGGER, UID, VALIDATE, VARCHAR2"; }
	public String getNumericFunctions() throws SQLException { return "ABS,CEILING,COS,EXP,FLOOR,LOG,LOG10,MOD,POWER,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE"; }
	public String getStringFunctions() throws SQLException { return "ASCII,CHAR,CONCAT,LCASE,LENGTH,LTRIM,REPLACE,RTRIM,SOUNDEX,SUBSTRING,UCASE"; }
	public String getSystemFunctions() throws SQLException { return "USER"; }
	public String getTimeDateFunctions() throws SQLException { return "CURDATE,CURTIME,DAYOFMONTH,HOUR,MINUTE,MONTH,NOW,SECOND,YEAR"; }
	/**
	 * Must remain the backslash that query writes into every ESCAPE clause, or escaped patterns
	 * from callers would stop matching literally.
	 */
	public String getSearchStringEscape() throws SQLException { return "\\"; }
	public String getExtraNameCharacters() throws SQLException { return "$#"; }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return true; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsColumnAliasing() throws SQLException { return true; }
	public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
	public boolean supportsConvert() throws SQLException { return false; }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return true; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
	public boolean supportsOrderByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupBy() throws SQLException { return true; }
	public boolean supportsGroupByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
	public boolean supportsLikeEscapeClause() throws SQLException { return true; }
	public boolean supportsMultipleResultSets() throws SQLException { return false; }
	public boolean supportsMultipleTransactions() throws SQLException { return true; }
	public boolean supportsNonNullableColumns() throws SQLException { return true; }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return true; }
	public boolean supportsOuterJoins() throws SQLException { return true; }
	public boolean supportsFullOuterJoins() throws SQLException { return false; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
	public String getSchemaTerm() throws SQLException { return "schema"; }
	public String getProcedureTerm() throws SQLException { return "procedure"; }
	public String getCatalogTerm() throws SQLException { return ""; }
	public boolean isCatalogAtStart() throws SQLException { return false; }
	public String getCatalogSeparator() throws SQLException { return ""; }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return true; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return true; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsPositionedDelete() throws SQLException { return false; }
	public boolean supportsPositionedUpdate() throws SQLException { return false; }
	public boolean supportsSelectForUpdate() throws SQLException { return true; }
	public boolean supportsStoredProcedures() throws SQLException { return true; }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
	public boolean supportsSubqueriesInExists() throws SQLException { return true; }
	public boolean supportsSubqueriesInIns() throws SQLException { return true; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
	public boolean supportsUnion() throws SQLException { return true; }
	public boolean supportsUnionAll() throws SQLException { return true; }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
	public int getMaxBinaryLiteralLength() throws SQLException { return 1000; }
	public int getMaxCharLiteralLength() throws SQLException { return 2000; }
	public int getMaxColumnNameLength() throws SQLException { return 30; }
	/**
	 * In JDBC a maximum of 0 means no known limit, and the same applies to the other zero maxima
	 * below.
	 */
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 16; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 254; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 30; }
	public int getMaxProcedureNameLength() throws SQLException { return 30; }
	public int getMaxCatalogNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return true; }
	public int getMaxStatementLength() throws SQLException { return 65535; }
	public int getMaxStatements() throws SQLException { return 0; }
	public int getMaxTableNameLength() throws SQLException { return 30; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 30; }
	public int getDefaultTransactionIsolation() throws SQLException { return java.sql.Connection.TRANSACTION_READ_COMMITTED; }
	public boolean supportsTransactions() throws SQLException { return true; }
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		// Only READ_COMMITTED and SERIALIZABLE return true; every other level, including NONE,
		// returns false.
		return level == java.sql.Connection.TRANSACTION_READ_COMMITTED || level == java.sql.Connection.TRANSACTION_SERIALIZABLE;
	}
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return true; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return true; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	/**
	 * Only forward-only result sets are reported as supported.
	 */
	public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		// Both conditions must hold, so forward-only with CONCUR_UPDATABLE returns false.
		return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
	}
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean updatesAreDetected(int type) throws SQLException { return false; }
	public boolean deletesAreDetected(int type) throws SQLException { return false; }
	public boolean insertsAreDetected(int type) throws SQLException { return false; }
	public boolean supportsBatchUpdates() throws SQLException { return false; }
	public boolean supportsSavepoints() throws SQLException { return false; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
	public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	/**
	 * Fixed at 7.3 rather than parsed from the banner that getDatabaseProductVersion returns.
	 */
	public int getDatabaseMajorVersion() throws SQLException { return 7; }
	public int getDatabaseMinorVersion() throws SQLException { return 3; }
	public int getJDBCMajorVersion() throws SQLException { return 1; }
	public int getJDBCMinorVersion() throws SQLException { return 0; }
	public int getSQLStateType() throws SQLException { return sqlStateSQL99; }
	public boolean locatorsUpdateCopy() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }

	// ----- JDBC 4 -----
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_VALID_FOREVER; }
	/**
	 * Same query as getSchemas() with a username filter; the catalog is ignored, and a null or
	 * empty pattern lists every user.
	 */
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		return query("SELECT username TABLE_SCHEM, NULL TABLE_CATALOG FROM all_users WHERE username LIKE ? ORDER BY TABLE_SCHEM",
			new String[] {pattern(schemaPattern)});
	}
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return true; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
}
