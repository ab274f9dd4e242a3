package com.syrorio.srv.sql.Microsoft.Access;

import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/*
 * Generates DDL for MS Access.
 */
public class SqlDDLGenerator implements AgiSqlDDLGenerator
{

	//**********************************************************************
	// Members

	private static char kBlank = ' ';
	private static String kBlanks = "  ";	//indent 2
	private static String kNull = "";
	private static String kCommaSpace = ", ";

	private boolean m_quoteIdentifiers;
	protected boolean m_preserveIdentifiersCase;
	private int m_fKeyCount = 0;

	private static boolean g_verbose = false;
	private static boolean g_do = false;
	private static String g_createMeta = null;
	private static String g_alterMeta = null;
	private static String g_jdbcURL = null;
	private static String g_jdbcDriver = null;
	private static String g_dbname = null;
	private static String g_user = null;
	private static String g_pwd = null;

	/**
	* Generate the CREATE TABLE statement for a table, including the column
	* definitions, the primary key definition and the foreign key definitions.
	*
	* @param newTableMeta The <b>AgMetaData</b> that describes the table to create.
	* @param dbConn A <b>java.sql.Connection</b> to the database. May be null.
	* @return the SQL statement string.
	*
	* @exception com.syrorio.rt.util.MalformedMetaDataException if the table or a column has
	* some problem.
	*/
	public String generateCreateStmt(AgMetaData newTableMeta, Connection dbConn) throws MalformedMetaDataException
	{
		String type = newTableMeta.getType();
		if (!type.equals("TABLE"))
			throw new MalformedMetaDataException("CREATE TABLE : Table AgMetaData is not of type TABLE");

		String table = (String)newTableMeta.getUnnormalizedNameProperty();
		if (null == table)
			throw new MalformedMetaDataException("CREATE TABLE : No Table Name specified");

		StringBuffer buf = new StringBuffer();

		buf.append("CREATE TABLE ");
		if (m_quoteIdentifiers)
		{
			buf.append("`" + table + "`");
		}
		else
			buf.append(table);
		// The column definitions, primary key and foreign keys are appended in this order inside
		// the parentheses, and the later parts start with ", ".
		buf.append("\n(\n");

		// 
		// Generate the column definitions
		//
		generateColumnDefs(buf, newTableMeta);

		//
		// Generate the primary key definitions
		//
		generatePrimaryKeyDef(buf, newTableMeta);

		//
		// Now generate the foreign key refs
		//
		generateForeignKeyDefs(buf, newTableMeta);

		buf.append(")\n");

		return buf.toString();
	}

