package com.syrorio.srv.sql.Sybase.SQLServer;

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
 *	SqlDDLGenerator is a concrete implementation of AgSqlDDLGenerator.
 *	This class provides Data Definition Language (DDL) statement 
 *	generation for Sybase databases.
 *	<br>
 */
public class SqlDDLGenerator extends AgSqlDDLGenerator {

	/**
	 *	Generates a CREATE TABLE statement given the target database
	 * 	table metadata.
	 *	@param tableMeta the meta table record containing the 
	 *		schema definition to generate from.
	 *	<br>
	 *	@return a string containing the generated statement.
	 *	<br>
	 *	@exception MalformedMetaDataException	incomplete metadata or well formedness error
	 */
	public String generateCreateStmt(AgMetaData tableMeta, Connection dbConn) throws MalformedMetaDataException {
		// Both checks run before any text is built, so bad metadata throws without a partial
		// statement.
		if(!DBMDUtil.isTableMeta(tableMeta))
			throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE.");
		String table = tableMeta.getUnnormalizedNameProperty();
		if(null == table)
			throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because NO TABLE NAME was specified.");

		// Columns which are part of the primary key must be tagged not null
		setPKeyColumnsToNotNull( tableMeta );
		
		StringBuffer buf = new StringBuffer();

		// The shape is "CREATE TABLE name\n(\n" plus the columns, then ", PRIMARY KEY ( ... )" and
		// one ", FOREIGN KEY ..." per key, then ")\n". The key clauses start with ", " because
		// they always follow the column list.
		buf.append("CREATE TABLE ");
		genTableIdentifier(buf, table );
		buf.append("\n(\n");
		generateColumnDefs(buf,tableMeta);
		generatePrimaryKeyDef(buf,tableMeta);
		generateForeignKeyDefs(buf,tableMeta);
		buf.append(")\n");
		return buf.toString();
	}
	
	/**
	 *	Generates a series of ALTER TABLE statements given the target 
	 *	database table metadata. The specified metadata should contain the 
	 *	table schema, columns, and constraints annotated with 'State' 
	 *	attributes. State attributes indicate the metadata objects which must
	 *	be added to the table and the objects which must be removed from the 
	 *	table.<br>
	 *	For example, a Column object and associated 'State' attribute having
	 *	a value of 1 (add) indicates that an ALTER TABLE ADD statement must be
	 *	generated to add the new column to the table.
	 *	<br>
	 *	<br>
	 *	@param tableMeta the meta table record containing the 
	 *		schema definition to generate from.
	 *	@param errorMsgs a vector to store generated error messages
	 *		into. This field may be passed 'null' if clients are
	 *		not interested in obtaining error messages. Receives
	 *		expected error messages such as "Column deletion not
	 *		supported by this database" etc.
	 *	<br>
	 *	@return an array containing the generated statements.
	 *	<br>
	 *	@exception MalformedMetaDataException	incomplete metadata or well formedness error
	 */
	public String[] generateAlterStmts(AgMetaData tableMeta, Vector errorMsgs, Connection dbConn) throws MalformedMetaDataException {
		if(!DBMDUtil.isTableMeta(tableMeta))
			throw new MalformedMetaDataException("ALTER TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE.");
		String table = tableMeta.getUnnormalizedNameProperty();
		if(null == table)
			throw new MalformedMetaDataException("ALTER TABLE : Failed to generate statement because NO TABLE NAME was specified.");
		StringBuffer buf = new StringBuffer();
		Vector stmts = new Vector();

		// Locate the primary key, if any.
		for( AgMetaData primaryKey = tableMeta.getFirstChild(); null != primaryKey; primaryKey = primaryKey.getNextMetaData() ) {
			if( DBMDUtil.isPrimaryKeyMeta( primaryKey ) ) {
				break; // We know there can be only one primary key.
			}
		}
		for( AgMetaData meta = tableMeta.getFirstChild(); null != meta; meta = meta.getNextMetaData() ) {
			// A failing child is caught per iteration, so one bad entry adds a message and is
			// skipped while the other children still produce statements.
			try {
				String sql = null;
				// State 1 adds, 2 drops, 3 (modify) is rejected. A child without State produces
				// nothing.
				int state = meta.getIntValue("State", -1);
				if(-1 == state)
					continue;	// No state property indicates nothing to do

				// State 3 (modified) is not supported.
				if( state == 3) 
					throw new MalformedMetaDataException ("ALTER TABLE : modification of existing columns is not supported at this time.");

				String name = meta.getUnnormalizedNameProperty();
				String type = meta.getType();
				// An added child that is neither a column nor a foreign key leaves sql null and
				// adds no statement.
				if(state == 1) {
					if(DBMDUtil.isColumnType(type)) 
						sql = generateAddColumnStmt(table, name, meta);
					else if(DBMDUtil.isForeignKeyType(type))
						sql = generateAddForeignKeyStmt(table, meta);
				} else if(state == 2) {
					if(DBMDUtil.isColumnType(type))
						throw new MalformedMetaDataException("ALTER TABLE : deletion of columns is not supported by this database platform.");
					else if(DBMDUtil.isForeignKeyType(type) || DBMDUtil.isPrimaryKeyType(type)) {
						// The constraint is dropped by its unnormalized name, so the key metadata
						// must carry the name it has in the database.
						sql = generateDropConstraintStmt(table, name);
					}
				}
				if(null != sql)
					stmts.addElement(sql);
			} catch(MalformedMetaDataException x) {
				if(null != errorMsgs)
					errorMsgs.addElement(x.getMessage());
			}
		}
		// If no child produces a statement, the result is an empty array.
		return VectorMisc.toStringArray(stmts);
	}

