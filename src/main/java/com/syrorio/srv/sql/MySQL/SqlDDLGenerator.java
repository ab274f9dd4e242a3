/*
 * Generates MySQL CREATE TABLE and ALTER TABLE statements from AgMetaData trees, where a TABLE
 * node's children describe columns, primary keys and foreign keys. Both public generators first
 * gather primary-key column names into a set, so that column clauses can add NOT NULL for those
 * columns. They then build each clause with createColumnClause and the key helpers, with
 * MySQL.getTypeString supplying the type text. generateAlterStmts reads each child's State value
 * to choose add or drop statements, and it collects per-child failures in the caller's list
 * instead of stopping. A main method parses command-line flags into static fields, opens a JDBC
 * connection only when -e is given, and runs the generated statements in that case.
 */
package com.syrorio.srv.sql.MySQL;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.sql.AgSqlDDLGenerator;
import com.syrorio.srv.sql.DBSQLTypes;
import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Vector;

/**
 * This class is a generator for the MySQL database.
 * This is a subclass of AgSqlDDLGenerator.
 */

public class SqlDDLGenerator extends AgSqlDDLGenerator
{
	/**
	 * Separator placed before every column definition but the first.
	 */
	private static String S_COMMA_SPACE = ", ";


	public SqlDDLGenerator()
	{
		super();
	}



	/**
	 * Writes each COLUMN child in metadata order, each clause ending with s_newline, and skips all
	 * other children; one more line break follows the last column.
	 */
	private void generateColumnDefs (
		StringBuffer buf,
		AgMetaData tableMeta,
		HashSet pks
	)
		throws MalformedMetaDataException
	{
		String filler = "";
		for (AgMetaData column = tableMeta.getFirstChild();
			column != null;
			column = column.getNextMetaData()
		)
		{
			String type = column.getType();
			if (type != null)
			{
				if (type.equals("COLUMN"))
				{
					buf.append(filler);
					createColumnClause(buf, column, true, pks);
					filler = S_COMMA_SPACE;
				}
			}
		}
		buf.append('\n');
	}