	/**
	 * Generate the statement(s) to alter a table given the AgMetaData describing the changes.
	 * The array format is used as such statements may require multiple SQL statements.
	 *
	 * <P>Changing types is not supported.
	 *
	 * @param alterTableMeta The <b>AgMetaData</b> that describes the table to alter.
	 *        Each child carries a <b>State</b> value stating whether it is to be
	 *		  added, dropped or modified.  Modifying an existing column is reported
	 *		  as an error message.
	 * @param errorMsgs Collects the problems found while generating the statements. May be null.
	 * @param dbConn A <b>java.sql.Connection</b> to the database. May be null.
	 * @return The generated ALTER SQL statements as an array of Strings, or null if
	 *		   no statement was generated.
	 *
	 * @exception com.syrorio.rt.util.MalformedMetaDataException if the table metadata
	 *				is not of Table type or has no name.
	 */
	public String[] generateAlterStmts(AgMetaData alterTableMeta, Vector errorMsgs, Connection dbConn) throws MalformedMetaDataException
	{
		String type = alterTableMeta.getType();
		if (!type.equals("TABLE"))
			throw new MalformedMetaDataException("Bad ALTER TABLE AgMetaData - not of Table type");

		String table = (String)alterTableMeta.getUnnormalizedNameProperty();
		if (null == table)
			throw new MalformedMetaDataException("Bad ALTER TABLE AgMetaData - no Table name specified");

		Vector stmts = new Vector();
		StringBuffer buf = new StringBuffer();

		//
		// First look for a Primary Key definition as we may need it if Foreign Keys are being
		// created (i.e. ommission of a valid column spec on a Foreigh Key def means that it
		// should use the primary key's def)
		//
		AgMetaData pKeyMeta = null;
		// The search starts again from the first child and leaves pKeyMeta null when the table has
		// no PRIMARYKEY child. The foreign key code below then needs explicit _Columns.
		for (pKeyMeta = alterTableMeta.getFirstChild(); null != pKeyMeta; pKeyMeta = pKeyMeta.getNextMetaData())
		{
			type = (String)pKeyMeta.getType();
			if (type.equals("PRIMARYKEY"))
				break;
		}

		AgMetaData meta;
		for (meta = alterTableMeta.getFirstChild(); null != meta; meta = meta.getNextMetaData())
		{
			// Each child is handled on its own, so a malformed child only adds a message and the
			// remaining children are still processed. When errorMsgs is null the message is
			// dropped.
			try
			{
				String alterStmt = null;					

				// State 1 adds and 2 drops a COLUMN or FOREIGNKEY, and 3 only records an error
				// message. Children without a State (-1), such as a PRIMARYKEY, and any other
				// State or child type produce no statement.
				int state = meta.getIntValue("State", -1);
				if (-1 != state)
				{
					String name = (String)meta.getUnnormalizedNameProperty();
					if (state == 3)
					{
						if (null != errorMsgs)
						{
							StringBuffer tmp = new StringBuffer();
							tmp.append("Bad ALTER TABLE Request on ");
							tmp.append(name);
							tmp.append(" - modifying existing column type not supported");
							errorMsgs.addElement(tmp.toString());
						}
					}
					else
					{
						type = meta.getType();
						if (state == 1)
						{
							if (type.equals("COLUMN"))
							{
								if (null == name)
								{
									if (null != errorMsgs)
										errorMsgs.addElement("Bad ALTER TABLE AgMetaData - no column name specified for ADDing");
								}
								else
									alterStmt = generateAddColumnStmt(table, name, meta);
							}
							else if (type.equals("FOREIGNKEY"))
							{
								// The normalized table name is used only to make up a foreign key
								// name. The ALTER TABLE itself names the unnormalized table.
								String tableName = alterTableMeta.getNameProperty();
								alterStmt = generateAddForeignKeyStmt(tableName, table, pKeyMeta, meta);
							}
						}
						else if (state == 2)
						{
							if (type.equals("COLUMN"))
							{
								if (null == name)
								{
									if (null != errorMsgs)
										errorMsgs.addElement("Bad ALTER TABLE AgMetaData - Cannot drop column specified because it does not have a name");
								}
								else	
									alterStmt = generateDropColumnStmt(table, name);
							}
							else if (type.equals("FOREIGNKEY"))
							{
								if (null == name)
								{
									if (null != errorMsgs)
										errorMsgs.addElement("Bad ALTER TABLE AgMetaData - Cannot drop Foreign Key specified because it does not have a name");
								}
								else	
									alterStmt = generateDropForeignKeyStmt(table, name);
							}
						}

						if (null != alterStmt)
						{
							stmts.addElement(alterStmt);
						}
					}
				}
			}
			catch (MalformedMetaDataException x)
			{
				if (null != errorMsgs)
					errorMsgs.addElement(x.toString());
			}
		}

		//
		// Check to see if we have anything at all
		//
		String[] alterStmts = null;
		int size;
		// Returns null rather than an empty array when no child produced a statement.
		if ((size = stmts.size()) > 0)
		{
			try
			{
				alterStmts = new String[size];
				for(int i=0; i < size; i++)
				{
					alterStmts[i] = (String)stmts.elementAt(i);
				}
			}
			catch (ArrayIndexOutOfBoundsException x)
			{
				;
			}
		}
		return (alterStmts);
	}

