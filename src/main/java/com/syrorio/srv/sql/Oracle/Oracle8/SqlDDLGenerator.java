/*
 * Builds Oracle CREATE TABLE and ALTER TABLE text from a table's metadata tree, whose children are
 * columns, a primary key and foreign keys. generateCreateStmt walks the children three times:
 * first column clauses, then the first primary key, then each foreign key, with the later parts
 * joined by leading commas. generateAlterStmts instead emits one statement for each child whose
 * State marks it as added or dropped. Column clauses for auto-increment columns also create a
 * database sequence when a connection is supplied. m_fKeyCount is instance state shared by every
 * call, so default names for unnamed foreign keys depend on how many this instance has already
 * named; main drives both paths from a metadata file.
 */
package com.syrorio.srv.sql.Oracle.Oracle8;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.sql.AgSqlDDLGenerator;
import com.syrorio.srv.sql.DBSQLTypes;
import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

public class SqlDDLGenerator extends AgSqlDDLGenerator
{
    /**
     * Counts unnamed foreign keys named so far by this instance and is never reset. The first gets
     * no numeric suffix, and later ones get 1, 2 and so on, even across different tables.
     */
    private int m_fKeyCount = 0;

    /**
     * Output in outline is the CREATE TABLE header and an opening paren, each column clause on its
     * own line, an optional primary key, the foreign keys, the closing paren and an optional
     * TABLESPACE suffix. A null dbConn means no sequences are created.
     */
    public String generateCreateStmt (AgMetaData tableMeta, Connection dbConn) throws MalformedMetaDataException
    {
        // Read before validation. A null value only omits the TABLESPACE clause at the end.
        String tableSpaceName = (String)tableMeta.getProperty("_TableSpace");

        if (!DBMDUtil.isTableMeta(tableMeta))
            throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE.");

        // The unnormalized name goes into the statement text. generateForeignKeyDefs uses
        // getNameProperty when it builds default constraint names.
        String table = tableMeta.getUnnormalizedNameProperty();
        if (null == table)
            throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because NO TABLE NAME was specified.");

        StringBuffer buf = new StringBuffer();
        buf.append("CREATE TABLE ");
        genTableIdentifier(buf, table);
        buf.append("\n(\n");

        generateColumnDefs(buf, tableMeta, dbConn);
        // Both helpers begin their output with a comma, so they rely on at least one column clause
        // having already been written.
        generatePrimaryKeyDef(buf, tableMeta); // may generate nothing at all
        generateForeignKeyDefs(buf, tableMeta); // may generate nothing at all

        buf.append(")\n");
        
        // Appended after the closing paren and its newline, so the tablespace follows the whole
        // column list.
        if (null != tableSpaceName)
            buf.append(" TABLESPACE " + tableSpaceName);

        return buf.toString();
    }

