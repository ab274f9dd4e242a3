/*
 * Turns AgMetaData trees that describe tables into SQL DDL text and, when run as a program, can
 * also execute that text over JDBC. generateCreateStmt builds one CREATE TABLE from a table's
 * COLUMN, PRIMARYKEY and FOREIGNKEY children, appending column definitions, then the primary key,
 * then the foreign keys into one StringBuffer. generateAlterStmts walks the same children and
 * turns each one that carries a State value into its own ALTER TABLE string, recording failures as
 * messages and moving on. Foreign key naming uses the instance counter m_fKeyCount, so unnamed
 * keys are numbered in the order this generator produces them. main has parseArgs fill the static
 * g_ fields before any connection or generation happens.
 */
package com.syrorio.srv.sql.Informix.Cloudscape;

import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class SqlDDLGenerator
	implements AgiSqlDDLGenerator
{
	private static char		kBlank			= ' ';
	/**
	 * Indents the first column definition; every later column is prefixed with kCommaSpace
	 * instead.
	 */
	private static String	kBlanks			= "  ";
	/**
	 * Starts a column list so the first name gets no separator; after it, kCommaSpace is used.
	 */
	private static String	kNull			= "";
	private static String	kCommaSpace		= ", ";

	/**
	 * Set from the QuoteIdentifiers option (default false) and returned by getQuoteIdentifiers.
	 */
	private boolean m_quoteIdentifiers;
	protected boolean m_preserveIdentifiersCase;
	/**
	 * Counts the unnamed foreign keys this instance has named so far; it is never reset, so the
	 * count runs across tables and calls.
	 */
	private int m_fKeyCount = 0;
	/**
	 * Set by -v; when true, main and executeAll print each statement before it is run.
	 */
	private static boolean g_verbose;
	/**
	 * Set by -e; when true, main opens a connection and statements are executed, otherwise they
	 * are only generated.
	 */
	private static boolean g_do;

	private static String g_createMeta;
	private static String g_alterMeta;
	/**
	 * Given by -L, or built from -d by parseArgs when -e is set and no URL was given.
	 */
	private static String g_jdbcURL;

    /*
    ** generateCreateStmt
    ** 
    ** Generates a CREATE TABLE Statement string for the input
    ** Table AgMetaData.
    **
    ** Returns a String representing the CREATE TABLE statement.
    ** 
    ** Invalid Table AgMetaData Input (NOT TYPE = TABLE, NOT NAMED)
    ** will throw a MalformedMetaDataException.  This includes columns
    ** with no name or no type information.
    */
    public String generateCreateStmt(AgMetaData newTableMeta, 
    								 Connection dbConn)
    	throws MalformedMetaDataException
    {
    	String type = newTableMeta.getType();
    	// Only a single TABLE node is accepted; a DATABASE node has to be walked by the caller, as
    	// main does.
    	if ( !type.equals("TABLE") )
    	{
    		throw new MalformedMetaDataException( "CREATE TABLE : Table AgMetaData is not of type TABLE" );
    	}
    		
    	// The unnormalized name goes into the SQL text, while generated key names are built from
    	// getNameProperty.
    	String table = newTableMeta.getUnnormalizedNameProperty();
    	if ( null==table )
    	{
    		throw new MalformedMetaDataException( "CREATE TABLE : No Table Name specified" );
    	}

    	// Column definitions end with an empty line, the primary key clause begins with ",
    	// CONSTRAINT" and each foreign key with ", ", so the clauses join into one comma list;
    	// e.g. table T with column A INT and key on A gives "CREATE TABLE T\n(\n  A ...\n\n,
    	// CONSTRAINT TPKey PRIMARY KEY ( A )\n)\n".
    	StringBuffer buf = new StringBuffer();
    	buf.append("CREATE TABLE ");
    	buf.append(table);
    	buf.append("\n(\n");
    	generateColumnDefs(buf, newTableMeta);
    	generatePrimaryKeyDef(buf, newTableMeta);
    	generateForeignKeyDefs(buf, newTableMeta);
    	buf.append(")\n");
    	
    	String createStatement = buf.toString();

    	return createStatement;
    }
    

    /*
    ** generateAlterStmts
    ** 
    ** Generates a set of ALTER TABLE Statements for the specified
    ** Table AgMetaData with the SUCCESSful generation of each 
    ** ALTER TABLE statement string recorded in the result String[].
    **
    ** Returns a String[] with SUCCESSful generations, or null when
    ** no statement was generated.
    **
    ** Note This means that UNSUCCESSful statement generation IS NOT
    ** RETURNED in the results set!
    ** 
    ** Invalid Table AgMetaData Input (NOT TYPE = TABLE, NOT NAMED)
    ** will throw a MalformedMetaDataException.
    **
    ** NOTE This process continues to generate other
    ** ALTER TABLE statements, however UNNAMED COLUMNS and 
    ** UNNAMED FOREIGN KEY ATTRIBUTES will result in the ALTER
    ** TABLE statement failure thus the generated statement
    ** won't be included in the result set.  The statement
    ** generation processing continues with the next attribute.
    ** Such failures are reported to the passed in Vector errorMsgs.
    */
	public String[] generateAlterStmts(AgMetaData alterTableMeta,
									   Vector errorMsgs, Connection dbConn)
		throws MalformedMetaDataException
	{
		String type = alterTableMeta.getType();
		if ( !type.equals("TABLE") )
		{
			throw new MalformedMetaDataException("Bad ALTER TABLE AgMetaData - not of Table type");
		}

		String table = alterTableMeta.getUnnormalizedNameProperty();
		if ( null == table )
		{
			throw new MalformedMetaDataException("Bad ALTER TABLE AgMetaData - no Table name specified");
		}

		// Collects the generated statements in child order; they are copied into the result array
		// at the end.
		Vector stmts = new Vector();
		String alterStmt;

		StringBuffer buf = new StringBuffer();
		String tableName;
		AgMetaData pKeyMeta;
		// find the primary key
		for ( pKeyMeta = alterTableMeta.getFirstChild(); 
			null != pKeyMeta; 
			pKeyMeta = pKeyMeta.getNextMetaData() )
		{
			type = pKeyMeta.getType();
			if ( type.equals("PRIMARYKEY") )
			{
				break;
			}
		}
		AgMetaData meta;
		for ( meta = alterTableMeta.getFirstChild(); 
			null != meta; 
			meta = meta.getNextMetaData() )
		{
			try
			{
				alterStmt = null;
				// State 1 adds, 2 drops and 3 asks for a modification, which is rejected. A child
				// without State is skipped, and any other value matches no branch, so alterStmt
				// stays null and nothing is added.
				int state = meta.getIntValue("State", -1);
				if ( -1 == state )
				{
					// no state information specified - skip to next meta
					continue;
				}
				String name = meta.getUnnormalizedNameProperty();
				// Checked before the type, so a modify request on any child type is reported, with
				// its name (possibly null) in the message.
				if ( 3 == state )
				{
					if ( null != errorMsgs )
					{
						errorMsgs.addElement( "Bad ALTER TABLE Request on " + name + " - modifying existing column type not supported" );
					}
					continue;
				}

				type = meta.getType();
				if ( 1 == state ) // Adding stmts
				{
					if ( type.equals("COLUMN") )
					{
						if ( null == name )
						{
							if ( null != errorMsgs )
							{
								errorMsgs.addElement( "Bad ALTER TABLE AgMetaData - no column name specified for ADDing" );
							}
							continue;
						}

						alterStmt = generateAddColumnStmt(table, name, meta);
					}
					else if ( type.equals("FOREIGNKEY") )
					{
						// The normalized table name is used only to name an unnamed foreign key;
						// table, the unnormalized name, is the target of the ALTER.
						tableName = alterTableMeta.getNameProperty();
						alterStmt = generateAddForeignKeyStmt(tableName, table, pKeyMeta, meta);
					}	
				}
				else if ( 2 == state ) // dropping stmts
				{
					if ( type.equals("COLUMN") )
					{
						if ( null == name )
						{
							if ( null != errorMsgs )
							{
								errorMsgs.addElement( "Bad ALTER TABLE AgMetaData - " +
										  "Cannot drop column specified because it " +
										  "does not have a name" );
							}
							continue;
						}

						alterStmt = generateDropColumnStmt(table, name);
					}
					else if ( type.equals("FOREIGNKEY") )
					{
						if ( null == name )
						{
							if ( null != errorMsgs )
							{
								errorMsgs.addElement( "Bad ALTER TABLE AgMetaData - " +
										  "Cannot drop Foreign Key specified because it " +
										  "does not have a name" );
							}
							continue;
						}

						// The foreign key's name is used as the constraint name to drop.
						alterStmt = generateDropForeignKeyStmt(table, name);
					}
				}
				if ( null != alterStmt )
				{
					stmts.addElement(alterStmt);
				}	
			}
			catch ( MalformedMetaDataException mdx )
			{
				if ( null != errorMsgs )
				{
					errorMsgs.addElement(mdx.toString());
				}
			}
		}

		// Stays null, not an empty array, when no statement was produced; executeAll accepts null.
		String[] alterStmts = null;
		int size = stmts.size();
		if ( size > 0 )
		{
			try
			{
				alterStmts = new String[size];	
				for ( int i = 0 ; i < size ; i++ )
				{
					alterStmts[i] = (String)stmts.elementAt(i);
				}
			}
			catch ( ArrayIndexOutOfBoundsException ioe )
			{
			}
		}

		return ( alterStmts );
	}

    public void setDDLGeneratorOptions(AgMetaData options)
    {
   		// A null options object leaves the current setting as it is.
   		if ( null != options )
   		{
   			this.m_quoteIdentifiers = options.getBooleanValue("QuoteIdentifiers", false);
   		}
    }

    public boolean getQuoteIdentifiers()
    {
    	return ( this.m_quoteIdentifiers );
    }
    
    public boolean getPreserveIdentifiersCase()
    {
    	return ( this.m_preserveIdentifiersCase );
    }

	/**
	 * Writes a single String as is, or joins a String[] with ", ", e.g. {"A","B"} becomes "A, B";
	 * any other object appends nothing and gives false.
	 */
	boolean generateColumnList(StringBuffer buf, Object obj)
	{
		boolean status = true;
		if ( obj instanceof String )
		{
			buf.append((String)obj);
		}
		else if ( obj instanceof String[] )
		{
			String filler = kNull;
			String[] cols = (String[]) obj;
			for ( int i = 0; i < cols.length; i++ )
			{
				buf.append(filler);
				buf.append(cols[i]);
				filler = kCommaSpace;
			}
		}
		else
		{
			status = false;
		}
		return status;
	}

	/**
	 * Appends "name TYPE" plus optional NOT NULL and a named UNIQUE constraint; width and scale
	 * are -1 when the metadata lacks them and are passed on that way.
	 */
	void createColumnClause(StringBuffer buf, AgMetaData column, boolean newline)
		throws MalformedMetaDataException
	{

		String colname = column.getUnnormalizedNameProperty();
		if ( null == colname )
		{
			throw new MalformedMetaDataException("CREATE TABLE : No Column Name specified");
		}

		buf.append(colname);

		buf.append(kBlank);

		int sqlType;
		int width;
		int scale;
		String typeStr;
		width = column.getIntValue("_Width", -1);
		scale = column.getIntValue("_Scale", -1);

		typeStr = column.getStringValue("_ColType", null);

		// A uuid column becomes CHAR with width 32. _Width and _Scale are rewritten in the
		// metadata itself, while _ColType keeps "uuid", so calling this again on the same column
		// gives the same clause.
		if ( null != typeStr && typeStr.equalsIgnoreCase("uuid") )
		{
			typeStr = "CHAR";
			width = 32;
			scale = 0;
			column.setProperty("_Width", new Integer(width));
			column.deleteProperty("_Scale");
		}
		
		// Checked after the uuid mapping, which always supplies a type.
		if ( null == typeStr )
		{
			throw new MalformedMetaDataException("CREATE TABLE : No Type for " + colname);
		}

		// The type name becomes an int code, which generateColumnTypeClause then renders together
		// with width, scale and the autoincrement flag.
		sqlType = Cloudscape.getJavaSQLTypeIntConstant(typeStr);

		boolean autoInc = column.getBooleanValue("_AutoInc",false);

		try
		{
			Cloudscape.generateColumnTypeClause(buf, sqlType, width, scale, autoInc);
		}
		catch ( TypeNotSupportedException x )
		{
			// Wrapped so callers only see MalformedMetaDataException; inside generateAlterStmts it
			// becomes an error message for that column.
			throw new MalformedMetaDataException(x.toString());
		}


		boolean notNull = column.getBooleanValue("_NotNull", false);
		if ( notNull )
		{
			buf.append(" NOT NULL");
		}
		boolean unique = column.getBooleanValue("_Unique", false);
		if ( unique )
		{
			// The constraint is named after the column, e.g. column EMAIL gives "CONSTRAINT
			// EMAIL_uq UNIQUE".
			String uName = colname + "_uq";
			buf.append(" CONSTRAINT ");
			buf.append(uName);
			buf.append(" UNIQUE");
		}
		
		// True inside CREATE TABLE so each definition sits on its own line; false for ADD COLUMN,
		// so that statement ends without a newline.
		if ( newline )
		{
			buf.append('\n');
		}
	}

	public void generateColumnDefs(StringBuffer buf, AgMetaData tableMeta)
		throws MalformedMetaDataException
	{
		String filler = kBlanks;
		String type;

		AgMetaData column;
		// get first child
		for ( column = tableMeta.getFirstChild(); 
			column != null; 
			column = column.getNextMetaData() )
		{
			type = column.getType();
			// Children of other types or with no type are skipped here; keys are written by the
			// generators that follow.
			if ( type != null && type.equals("COLUMN") )
			{
				buf.append(filler);
				createColumnClause(buf, column, true);
				filler = kCommaSpace;
			}
		}
		buf.append('\n');
	}
	


	/**
	 * Writes only the first PRIMARYKEY child and returns; with no such child nothing is appended.
	 * An unnamed key is called table name plus "PKey", e.g. ORDERSPKey, and that name is stored
	 * under "Name" in the metadata.
	 */
	public void generatePrimaryKeyDef(StringBuffer buf, AgMetaData tableMeta)
		throws MalformedMetaDataException
	{
		String type;
		AgMetaData key;
		// get first child
		for ( key = tableMeta.getFirstChild(); 
			null != key; 
			key = key.getNextMetaData() )
		{
			type = key.getType();
			if ( null != type && type.equals("PRIMARYKEY"))
			{
				String name = key.getNameProperty();
				if ( null == name )	
				{
					name = tableMeta.getNameProperty() + "PKey";
					key.setValue("Name", name);
				}
				buf.append(", CONSTRAINT ");
				buf.append(name);
				buf.append(" PRIMARY KEY ( ");
				Object columns = key.getObjectValue("_Columns");
				if ( null == columns )
				{
					throw new 
						MalformedMetaDataException(
							"No Columns specified for Primary Key Definition");
				}
				
				generateColumnList(buf, columns);
					
				buf.append(" )\n");
				return;
			}
		}
	}

	public void generateForeignKeyClause(StringBuffer buf,
										 String table,
										 AgMetaData pKeyMeta,
										 AgMetaData fKeyMeta, 
										 boolean newline)
		throws MalformedMetaDataException
	{
		String name = fKeyMeta.getNameProperty();
		if ( null == name )	
		{
			// An unnamed foreign key gets the table name plus "FKey", e.g. ORDERSFKey, and later
			// ones a number appended so they stay distinct. It is stored back under "Name", the
			// same way as for primary keys.
			name = table + "FKey";
			// With one generator, the first unnamed key on ORDERS is ORDERSFKey and the second
			// ORDERSFKey1; since the counter is shared, a first unnamed key on ITEMS created next
			// is ITEMSFKey2. The name is stored before the checks below, so a key that then fails
			// keeps its name and still uses up a number.
			if ( m_fKeyCount > 0 )
				name += m_fKeyCount;
			m_fKeyCount++;
			fKeyMeta.setValue("Name", name);
		}
		buf.append("CONSTRAINT ");
		buf.append(name);
		buf.append(" FOREIGN KEY ( ");
		// With no columns of its own, the foreign key takes the primary key's columns.
		Object columns = fKeyMeta.getObjectValue("_Columns");
		if ( null == columns )
		{
			if ( null == pKeyMeta )
			{
				throw new 
					MalformedMetaDataException(
						"Bad Foreign Key Definition : No Primary Key Defined on Table");
			}
			columns = pKeyMeta.getObjectValue("_Columns");
			if ( null == columns )
			{
				throw new 
					MalformedMetaDataException(
						"Bad Foreign Key Definition : " +
						"No Columns specified in Primary Key");
			}
		}

		generateColumnList(buf, columns);

		// The checks below throw after part of the clause is already in buf; both callers here
		// drop the buffer when the exception is thrown.
		String foreignTable = fKeyMeta.getStringValue("_RefTable", null);
		if ( null == foreignTable )
		{
			throw new 
				MalformedMetaDataException(
					"Bad Foreign Key Definition : No Referenced Table specified");
		}
		
		buf.append(" )\n    REFERENCES ");
		buf.append(foreignTable);

		Object refCols = fKeyMeta.getObjectValue("_RefCols");
		if ( null == refCols )
		{
			throw new 
				MalformedMetaDataException(
					"Bad Foreign Key Definition : No Referenced Table columns specified");
		}
		buf.append(" ( ");
	
		generateColumnList(buf, refCols);
		
		buf.append(" )");

		if ( newline )
		{
			buf.append('\n');
		}
	}
	
	/**
	 * Finds the primary key first so the fallback to its columns works whatever the child order;
	 * the normalized table name feeds default key names.
	 */
	public void generateForeignKeyDefs(StringBuffer buf, AgMetaData tableMeta)
		throws MalformedMetaDataException
	{
		String type;

		AgMetaData pKeyMeta;

		// find the primary key
		for ( pKeyMeta = tableMeta.getFirstChild(); 
			null != pKeyMeta; 
			pKeyMeta = pKeyMeta.getNextMetaData() )
		{
			type = pKeyMeta.getType();
			if ( null != type && type.equals("PRIMARYKEY"))
			{
				break;
			}
		}

		String table = tableMeta.getNameProperty();
		
		AgMetaData fKeyMeta;
		// add a clause for each foreign key
		for ( fKeyMeta = tableMeta.getFirstChild(); 
			   null != fKeyMeta; 
			   fKeyMeta = fKeyMeta.getNextMetaData() )
		{
			type = fKeyMeta.getType();
			if ( null != type && type.equals("FOREIGNKEY"))
			{
				// Separates each foreign key clause from the column or primary key text before it.
				buf.append(", ");
				generateForeignKeyClause(buf, table, pKeyMeta, fKeyMeta, true);
			}
		}
	}

	/*
	** generateDropColumnStmt
	**
	** Generates
	**		ALTER TABLE <table_name> DROP COLUMN <column>
	*/
	public String generateDropColumnStmt(String table, String column)
	{
		// Names are added exactly as passed, with no quoting.
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" DROP COLUMN ");
		buf.append(column);
		return ( buf.toString() );
	}


	public String generateDropForeignKeyStmt(String table, String fKey)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		// The foreign key is dropped as a named constraint, so its name has to match the one it
		// was created under.
		buf.append(" DROP CONSTRAINT ");
		buf.append(fKey);
		return buf.toString();
	}

	/*
	** generateAddColumnStmt
	**
	** Generates
	**		ALTER TABLE <table> ADD COLUMN [Column Clause]
	*/
	public String generateAddColumnStmt(String table, String column, AgMetaData colMeta)
		throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" ADD COLUMN ");
		// Reuses the CREATE TABLE column clause, taking the name from colMeta, without a trailing
		// newline.
		createColumnClause(buf, colMeta, false);
		return buf.toString();
	}

	/**
	 * table is the normalized name used only for default key naming; dbTable is the name written
	 * into the statement.
	 */
	String generateAddForeignKeyStmt(String table,
										   	String dbTable,
										   	AgMetaData pKeyMeta, 
										   	AgMetaData fKeyMeta)
		throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(dbTable);
		buf.append(" ADD ");
		generateForeignKeyClause(buf, table, pKeyMeta, fKeyMeta, false);
		return buf.toString();
	}

	private static void dp(String s)
	{
		// Writes to standard output; all diagnostics, statements and errors of the program go
		// through here.
		System.out.println(s);
	}

	/**
	 * Default driver class, replaced by -D.
	 */
	private static String g_jdbcDriver = "COM.cloudscape.core.JDBCDriver";
	private static String g_dbname;
	private static String g_user;
	private static String g_pwd;
	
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
		// Options that take a value read the following argument by advancing i, so that value is
		// not read again as an option; unknown arguments are ignored.
		int len = args.length;
		int i;
		for ( i = 0 ; i < len ; i++ )
		{
			if ( args[i].equals("-v") )
			{
				g_verbose = true;
				dp("-v=verbose on");
			}
			if ( args[i].equals("-e") )
			{
				g_do = true;
				dp("-e=execute on");
			}
			else if ( args[i].equals("-c") )
			{
				g_createMeta = args[++i];
				dp("-c=" + g_createMeta);
			}
			else if ( args[i].equals("-a") )
			{
				g_alterMeta = args[++i];
				dp("-a=" + g_alterMeta);
			}
			else if ( args[i].equals("-d") )
			{
				g_dbname = args[++i];
				dp("-d=" + g_dbname);
			}
			else if ( args[i].equals("-L") )
			{
				g_jdbcURL = args[++i];
				dp("-L=" + g_jdbcURL);
			}
			else if ( args[i].equals("-D") )
			{
				g_jdbcDriver = args[++i];
				dp("-D=" + g_jdbcDriver);
			}
			else if ( args[i].equals("-U") )
			{
				g_user = args[++i];
				dp("-U=" + g_user);
			}
			else if ( args[i].equals("-P") )
			{
				g_pwd = args[++i];
				// The password is stored but echoed only as a mask.
				dp("-P=********");
			}
			else if ( args[i].equals("-?") )
			{
				usage();
				System.exit(0);
			}
		}

		// A URL is only required when executing; -L wins over -d, e.g. "-d mydb" gives
		// "jdbc:cloudscape:mydb".
		if ( g_do && null == g_jdbcURL )
		{
			if ( null == g_dbname )
			{
				dp("** Must specify Database name or JDBC specific connection URL");
				usage();
				System.exit(1);
			}
			else
			{
				g_jdbcURL = "jdbc:cloudscape:"+g_dbname;
			}
		}
	}

	/**
	 * Returns the update count; the Statement is closed in finally even when executeUpdate throws.
	 */
	static int execute(Connection conn, String sql)
		throws SQLException
	{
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
		// A null array runs no iterations. The first SQLException stops the rest of the statements
		// and reaches main's catch.
		for ( int i = 0; null != sqls && i < sqls.length; i++ )
		{
			if (g_verbose)
				dp(sqls[i]);
			if ( g_do )
				execute(conn, sqls[i]);
		}
	}

	/**
	 * Runs CREATE generation before ALTER generation. Without -e, conn stays null and statements
	 * are only printed, and only with -v; dbConn is passed as null in every call.
	 */
	public static void main(String[] args)
	{
		Connection conn = null;
		String sql;
		
		parseArgs(args);
		
		try
		{
			if ( g_do )
			{
				// Loads the driver class by reflection so DriverManager can find it before
				// getConnection.
				Class.forName(g_jdbcDriver).newInstance();
				conn = DriverManager.getConnection(g_jdbcURL, g_user, g_pwd);
			}
			SqlDDLGenerator gen = new SqlDDLGenerator();
			String type;
			AgMetaData table;

			if ( null != g_createMeta )
			{
				AgMetaData meta = MetaDataParser.fromFile(g_createMeta);
				type = meta.getType();
				if ( type.equals("DATABASE") )
				{
					for ( table = meta.getFirstChild(); 
						  null != table; 
						  table = table.getNextMetaData() )
					{
						type = table.getType();
						if ( type.equals("TABLE") )
						{	
							sql = gen.generateCreateStmt(table,null);
							if (g_verbose)
								dp(sql);
							if ( g_do )
							{
								execute(conn, sql);
							}
						}
					}
				}
				else if (type.equals("TABLE"))
				{	
					sql = gen.generateCreateStmt(meta,null);
					if (g_verbose)
						dp(sql);
					if ( g_do )
					{
						execute(conn, sql);
					}
				}
				else
				{
					dp("** BAD AgMetaData submitted for CREATION");
				}
			}
			
			if ( null != g_alterMeta )
			{
				AgMetaData meta = MetaDataParser.fromFile(g_alterMeta);
				// Shared by every table in the file, so all messages are printed together after
				// generation.
				Vector errorMsgs = new Vector();
				type = meta.getType();
				if ( type.equals("DATABASE") )
				{
					for ( table = meta.getFirstChild(); 
						  null != table; 
						  table = table.getNextMetaData() )
					{
						type = table.getType();
						if ( type.equals("TABLE") )
						{
							executeAll(conn, gen.generateAlterStmts(table,errorMsgs,null));
						}	
					}
				}
				else if (type.equals("TABLE"))
				{	
					executeAll(conn, gen.generateAlterStmts(meta,errorMsgs,null));
				}
				else
				{
					dp("** BAD AgMetaData submitted for ALTERATION");
				}
				// Printed even when -e is off, so malformed ALTER input shows up in a dry run.
				for ( int i = 0; i < errorMsgs.size(); i++ )
					dp("** " + errorMsgs.elementAt(i));
			}
		} 
		catch ( Exception x )
		{
			dp("** Exception - " + x.toString());
		}
		finally
		{
			// The connection opened for -e is closed here whatever happened; an error while
			// closing is ignored.
			if ( null != conn )
			{
				try
				{
					conn.close();
				}
				catch ( SQLException sx )
				{
				}
			}
		}
	}

	public String generateCreateIndexStmt(AgMetaData indexMeta)
			throws MalformedMetaDataException
	{
		return null;
	}

	public String generateDropIndexStmt(String indexName, String tableName)
	{
		return null;
	}

}