	// collect the names of all columns listed in primary key definitions
	private AgMetaData getPrimaryKeys(HashSet pks, AgMetaData tableMeta) throws MalformedMetaDataException
	{
        // Adds to pks the _Columns of every primary-key child, whether stored as one String or a
        // String array; other value types are ignored. The returned loop variable is always null
        // once the loop ends, so callers rely only on the filled set.
        AgMetaData key ;
        for ( key = tableMeta.getFirstChild(); null != key; key = key.getNextMetaData() )
        {
            if ( DBMDUtil.isPrimaryKeyMeta( key ) )
            {
				Object columns = key.getObjectValue("_Columns");
				if (null != columns)
					if (columns instanceof String)
						pks.add(columns);
					else if (columns instanceof String [])
					{
						String cols [] = (String [])columns;
						int size = cols.length;
						for (int i = 0; i < size; i++)
							pks.add(cols[i]);
					}
            }
        }
		return key;
	}
	/**
	 * Appends one column definition: identifier, type text, then NOT NULL, DEFAULT, AUTO_INCREMENT
	 * and character-set suffixes in that fixed order. Throws MalformedMetaDataException for a
	 * missing name, a missing type, or a type code that MySQL.getTypeString does not map.
	 */
	private void createColumnClause(
		StringBuffer buf,
		AgMetaData column,
		boolean newline,
		HashSet pks
	)
		throws MalformedMetaDataException
	{
		String colname = column.getUnnormalizedNameProperty();
		if (null == colname)
		{
			throw new MalformedMetaDataException(
						"CREATE TABLE :"
					+ " Failed to generate statement because column was specified with NO NAME."
			);
		}
		String type = DBSQLTypes.getNormalizedSQLType(column);
		if (null == type)
		{
			throw new MalformedMetaDataException(
						"Failed to generate 'CREATE TABLE' statement because a column was specified with NO TYPE."
			);
		}
		genColumnIdentifier(buf, colname);
		buf.append(" ");
		// The normalized type string becomes a java.sql.Types code, which MySQL.getTypeString
		// renders with the column's width and scale.
		int sqlType = SQLInfo.getJavaSQLTypeFromSQLString(type);

		int width = DBSQLTypes.getNormalizedSQLWidth(column);
		// With no _Scale, scale 0 is passed, so a NUMERIC of width 10 renders as NUMERIC(10, 0).
		int scale = column.getIntValue("_Scale", 0);
		try
		{
			String typeStr = MySQL.getTypeString(sqlType, width, scale);
			buf.append(typeStr);
		}
		catch(TypeNotSupportedException x)
		{
			throw new MalformedMetaDataException(
			"Failed to generate 'CREATE TABLE' statement due to unknown data type. " + x.getMessage());
		}
		// _AutoInc counts as set when stored as a positive int or as true; an int of 0 or below
		// falls through to the boolean check.
		boolean autoInc = false;
		if (column.getIntValue("_AutoInc", -1) > 0)
			autoInc = true;
		// the flag may also be stored as a boolean
		else if (column.getBooleanValue("_AutoInc", false))
			autoInc = true;
		// _NotNull must be exactly 1; any other value leaves the column nullable unless it is
		// auto-increment or a primary-key column.
		boolean notNull = false;
		if (1 == column.getIntValue("_NotNull", -1))
			notNull = true;
		// Primary-key membership is an exact String match between the unnormalized column name and
		// the names collected in pks.
		if (notNull
			|| autoInc
			|| pks.contains(colname)
		)
			buf.append(" NOT NULL");

		String defVal= column.getStringValue("DefValue", null);
		if (null != defVal)
		{
			buf.append(" DEFAULT ");
			// String types get single quotes around the default, with quotes inside it doubled.
			genDefaultValue(buf, defVal, sqlType);
		}
		if (autoInc)
			buf.append(" AUTO_INCREMENT");
		// A ColumnCharSetSingleByte value above 0 forces LATIN1 for this column.
		if (column.getIntValue("ColumnCharSetSingleByte", -1) > 0)
			buf.append(" CHARACTER SET LATIN1");
			
		// ALTER TABLE ADD COLUMN passes false, so that single statement ends without a line break.
		if (newline)
			buf.append(s_newline);
	}
	/**
	 * Writes a PRIMARY KEY clause for the first PRIMARYKEY child only and then stops; with none,
	 * nothing is written. A key without a name gets the table name plus PKey (Orders gives
	 * OrdersPKey), stored back on the metadata but not printed in the clause.
	 */
	private void generatePrimaryKeyDef (
		StringBuffer buf,
		AgMetaData tableMeta
	)
		throws MalformedMetaDataException
	{
		AgMetaData key;
		for (key = tableMeta.getFirstChild();
			null != key;
			key = key.getNextMetaData()
		)
		{
			String type = key.getType();
			if (null != type)
			{
				if (type.equals("PRIMARYKEY"))
				{
					String name = key.getNameProperty();
					if (null == name)
					{
						name = tableMeta.getNameProperty() + "PKey";
						// store the generated name on the metadata
						key.setValue("Name", name);
					}
					buf.append(", PRIMARY KEY ( ");
					Object columns = key.getObjectValue("_Columns");
					if (null != columns)
						generateColumnList(buf, columns);
					else
					{
						throw new MalformedMetaDataException( "No Columns specified for Primary Key Definition");
					}
					buf.append(" )\n");
					break;
				}
			}
		}
	}

