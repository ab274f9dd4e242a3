package com.syrorio.srv.sql.Microsoft.SQLServer;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoEditBuffer;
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
 *	This class generates DDL Statements for SQL Server.
 *
 */
public class  SqlDDLGenerator extends AgSqlDDLGenerator
{
	//-----------------------------------------------------------------
	// PUBLIC INTERFACE
	//-----------------------------------------------------------------

	/**
	 *	Generate CREATE TABLE stmt.
	 *
	 *	@param table table meta data
	 *	@param dbConn current database connection
	 *	@return CREATE TABLE statement
	 *	@throws MalformedMetaDataException if cannot generate statement from table meta data
	 */
	public String generateCreateStmt( AgMetaData table, Connection dbConn )
		throws MalformedMetaDataException
	{
		// Rejects anything that is not table meta data before any text is built, so a caller never
		// receives a partial statement from this check.
		if ( !(DBMDUtil.isTableMeta(table)) )
			throw new MalformedMetaDataException (
				"CREATE TABLE : Failed to generate statement because Table "+
				"AgMetaData was not of type /TABLE." );

		String tablename = table.getUnnormalizedNameProperty();
		if ( null == tablename )
			throw new MalformedMetaDataException (
				"CREATE TABLE : Failed to generate statement because "+
				"NO TABLE NAME was specified." );

		// Must run before generateColumnDefs, because createColumnClause reads _NotNull and this
		// call sets it on every primary key column. It changes the caller's meta data in place.
		setPKeyColumnsToNotNull( table );

		//--- generate clause
		//	CREATE TABLE tablename
		//	(
		//	... Column Defs ... ,
		//	... Primary Key Def
		//	... Foreign Key Defs
		//	)
		//---------------------
		StringBuffer buf = new StringBuffer();

		//---- generate create table preamble
		buf.append( "CREATE TABLE " );
		genTableIdentifier( buf, tablename );
		buf.append( "\n(\n" );

		//---- generate columns
		generateColumnDefs( buf, table );

		//---- generate primary key
		generatePrimaryKeyDef( buf, table );

		//---- generate foreign keys
		generateForeignKeyDefs( buf, table );

		//---- end create table clause
		buf.append( ")\n" );

		// The result has the form "CREATE TABLE name\n(\n", then the column lines, then an
		// optional ", PRIMARY KEY ( ... )\n", then one ", CONSTRAINT ...\n" line per foreign key,
		// then ")\n".
		return( buf.toString() );
	}

	/**
	 *	Generate ALTER TABLE stmt(s).
	 *
	 *	@param table table meta data
	 *	@param errorMsgs vector for storing error messages
	 *	@param dbConn current database connection
	 *	@return ALTER TABLE statement(s)
	 *	@throws MalformedMetaDataException if cannot generate statement from table meta data
	 */
	public String[] generateAlterStmts( AgMetaData table, Vector errorMsgs, Connection dbConn )
		throws MalformedMetaDataException
	{
		if ( !(DBMDUtil.isTableMeta(table)) )
			throw new MalformedMetaDataException (
				"ALTER TABLE : Failed to generate statement because Table "+
				"AgMetaData was not of type /TABLE." );

		String tablename = table.getUnnormalizedNameProperty();
		if ( null == tablename )
			throw new MalformedMetaDataException (
				"ALTER TABLE : Failed to generate statement because "+
				"NO TABLE NAME was specified." );

		StringBuffer buf = new StringBuffer();
		Vector stmts = new Vector();

		//-------------------------------------------
		// ALTER TABLE tablename ADD COLUMN ...
		// ALTER TABLE tablename DROP CONSTRAINT ...
		// ALTER TABLE tablename ADD CONSTRAINT ...
		//-------------------------------------------
		for ( AgMetaData primarykey = table.getFirstChild();
			( null!=primarykey && !(DBMDUtil.isPrimaryKeyMeta(primarykey)) ); primarykey = primarykey.getNextMetaData() );
		// Only children that carry a State value produce a statement. State 1 adds, state 2 drops
		// and state 3 is rejected. Statements come out in child order, which puts added columns
		// and constraints in the same order as the meta data.
		for ( AgMetaData itm=table.getFirstChild(); (null!=itm); itm=itm.getNextMetaData() )
		{
			try
			{
				String sql = null;
				// A value of -1 means the item has no State and is left untouched.
				int state = itm.getIntValue( "State", -1 );
				if ( -1 != state )
				{
					//!!! modification of existing columns not supported yet.
					if ( 3 == state )
						throw new MalformedMetaDataException
							( "ALTER TABLE : modification of existing "+
							"columns is not supported at this time." );

					String name     = itm.getUnnormalizedNameProperty();
					String itmtype  = itm.getType();

					if ( 1 == state )
					{
						if ( DBMDUtil.isColumnType(itmtype) )
							sql = generateAddColumnStmt( tablename, name, itm );
						else if ( DBMDUtil.isForeignKeyType(itmtype) )
							sql = generateAddForeignKeyStmt( tablename, itm );
						else  continue; // unknown AgMetaData type, no generator
					}
					else if ( 2 == state )
					{
						// A state 2 column always fails. A state 2 item that is neither a key nor
						// a column leaves sql null and yields nothing.
						if ( DBMDUtil.isColumnType(itmtype) )
							throw new MalformedMetaDataException
								( "ALTER TABLE : deletion of columns "+
								"is not supported by this database platform." );
						else if ( DBMDUtil.isForeignKeyType(itmtype) ||
								DBMDUtil.isPrimaryKeyType(itmtype) )
							sql = generateDropConstraintStmt( tablename, name );
					}

					if ( null != sql )
						stmts.addElement( sql );
				}
			}
			catch( MalformedMetaDataException x )
			{
				// Each failing item is recorded and skipped, and the loop goes on with the next
				// one. With a null errorMsgs the message is not kept anywhere.
				if ( null != errorMsgs )
					errorMsgs.addElement( x.getMessage() );
			}
		}

		return( VectorMisc.toStringArray(stmts) );
	}