	/**
	 * Generate the statement to create an index.
	 *
	 * @param indexMeta The meta data describing the index.
	 * @return The SQL syntax statement for creating an index.
	 *
	 * @exception com.syrorio.rt.util.MalformedMetaDataException if the index name,
	 *				table name or columns are missing from the AgMetaData.
	 */
	public String generateCreateIndexStmt(AgMetaData indexMeta) throws MalformedMetaDataException
	{
		// The index uses the normalized name, while the table name is taken as stored in _Table.
		String indexName = (String)indexMeta.getNameProperty();	//name is normalized
		String tableName = (String)indexMeta.getStringValue("_Table");
		boolean unique = indexMeta.getBooleanValue("_Unique", false);
		Object colNames = indexMeta.getObjectValue("_Columns");
		// Index name, table and columns are required. _Unique is optional and defaults to false.
		if ((null == tableName) || (null == indexName) || (null == colNames))
			throw new MalformedMetaDataException("BAD Index AgMetaData");

		StringBuffer buf = new StringBuffer();
		if (unique)
			buf.append("CREATE UNIQUE INDEX ");
		else
			buf.append("CREATE INDEX ");
		if (m_quoteIdentifiers)
		{
			buf.append("`" + indexName + "`");
		}
		else
			buf.append(indexName);
		buf.append(" ON ");
		if (m_quoteIdentifiers)
		{
			buf.append("`" + tableName + "`");
		}
		else
			buf.append(tableName);
		buf.append(" (");
		generateColumnList(buf, colNames);
		buf.append(")");

		return (buf.toString());
	}

	/**
	 * Generate the statement to drop an index.
	 *
	 * @param indexName The name of the index to be dropped.
	 * @param tableName The name of the table the index is built on.
	 * @return A string that is the SQL syntax statement for dropping an index.
	 */
	public String generateDropIndexStmt(String indexName, String tableName)
	{
		AgoEditBuffer eb = new AgoEditBuffer(64);

		eb.append("DROP INDEX ");
		if (m_quoteIdentifiers)
		{
			eb.append("`" + indexName + "`");
		}
		else
			eb.append(indexName);
		eb.append(" ON ");
		if (m_quoteIdentifiers)
		{
			eb.append("`" + tableName + "`");
		}
		else
			eb.append(tableName);

		return (eb.toString());
	}


	/**
	 * Inform the SQLDDL generator of any options.
	 *
	 *  The following attribute is read (if absent it is assumed to be <i>false</i>):
	 * <ul>
	 * <li>QuoteIdentifiers - if <i>true</i>, identifiers (such as table names, column
	 *		names, etc.) mandate quoting.
	 * </ul>
	 *
	 * @param options The meta data options for generating DDL. May be null.
	 */
	public void setDDLGeneratorOptions(AgMetaData options)
	{
		if (null != options)
		{
			// A null options argument leaves the current setting unchanged, and a missing
			// attribute resets it to false.
			m_quoteIdentifiers = options.getBooleanValue("QuoteIdentifiers", false);
		}
	}

	/**
	 * Returns the quote identifiers option of the DDLGenerator.
	 *
	 * @return <b>true</b> if the identifiers should be quoted,
	 *		    <b>false</b> if it is optional to use quotes.
	 */
	public boolean getQuoteIdentifiers()
	{
		return (m_quoteIdentifiers);
	}

	/**
	 * Returns the "preserves Identifiers Case" option of the DDLGenerator.  This
	 * indicates that the identifiers (such as table names, column names, etc.)
	 * preserve they case they are created with.
	 * If <i>false</i> then use of the identifiers are <i>case indifferent</i>.
	 *
	 * @return <b>true</b> if the identifiers should be case sensitive,
	 *		    <b>false</b> if it is case indifferent.
	 */
	public boolean getPreserveIdentifiersCase()
	{
		return (m_preserveIdentifiersCase);
	}


	//**********************************************************************
	// Utilities