	/**
	 *	Generates a single COLUMN ADD statement object. 
	 *	These clauses are used in ALTER TABLE statement. 
	 *	<ul>
	 *	<li>	ALTER TABLE tablename ADD
	 *	</ul>
	 *	@param table		the table name where column will be added.
	 *	@param column		the name of column to be added for debugging.
	 *	@param colMeta	a meta column record containing the schema definition to 
	 *						generate from.
	 *	<br>
	 *	@return a string containing the generated statement.
	 *	<br>
	 *	@exception MalformedMetaDataException	incomplete metadata or well formedness error
	 */
	public String generateAddColumnStmt(String table, String column, AgMetaData colMeta) throws MalformedMetaDataException {
		StringBuffer buf = new StringBuffer();
		genAlterPreamble(buf,table);
		buf.append(" ADD ");
		createColumnClause(buf,colMeta,false);
		return buf.toString();
	}
	/**
	 * This produces "ALTER ... ADD CONSTRAINT name FOREIGN KEY ...", with no trailing newline.
	 */
	public String generateAddForeignKeyStmt(String table, AgMetaData foreignkey) throws MalformedMetaDataException {
		StringBuffer buf = new StringBuffer();
		genAlterPreamble(buf,table);
		buf.append(" ADD ");
		generateForeignKeyStmt(buf,foreignkey,false);
		return buf.toString();
	}

	private String generateDropConstraintStmt(String table, String constraint) {
		StringBuffer buf = new StringBuffer();
		genAlterPreamble(buf,table);
		buf.append(" DROP CONSTRAINT ");
		genIdentifierString(buf,constraint);
		return buf.toString();
	}
	