	/**
	 *	Generate ADD COLUMN statement for table.
	 *
	 *	@param parentName name of the table to alter
	 *	@param colName name of new the column
	 *	@param colMeta column meta data
	 *	@return ADD COLUMN statement
	 *	@throws MalformedMetaDataException if cannot generate statement from column meta data
	 */
	public String generateAddColumnStmt( String parentName, String colName, AgMetaData colMeta )
		throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();
		genAlterPreamble( buf, parentName );
		buf.append( " ADD " );
		// No newline is added, because this clause ends a standalone statement.
		createColumnClause( buf, colMeta, false );
		return( buf.toString() );
	}

	/**
	 *	Generate ADD CONSTRAINT for table foreignkey.
	 *
	 *	@param parentName name of the table to alter
	 *	@param foreignkey foreign key meta data
	 *	@return ADD CONSTRAINT statement
	 *	@throws MalformedMetaDataException if cannot generate statement from foreign key meta data
	 */
	public String generateAddForeignKeyStmt( String parentName, AgMetaData foreignkey )
		throws MalformedMetaDataException
	{
		StringBuffer buf = new StringBuffer();
		genAlterPreamble( buf, parentName );
		buf.append( " ADD ");
		generateForeignKeyStmt(buf,foreignkey,false);
		return( buf.toString() );
	}

	/**
	 *	Generate DROP CONSTRAINT for table constraint name.
	 *
	 *	@param parentName name of the table to alter
	 *	@param constraintName name of constraint to remove
	 *	@return DROP CONSTRAINT statement
	 */
	private String generateDropConstraintStmt( String parentName, String constraintName )
	{
		StringBuffer buf = new StringBuffer();
		genAlterPreamble( buf, parentName );
		buf.append( " DROP CONSTRAINT ");
		genIdentifierString(buf,constraintName);
		return( buf.toString() );
	}

	/**
	 * _Columns holds either one String or a String[]. Any other type makes the cast fail with
	 * ClassCastException. Column names are matched ignoring case, and names that match no COLUMN
	 * child are passed over.
	 */
	void setPKeyColumnsToNotNull( AgMetaData in )
	{
		//-------------------------------------------------
		// Make primary key columns NOT NULL 
		//-------------------------------------------------
		AgMetaData pKey;
		if ( null == (pKey = in.findChild( "PRIMARYKEY", null, null )) )
			return;

		Object o;
		if ( null != (o=pKey.getObjectValue("_Columns")) ) 
		{
			if ( o instanceof String )
			{
				String colname = (String)o;
				AgMetaData m;
				if ( null != (m=in.findChildIgnoreCase("COLUMN","Name",colname)) )
					m.setValue( "_NotNull", Misc.ONE );
			}
			else
			{
				String[] colnames = (String[])o;
				for ( int i=0; i < colnames.length; i++ )
				{
					AgMetaData m;
					if ( null != (m=in.findChildIgnoreCase("COLUMN","Name",colnames[i])) )
						m.setValue( "_NotNull", Misc.ONE );
				}
			}
		}
	}



	//-----------------------------------------------------------------
	// UTIL
	//-----------------------------------------------------------------

	/**
	 *	Generate column clause of create table statment or ADD COLUMN statement.
	 *
	 *	@param buf StringBuffer for building statement
	 *	@param column column meta data
	 *	@param newline true if newline should be appended to buf
	 *	@return true if column was IDENTITY column
	 *	@throws MalformedMetaDataException if cannot generate clause
	 */
	boolean createColumnClause( StringBuffer buf, AgMetaData column, boolean newline )
		throws MalformedMetaDataException
	{
		// Appends "{name} {type} [IDENTITY] NULL|NOT NULL [UNIQUE] [DEFAULT v]". NULL is written
		// explicitly whenever _NotNull is not 1, so the server default never decides nullability.
		// An IDENTITY column is always NOT NULL.
		boolean isIDCol = false;

		//-------------------------------------------------
		// Extract Column Data
		//-------------------------------------------------
		String colname = column.getUnnormalizedNameProperty();		// there better be a name
		String type    = DBSQLTypes.getNormalizedSQLType( column );
		int width      = DBSQLTypes.getNormalizedSQLWidth( column );
		// A value of -1 means the attribute is absent. Auto increment is on only when _AutoInc is
		// exactly 1.
		int scale      = column.getIntValue( "_Scale", -1 );
		int autoInc    = column.getIntValue( "_AutoInc", 0 );
		int unique     = column.getIntValue( "_Unique", -1 );
		int notNull    = column.getIntValue( "_NotNull", -1 );
		String defVal  = column.getStringValue( "DefValue", null );

		// Both checks run before anything is appended, so on these failures buf is unchanged.
		// Failures later in the method leave the column name already in buf.
		if ( null == colname )
			throw new MalformedMetaDataException ( "CREATE TABLE : Failed to generate statement "+
				"because column was specified with NO NAME." );

		if ( null == type )
			throw new MalformedMetaDataException( "Failed to generate 'CREATE TABLE' statement "+
				"because a column was specified with NO TYPE." );

		//---- column identifier
		genColumnIdentifier( buf, colname );	// add name
		buf.append( " " );

		//-------------------------------------------------
		// Generate column string and IDENTITY attribute
		//
		//	 {name} {type} [IDENTITY] NULL | NOT NULL [UNIQUE] [DEFAULT {def}]
		//-------------------------------------------------
		int sqlType = SQLInfo.getJavaSQLTypeFromSQLString( type );

		String typeStr;
		try   
		{
			// The type string is built before the IDENTITY check so that the rejection message can
			// name the type.
			typeStr = SQLServer.getTypeString( sqlType, width, scale ); 
		
		//-------------------------------------------------
		// if autoIncr, check type and adjust width, scale.
		//-------------------------------------------------
			if ( (1 == autoInc) )
			{
				// IDENTITY is accepted only for these integer and exact numeric types.
				if ( (sqlType!=Types.TINYINT)&&(sqlType!=Types.SMALLINT)
					&&(sqlType!=Types.INTEGER)&&(sqlType!=Types.BIGINT)
					&&(sqlType!=Types.NUMERIC)
					&&(sqlType!=Types.DECIMAL) )
				{
					throw new MalformedMetaDataException( "Cannot create an IDENTITY column of type "+typeStr );
				}

				// NUMERIC and DECIMAL are forced to precision 28 and scale 0, so DECIMAL(10,2)
				// becomes a 28,0 type. The meta data is updated to agree with the generated text.
				if ( (sqlType==Types.NUMERIC)||(sqlType==Types.DECIMAL) )
				{
					final int NUM_WIDTH = 28;
                	final int NUM_SCALE = 0;

                	// keep the column attributes in the meta data consistent with the generated type
            		scale = NUM_SCALE; column.setValue("_Scale",Misc.ZERO);
					width = NUM_WIDTH;	column.setValue("_Width", new Integer(width));
				}
				else
				{
					//---- nullify _Width and _Scale b/c they're not valid string attributes for IDENTITY / INT
					column.deleteProperty("_Scale");
					column.deleteProperty("_Width");
				}
				typeStr = SQLServer.getTypeString( sqlType, width, scale ); 

				isIDCol = true;	// column is an IDENTITY column
			}
		}
		catch( TypeNotSupportedException x )
		{
			// The original message is appended so the unsupported type stays visible.
			throw new MalformedMetaDataException( "Failed to generate 'CREATE TABLE' statement "+
				"due to unknown data type. "+x.getMessage() );
		}

		//---- type
		buf.append( typeStr );

		//---- identity
		if ( isIDCol )		
			buf.append( " IDENTITY" );

		//---- null / not null

		// !!!!! set non-null anyway for IDENTITIES
		if ( (1 == notNull) || isIDCol )	 
			buf.append( " NOT NULL" );
        else
            buf.append(" NULL");
		//---- column constraints and default
		if ( 1 == unique )
			buf.append( " UNIQUE" );

		if ( null != defVal )
		{
			buf.append( " DEFAULT " );
			// Only string types are wrapped in single quotes. For example, abc on a VARCHAR column
			// gives DEFAULT 'abc', and 0 on an INTEGER column gives DEFAULT 0.
			genDefaultValue( buf, defVal, sqlType );
		}

		if ( newline )
			buf.append( s_newline );	// append \n to buffer to separate rows

		// Callers use this result to learn whether the column became an IDENTITY column.
		return( isIDCol );
	}


	/**
	 *	Generate column definition clause for create table statment.
	 *
	 *	@param buf StringBuffer for building statement
	 *	@param table column meta data for entire table
	 *	@throws MalformedMetaDataException if cannot generate clause
	 */
	public void generateColumnDefs( StringBuffer buf, AgMetaData table )
		throws MalformedMetaDataException
	{
		//-------------------------------------------------
		// { name } { datatype } NULL|NOT NULL DEFAULT { default val }
		//-------------------------------------------------
		String filler = s_blanks;
		// The first column line is prefixed with s_blanks and each later one with s_comma. Each
		// clause ends with s_newline, so separators lead their lines.
		for ( AgMetaData itm=table.getFirstChild();
							(null!=itm); itm=itm.getNextMetaData() )
		{
			if ( DBMDUtil.isColumnMeta(itm) )
			{
				buf.append( filler );
				createColumnClause( buf, itm, true );
				filler = s_comma;
			}
		}

		buf.append("\n");
	}

	/**
	 *	Generate primary key clause of create table statment.
	 *
	 *	@param buf StringBuffer for building statement
	 *	@param table column meta data for entire table
	 *	@throws MalformedMetaDataException if cannot generate clause
	 */
	public void generatePrimaryKeyDef( StringBuffer buf, AgMetaData table )
		throws MalformedMetaDataException
	{
		//-------------------------------------------------
		// PRIMARY KEY( col1, col2, ...)
		//-------------------------------------------------
		for ( AgMetaData itm=table.getFirstChild();
							(null!=itm); itm=itm.getNextMetaData() )
		{
			// Only the first PRIMARYKEY child is emitted, and the break ignores any others.
			if ( (DBMDUtil.isPrimaryKeyMeta(itm)) )
			{
				// The leading comma relies on column definitions having been written before this
				// clause.
				buf.append( ", PRIMARY KEY ( " );
				Object columns = itm.getObjectValue( "_Columns" );
				// This check runs after the prefix is appended, so buf holds partial text when it
				// throws.
				if ( null == columns )
					throw new MalformedMetaDataException( "Failed to generate 'CREATE TABLE' statement "+
									"because Primary Key has no columns." );
				generateColumnList( buf, columns );
				buf.append( " )\n" );
				break;
			}
		}
	}

	/**
	 *	Generate foreign key constraint stmt from foreign key meta data.
	 *
	 *	@param buf StringBuffer for building statement
	 *	@param foreignkey foreign key meta data
	 *	@param newline true if newline should be appended to buf
	 *	@throws MalformedMetaDataException if cannot generate statement
	 */
	public void generateForeignKeyStmt( StringBuffer buf, AgMetaData foreignkey, boolean newline )
		throws MalformedMetaDataException
	{
		//-------------------------------------------------
		// CONSTRAINT keyname FOREIGN KEY (fkcolumns) REFERENCES reftable (reftcolumns)
		//-------------------------------------------------
		String foreignTable = (String)foreignkey.getObjectValue( "_RefTable" );
		// The referenced table is the only required part. The constraint name and both column
		// lists are optional.
		if ( null == foreignTable )
			throw new MalformedMetaDataException( "Failed to generate 'CREATE TABLE' statement "+
				"because Foreign Key did not define referenced table." );

		String name = foreignkey.getNameProperty();
		// Without a name no CONSTRAINT clause is written, and SQL Server assigns a name of its
		// own.
		if ( null != name )
		{
			buf.append( "CONSTRAINT " );
			genIdentifierString(buf,name);
		}

		buf.append( " FOREIGN KEY " );

		Object columns = foreignkey.getObjectValue( "_Columns" );
		if ( null != columns )
		{
			buf.append( " ( " );
			generateColumnList( buf, columns );
			buf.append(")");
		}

		buf.append("\n    REFERENCES ");
		genTableIdentifier( buf, foreignTable );

		Object refCols = foreignkey.getObjectValue( "_RefCols" );
		// Without a list of referenced columns, REFERENCES points at the referenced table's
		// primary key.
		if ( null != refCols )
		{
			buf.append( " (" );
			generateColumnList( buf, refCols );
			buf.append( " )" );
		}

		if (newline)
			buf.append("\n");
	}

	/*
	 *	Generate foreign key constraint clauses.
	 */
	public void generateForeignKeyDefs( StringBuffer buf, AgMetaData table )
		throws MalformedMetaDataException
	{
		//-------------------------------------------------
		// CONSTRAINT keyname FOREIGN KEY (fkcolumns) REFERENCES reftable (reftcolumns)
		//-------------------------------------------------
		for ( AgMetaData itm=table.getFirstChild(); (null!=itm); itm=itm.getNextMetaData() )
		{
			// Each foreign key is prefixed with ", " and ends with a newline, which fits the
			// layout built by generateCreateStmt.
			if ( (DBMDUtil.isForeignKeyMeta(itm)) )
			{
				//---- constraint
				buf.append( ", " );
				generateForeignKeyStmt( buf, itm, true );
			}
		}
	}

	/**
	 * Builds the drop index statement from the specified arguments.
	 *
	 * @param indexName name of index to drop
	 * @param tableName name of table whose index should be dropped
	 * @return String containing DROP INDEX statement
	 */
	public String generateDropIndexStmt(String indexName, String tableName) {
		// Produces the "table.index" form, for example ("ix1", "orders") gives "DROP INDEX
		// orders.ix1". Neither name is quoted.
		AgoEditBuffer eb = new AgoEditBuffer(64);
		eb.append("DROP INDEX ");
		eb.append(tableName);
		eb.append(".");
		eb.append(indexName);
		return eb.toString();
	}  // end generateDropIndexStmt(String, String)



	//-----------------------------------------------------------------
	//
	// Standalone Test
	//
	//-----------------------------------------------------------------
	private static String g_file			= null;
	private static boolean  g_alter			= false;
	private static boolean  g_create		= false;

	static void parseArgs( String[] args )
	{
		// Switches a, c and ? are flags, and f takes a value. -? prints usage and exits with
		// status 1, as does a missing -f.
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine( args, "?ac", "f" );
		String str;

		if (cmdline.hasSwitch('a') )
		{
			g_alter = true;
			dp( "-a=true" );
		}

		if (cmdline.hasSwitch('c') )
		{
			g_create = true;
			dp( "-c=true" );
		}

		if (null != (str=cmdline.getSwitchString('f')) )
		{
			g_file = str;
			dp( "-f="+g_file );
		}

		if (cmdline.hasSwitch('?') )
		{
			dp("Usage : {-?|-a|-c|-f < file>}\n"+

			     "\t-a         - generate ALTER table statement\n"+
				 "\t-c         - generate CREATE table statement\n"+
			     "\t-f < file>  - meta data source file\n"+
			     "\t-?         - print this message\n");

			System.exit(1);
		}

		if (null == g_file)
		{
			dp("** Must meta data file");
			System.exit(1);
		}
	}

	/**
	 * -a and -c may be given together, in which case CREATE runs first. Exceptions are printed,
	 * not rethrown.
	 */
	public static void main(String[] args)
	{
		parseArgs(args);

		SqlDDLGenerator ddl = new SqlDDLGenerator();
		AgMetaData meta = MetaDataParser.fromFileNE( g_file );

		try
		{

			//---- generate create table statement
			if (g_create)
			{
				// A null connection is passed, since generateCreateStmt does not read dbConn.
				String sql = ddl.generateCreateStmt( meta, null );
				dp( "Generated Create Statement:\n"+sql );
			}

			//---- generate alter table statements
			if (g_alter)
			{
				Vector errorMsgs = new Vector();
				String[] sqls = ddl.generateAlterStmts( meta, errorMsgs, null );

				dp( "Generated Alter Statement:\n" );
				if (null != sqls)
				{
					for ( int i=0; i < sqls.length; i++ )
						dp(i+".\t"+sqls[i]);
				}
			}
		}
		catch( Exception x )
		{
			dp("Exception : "+x.getClass().getName()+" : "+x.getMessage() );
		}
	}
}