    /**
     * Problems with the table itself throw, but problems with single children are collected in
     * errorMsgs and the loop goes on. The returned array therefore holds statements only for the
     * children that succeeded, in child order.
     */
    public String[] generateAlterStmts (AgMetaData tableMeta, Vector errorMsgs, Connection dbConn) throws MalformedMetaDataException
    {
	if (!DBMDUtil.isTableMeta(tableMeta))
	    throw new MalformedMetaDataException("ALTER TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE.");

	String table = tableMeta.getUnnormalizedNameProperty();
	if (null == table)
	    throw new MalformedMetaDataException("ALTER TABLE : Failed to generate statement because NO TABLE NAME was specified.");

	StringBuffer buf = new StringBuffer();
	Vector stmts = new Vector();

        // The first primary-key child is found up front because an added foreign key without its
        // own _Columns borrows the primary key's columns. It stays null when the table has none.
        AgMetaData primarykey;
	for (primarykey = tableMeta.getFirstChild(); null != primarykey; primarykey = primarykey.getNextMetaData())
	    if (DBMDUtil.isPrimaryKeyMeta( primarykey ))
		break;

	int state;
	String sql;
	for (AgMetaData meta = tableMeta.getFirstChild(); null != meta; meta = meta.getNextMetaData())
	{
            try
            {
		sql = null;
		// A missing State (-1) skips the child. 1 adds, 2 drops and 3 is rejected; any other value
		// produces no statement.
		if (-1 != (state = meta.getIntValue("State", -1)))
		{
		    // state 3: modify
		    if (3 == state)
			throw new MalformedMetaDataException("ALTER TABLE : modification of existing columns is not supported at this time.");

		    String name = meta.getUnnormalizedNameProperty();
		    String metaType = meta.getType();
		    // state 1: add
		    if (1 == state)
		    {
			// Add column constraint
			if (DBMDUtil.isColumnType( metaType ))
			{
			    if (null == name)
			    {
				errorMsgs.addElement("ALTER TABLE : Failed to generate statement because column was specified with NO NAME.");
				// Moves on to the next child without a statement. The message is recorded here
				// directly instead of through the catch block.
				continue;
			    }
			    sql = generateAddColumnStmt(table, name, meta, dbConn);
			}

			// Add foreignkey constraint
			else if( DBMDUtil.isForeignKeyType( metaType ))
			{
			    // The default constraint name is built from the normalized table name, while the
			    // ALTER preamble uses the unnormalized one.
			    String tableName = tableMeta.getNameProperty();
			    sql = generateAddForeignKeyStmt(tableName, table, primarykey, meta);
			}
		    }
		    // state 2: delete
		    else if (2 == state)
		    {
			// Delete column constraint
			if (DBMDUtil.isColumnType( metaType ))
			    throw new MalformedMetaDataException("ALTER TABLE : deletion of columns is not supported by this database platform.");

			// Delete generic constraint or Primary Key constraint
			else if( DBMDUtil.isForeignKeyType( metaType ) || DBMDUtil.isPrimaryKeyType( metaType ) )
			    sql = generateDropConstraintStmt(table, name);
		    }
		    // Children of other types in state 1 or 2, such as a primary key being added, leave
		    // sql null and contribute nothing.
		    if (null != sql)
		    {
			stmts.addElement(sql);
			if( m_verbose ) dp( "generated : " + sql );
		    }
		}
            }
            catch (MalformedMetaDataException x)
            {
		// Each failing child becomes one message, and the loop continues with the next child.
		if ( null != errorMsgs ) errorMsgs.addElement(x.getMessage());
            }
	}

	return VectorMisc.toStringArray(stmts);
    }
    /**
     * Builds the ALTER preamble, then ADD and the parenthesized column clause, without the
     * trailing newline used inside CREATE TABLE. An auto-increment column can create a sequence as
     * a side effect when dbConn is not null.
     */
    public String generateAddColumnStmt (String table, String column, AgMetaData colMeta, Connection dbConn) throws MalformedMetaDataException
    {
	StringBuffer buf = new StringBuffer();
	genAlterPreamble(buf, table);
	buf.append(" ADD (");
	createColumnClause(buf, colMeta, false, dbConn);
	buf.append(")");
	return buf.toString();
    }

    public String generateAddForeignKeyStmt (String table, String dbTable, AgMetaData primarykey, AgMetaData foreignkey) throws MalformedMetaDataException
    {
	StringBuffer buf = new StringBuffer();
	genAlterPreamble(buf, dbTable); // Need the table name to add user name portion to alter table statement
	buf.append(" ADD "); // generate this portion of alter statement first
	// table only feeds the default constraint name, while dbTable goes into the preamble. newline
	// is false, so no newline follows the REFERENCES part, and an unnamed key advances
	// m_fKeyCount.
	generateForeignKeyStmt(buf, table, primarykey, foreignkey, false); // then add the foreign key definition to it
	return buf.toString();
    }

    /******************************************************************************************************************/

    private String generateDropConstraintStmt (String table, String constraint)
    {
	StringBuffer buf = new StringBuffer();
	genAlterPreamble(buf, table);
	buf.append(" DROP CONSTRAINT ");
	genIdentifierString(buf, constraint);
	return buf.toString();
    }

