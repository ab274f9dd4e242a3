/*
 * Builds DB2 DDL text from a table metadata tree. generateCreateStmt checks the table node, marks
 * primary-key columns NOT NULL, then writes the column, primary-key, foreign-key and tablespace
 * clauses into one StringBuffer. generateAlterStmts walks the table's children and turns each
 * child's State value into an ADD COLUMN, ADD foreign key or DROP CONSTRAINT statement, recording
 * errors per child instead of stopping. Children are always visited in
 * getFirstChild/getNextMetaData order, so the output follows metadata order. createColumnClause is
 * shared by CREATE and ALTER ADD, and both paths may write values back into the caller's metadata.
 */
package com.syrorio.srv.sql.IBM.DB2;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.sql.AgSqlDDLGenerator;
import com.syrorio.srv.sql.DBSQLTypes;
import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Connection;
import java.sql.Types;
import java.util.Vector;

/**
 * Generates ANSI SQL CREATE and ALTER TABLE DDL Statements based on table
 * meta data for IBM's DB2 Database.
 */
public class SqlDDLGenerator extends AgSqlDDLGenerator
{
	/**
	 * Generates a CREATE TABLE statement.
	 * 
	 * @param       tableMeta        - Table meta data.
	 * @param                dbConn                - Database Connection for volatile SQL
	 * 
	 * @return a CREATE TABLE Statement.
	 */
	public String generateCreateStmt( AgMetaData tableMeta, Connection dbConn )
		throws MalformedMetaDataException
	{
		// Rejects non-table metadata before any name or child is read; an exception here aborts
		// the whole statement.
		if( !DBMDUtil.isTableMeta( tableMeta ) )
			throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE.");

		String table = tableMeta.getUnnormalizedNameProperty();

		if( null == table )
			throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because NO TABLE NAME was specified.");

		// Must run before generateColumnDefs, because createColumnClause reads _NotNull; the
		// change is written into the caller's metadata and stays there after the call.
		setPKeyColumnsToNotNull( tableMeta );

		StringBuffer buf = new StringBuffer();

		buf.append( "CREATE TABLE " );
		genTableIdentifier( buf, table );
		buf.append( " ( " );

		// Clause order matters: the primary-key and foreign-key builders each start with ", ", so
		// they are written after the column list inside the same parentheses.
		generateColumnDefs( buf, tableMeta );
		generatePrimaryKeyDef( buf, tableMeta );
		generateForeignKeyDefs( buf, tableMeta );

		buf.append( ") " );
		// The tablespace goes after the closing parenthesis; nothing is added when _TableSpace is
		// absent.
		generateTableSpace( buf, tableMeta );

		return buf.toString();
	}

	/**
	 * Generates an ALTER TABLE statement.
	 * 
	 * @param       tableMeta        - Table meta data.
	 * @param       errorMsgs        - used to pass back any processing error messages
	 * @param                dbConn                - Database Connection for volatile SQL
	 * 
	 * @return an Array of ALTER TABLE Statements.
	 */
	public String[] generateAlterStmts( AgMetaData tableMeta, Vector errorMsgs, Connection dbConn )
		throws MalformedMetaDataException
	{
		if( !DBMDUtil.isTableMeta( tableMeta ) )
			throw new MalformedMetaDataException("ALTER TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE.");

		String table = tableMeta.getUnnormalizedNameProperty();

		if( null == table )
			throw new MalformedMetaDataException("ALTER TABLE : Failed to generate statement because NO TABLE NAME was specified.");

		StringBuffer buf = new StringBuffer();
		Vector stmts	= new Vector();

		AgMetaData primaryKey = tableMeta.getFirstChild();

		/* Find the PRIMARYKEY node, if any */
		while( null != primaryKey && !DBMDUtil.isPrimaryKeyMeta(primaryKey) )
			primaryKey = primaryKey.getNextMetaData();

		AgMetaData meta = tableMeta.getFirstChild();

		// Each child is handled on its own: a MalformedMetaDataException from one child is
		// recorded and the loop moves on, so one bad child does not stop the others.
		while( null != meta )
		{
			try
			{
				String sql		= null;
				int	state		= -1;

				// State codes as used below: -1 (absent) skips the child, 1 adds, 2 drops and 3 is
				// rejected; any other value produces no statement.
				state = meta.getIntValue("State", -1);

				if( -1 == state )
				{
					// Ex : STATE doesn't exist.
				}
				else
				{
					if( 3 == state )
					{
						throw new MalformedMetaDataException("ALTER TABLE : modification of existing columns is not supported at this time.");
					}
					else
					{
						String name		= meta.getUnnormalizedNameProperty();
						String type		= meta.getType();

						if( 1 == state )
						{
							// A state-1 node that is neither a column nor a foreign key, such as a
							// primary key, leaves sql null and is skipped without an error.
							if( DBMDUtil.isColumnType( type ) )
								sql = generateAddColumnStmt( table, name, meta );
							else if( DBMDUtil.isForeignKeyType( type ) )
								sql = generateAddForeignKeyStmt( table, meta );
						}
						else if( 2 == state )
						{
							// Dropping a column is reported as an error, while dropping a foreign
							// or primary key becomes DROP CONSTRAINT using the node's unnormalized
							// name.
							if( DBMDUtil.isColumnType( type ) )
								throw new MalformedMetaDataException("ALTER TABLE : deletion of columns is not supported by this database platform.");
							else if( DBMDUtil.isForeignKeyType( type ) || DBMDUtil.isPrimaryKeyType(type) )
								sql = generateDropConstraintStmt( table, name );
						}

						if( null != sql )
							stmts.addElement( sql );
					}
				}
			}
			catch (MalformedMetaDataException x)
			{
				// With a null errorMsgs, failures are discarded and the result holds only the
				// statements that succeeded.
				if( null != errorMsgs )
					errorMsgs.addElement( x.getMessage() );
			}

			meta = meta.getNextMetaData();
		}

		// Example: on table T, children [column A state 1, column B state 3, foreign key F state
		// 2] give two statements (ADD for A, DROP CONSTRAINT F) and one error message for B.
		return VectorMisc.toStringArray( stmts );
	}