	/**
	 * Appends a comma plus a FOREIGN KEY clause for each foreign-key child, in metadata order.
	 */
	private void generateForeignKeyDefs(StringBuffer buf, AgMetaData tableMeta)
		throws MalformedMetaDataException
	{
		AgMetaData meta;
		for (meta = tableMeta.getFirstChild();
			null != meta;
			meta = meta.getNextMetaData()
		)
		{
			if (DBMDUtil.isForeignKeyMeta(meta))
			{
				buf.append(", ");
				generateForeignKeyClause(buf, meta, true);
			}
		}
	}
	/**
	 * Writes FOREIGN KEY, the optional key name, the optional column list, REFERENCES with the
	 * table, and the optional referenced columns; only _RefTable is required.
	 */
	private void generateForeignKeyClause(
		StringBuffer buf,
		AgMetaData foreignkey,
		boolean newline
	)
		throws MalformedMetaDataException
	{
		String foreignTable = (String)foreignkey.getObjectValue("_RefTable");
		if (null == foreignTable)
		{
			throw new MalformedMetaDataException(
				  "Failed to generate 'CREATE TABLE' statement"
				+ " because Foreign Key did not define referenced table."
			);
		}
		String name = foreignkey.getNameProperty();
		buf.append(" FOREIGN KEY ");
		if (null != name)
			genIdentifierString(buf, name);
		Object columns = foreignkey.getObjectValue("_Columns");
		if (null != columns)
		{
			buf.append(" ( ");
			generateColumnList(buf, columns);
			buf.append(")");
		}
		buf.append("\n    REFERENCES ");
		genTableIdentifier(buf,	foreignTable);
		Object refCols = foreignkey.getObjectValue("_RefCols");
		if (null != refCols)
		{
			buf.append(" (");
			generateColumnList(buf, refCols);
			buf.append(" )");
		}
		if (newline)
			buf.append("\n");
	}

	/*****************************************************************
	 * Generate a CreateTable statement based on the given metadata*
	 *****************************************************************/
	public String generateCreateStmt(
		AgMetaData newTableMeta,
		Connection dbConn
	)
		throws MalformedMetaDataException
	{
		String type = newTableMeta.getType();
		if (! type.equals("TABLE"))
		{
			throw new MalformedMetaDataException(
				"CREATE TABLE :"
				+ " Failed to generate statement because Table AgMetaData was not of type /TABLE."
			);
		}
		String table = newTableMeta.getUnnormalizedNameProperty();
		if (null == table)
		{
			throw new MalformedMetaDataException(
				"CREATE TABLE :"
				+ " Failed to generate statement because NO TABLE NAME was specified."
			);
		}
		StringBuffer buf = new StringBuffer();

		buf.append("CREATE TABLE ");
		// The table name is appended as given, while column names go through genColumnIdentifier.
		buf.append(table);
		buf.append("\n(\n");

		// the primary key columns must be known before generating the
		// columns so that they can be declared NOT NULL.
		HashSet pks = new HashSet();
		getPrimaryKeys(pks, newTableMeta);

        // Order matters: columns come first, then the primary key, then foreign keys, and each key
        // clause starts with a comma that continues the column list.
        generateColumnDefs(buf, newTableMeta, pks);
        generatePrimaryKeyDef(buf, newTableMeta);
        generateForeignKeyDefs(buf, newTableMeta);

		// Every table is created with the InnoDB engine.
		buf.append(") ENGINE=InnoDB\n");
		if (m_verbose)
			dp("generated : " + buf);

		return buf.toString();
	}