    /**
     * Writes one column definition: identifier, type, then optional NOT NULL and UNIQUE, and a
     * newline when asked. Auto-increment can be requested three ways: a positive _AutoInc integer,
     * a true _AutoInc boolean or a non-empty _AutoName.
     */
    void createColumnClause (StringBuffer buf, AgMetaData column, boolean newline, Connection dbConn) throws MalformedMetaDataException
    {
        String colname = column.getUnnormalizedNameProperty();
        String type = DBSQLTypes.getNormalizedSQLType(column);
        int    width = DBSQLTypes.getNormalizedSQLWidth(column);
        // Absent flags read as -1. Only the value 1 turns on NOT NULL or UNIQUE.
        int    scale = column.getIntValue("_Scale", 0);
        int    autoInc = column.getIntValue("_AutoInc", -1);
	boolean boolInc = column.getBooleanValue("_AutoInc", false);
        int    unique  = column.getIntValue("_Unique", -1);
        int    notNull = column.getIntValue("_NotNull", -1);
        String autoName = column.getStringValue("_AutoName", null);

        if (null == colname)
            throw new MalformedMetaDataException("CREATE TABLE : Failed to generate statement because column was specified with NO NAME.");
        if (null == type)
            throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because a column was specified with NO TYPE.");

        genColumnIdentifier(buf, colname);
        buf.append(" ");

        // a named sequence implies an auto-increment column
        if( autoName != null && !autoName.equals("") )
	    autoInc = 1;

	// A named sequence is created as given; otherwise the fixed name is used.
	if ( ( autoInc != -1 && autoInc > 0 ) || boolInc )
        {
            if (autoName != null && !autoName.equals("") )
            {
                generateSequence(autoName,dbConn);
            }
            else
            {
                // Without a name, the fixed sequence AgSequence is created and written back into
                // the column's _AutoName. This changes the caller's metadata so the name can be
                // read from it afterwards.
                generateSequence ("AgSequence", dbConn);		
                column.setValue("_AutoName", "AgSequence");
            }
        }

	// Integer-like JDBC types get a fixed precision whatever width the metadata gives: BIT and
	// TINYINT get 1, SMALLINT 4, INTEGER 9 and BIGINT 18, all with scale 0, before mapping to an
	// Oracle type string.
	int sqlType = SQLInfo.getJavaSQLTypeFromSQLString( type );
	switch (sqlType)
	{
	    case Types.BIT:
	    case Types.TINYINT:
		width = 1;
		scale = 0;
		break;
	    case Types.SMALLINT:
		width = 4;
		scale = 0;
		break;
	    case Types.INTEGER:
		width = 9;
		scale = 0;
		break;
	    case Types.BIGINT:
		width = 18;
		scale = 0;
		break;
	    default:
		break;
	}

        String typeStr;
        try
        {
            // Any autoInc other than -1 or 0 forces INTEGER. For example, an _AutoName of S1 sets
            // autoInc to 1 and yields INTEGER, while a column flagged only by the boolean keeps
            // autoInc at -1 and gets its mapped type.
            typeStr = -1 != autoInc && 0 != autoInc ?
                "INTEGER" : Oracle.getTypeString(sqlType, width, scale);
        }
        catch (TypeNotSupportedException x)
        {
            // Wraps the type failure so callers only have to handle MalformedMetaDataException.
            throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement due to unknown data type. " + x.getMessage());
        }
        buf.append(typeStr);

        if( 1 == notNull )
            buf.append(" NOT NULL");
        if( 1 == unique )
            buf.append(" UNIQUE");
        if( newline )
            buf.append(s_newline);
    }

    /**
     * Only column children are written. The first is preceded by s_blanks and each later one by
     * s_comma, so other children between columns don't disturb the separators.
     */
    public void generateColumnDefs (StringBuffer buf, AgMetaData tableMeta, Connection dbConn) throws MalformedMetaDataException
    {
        String filler = s_blanks;
        for (AgMetaData column = tableMeta.getFirstChild(); null != column; column = column.getNextMetaData())
        {
            if (DBMDUtil.isColumnMeta(column))
            {
                buf.append(filler);
                createColumnClause(buf, column, true, dbConn);
                filler = s_comma;
            }
        }
    }