	/**
	 * Generate a Column List as a comma seperated list.  If the passed <i>obj</i>
	 * is of type String[] then turn it into a list.  If the passed <i>obj</i>
	 * is of type String then just use it as is.
	 *
	 * <P>This is a common utility used for generating index clauses, primary key
	 * clauses, foreign key clauses, etc.
	 *
	 * @param buf The StringBuffer to "catenate" the ColumnList to.
	 * @param obj The column name (String) or column names (String[]).
	 *
	 * @return Returns <i>true</i> if the list by <b>obj</b> is the correct type, else
	 *		   <i>false</i>.
	 */
	boolean generateColumnList(StringBuffer buf, Object obj)
	{
		// A String is used as is, and a String[] is joined with ", ", e.g. {"A","B"} gives "A, B".
		// An empty array appends nothing. Any other type appends nothing and returns false.
		boolean status = true;

		if (obj instanceof String)
			buf.append((String)obj);
		else if (obj instanceof String[])
		{
			String filler = kNull;
			String[] cols = (String[])obj;
			for(int i=0; i < cols.length; i++)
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
		return (status);
	}

	/**
	 * Generate a single column definition clause.  Used by other routines.
	 *
	 * @param buf A StringBuffer to which the generated clause is appended.
	 * @param column The column definition.
	 * @param newline If <i>true</i> then emit a '\n'.
	 *
	 * @exception MalformedMetaDataException if there is a problem with the column
	 *				definition.
	 */
	void createColumnClause(StringBuffer buf, AgMetaData column, boolean newline) throws MalformedMetaDataException
	{
		String colname = (String)column.getUnnormalizedNameProperty();
		if (null == colname)
			throw new MalformedMetaDataException("CREATE TABLE : No Column Name specified");

		if (m_quoteIdentifiers)
		{
			buf.append("`" + colname + "`");
		}
		else
			buf.append(colname);
		buf.append(kBlank);	//space in-between

		int width = column.getIntValue("_Width", -1);
		int scale = column.getIntValue("_Scale", -1);

		String typeStr = column.getStringValue("_ColType", null);
		if (null != typeStr)
		{
			// For certain types, need to adjust these
			//
			if (typeStr.equalsIgnoreCase("uuid"))
			{
				// Access does not have a Type for "UUID".  Map to CHAR(32)
				typeStr = "CHAR";
				// Access has no UUID type, so the column becomes CHAR(32).
				width = 32;
				scale = 0;
				// The uuid mapping is written back into the column metadata, so later readers of
				// this column see _Width 32 and no _Scale, not the original values.
				column.setProperty("_Width", new Integer(width));
				column.deleteProperty("_Scale"); 
			}
		}
		if (null == typeStr)
		{
			StringBuffer tmp = new StringBuffer();
			tmp.append("CREATE TABLE : No Type for ");
			tmp.append(colname);
			throw new MalformedMetaDataException(tmp.toString());
		}

		// The type name is turned into an int constant that, together with width, scale and the
		// auto-increment flag, produces the type clause.
		int sqlType = Access.getJavaSQLTypeIntConstant(typeStr);

		boolean autoInc = column.getBooleanValue("_AutoInc", false);

		try
		{
			// A type the type clause cannot handle is reported to callers as malformed metadata.
			Access.generateColumnTypeClause(buf, sqlType, width, scale, autoInc);
		}
		catch (TypeNotSupportedException x)
		{
			throw new MalformedMetaDataException(x.toString());
		}

		// The order is column name, type, optional NOT NULL, then an optional named UNIQUE
		// constraint.
		boolean notNull = column.getBooleanValue("_NotNull", false);
		if (notNull)
			buf.append(" NOT NULL");

		boolean unique = column.getBooleanValue("_Unique", false);
		if (unique)
		{
			StringBuffer tmp = new StringBuffer();
			// The unique constraint is named after the column with "_uq", e.g. Id gives Id_uq.
			tmp.append(colname);
			tmp.append("_uq");
			String uName = tmp.toString();
			buf.append(" CONSTRAINT ");
			if (m_quoteIdentifiers)
			{
				buf.append("`" + uName + "`");
			}
			else
				buf.append(uName);
			buf.append(" UNIQUE");
		}

		if (newline)
			buf.append('\n');
	}


	/**
	 * Generate the Column definition section of the CREATE TABLE clause.
	 *
	 * @param buf The clause being built up.
	 * @param tableMeta The AgMetaData containing the Column definition meta data.
	 *
	 * @exception com.syrorio.rt.util.MalformedMetaDataException if there
	 *				is a problem with the column meta data.
	 * @see com.syrorio.rt.util.MalformedMetaDataException
	 * @see com.syrorio.rt.util.AgMetaData
	 */
	public void generateColumnDefs(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException
	{
		// The first column is indented by two blanks and each later one starts with ", ", so every
		// column after the first begins a line with its comma.
		String filler = kBlanks;
		for(AgMetaData column = tableMeta.getFirstChild(); null != column; column = column.getNextMetaData())
		{
			String type = (String)column.getType();
			if ((null != type) && type.equals("COLUMN"))
			{
				buf.append(filler);
				// Each column definition ends its own line.
				createColumnClause(buf, column, true);
				filler = kCommaSpace;
			}   //if column
		} //for each column meta data annotator
		// Follows the column list with an empty line.
		buf.append('\n');
	}

	public void generatePrimaryKeyDef(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException
	{
		// Only the first primary key definition of the table is used
		//
		for(AgMetaData key = tableMeta.getFirstChild(); null != key; key = key.getNextMetaData())
		{
			String type = key.getType();
			if ((null != type) && type.equals("PRIMARYKEY"))
			{
				String name = (String)key.getNameProperty();
				if (null == name)
				{
					//Make one up
					StringBuffer tmp = new StringBuffer();
					tmp.append((String)tableMeta.getNameProperty());	//table name
					tmp.append("PKey");
					name = tmp.toString();
					// The made-up name, the table name followed by "PKey" (e.g. Orders gives
					// OrdersPKey), is stored back under "Name" in the key metadata.
					key.setValue("Name", name);
				}
				// The leading ", " separates this clause from the last column definition, e.g. ",
				// CONSTRAINT OrdersPKey PRIMARY KEY ( Id )".
				String pkeyClause = ", CONSTRAINT " + name + " PRIMARY KEY ( ";
				buf.append(pkeyClause);

				Object columns = key.getObjectValue("_Columns");
				if (null == columns)
					throw new MalformedMetaDataException("No Columns specified for Primary Key Definition");
				generateColumnList(buf, columns);

				buf.append(" )\n");

				break;
			}  //if key
		} //for
	}


	/**
	 * Generate a single foreign key clause (which is part of the CREATE TABLE clause).
	 *
	 * @param buf A StringBuffer wherein to place the generated CLAUSE.
	 * @param table The name of the table being CREATED.
	 * @param pKeyMeta The AgMetaData describing the primary key column(s).
	 * @param fKeyMeta The AgMetaData describing the foreign key.
	 * @param newline If <i>true</i> then emit a '\n'.
	 *
	 */
	public void generateForeignKeyClause(StringBuffer buf, String table, AgMetaData pKeyMeta, AgMetaData fKeyMeta, boolean newline) throws MalformedMetaDataException
	{
		String name = fKeyMeta.getNameProperty();	//normalized name
		if (null == name)
		{
			//make one up
			StringBuffer tmp = new StringBuffer();
			tmp.append(table);
			tmp.append("FKey");
			if (m_fKeyCount > 0)
				tmp.append(m_fKeyCount);
			m_fKeyCount++;
			name = tmp.toString();
			// Made-up names are the table name followed by "FKey" (e.g. OrdersFKey) and are stored
			// back under "Name". Later made-up names get a number appended so they stay distinct.
			fKeyMeta.setValue("Name", name);
		}
		String fkClause = "CONSTRAINT ";
		buf.append(fkClause);
		if (m_quoteIdentifiers)
		{
			buf.append("`" + name + "`");
		}
		else
			buf.append(name);
		buf.append(" FOREIGN KEY ( ");

		//generate the source columns, if the source column list is missing
		//then the primary key columns are used
		//
		Object columns = fKeyMeta.getObjectValue("_Columns");
		// Without _Columns, the foreign key takes its source columns from the table's primary key.
		// This requires both a primary key and its _Columns.
		if (null == columns)
		{
			if (null == pKeyMeta)
				throw new MalformedMetaDataException("Bad Foreign Key Definition : No Primary Key Defined on Table");
			columns = pKeyMeta.getObjectValue("_Columns");
			if (null == columns)
				throw new MalformedMetaDataException("Bad Foreign Key Definition : No Columns specified in Primary Key");
		}
		generateColumnList(buf, columns);

		String foreignTable = fKeyMeta.getStringValue("_RefTable", null);
		if (null == foreignTable)
			throw new MalformedMetaDataException("Bad Foreign Key Definition : No Referenced Table specified");

		// The referenced table is checked before anything past the source column list is appended.
		// If the check fails, buf holds a partial clause when the exception leaves.
		buf.append(" )\n    REFERENCES ");

		buf.append(foreignTable);

		columns = fKeyMeta.getObjectValue("_RefCols");
		if (null == columns)
			throw new MalformedMetaDataException("Bad Foreign Key Definition : No Referenced Table columns specified");

		buf.append(" ( ");
		generateColumnList(buf, columns);
		buf.append(" )");

		if (newline)
			buf.append('\n');
	}

	/**
	 * Generate the Foreign Key Definition(s) clause.
	 *
	 * @param buf The clause being built up.
	 * @param tableMeta The AgMetaData containing the Foreign Key definition meta data.
	 *
	 * @exception com.syrorio.rt.util.MalformedMetaDataException
	 *				if there is a problem with the meta data describing the table,
	 *				columns, etc.
	 * @see com.syrorio.rt.util.MalformedMetaDataException
	 * @see com.syrorio.rt.util.AgMetaData
	 */
	public void generateForeignKeyDefs(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException
	{
		//First spin through looking for the Primary Key as that may be
		//the default when the source columns on the Foreign Key are not specified
		//
		AgMetaData pKeyMeta = null;
		for (pKeyMeta = tableMeta.getFirstChild(); null != pKeyMeta; pKeyMeta = pKeyMeta.getNextMetaData())
		{
			String type = (String)pKeyMeta.getType();
			if ((null != type) && type.equals("PRIMARYKEY"))
				break;
		}

		String table = (String)tableMeta.getNameProperty();
		for(AgMetaData fKeyMeta = tableMeta.getFirstChild(); null != fKeyMeta; fKeyMeta = fKeyMeta.getNextMetaData())
		{
			String type = fKeyMeta.getType();
			if ((null != type) && type.equals("FOREIGNKEY"))
			{
				// Each foreign key clause starts with ", " because it always follows the column
				// definitions or the primary key clause.
				String filler = ", ";
				buf.append(filler);
				generateForeignKeyClause(buf, table, pKeyMeta, fKeyMeta, true);
			}  //if foreign key
		} //for each foreign key meta data annotator
	}


	//**********************************************************************
	//Support for alter table statements are in this section.

	/**
	 * Generate the "DROP COLUMN <name>" statement.
	 *
	 * @param table The table to have the column dropped from.
	 * @param column The column to drop.
	 *
	 * @return The "DROP COLUMN <name>" statement text.
	 */
	public String generateDropColumnStmt(String table, String column)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" DROP COLUMN ");
		buf.append(column);
		return (buf.toString());
	}

	/**
	 * Generate the "DROP CONSTRAINT <name>" statement, used to drop a
	 * foreign key.
	 *
	 * @param table The table to have the foreign key dropped from.
	 * @param fKey The foreign key to drop.
	 *
	 * @return The "DROP CONSTRAINT <name>" statement text.
	 */
	public String generateDropForeignKeyStmt(String table, String fKey)
	{
		StringBuffer buf = new StringBuffer();

		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" DROP CONSTRAINT ");
		buf.append(fKey);
		return (buf.toString());
	}

	/**
	 * Generate the "ADD COLUMN <name>" statement.
	 *
	 * @param table The table to have the column added to.
	 * @param column The column name to create.
	 * @param colMeta Metadata describing the characteristics of the column to add.
	 *
	 * @return The "ADD COLUMN <name> <definition>" statement text.
	 *
	 * @exception MalformedMetaDataException if there is a problem with the column
	 *				metadata.
	 */
	public String generateAddColumnStmt(String table, String column, AgMetaData colMeta) throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(table);
		buf.append(" ADD COLUMN ");
		// No newline, since the clause ends a single statement.
		createColumnClause(buf, colMeta, false);
		return (buf.toString());
	}