	/**
	 * This method generates AlterTable SQL statements given
	 * metadata describing the Table versions involved.
	 */
	public String[] generateAlterStmts(
		AgMetaData					tableMeta,	// AgMetaData describing new table
		Vector							errorMsgs,	// errors returned to caller
		Connection					dbConn		// current database connection
	)
		throws MalformedMetaDataException
	{
		// Problems with the table node itself are thrown; problems with single children are
		// collected instead.
		if (! DBMDUtil.isTableMeta(tableMeta))
		{
			throw new MalformedMetaDataException(
				"ALTER TABLE :"
				+ " Failed to generate statement because Table AgMetaData was not of type /TABLE."
			);
		}
		String table = tableMeta.getUnnormalizedNameProperty();
		if (null == table)
		{
			throw new MalformedMetaDataException(
				"ALTER TABLE :"
				+ " Failed to generate statement because NO TABLE NAME was specified."
			);
		}
		StringBuffer buf = new StringBuffer();
		Vector   stmts = new Vector();
		AgMetaData primaryKey;
		for (primaryKey = tableMeta.getFirstChild();
			null != primaryKey;
			primaryKey = primaryKey.getNextMetaData()
		)
		{
			if (DBMDUtil.isPrimaryKeyMeta(primaryKey))
				break;
		}
		
		// the primary key columns must be known before generating the
		// columns so that they can be declared NOT NULL.
		HashSet pks = new HashSet();
		getPrimaryKeys(pks, tableMeta);

		AgMetaData meta;
		for (meta = tableMeta.getFirstChild();
			null != meta;
			meta = meta.getNextMetaData()
		)
		{
			try
			{
				String sql = null;
				// A State of -1 (absent) skips the child; 1 adds it, 2 drops it, 3 is refused with
				// an error, and any other value produces no statement.
				int state = meta.getIntValue("State", -1);
				if (-1 != state)
				{
					if (state == 3)
						throw new MalformedMetaDataException(
							"ALTER TABLE :"
							+ " modification of existing columns is not supported at this time."
						);
					String name = meta.getUnnormalizedNameProperty();
					String metaType = meta.getType();
					if (state == 1)
					{
						if (DBMDUtil.isColumnType(metaType))
						{
							// A nameless column is reported and skipped, and continue lets later
							// children still be processed.
							if (null == name)
							{
								if (null != errorMsgs)
									errorMsgs.addElement( "ALTER TABLE :"
										+ " Failed to generate statement because column was specified with NO NAME."
									);
								continue; // keep going
							}
							sql = generateAddColumnStmt(table, name, meta, pks);
						}
						else if (DBMDUtil.isForeignKeyType(metaType))
							sql = generateAddForeignKeyStmt(table, meta);
						else if (DBMDUtil.isPrimaryKeyType(metaType))
							sql = generateAddPrimaryKeyStmt(table, meta);
					}
					else if (state == 2)
					{
						// Dropping covers columns and the primary key only; a foreign-key child
						// with State 2 yields no statement.
						if (DBMDUtil.isColumnType(metaType))
						{
							if (null == name)
							{
								if (null != errorMsgs)
									errorMsgs.addElement( "ALTER TABLE :"
										+ " Failed to generate statement because column was specified with NO NAME."
									);
								continue; // keep going
							}
							sql = generateDeleteColumnStmt(table, name);
						}
						else if (DBMDUtil.isPrimaryKeyType(metaType))
							sql = generateDeletePrimaryKeyStmt(table);
					}
					if (null != sql)
					{
						stmts.addElement(sql);
						if (m_verbose)
							dp("generated : " + sql);
					}
				}
			}
			catch(MalformedMetaDataException x)
			{
				// Errors from one child, including State 3, are recorded and the loop moves on, so
				// the result holds only the statements that were built; with a null errorMsgs
				// these errors are discarded.
				if (null != errorMsgs)
					errorMsgs.addElement(x.getMessage());
			}
		}
		// Statements come back in child order.
		return VectorMisc.toStringArray(stmts);
	}