    /**
     * Only the first primary-key child is used. A primary key without _Columns aborts the whole
     * CREATE statement.
     */
    public void generatePrimaryKeyDef (StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException
    {
        AgMetaData key;

        for (key = tableMeta.getFirstChild(); null != key; key = key.getNextMetaData())
        {
            if (DBMDUtil.isPrimaryKeyMeta(key))
            {
                buf.append(", PRIMARY KEY ( ");
                Object columns = key.getObjectValue("_Columns");
                if (null == columns)
                    throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Primary Key has no columns.");
                generateColumnList(buf, columns);
                buf.append(" )\n");
                break;
            }
        }
    }

    /**
     * With no Name the constraint is called table + "FKey", e.g. ORDERS gives ORDERSFKey; later
     * unnamed ones get a number appended so they stay distinct.
     */
    public void generateForeignKeyStmt(StringBuffer buf, String table, AgMetaData primarykey, AgMetaData foreignkey, boolean newline) throws MalformedMetaDataException
    {
        // m_fKeyCount is read before it is incremented, so a count of 0 adds no suffix. The count
        // carries over every table and statement generated by the same instance.
        String name = foreignkey.getNameProperty();
        if( null == name )
        {
            name = table + "FKey";
            if( m_fKeyCount > 0 ) name += m_fKeyCount;
            m_fKeyCount++;
        }
        // Checked here as well because the ALTER path reaches this method without the check done
        // in generateForeignKeyDefs.
        String foreignTable = (String)foreignkey.getObjectValue("_RefTable");
        if( null == foreignTable )
            throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Foreign Key did not define referenced table.");

        buf.append("CONSTRAINT ");
        genIdentifierString(buf, name);
        buf.append(" FOREIGN KEY ( ");
        Object columns = foreignkey.getObjectValue("_Columns");
        if( null == columns )
        {
            // fall back to the primary key's columns
            if( null == primarykey )
                throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Foreign Key has no columns.");
            columns = primarykey.getObjectValue("_Columns");
            if( null == columns )
                throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Foreign Key has no columns.");
        }
        generateColumnList(buf, columns);
        buf.append(" )\n    REFERENCES ");
        genTableIdentifier(buf, foreignTable);
        Object refCols = foreignkey.getObjectValue("_RefCols");
        if( null != refCols ) // this part is optional
        {
            buf.append(" ( ");
            generateColumnList(buf, refCols);
            buf.append(" )");
        }

        // For generating the "on delete" action.
        int action = foreignkey.getIntValue("_DeleteRule", -1);
        // generateOnDeleteAction reads _DeleteRule from the key again itself.
        generateOnDeleteAction( buf, foreignkey, action );

        // CREATE passes true so each constraint ends its line before the closing paren.
        if( newline ) buf.append("\n");
    }

    /**
     * Each foreign-key child is written after a leading comma, with the first primary key (or
     * null) as the fallback for its columns.
     */
    public void generateForeignKeyDefs (StringBuffer buf, AgMetaData tableMeta) throws MalformedMetaDataException
    {
        AgMetaData foreignKey, primarykey;
        for (primarykey = tableMeta.getFirstChild(); null != primarykey; primarykey = primarykey.getNextMetaData())
            if (DBMDUtil.isPrimaryKeyMeta( primarykey ))
            {
                // column list should be pulled from primary key.
                break;
            }
	// The normalized name is used for default constraint names, unlike the unnormalized name in
	// the CREATE header.
	String table = tableMeta.getNameProperty();

        for (foreignKey = tableMeta.getFirstChild(); null != foreignKey; foreignKey = foreignKey.getNextMetaData())
        {
            if (DBMDUtil.isForeignKeyMeta(foreignKey))
            {
                String foreignTable = (String)foreignKey.getObjectValue("_RefTable");
                // Fails before the comma is appended, so no separator is written for a key that is
                // rejected.
                if( null == foreignTable )
                    throw new MalformedMetaDataException("Failed to generate 'CREATE TABLE' statement because Foreign Key did not define referenced table.");

                buf.append(", ");
		generateForeignKeyStmt(buf, table, primarykey, foreignKey, true);
            }
        }
    }

    /**
     * Creates a sequence starting at 1 with step 1, and does nothing when dbConn is null, which is
     * what main relies on. Any SQLException from creating or closing is discarded, so callers
     * can't tell whether the sequence exists afterwards.
     */
    private void generateSequence (String seqname,Connection dbConn)
    {
        Statement dbStmt = null;
        // for Oracle
        String seqSyntax = "CREATE sequence " + seqname + " increment by 1" + " start with 1";
        if (null == dbConn)
            return;

        try
        {
            dbStmt = dbConn.createStatement();
            dbStmt.executeUpdate(seqSyntax);
        }
        catch (SQLException x)
        {
        }
	finally
	{
	    // Closing in finally releases the statement even when execution fails.
	    if (null != dbStmt)
	    {
		try { dbStmt.close(); }
		catch (SQLException x) {}
	    }
	}
    }


    /**
     * Only importedKeyCascade produces " ON DELETE" followed by generateAction's text. Any other
     * rule, or an absent rule read as -1, adds nothing.
     */
    protected void generateOnDeleteAction ( StringBuffer buf, AgMetaData foreignkey, int action)
    {
        int onDelete = foreignkey.getIntValue("_DeleteRule", -1);
        if (DatabaseMetaData.importedKeyCascade == onDelete)
        {
          buf.append(" ON DELETE");
          generateAction(buf, onDelete);
        }
    }

    /**
     * Command-line settings filled in by parseArgs and read by main.
     */
    private static String g_file = null;
    private static boolean  g_alter = false;
    private static boolean  g_create = false;

    /**
     * Switch a selects ALTER output, c selects CREATE output, and f names the metadata file. A ?
     * switch or a missing file ends the process with status 1 before any generation.
     */
    static void parseArgs (String[] args)
    {
        AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?ac", "f");
        String str;

        if( cmdline.hasSwitch('a') )
        {
            g_alter = true;
            dp("-a=true");
        }
        if( cmdline.hasSwitch('c') )
        {
            g_create = true;
            dp("-c=true");
        }
        if (null != (str = cmdline.getSwitchString('f')))
        {
            g_file = str;
            dp("-f=" + g_file);
        }

        if (cmdline.hasSwitch('?'))
        {
            dp("Usage : {-?|-a|-c|-f < file>" +
            "}\n\t-a         - generate ALTER table statement"+
            "\n\t-c         - generate CREATE table statement"+
            "\n\t-f < file>  - meta data source file"+
            "\n\t-?         - print this message\n");
            System.exit(1);
        }

        if (null == g_file)
        {
            dp("** Must meta data file");
            System.exit(1);
        }
    }

    /**
     * Each table is passed a null connection, so no sequences are created. Because a single try
     * encloses both loops, one exception ends all remaining work.
     */
    public static void main (String[] args)
    {
	String sql;
        AgMetaData meta;

	parseArgs( args );
	SqlDDLGenerator ddl = new SqlDDLGenerator();

	// repair when single table
	meta = MetaDataParser.fromFileNE(g_file);

        AgMetaData db;
	// A file whose root is a single table is wrapped under a new root, so both file shapes are
	// walked as a list of tables.
	if (DBMDUtil.isTableMeta(meta))
	{
	    db = new AgMetaData(); // /DB
	    db.appendTail( meta );
	}
        else db = meta;

        try
        {
            if( g_create )
	    {
                for (meta = db.getFirstChild(); null != meta; meta = meta.getNextMetaData())
                {
		    sql = ddl.generateCreateStmt(meta, null);
		    dp("Generated Create Statement:\n" + sql);
                }
	    }

            if( g_alter )
	    {
                for (meta = db.getFirstChild(); null != meta; meta = meta.getNextMetaData())
                {
                    Vector errorMsgs = new Vector();
		    // A fresh message list for each table keeps errors tied to the table just processed.
		    String sqls[] = ddl.generateAlterStmts(meta, errorMsgs, null);

		    dp("Generated Alter Statement:\n");
		    if (null != sqls)
		    {
			for (int i=0; i<sqls.length; i++)
			    dp(i + ".\t" + sqls[i]);
		    }

		    int len = errorMsgs.size();
		    if (len > 0)
		    {
			for (int i=0; i<len; i++)
			    dp("error " + i + ".\t" + ((String)errorMsgs.elementAt(i)));
		    }
                }
	    }
        }
	catch (Exception x)
	{
	    dp("Exception : " + x.getClass().getName() + " : " + x.getMessage());
	}
    }
}