	/**
	 *	This function walks the child metadata of this table and sets the not
	 *	null flag on the specified column attribute metadata.
	 *	We need to do this for primary keys in Sybase.
	 * 
	 *	<br>
	 *	@param table	the table to manipulate.
	 *	<br>
	 */
	void setPKeyColumnsToNotNull( AgMetaData table ) {
		AgMetaData pKey;
		Object columns;
		// Only the first PRIMARYKEY child is read. Without one, or without _Columns, nothing
		// changes.
		if( null == (pKey = table.findChild( "PRIMARYKEY", null, null )) )
			return;
		if( null == (columns = pKey.getObjectValue( "_Columns" ) ) )
			return;
		// _Columns holds either one column name or a String[] of names. Any other type fails the
		// cast below.
		if( columns instanceof String )
		{
			String colname = (String)columns;

			AgMetaData m;
			// Key names are matched to columns ignoring case. A name with no matching column is
			// skipped silently.
			if( null != (m = table.findChildIgnoreCase( "COLUMN", "Name", colname )) )
				m.setValue( "_NotNull", Misc.ONE );
		}
		else
		{
			String[] colnames = (String[])columns;
			for( int i=0; i<colnames.length; i++ )
			{
				AgMetaData m;
				if( null != (m = table.findChildIgnoreCase( "COLUMN", "Name", colnames[i] )) )
					m.setValue( "_NotNull", Misc.ONE );
			}
		}
	}
	/**
	 *	Creates clauses for column in a CREATE or ALTER table statement.
	 *	<ul>
	 *	<li>	columnName type(width[,scale]) [ IDENTITY ] [ NULL | NOT NULL ] [ UNIQUE ] [ DEFAULT val ]
	 *	</ul>
	 * 
	 *	<br>
	 *	@param buf 				the string buffer to add to.
	 *	@param column 			the column metadata
	 *	@param newline 		should we end with a newline, for example if generating list
	 *  @return boolean indicating if an IDENTITY column was created 
	 *	<br>
	 */
	boolean createColumnClause( StringBuffer buf, AgMetaData column, boolean newline ) throws MalformedMetaDataException {
		// The returned flag and the metadata rewrite below both depend on _AutoInc being exactly
		// 1. Missing attributes read as -1, and _Scale reads as 0.
		boolean isIDCol = false;
		String colname = column.getUnnormalizedNameProperty();
		String type = DBSQLTypes.getNormalizedSQLType(column);
		int width = DBSQLTypes.getNormalizedSQLWidth(column);
		int scale = column.getIntValue("_Scale", 0);
		int autoInc = column.getIntValue("_AutoInc", -1);
		int unique = column.getIntValue("_Unique", -1);
		int notNull = column.getIntValue("_NotNull", -1);
		String defVal = column.getStringValue("DefValue", null);
		if(null == colname)
			throw new MalformedMetaDataException ("CREATE TABLE : Failed to generate statement because column was specified with NO NAME.");
		if(null == type)
			throw new MalformedMetaDataException ("Failed to generate 'CREATE TABLE' statement because a column was specified with NO TYPE.");

		genColumnIdentifier(buf,colname);
		buf.append(" ");

		// Convert to our internal type system.
		int sqlType = SQLInfo.getJavaSQLTypeFromSQLString(type);

		try {
			// The type is built before the IDENTITY check, so the error message names the original
			// type, not NUMERIC.
			String typeStr = SQLServer.getTypeString(sqlType,width,scale);
			if(1 == autoInc) {
				// Only numeric types may be used for an IDENTITY column.
				if((sqlType == Types.INTEGER || sqlType == Types.DECIMAL ||
					sqlType == Types.BIGINT || sqlType == Types.TINYINT ||
					sqlType == Types.FLOAT || sqlType == Types.REAL ||
					sqlType == Types.SMALLINT || sqlType == Types.DOUBLE ||
					sqlType == Types.NUMERIC )){
					// IDENTITY widths are fixed: DECIMAL or NUMERIC become width 32, and every
					// other numeric type becomes width 9. For example, an INTEGER column with
					// _AutoInc=1 is emitted as getTypeString(NUMERIC, 9, 0) followed by " IDENTITY
					// NOT NULL".
					if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
						width = 32;
					} else {
						width = 9;
					}

					// IDENTITY columns are created as NUMERIC with a scale of 0.
					sqlType = Types.NUMERIC;
					scale = 0;
					typeStr = SQLServer.getTypeString(sqlType,width,scale);
					// The column metadata is rewritten to NUMERIC with the new width and a zero
					// scale, so later readers of this metadata see the type that was actually
					// created.
					column.setValue("_ColType","NUMERIC");
					column.setValue("_Width", new Integer(width) );	// Set new widths
					column.setValue("_Scale", Misc.ZERO);	// .. as well as scale.
					isIDCol = true;
				}
				else {
					throw new MalformedMetaDataException("Cannot create an IDENTITY column of type "+typeStr);
				}
			}
			buf.append(typeStr);
			if(isIDCol)
				buf.append(" IDENTITY");
		} catch(TypeNotSupportedException x) {
			throw new MalformedMetaDataException ("Failed to generate 'CREATE TABLE' statement due to unknown data type. "+x.getMessage());
		}