	/**
	 * Generate the "ADD CONSTRAINT <name> FOREIGN KEY ..." statement.
	 *
	 * <P>Note the handling of the source Foreign Key column(s) when unspecified.
	 *
	 * @param table The table name used when making up a foreign key name.
	 * @param dbTable The table to have the foreign key added to.
	 * @param pKeyMeta The metadata of the table's primary key. May be null.
	 * @param fKeyMeta The metadata of the foreign key to add.
	 *
	 * @return The "ADD CONSTRAINT <name> FOREIGN KEY ..." statement text.
	 *
	 * @exception MalformedMetaDataException if there is a problem with the foreign key
	 *				metadata.
	 */
	String generateAddForeignKeyStmt(String table, String dbTable, AgMetaData pKeyMeta, AgMetaData fKeyMeta) throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ALTER TABLE ");
		buf.append(dbTable);
		buf.append(" ADD ");
		// The clause starts with "CONSTRAINT", so the statement reads "ALTER TABLE t ADD
		// CONSTRAINT name FOREIGN KEY ...".
		generateForeignKeyClause(buf, table, pKeyMeta, fKeyMeta, false);
		return (buf.toString());
	}

	//*******************************************************************


	private static void dp(String s)
	{
		System.out.println(s);
	}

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
		int len = args.length;
		for (int i=0; i < len; i++)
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
				// Options that take a value consume the next argument. A missing value ends with
				// ArrayIndexOutOfBoundsException.
				g_createMeta = args[++i];
				dp("-c=" + g_createMeta);
			}
			else if (args[i].equals("-a"))
			{
				g_alterMeta = args[++i];
				dp("-a=" + g_alterMeta);
			}
			else if (args[i].equals("-d"))
			{
				g_dbname = args[++i];
				dp("-d=" + g_dbname);
			}
			else if (args[i].equals("-L"))
			{
				g_jdbcURL = args[++i];
				dp("-L=" + g_jdbcURL);
			}
			else if (args[i].equals("-D"))
			{
				g_jdbcDriver = args[++i];
				dp("-D=" + g_jdbcDriver);
			}
			else if (args[i].equals("-U"))
			{
				g_user = args[++i];
				dp("-U=" + g_user);
			}
			else if (args[i].equals("-P"))
			{
				g_pwd = args[++i];
				// The password is not echoed.
				dp("-P=********");
			}
			else if (args[i].equals("-?"))
			{
				usage();
				System.exit(0);
			}
		} //for
		if (null == g_jdbcDriver)
		{
			dp("** Must specify JDBC Driver");
			System.exit(100);
		}
		if (g_do)
		{
			if (null == g_jdbcURL)
			{
				if (null == g_dbname)
				{
					dp("** Must specify Database name or JDBC specific connection URL");
					usage();
					System.exit(101);
				}
				// Without an explicit URL, executing requires a database name, which is turned
				// into an ODBC URL, e.g. -d Sales gives jdbc:odbc:Sales.
				g_jdbcURL = "jdbc:odbc:" + g_dbname;
			}
		}
	}

	static int execute(Connection conn, String sql) throws SQLException
	{
		int status = 0;

		Statement stmt = conn.createStatement();
		try
		{
			// Returns the update count reported by the driver.
			status = stmt.executeUpdate(sql);
		}
		finally
		{
			stmt.close();
		}

		return (status);
	}

	static void executeAll(Connection conn, String[] sqls) throws SQLException
	{
		for (int i = 0; null != sqls && i < sqls.length; i++)
		{
			if (g_verbose)
				dp(sqls[i]);
			if (g_do)
				execute(conn, sqls[i]);
		}
	}

	public static void main(String[] args)
	{
		Connection conn = null;

		parseArgs(args);

		try
		{
			// A connection is opened only with -e, and otherwise statements are just generated.
			if (g_do)
			{
				// Loading the driver class lets DriverManager find it for the URL below.
				Class.forName(g_jdbcDriver).newInstance();
				conn = DriverManager.getConnection(g_jdbcURL, g_user, g_pwd);
			}

			SqlDDLGenerator gen = new SqlDDLGenerator();
			if (null != g_createMeta)
			{
				AgMetaData meta = MetaDataParser.fromFileNE(g_createMeta);

				//Get the outer type, if it is "DATABASE", then create ALL the tables, else
				//just create the one TABLE being described
				String type = meta.getType();
				// A DATABASE file creates every TABLE child and ignores other child types. A TABLE
				// file creates just that table.
				if (type.equals("DATABASE"))
				{
					for(AgMetaData table = meta.getFirstChild(); null != table; table = table.getNextMetaData())
					{
						dp("*** META : " + table.getNameProperty());	//name is normalized
						type = table.getType();	//is TABLE? or a PROCEDURE?
						if (type.equals("TABLE"))
						{
							// No connection is passed to the generator, and only the execution
							// step uses conn.
							String sql = gen.generateCreateStmt(table, null);
							if (g_verbose)
								dp(sql);
							if (g_do)
							{
								execute(conn, sql);
							}
						}
					}
				}
				else if (type.equals("TABLE"))
				{
					String sql = gen.generateCreateStmt(meta, null);
					if (g_verbose)
						dp(sql);
					if (g_do)
					{
						execute(conn, sql);
					}
				}
				else
					dp("** BAD AgMetaData submitted for CREATION");
			}
			if (null != g_alterMeta)
			{
				AgMetaData meta = MetaDataParser.fromFileNE(g_alterMeta);
				Vector errorMsgs = new Vector();

				//Get the outer type, if it is "DATABASE", then modify ALL the tables, else
				//just modify the one TABLE being described
				String type = meta.getType();
				if (type.equals("DATABASE"))
				{
					for(AgMetaData table = meta.getFirstChild(); null != table; table = table.getNextMetaData())
					{
						type = table.getType();	//is TABLE? or a PROCEDURE?
						if (type.equals("TABLE"))
						{
							executeAll(conn, gen.generateAlterStmts(table, errorMsgs, null));
						}
					}
				}
				else if (type.equals("TABLE"))
				{
					executeAll(conn, gen.generateAlterStmts(meta, errorMsgs, null));
				}
				else
					dp("** BAD AgMetaData submitted for ALTERATION");
				for (int i = 0; i < errorMsgs.size(); i++)
					dp("** " + errorMsgs.elementAt(i));
			}
		}
		catch (Exception x)
		{
			// Any failure, including malformed metadata or SQL errors, ends processing with just
			// this message.
			dp("** Exception - " + x.toString());
		}
		finally
		{
			if (null != conn)
			{
				try
				{
					conn.close();
				}
				catch (SQLException x)
				{
					dp("** Exception - " + x.toString());
				}
			}
		}
	}

}	//end class SqlDDLGenerator