	private String generateAddColumnStmt(
		String table,
		String column,
		AgMetaData colMeta,
		HashSet pks
	)
		throws MalformedMetaDataException
	{
		// Uses the same column clause as CREATE, so pks still decides NOT NULL for the added
		// column.
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" ADD COLUMN ");
		createColumnClause(buf, colMeta, false, pks);
		return buf.toString();
	}
	private String generateAddForeignKeyStmt(
		String table,
		AgMetaData fKeyMeta
	)
		throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" ADD ");
		generateForeignKeyClause(buf, fKeyMeta, false);
		return buf.toString();
	}
	private String generateAddPrimaryKeyStmt(
		String table,
		AgMetaData pKeyMeta
	)
		throws MalformedMetaDataException
	{
		// Unlike CREATE, this neither generates nor prints a key name.
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" ADD ");
		buf.append(" PRIMARY KEY ( ");
		Object columns = pKeyMeta.getObjectValue("_Columns");
		if (null != columns)
			generateColumnList(buf, columns);
		else
		{
			throw new MalformedMetaDataException( "No Columns specified for Primary Key Definition");
		}
		buf.append(")");
		return buf.toString();
	}
	private String generateDeleteColumnStmt(
		String table,
		String column
	)
	{
		// The column name is appended as given, without genColumnIdentifier.
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" DROP COLUMN ");
		buf.append(column);
		return buf.toString();
	}
	private String generateDeletePrimaryKeyStmt(
		String table
	)
	{
		// MySQL drops a primary key by table alone, so no key name is needed.
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" DROP PRIMARY KEY");
		return buf.toString();
	}