		// IDENTITY columns are always NOT NULL, whatever _NotNull says. Every other column gets an
		// explicit NULL or NOT NULL.
		if(1 == notNull || isIDCol)
			buf.append(" NOT NULL");
		else
			buf.append(" NULL");

		if(1 == unique)
			buf.append(" UNIQUE");

		if(null != defVal)
		{
			buf.append(" DEFAULT ");
			// Only string types get the default wrapped in single quotes, with quotes inside it
			// doubled. Other values are inserted as given, so numeric or expression defaults must
			// already be valid SQL.
			genDefaultValue(buf, defVal, sqlType);
		}
		if(newline)
			buf.append(s_newline);
		return isIDCol;
	}
	
	/**
	 *	Generates a series of ordered column statements. These clauses are
	 *	used in CREATE TABLE statements.
	 * 
	 *	<ul>
	 *	<li>	columnName type(width[,scale]) [ IDENTITY ] [ NULL | NOT NULL ] [ UNIQUE ] [ DEFAULT val ]
	 *	</ul>
	 *	
	 *	@param buf the string buffer to add to.
	 *	@param tableMeta the meta table record containing the columns.
	 */
	public void generateColumnDefs(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException {
		// The first column is prefixed with s_blanks and each later one with s_comma. This keeps
		// the separator in front of the clause, which ends with s_newline.
		String filler = s_blanks;
		for(AgMetaData column = tableMeta.getFirstChild(); null != column; column = column.getNextMetaData()) {
			if(DBMDUtil.isColumnMeta(column)) {
				buf.append(filler);
				createColumnClause(buf,column,true);
				filler = s_comma;
			}
		}		
		buf.append("\n");
		return;
	}
	/**
	 *	Helper function for CREATE TABLE which adds the PRIMARY KEY clause.
	 *	<ul>
	 *	<li>	PRIMARY KEY ( colname [, colname]... )
	 *	</ul>
	 * 
	 *	@param buf the string buffer to add to.
	 *	@param tableMeta the meta table record containing the primary key.
	 * 
	 *	<br>
	 *	@exception MalformedMetaDataException	incomplete metadata or well formedness error
	 */
	public void generatePrimaryKeyDef(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException {
		for(AgMetaData key = tableMeta.getFirstChild(); null != key; key = key.getNextMetaData()) {
			if(DBMDUtil.isPrimaryKeyMeta(key)) {
				// Only the first primary key child is emitted. A key without _Columns throws,
				// after ", PRIMARY KEY ( " has already been added to buf.
				buf.append(", PRIMARY KEY ( ");
				Object columns = key.getObjectValue("_Columns");
				if(null == columns)
					throw new MalformedMetaDataException ("Failed to generate 'CREATE TABLE' statement because Primary Key has no columns.");
				generateColumnList(buf,columns);
				buf.append(" )\n");
				break;
			}
		}		
	}
	/**
	 *	Generates a single FOREIGN KEY statement object. These clauses are
	 *	used in ALTER TABLE (add) and CREATE TABLE statements.
	 * 
	 *	<ul>
	 *	<li> FOREIGN KEY ( colname [, colname]... )
	 *	<li> REFERENCES table [ ( colname [, colname]... ) ]
	 *	</ul>
	 *	
	 *	@param buf 			the buffer to store the resulting constraint information.
	 *	@param foreignkey	the foreign key to generate for.
	 *	@param newline		should we end with a newline.
	 *	<br>
	 *	@exception MalformedMetaDataException	incomplete metadata or well formedness error
	 */
	public void generateForeignKeyStmt(StringBuffer buf, AgMetaData foreignkey, boolean newline) throws MalformedMetaDataException {
		// _RefTable must be a String. It is the only required part. Column lists on either side
		// are omitted when absent.
		String foreignTable = (String)foreignkey.getObjectValue("_RefTable");
		if(null == foreignTable)
			throw new MalformedMetaDataException ("Failed to generate 'CREATE TABLE' statement because Foreign Key did not define referenced table.");
		String name = foreignkey.getNameProperty(); // the constraint name
		// An unnamed key gets no CONSTRAINT clause, so the database chooses the name.
		if(null != name) {
			buf.append("CONSTRAINT ");
			genIdentifierString(buf,name);
		}
		buf.append(" FOREIGN KEY ");
		Object columns = foreignkey.getObjectValue("_Columns");
		if(null != columns) {
			buf.append(" ( ");
			generateColumnList(buf,columns);
			buf.append(")");
		}
		buf.append("\n    REFERENCES ");
		genTableIdentifier(buf, foreignTable );
		Object refCols = foreignkey.getObjectValue("_RefCols");
		if(null != refCols) {
			buf.append(" (");
			generateColumnList(buf,refCols);
			buf.append(" )");
		}
		if(newline)
			buf.append("\n");
	}
	/**
	 *	Generates a block of ordered foreign key statement objects. 
	 *	These clauses are used in CREATE TABLE statements.
	 *	<ul>
	 *	<li>	FOREIGN KEY ( colname [, colname]... ) REFERENCES tablename [ ( colname [, colname]... ) ]
	 *	</ul>
	 *	@param buf 			the buffer to store the resulting constraint information.
	 *	@param tableMeta	the meta table record containing the foreign keys.
	 *	<br>
	 */
	public void generateForeignKeyDefs(StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException {
		for(AgMetaData meta = tableMeta.getFirstChild(); null != meta; meta = meta.getNextMetaData()) {
			if(DBMDUtil.isForeignKeyMeta(meta)) {
				// Each key is preceded by ", " and ends with a newline, so it can directly follow
				// the primary key clause or the column list.
				buf.append(", ");
				generateForeignKeyStmt(buf,meta,true);
			}
		}
	}
	/**
	 * This emits "DROP INDEX table.index", with both names inserted as given and without
	 * identifier quoting.
	 */
	public String generateDropIndexStmt(String indexName, String tableName) {
		AgoEditBuffer eb = new AgoEditBuffer(64);
		eb.append("DROP INDEX ");
		eb.append(tableName);
		eb.append(".");
		eb.append(indexName);
		return eb.toString();
	}
	
	/**
	 * Command line parsing
	 */
	private static String g_file 	= null;
	private static boolean g_alter 	= false;
	private static boolean g_create = false;

	/**
	 * Parses command line arguments, sets global data structures
	 */
	static void parseArgs(String[] args) {
		// Switches a, c and ? take no value, and f takes the file name.
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args,"?ac","f");
		if(cmdline.hasSwitch('a')) {
			g_alter = true;
			dp("-a=true");
		}
		if(cmdline.hasSwitch('c')) {
			g_create = true;
			dp("-c=true");
		}
		String fileName;
		if( null != (fileName = cmdline.getSwitchString('f'))) {
			g_file = fileName;
			dp("-f="+g_file);
		}
		if(cmdline.hasSwitch('?')) {
			dp(
			"Usage : {-?|-a|-c|-f < file>}\n" +
			"\t-a         - generate ALTER table statement\n"+
			"\t-c         - generate CREATE table statement\n"+
			"\t-f < file>  - meta data source file\n"+
			"\t-?         - print this message\n");
			// The help text exits with status 1 without generating anything.
			System.exit(1);
		}
		if(null == g_file) {
			dp("** Must meta data file");
			System.exit(1);
		}
	}
	public static void main(String[] args) {
		parseArgs(args);
		SqlDDLGenerator ddl = new SqlDDLGenerator();
		AgMetaData meta = MetaDataParser.fromFileNE(g_file);
		try {
			if(g_create) {
				// A null connection is passed, so these paths must not depend on a live database.
				String sql = ddl.generateCreateStmt(meta,null);
				dp ("Generated Create Statement:\n" + sql);
			}
			if(g_alter) {
				Vector errorMsgs = new Vector();
				String[] sqls = ddl.generateAlterStmts(meta,errorMsgs,null);
				dp("Generated Alter Statement:\n");
				if(null != sqls) {
					for(int i=0; i<sqls.length; i++) {
						dp(i+".\t"+sqls[i]);
					}
				}
			}
		} catch (Exception x) {
			dp("Exception : "+x.getClass().getName()+" : "+x.getMessage());
		}
	}
}