	/**
	 * Generates an ALTER TABLE statement for adding a column.
	 * 
	 * @param       table                - table name.
	 * @param       column                - column name to add.
	 * @param       colMeta          - Column meta data.
	 * 
	 * @return an ALTER TABLE Statement.
	 */
	public String generateAddColumnStmt( String table, String column, AgMetaData colMeta )
		throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();

		genAlterPreamble( buf, table );
		buf.append(" ADD ");
		// Passes false so no newline is added; this uses the same clause builder as CREATE,
		// including the auto-increment rewrite of DefValue.
		createColumnClause( buf, colMeta, false );

		return buf.toString();
	}

	/**
	 * Generates an ALTER TABLE statement for adding a foreign key.
	 * 
	 * @param       table - table name.
	 * @param       foreignkey - ForeignKey meta data.
	 * 
	 * @return an ALTER TABLE Statement.
	 */
	public String generateAddForeignKeyStmt( String table, AgMetaData foreignkey )
		throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();

		genAlterPreamble( buf, table );
		buf.append(" ADD ");

		// The constraint name, key columns, REFERENCES and ON UPDATE/DELETE parts come from the
		// builder that CREATE TABLE also uses.
		generateForeignKeyStmt( buf, foreignkey, false );

		return buf.toString();
	}

	/**
	 * Generates an ALTER TABLE statement for dropping a constraint.
	 * 
	 * @param       table - table name.
	 * @param       constraint - constraint name to drop.
	 * 
	 * @return an ALTER TABLE Statement.
	 */
	private String generateDropConstraintStmt( String table, String constraint )
	{
		StringBuffer buf = new StringBuffer();

		genAlterPreamble( buf, table );
		buf.append(" DROP CONSTRAINT ");
		genIdentifierString( buf, constraint );

		return buf.toString();
	}

	/**
	 * Sets all columns within a PRIMARY key to NOT NULL
	 */
	void setPKeyColumnsToNotNull( AgMetaData table )
	{
		AgMetaData pKey;
		Object o;

		// Uses only the first PRIMARYKEY child. _Columns may be a single String or a String[], and
		// both are handled below; with no key or no columns nothing changes.
		if( null != (pKey = table.findChild( "PRIMARYKEY", null, null )) &&
			null != (o = pKey.getObjectValue("_Columns")) )
		{
			AgMetaData m;
			String[] colnames;

			if( o instanceof String )
			{
				String colname = (String) o;

				// Names are matched case-insensitively; a listed name with no matching COLUMN
				// child is skipped.
				if( null != (m = table.findChildIgnoreCase("COLUMN", "Name", colname)) )
					m.setValue("_NotNull", Misc.ONE);
			}
			else
			{
				// Any non-String value is cast to String[], so another type raises
				// ClassCastException.
				colnames = (String[]) o;

				int i;

				for( i = 0; i < colnames.length; i++ )
				{
					if( null != (m = table.findChildIgnoreCase("COLUMN", "Name", colnames[i])) )
						m.setValue("_NotNull", Misc.ONE);
				}
			}
		}
	}

	/**
	 * Appends one column definition in a fixed order: identifier, DB2 type string, then NOT NULL,
	 * UNIQUE and WITH DEFAULT when they apply. Returns true on every path that does not throw.
	 */
	boolean createColumnClause( StringBuffer buf, AgMetaData column, boolean newline )
		throws MalformedMetaDataException
	{
		// _AutoInc is read both as an int and as a boolean, so either form turns on auto-increment
		// handling.
		int		autoInc				= column.getIntValue("_AutoInc",-1);
		boolean	boolInc				= column.getBooleanValue("_AutoInc",false);
		String 	colname				= column.getUnnormalizedNameProperty();

		if( null == colname )
			throw new MalformedMetaDataException("Failed to generate statement because column was specified with NO NAME.");

		String 	type					= DBSQLTypes.getNormalizedSQLType( column );
	
		if( null == type )
			throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because a column was specified with NO TYPE.");

		genColumnIdentifier( buf, colname );
		buf.append( " " );

		int		sqlType			= SQLInfo.getJavaSQLTypeFromSQLString( type );
		String	defVal		= column.getStringValue("DefValue",null);
		int		notNull		= column.getIntValue("_NotNull",-1);

		// Because && binds tighter than ||, this is (autoInc > 0) or boolInc; for example,
		// _AutoInc=2 or a true boolean both enter.
		if( (autoInc != -1) && (autoInc > 0) || boolInc )
		{
			if( sqlType != Types.INTEGER )
				throw new MalformedMetaDataException("Auto-incrementing columns must be type INTEGER");

			// Auto-increment forces a default of 0 and forces NOT NULL. A different given default,
			// such as "5", becomes "0" in both the clause and the column node; a missing default
			// becomes "0" only in the clause.
			if( null == defVal )
				defVal = "0";
			else if( !defVal.equals("0") )
			{
				defVal = "0";
				column.setProperty("DefValue", defVal);
			}
			
			notNull = 1;
		}
		
		// Width and scale are passed to DB2.getTypeString; scale is -1 when _Scale is absent.
		int width = DBSQLTypes.getNormalizedSQLWidth( column );
		int scale = column.getIntValue("_Scale",-1);

		try
		{
			String typeStr = DB2.getTypeString( sqlType, width, scale );
			buf.append( typeStr );
		}
		catch( TypeNotSupportedException x )
		{
			// An unsupported type is rethrown as MalformedMetaDataException, so callers handle a
			// single exception type and generateAlterStmts records it per child.
			throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement due to unknown data type. "+x.getMessage());
		}

		if( 1 == notNull )
			buf.append(" NOT NULL");
		
		int	unique = column.getIntValue("_Unique",-1);

		if( 1 == unique )
			buf.append(" UNIQUE");

		// WITH DEFAULT is written whenever a default exists, including the forced "0" for
		// auto-increment columns.
		if( null != defVal )
		{
			buf.append(" WITH DEFAULT ");

			genDefaultValue( buf, defVal, sqlType );
		}

		if( newline )
			buf.append( s_newline );

		return true;
	}

	public void generateColumnDefs( StringBuffer buf, AgMetaData tableMeta )
		throws MalformedMetaDataException
	{
		// s_blanks goes before the first column and s_comma before each later one; non-column
		// children leave the separator unchanged.
		String filler = s_blanks;

		AgMetaData column = tableMeta.getFirstChild();

		while( null != column )
		{
			if( DBMDUtil.isColumnMeta(column) )
			{
				buf.append( filler );

				createColumnClause( buf, column, false );

				filler = s_comma;
			}

			column = column.getNextMetaData();
		}

		buf.append(" ");
	}

	/**
	 * Only the first primary-key child is written, since the method returns right after it. A key
	 * without _Columns is an error, not skipped.
	 */
	public void generatePrimaryKeyDef( StringBuffer buf, AgMetaData tableMeta )
		throws MalformedMetaDataException
	{
		AgMetaData key = tableMeta.getFirstChild();

		while( null != key )
		{
			if( DBMDUtil.isPrimaryKeyMeta( key ) )
			{
				buf.append(", PRIMARY KEY ( ");

				Object columns = key.getObjectValue( "_Columns" );

				if( null == columns )
					throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Primary Key has no columns.");

				generateColumnList( buf, columns );

				buf.append(" ) ");
				return;
			}

			key = key.getNextMetaData();
		}
	}

	public void generateForeignKeyStmt( StringBuffer buf, AgMetaData foreignkey, boolean newline )
		throws MalformedMetaDataException
	{
		int action;

		// _RefTable is required and cast to String. _Columns and _RefCols are optional, and their
		// parenthesized lists are left out when absent.
		String foreignTable = (String) foreignkey.getObjectValue( "_RefTable" );

		if( null == foreignTable )
			throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Foreign Key did not define referenced table.");

		String name = foreignkey.getNameProperty();

		// A CONSTRAINT clause is written only when the node has a name.
		if( null != name )
		{
			buf.append("CONSTRAINT ");
			genIdentifierString( buf, name );
		}

		buf.append(" FOREIGN KEY ");

		Object columns = foreignkey.getObjectValue( "_Columns" );

		if( null != columns )
		{
			buf.append(" ( ");
			generateColumnList( buf, columns );
			buf.append( ")" );
		}

		buf.append("    REFERENCES ");

		genTableIdentifier( buf, foreignTable );

		Object refCols = foreignkey.getObjectValue( "_RefCols" );

		if( null != refCols )
		{
			buf.append( " (" );
			generateColumnList( buf, refCols );
			buf.append( " )" );
		}

		// Update and delete rules are read as ints, -1 when absent, and passed with the node to
		// the action builders.
		action = foreignkey.getIntValue( "_UpdateRule", -1 );
		generateOnUpdateAction( buf, foreignkey, action );

		action = foreignkey.getIntValue( "_DeleteRule", -1 );
		generateOnDeleteAction( buf, foreignkey, action );

		if( newline )
			buf.append( "\n" );
	}

	public void generateForeignKeyDefs( StringBuffer buf, AgMetaData tableMeta )
		throws MalformedMetaDataException
	{
		AgMetaData meta = tableMeta.getFirstChild();

		while( null != meta )
		{
			// Each foreign-key child adds ", " and its clause, placing it after the column and
			// primary-key clauses.
			if( DBMDUtil.isForeignKeyMeta( meta ) )
			{
				buf.append(", ");
				generateForeignKeyStmt(buf, meta, false);
			}

			meta = meta.getNextMetaData();
		}
	}

	public void generateTableSpace( StringBuffer buf, AgMetaData tableMeta )
		throws MalformedMetaDataException
	{
		String tableSpace = tableMeta.getStringValue("_TableSpace", null );

		if( null != tableSpace )
		{
			buf.append(" IN ");
			// The tablespace name is appended as given, without genTableIdentifier.
			buf.append( tableSpace );
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////// Test Harness for standalone testing ///////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static String		g_file		= null;			// input file
	/**
	 * Both -a and -c may be set, and main then runs CREATE before ALTER.
	 */
	private static boolean		g_alter		= false;		// build alter table statement
	private static boolean		g_create	= false;		// build create table statement

	static void parseArgs(String[] args)
	{
		// Flag switches are tested with hasSwitch and -f is read with getSwitchString, matching
		// the two option strings.
		AgoCmdLine	cmdline = AgoCmdLine.getCmdLine(args, "?ac", "f");
		String		str;

		if (cmdline.hasSwitch('a'))
		{
			g_alter = true;
			dp("-a=true");
		}

		if (cmdline.hasSwitch('c'))
		{
			g_create = true;
			dp("-c=true");
		}

		if( null != (str = cmdline.getSwitchString('f')) )
		{
			g_file = str;
			dp("-f="+g_file);
		}

		// Help is checked after the other switches and exits with status 1 before the file check.
		if (cmdline.hasSwitch('?'))
		{
			dp("Usage : {-?|-a|-c|-f < file>}\n"+
				"\t-a         - generate ALTER table statement\n"+
				"\t-c         - generate CREATE table statement\n"+
				"\t-f < file>  - meta data source file\n"+
				"\t-?         - print this message\n");
			System.exit(1);
		}

		// -f is required; without it the program exits with status 1.
		if( null == g_file )
		{
			dp("** Must meta data file");
			System.exit(1);
		}
	}

	public static void main(String[] args)
	{
		parseArgs(args);

		SqlDDLGenerator ddl = new SqlDDLGenerator();
		AgMetaData meta = MetaDataParser.fromFileNE( g_file );

		try
		{
			if( g_create )
			{
				// A null connection is passed; neither generator method shown reads dbConn.
				String sql = ddl.generateCreateStmt( meta, null );
				dp( "Generated Create Statement:\n"+sql );
			}

			if( g_alter )
			{
				Vector errorMsgs	= new Vector();
				String[] sqls		= ddl.generateAlterStmts( meta, errorMsgs, null );

				dp("Generated Alter Statement:\n");

				if( null != sqls )
				{
					int i;

					// Statements are printed numbered from 0 in the order generateAlterStmts
					// produced them.
					for( i = 0; i < sqls.length; i++ )
						dp( i+".\t"+sqls[i] );
				}
			}
		}
		catch (Exception x)
		{
			// Any exception from either generator is printed with its class name and message.
			dp( "Exception : "+x.getClass().getName()+" : "+x.getMessage() );
		}
	}
}