/**********************************************************

*************  COMMAND LINE INTERFACE *********************

/**********************************************************/

	static private boolean g_verbose = false;

	/**
	 * Command-line settings filled by parseArgs and read by main; g_do, set by -e, gates both
	 * connecting and executing.
	 */
	static private boolean g_do = false;
	static private String g_createMeta;
	static private String g_alterMeta;

	static private String g_jdbcURL;
	/**
	 * Default driver class, replaced when -D is given.
	 */
	static private String g_jdbcDriver = "org.mariadb.jdbc.Driver";

	static private String g_dbname;
	static private String g_user;
	static private String g_pwd;

	static void usage()
	{
		dp("");
		dp("======================================================");
		dp("Usage :");
		dp("\t-v               - verbose");
		dp("\t-e               - actually execute the statements");
		dp("\t-d <database>    - Database");
		dp("\t-L <JDBC URL>    - JDBC Driver specific URL");
		dp("\t-D <JDBC Driver> - JDBC Driver");
		dp("\t-D <JDBC Driver> - JDBC Driver");
		dp("\t-U <user>        - User");
		dp("\t-P <password>    - Password");
		dp("\t-a < file>        - AgMetaData file for ALTER generation");
		dp("\t-c < file>        - AgMetaData file for CREATE generation");
		dp("\t-?               - print this message");
		dp("======================================================");
	}
	static void parseArgs(String[] args)
	{
		// Flags that take a value read the next argument and step past it; unrecognized arguments
		// are ignored.
		int len = args.length;
		for (int i = 0; i < len; ++i)
		{
			if (args[i].equals("-v"))
			{
				g_verbose = true;
				dp("-v=verbose on");
			}
			if (args[i].equals("-e"))
			{
				g_do = true;
				dp("-e=execute on");
			}
			else if (args[i].equals("-c"))
			{
				++i;
				g_createMeta = args[i];
				dp("-c=" + g_createMeta);
			}
			else if (args[i].equals("-a"))
			{
				++i;
				g_alterMeta = args[i];
				dp("-a=" + g_alterMeta);
			}
			else if (args[i].equals("-d"))
			{
				++i;
				g_dbname = args[i];
				dp("-d=" + g_dbname);
			}
			else if (args[i].equals("-L"))
			{
				++i;
				g_jdbcURL = args[i];
				dp("-L=" + g_jdbcURL);
			}
			else if (args[i].equals("-D"))
			{
				++i;
				g_jdbcDriver = args[i];
				dp("-D=" + g_jdbcDriver);
			}
			else if (args[i].equals("-U"))
			{
				++i;
				g_user = args[i];
				dp("-U=" + g_user);
			}
			else if (args[i].equals("-P"))
			{
				++i;
				g_pwd = args[i];
				dp("-P=********");
			}
			else if (args[i].equals("-?"))
			{
				usage();
				System.exit(0);
			}
		}
		// A connection URL is required only when executing; if only -d is given, a local MariaDB
		// URL is built from the database name.
		if (g_do)
		{
			if (null == g_jdbcURL)
			{
				if (null == g_dbname)
				{
					dp("** Must specify Database name or JDBC specific connection URL");
					usage();
					System.exit(1);
				}
				else
				{
					g_jdbcURL = "jdbc:mariadb://localhost/" + g_dbname;
				}
			}
		}
	}

	static int execute(Connection conn, String sql)
		throws SQLException
	{
		// Runs one statement, closes it even when executeUpdate throws, and returns the update
		// count.
		int status = 0;
		Statement stmt = conn.createStatement();
		try
		{
			status = stmt.executeUpdate(sql);
		}
		finally
		{
			stmt.close();
		}
		return status;
	}
	static void executeAll(Connection conn, String[] sqls)
		throws SQLException
	{
		// The g_do test in the loop condition makes this do nothing without -e, so the null
		// connection used in that mode is never touched.
		for (int i = 0; g_do && i < sqls.length; i++)
			execute(conn, sqls[i]);
	}
	public static void main(String args[])
	{
		Connection conn = null;
		parseArgs(args);
		try
		{
			if (g_do)
			{
				// Loads the driver class by name before DriverManager is asked for a connection.
				Class.forName(g_jdbcDriver).newInstance();
				conn = DriverManager.getConnection(g_jdbcURL, g_user, g_pwd);
			}
			SqlDDLGenerator gen = new SqlDDLGenerator();
			gen.setVerbose(g_verbose);

			// get the CREATE TABLE statements if we're asked to do so
			if (null != g_createMeta)
			{
				AgMetaData meta = MetaDataParser.fromFile(g_createMeta);
				String type = meta.getType();
				// A DATABASE root has its TABLE children handled one by one; a single TABLE root
				// is handled directly, and any other root is reported.
				if (type.equals("DATABASE"))
				{
					AgMetaData table;
					for (table = meta.getFirstChild();
						null != table;
						table = table.getNextMetaData()
					)
					{
						type = table.getType();
						if (type.equals("TABLE"))
						{
							// Without -e the statement is generated but not executed.
							String sql = gen.generateCreateStmt(table, null);
							if (g_do)
								execute(conn, sql);
						}
					}
				}
				else if (type.equals("TABLE"))
				{
					String sql = gen.generateCreateStmt(meta, null);
					if (g_do)
						execute(conn, sql);
				}
				else
					dp("** BAD AgMetaData submitted for CREATION");
			}
			// get ALTER TABLE statements if we're asked to do so
			if (null != g_alterMeta)
			{
				AgMetaData meta = MetaDataParser.fromFile(g_alterMeta);
				// One error list is shared across all tables and printed after all ALTER work is
				// done.
				Vector errorMsgs = new Vector();
				String type = meta.getType();
				if (type.equals("DATABASE"))
				{
					AgMetaData table;
					for (table = meta.getFirstChild();
						null != table;
						table = table.getNextMetaData()
					)
					{
						type = table.getType();
						if (type.equals("TABLE"))
							executeAll(conn, gen.generateAlterStmts(table, errorMsgs, null));
					}
				}
				else if (type.equals("TABLE"))
					executeAll(conn, gen.generateAlterStmts(meta, errorMsgs, null));
				else
					dp("** BAD AgMetaData submitted for ALTERATION");
				for (int i = 0; i < errorMsgs.size(); i++)
					dp("** " + errorMsgs.elementAt(i));
			}
		}
		catch(Exception x)
		{
			// Any failure, including a failed SQL statement, stops the remaining work and is only
			// printed.
			dp("** Exception - " + x.toString());
		}
		finally
		{
			// The connection is closed in finally, whether or not generation succeeded.
			if (null != conn)
			{
				try
				{
					conn.close();
				}
				catch(SQLException x)
				{
					dp("** Exception - " + x.toString());
				}
			}
		}
	}
}
