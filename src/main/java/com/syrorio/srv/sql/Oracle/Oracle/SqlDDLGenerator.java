package com.syrorio.srv.sql.Oracle.Oracle;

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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Oracle data definition statement generation class.
 * This class generates create and alter table statements for Oracle-specific
 * sql syntax compliance
 */
public
class SqlDDLGenerator
extends AgSqlDDLGenerator
{
    private int m_fKeyCount = 0;

    /**
     * Builds the CREATE TABLE text in this order: columns, then primary key, then foreign keys.
     * The key clauses start with ", ", so at least one column must come before them. Any
     * auto-increment column creates its sequence on dbConn right away, while the statement is only
     * returned.
     */
    public String generateCreateStmt( AgMetaData tableMeta, Connection dbConn )
    throws MalformedMetaDataException
    {
        // The tablespace name is appended after the closing parenthesis exactly as stored, without
        // quoting.
        String zTableSpaceName = (String)tableMeta.getProperty("_TableSpace");
        
        if ( !DBMDUtil.isTableMeta( tableMeta ) )
        {
            throw new MalformedMetaDataException(
                "CREATE TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE." );
        }

        // use unnormalized property because db identifier may contain invalid normalization characters
        String table = tableMeta.getUnnormalizedNameProperty();
        // The unnormalized name is used here, and it must be present.
        if ( null == table )
        {
            throw new MalformedMetaDataException(
                "CREATE TABLE : Failed to generate statement because NO TABLE NAME was specified." );
        }

        StringBuffer buf = new StringBuffer();
        buf.append( "CREATE TABLE " );
        genTableIdentifier( buf, table );
        buf.append( "\n(\n" );

        // note the secondary referece to table meta will be used to identify primary
        // keys and thus is a parameter for the column genaration methods
        //
        generateColumnDefs( buf, tableMeta, dbConn );

        generatePrimaryKeyDef( buf, tableMeta );

        generateForeignKeyDefs( buf, tableMeta );

        buf.append( ")\n" );
        
        if(null != zTableSpaceName)
        {    
            buf.append(" TABLESPACE "+zTableSpaceName);
        }

        return buf.toString();
    }

    /**
     * generateAlterStmts
     */
    public
    String[] generateAlterStmts( AgMetaData tableMeta, Vector errorMsgs, Connection dbConn )
    throws MalformedMetaDataException
    {
        // Builds one ALTER statement per child whose State is 1 (add) or 2 (drop). A State of -1
        // or no State is skipped, and 3 is rejected. Errors are collected per child, so one bad
        // child does not stop the others. Without an error list, the errors are discarded.
        if ( !DBMDUtil.isTableMeta( tableMeta ) )
        {
            throw new MalformedMetaDataException(
                "ALTER TABLE : Failed to generate statement because Table AgMetaData was not of type /TABLE." );
        }

        // use unnormalized property because db identifier may contain invalid normalization characters
        String table = tableMeta.getUnnormalizedNameProperty();
        if ( null == table )
        {
            throw new MalformedMetaDataException(
                "ALTER TABLE : Failed to generate statement because NO TABLE NAME was specified." );
        }

        StringBuffer buf = new StringBuffer();

        //  buffer all the generated SQL statements tailored to get around
        //  specific database limitations.  Generate each SQL statement
        //  collecting any errors.  If the caller supplies an error list
        //  those errors saved in non null error list are appended
        //  to that list for the caller to make sense of, else
        //  they are dropped.
        //
        Vector vsqldefs = new Vector();

        //  remember the primary key incase of a forign key add.
        //  this code only assumes one primary key.  composite
        //  keys are rolled up in the parsing process.
        AgMetaData primaryKey = (AgMetaData) tableMeta.getFirstChild();
        // Finds the first primary key child, or null if there is none. Foreign keys that list no
        // columns borrow this key's columns.
        while ( ( null != primaryKey ) &&
                ( !DBMDUtil.isPrimaryKeyMeta( primaryKey ) ) )
        {
           //  advance past non-key metas
           primaryKey = (AgMetaData) primaryKey.getNextMetaData();
        }

        //
        //  alter according to meta
        //
        String s_noColumnName = "ALTER TABLE : Failed to generate statement because column was specified with NO NAME.";


        for ( AgMetaData meta = (AgMetaData) tableMeta.getFirstChild();
              null != meta; meta = (AgMetaData) meta.getNextMetaData() )
        {
           try
           {
              String maintenance = null;
              int state = meta.getIntValue( "State", -1 );
              if ( -1 != state )
              {
                 if ( state == 3 )
                 {
                     // This exception is caught below and recorded as a message, so processing
                     // moves on to the next child.
                     throw new MalformedMetaDataException( "ALTER TABLE : modification of existing columns is not supported at this time." );
                 }
                 else
                 {
                    String colname = meta.getUnnormalizedNameProperty();
                    String type = meta.getType();
                     if ( state == 1 )
                     {
                          //  make ADD statements
                          //   First column meta processing for column and foreignkey additions
                          //   WARNING!!!!!  ALSO foreign key dependences.
                          if(  DBMDUtil.isColumnType( type ) )
                          {
                              // A column without a name produces an error message and no
                              // statement.
                              if ( null == colname )
                             {
                                 if ( null != errorMsgs )
                                 {
                                     errorMsgs.addElement( s_noColumnName );
                                 }
                             }
                             else
                             {
                             // special generation of add for databases where you have
                             // to add column syntax and is specific to database
                             // here so copy then fix these lines
                                maintenance = generateAddColumnStmt( table, colname, meta, dbConn );
                             }
                          }
                          else if( DBMDUtil.isForeignKeyType( type ) )
                          {
                              //  generate the alter but almost always this must
                              //  correspond properly with a primary key
                              // for speed lets hope we get it.  Don't iterate the child
                              // then vars to examin the name here just make the name of the table
                              // if there is an error its invalid SQL anyhow.
                              String s_thisTablesName = tableMeta.getNameProperty();
                              maintenance = generateAddForeignKeyStmt( s_thisTablesName, table, primaryKey, meta );
                          }

                     } // 	if ( state == 1 )
                     else if ( state == 2 )
                     {
                        //  make DROP statements
                        if(  DBMDUtil.isColumnType( type ) )
                        {
                              // This goes to the error list like any other per-child failure.
                              throw new MalformedMetaDataException( "ALTER TABLE : deletion of columns is not supported by this database platform." );
                          }
                          else if( DBMDUtil.isForeignKeyType( type )  ||
                                   DBMDUtil.isPrimaryKeyType( type ) )
                          {
                              // The child's unnormalized name is used as the constraint to drop.
                              maintenance = generateDropConstraintStmt( table, colname );
                        }

                     } // if ( state == 2 )

                     // Null here means this child produced nothing, for example a State 1 child
                     // that is neither a column nor a foreign key.
                     if ( null != maintenance )
                     {
                        vsqldefs.addElement( maintenance );
                        if ( m_verbose )
                        {
                           dp( "generated : "+maintenance );
                        }
                     }
                 } // end else (not modified)
               } // end if meta().statechange
           }  //  end try generate statements
           catch( MalformedMetaDataException x )
           {
               if ( null != errorMsgs )
               {
                   String msg = x.getMessage();
                   errorMsgs.addElement( msg );
               }
           }
        } // end for meta

        // Statements come back in the same order as the children.
        return VectorMisc.toStringArray( vsqldefs );
    }

    /**
     * Generates an add column alter statement.  This routine
     * interprets our normalized types to the databases supported
     * type because our normalization is not always the right
     * type.
     * the table name is assumed properly normalized and generated
     * alter statement language.
     */
    public
    String generateAddColumnStmt( String i_sTable, String i_sColumn, AgMetaData i_pColumnMeta, Connection dbConn )
       throws MalformedMetaDataException
    {
        // Produces "ALTER ... ADD (<column clause>)". The newline flag is false, so nothing
        // follows the clause inside the parentheses. This call may also create a sequence on
        // dbConn.
        StringBuffer buf = new StringBuffer();

        genAlterPreamble( buf, i_sTable );
        buf.append( " ADD (" );
        createColumnClause( buf, i_pColumnMeta, false, dbConn );
        buf.append( ")" );
        return buf.toString();
    }

    /**
     * generateAddForeignKeyStmt - foreign keys in the AgMetaData store are stored like
     * all key meta data as if it were part of the table generated as part
     * of the create statement.  However, Oracle can key a table using alter statements.
     * generate a foregin key single key each statement.
     * @param i_sTable the meta data table name
     * @param i_sDBTable the database name to be used to modify (who know what we might
     * call this after aliasing)
     * @param i_pPrimaryKey the primarykey this foregin key is based off of
     * @param i_pForeignKey the foreignkey meta data we are processing
     */
    public
    String generateAddForeignKeyStmt( String i_sTable, String i_sDBTable, AgMetaData i_pPrimaryKey, AgMetaData i_pForeignKey )
       throws MalformedMetaDataException
    {
        // Produces the ALTER preamble, then " ADD CONSTRAINT ... FOREIGN KEY ...". No newline is
        // added at the end.
        StringBuffer buf = new StringBuffer();

        genAlterPreamble( buf, i_sDBTable );
        buf.append( " ADD " );

        generateForeignKeyStmt( buf, i_sTable, i_pPrimaryKey, i_pForeignKey, false );

        return buf.toString();
    }

    private
    String generateDropConstraintStmt( String i_sTable, String i_sConstraint )
    {
        StringBuffer buf = new StringBuffer();

        genAlterPreamble( buf, i_sTable );
        buf.append( " DROP CONSTRAINT " );
        genIdentifierString( buf, i_sConstraint );

        return buf.toString();
    }

    /**
     * Appends "<name> <type>[ NOT NULL][ UNIQUE]". A column counts as auto-increment if its
     * _AutoInc integer is above 0, its _AutoInc boolean is true, or it has a non-empty _AutoName.
     * For such a column a sequence is created before the type is worked out.
     */
    void createColumnClause( StringBuffer buf, AgMetaData column, boolean newline, Connection dbConn )
       throws MalformedMetaDataException
    {
        // - name is the meta generated name for the column.  Use unnormalized because
        //   of possibility of invalid normalization chars
        String colname = column.getUnnormalizedNameProperty();
        // type is a jdbc based sql type and is not yet converted to any
        // database specific type.  Conversion to database specific types is done below
        // allong with width, scale adjustments.
        String type = DBSQLTypes.getNormalizedSQLType( column );
        int width = DBSQLTypes.getNormalizedSQLWidth( column );
        // Scale defaults to 0, not -1. So a NUMERIC of width 10 with no _Scale becomes "NUMBER(10,
        // 0)".
        int scale = column.getIntValue( "_Scale", 0 );

        int autoInc = column.getIntValue( "_AutoInc", -1 );
        boolean boolAutoInc = column.getBooleanValue( "_AutoInc", false );
        int unique = column.getIntValue( "_Unique", -1 );
        int notNull = column.getIntValue( "_NotNull", -1 );
        String autoName = column.getStringValue("_AutoName",null);     

        if( null == colname )
        {
		throw new MalformedMetaDataException(
                "CREATE TABLE : Failed to generate statement because column was specified with NO NAME." );
        }
        if ( null == type )
        {
           throw new MalformedMetaDataException(
              "Failed to generate 'CREATE TABLE' statement because a column was specified with NO TYPE." );
        }

        // name the column
        //
        genColumnIdentifier( buf, colname );
        buf.append(" ");
       
        if(null != autoName && !autoName.equals(""))
        {
           // A non-empty _AutoName by itself marks the column auto-increment. That also makes it
           // typed INTEGER below.
           autoInc = 1;
        }
        // In Oracle we use sequence for autoIncrement columns
        if (((-1 != autoInc) && (autoInc > 0)) || boolAutoInc)
        {
           if(null != autoName  && !autoName.equals(""))
           {
              generateSequence(autoName,dbConn);
           }
           else
           {
              // Every column without its own _AutoName uses this one shared sequence name. The
              // name is then written back into the caller's column metadata.
              generateSequence("AgSequence", dbConn);
              // later will need to have the user provide sequence 
              // name.  Right how it just uses one sequence name
              column.setValue("_AutoName","AgSequence");
           }
        }

        // form the type string
        //
        // put in width and scale let the called method figure out
        // weither or not they need to be there or not.
        // scale is not stored as part of the SQL type type
        // and should be checked for availability here.
        // if the type does not support it then 0 out scale
        int sqlType = SQLInfo.getJavaSQLTypeFromSQLString( type );
        // Integer kinds get fixed widths: TINYINT and BIT give NUMBER(1), SMALLINT gives
        // NUMBER(4), INTEGER gives NUMBER(9), and BIGINT gives NUMBER(18). Their scale is set to
        // 0.
        switch (sqlType)
        { 
            case java.sql.Types.TINYINT:   // tinyint not supported in oracle
            case java.sql.Types.BIT:      // not supported in oracle
            {
              width = 1;
              scale = 0;
              break;
            }
            
            case java.sql.Types.BIGINT:     // not supported in oracle
            {
              width = 18;
              scale = 0;
              break;
            }
            // DECIMAL and NUMERIC keep their stored width and scale.
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            { 
               break;
            }
            
            case java.sql.Types.INTEGER:   // 32 bit integers are not support in oracle
            {
              width = 9;
              scale = 0;
              break;
            }
            case java.sql.Types.SMALLINT:   //  16 bit integer not supported in oracle
            {
              width = 4;
              scale = 0;
              break;
            }
        }
        String typeStr = null;
        try
        {
            // if its autoincremnt then its an integer
            typeStr =  ((-1 != autoInc) && (0 != autoInc)) ? "INTEGER" : Oracle.getTypeString( sqlType, width, scale );

        } catch( TypeNotSupportedException x )
        {
           // The unsupported type is reported as malformed metadata, and the original message is
           // kept.
           throw new MalformedMetaDataException(
              "Failed to generate 'CREATE TABLE' statement due to unknown data type. "+x.getMessage() );
        }
        buf.append( typeStr );

        // set constraints
        //
        if ( 1 == notNull )
           buf.append( " NOT NULL" );
        if (  1  == unique )
           buf.append( " UNIQUE" );

        if ( newline )
        {
           buf.append( s_newline );
        }
    }    // end of method


    public 
    void generateColumnDefs( StringBuffer buf, AgMetaData tableMeta, Connection dbConn )
	throws MalformedMetaDataException
    {
	// The first column is prefixed with s_blanks and every later one with s_comma. Because each
	// clause ends in a newline, the separators start each line.
	String filler = s_blanks;
	for ( AgMetaData column = (AgMetaData) tableMeta.getFirstChild();
	      null != column; column = (AgMetaData) column.getNextMetaData() )
	{
	    if ( DBMDUtil.isColumnMeta( column ) )
	    {
		buf.append( filler );

		// force each column def on a new line
		//
		createColumnClause( buf, column, true, dbConn );

		filler = s_comma;
	    }
	}
    }    // end of generateColumnDefs() method

    
    public 
    void generatePrimaryKeyDef( StringBuffer buf, AgMetaData tableMeta )
	throws MalformedMetaDataException
    {
	for ( AgMetaData key = (AgMetaData) tableMeta.getFirstChild();
	      null != key; key = (AgMetaData) key.getNextMetaData() )
	{
	    // Only the first primary key child is written. A key with no _Columns aborts the whole
	    // statement.
	    if ( DBMDUtil.isPrimaryKeyMeta( key ) )
	    {
		buf.append( ", PRIMARY KEY ( " );

		Object columns = key.getObjectValue( "_Columns" );
		if ( null == columns )
		{
		    throw new MalformedMetaDataException(
			"Failed to generate 'CREATE TABLE' statement because Primary Key has no columns." );
		}
		generateColumnList( buf, columns );

		buf.append( " )\n" );

		// note : there can be only one 'primary key', no more
		//
		return;
	    }
	}
    }    // end of generatePrimaryKeyDef() method


    /**
     * Writes "CONSTRAINT <name> FOREIGN KEY ( <cols> )\n    REFERENCES <table>[ ( <refcols> )]"
     * and then any ON DELETE clause. A missing name becomes the table name plus "FKey", with a
     * number appended after the first one so the names stay distinct.
     */
    public 
    void generateForeignKeyStmt( StringBuffer buf, String table, AgMetaData primarykey, AgMetaData foreignkey, boolean newline )
       throws MalformedMetaDataException
    {
       // use same approach as the generate for primary key method and declare
       // construct the list of foregin keys inside the following code
           String name = foreignkey.getNameProperty();
       if ( null == name )
       {
          name = table + "FKey";
          if ( m_fKeyCount > 0 )
             name += m_fKeyCount;
          m_fKeyCount++;
       }

       String foreignTable = (String) foreignkey.getObjectValue( "_RefTable" );
       if ( null == foreignTable )
       {
          throw new MalformedMetaDataException(
             "Failed to generate 'CREATE TABLE' statement because Foreign Key did not define referenced table." );
       }

       buf.append( "CONSTRAINT " ); 
           genIdentifierString( buf, name );
       buf.append( " FOREIGN KEY ( " );

       Object columns = foreignkey.getObjectValue( "_Columns" );
       // With no columns of its own, the key uses the primary key's columns. It fails only if
       // neither has any.
       if ( null == columns )
       {
           //  if the disreferenced itself was the primary key
           //  this may be null.
           if ( null == primarykey )
           {
          throw new MalformedMetaDataException(
                 "Failed to generate 'CREATE TABLE' statement because Foreign Key has no columns." );
           }
           else // get it from the primary key!
           {
               columns = primarykey.getObjectValue(  "_Columns" );
               if ( null == columns )
               {
                     throw new MalformedMetaDataException(
                             "Failed to generate 'CREATE TABLE' statement because Foreign Key has no columns." );
               }
           }
       }
       generateColumnList( buf, columns );
       // added support for dislocated columns referenced by froeignkey
       // relationship.  stating columns is not necessary but it can be
       // used with a foreign key especially if the primary key is non
       // typical.
       buf.append( " )\n" );

       buf.append( "    REFERENCES " );

       genTableIdentifier( buf, foreignTable );

       Object refCols = foreignkey.getObjectValue( "_RefCols" );
       if ( null != refCols )
       {
          buf.append( " ( " );
          generateColumnList( buf, refCols );
          buf.append( " )" );
       }

       // -1 when no delete rule is set
       int action = foreignkey.getIntValue( "_DeleteRule", -1 );
       generateOnDeleteAction( buf, foreignkey, action );

       if ( newline )
       {
          buf.append("\n" );
       }
    }    // end of generateForeignKeyStmt() method

    public 
    void generateForeignKeyDefs( StringBuffer buf, AgMetaData tableMeta )
	throws MalformedMetaDataException
    {
	// use the primary key info too if foreign key def is partially formed
	//
	AgMetaData primaryKey = (AgMetaData) tableMeta.getFirstChild();
	while ( ( null != primaryKey ) &&
		( !DBMDUtil.isPrimaryKeyMeta( primaryKey ) ) )
	{
	   //  advance past non-key metas
	   primaryKey = (AgMetaData) primaryKey.getNextMetaData();
	}

	//  this table name is the primary table name so that a reference is fully disociated
	//  does not necessarily have to reside 
	String table = (String) tableMeta.getNameProperty();
	
	for ( AgMetaData foreignKey = (AgMetaData) tableMeta.getFirstChild();
	      null != foreignKey; foreignKey = (AgMetaData) foreignKey.getNextMetaData() )
	{
	    if ( DBMDUtil.isForeignKeyMeta( foreignKey ) )
	    {
		String foreignTable = (String) foreignKey.getObjectValue( "_RefTable" );
		// The reference is checked before the separator is appended.
		if ( null == foreignTable )
		{
		    throw new MalformedMetaDataException(
			"Failed to generate 'CREATE TABLE' statement because Foreign Key did not define referenced table." );
		}

		// Every foreign key follows the column and primary key text, so it always starts with a
		// comma.
		buf.append( ", " );	// force leading comma for consistency

               generateForeignKeyStmt( buf, table, primaryKey, foreignKey, true );
	    }
	}
    }    // end of generateForeignKeyDefs() method

    // oracle's way of doing auto increment columns
    private
    void generateSequence(String seqname, Connection dbConn)
    {              
        // Issues "CREATE sequence <name> increment by 1 start with 1" with the name spliced in
        // unquoted. Any SQLException is ignored, including the error Oracle raises when the
        // sequence already exists. In that case the existing sequence keeps its current value.
        Statement dbStmt = null;
        StringBuffer seqSyntax = new  StringBuffer();

       // note: start with 1 so the first number will be one
	seqSyntax.append( "CREATE sequence " );
        seqSyntax.append( seqname );
        seqSyntax.append( " increment by 1 start with 1" );
        if ( null == dbConn )
            return;
       try
       {
           dbStmt = dbConn.createStatement();
           dbStmt.executeUpdate( seqSyntax.toString() );
       }
       catch( SQLException x )
       {
           // doesn't matter it there is an error; we do nothing
       } finally
       {
           if ( null != dbStmt )
           {
               try 
               {
                   dbStmt.close();
               } catch( SQLException x2 )
               {
                   // doesn't matter if there is an error here
               }
           }
       }
    }

    protected
    void generateOnDeleteAction( StringBuffer buf, AgMetaData foreignkey,int action )
    {
       // Only a _DeleteRule of 0 writes an ON DELETE clause. Any other value, or none, writes
       // nothing.
       int onDelete = foreignkey.getIntValue( "_DeleteRule", -1 );
       // Oracle does support ON DELETE but not ON UPDATE 
       if ( 0 == onDelete )
       {
          buf.append( " ON DELETE" );
          generateAction( buf, onDelete );
       }
       
    }

    private static String g_file = null;
    private static boolean g_alter = false;
    private static boolean g_create = false;
    
    static
    void parseArgs( String[] args )
    {
	// -a and -c are flags, and -f takes a value. Neither -a nor -c means main generates nothing.
	AgoCmdLine cmdline = AgoCmdLine.getCmdLine( args, "?ac", "f" );

	if ( cmdline.hasSwitch( 'a' ) )
	{
	    g_alter = true;
	    dp( "-a=true" );
	}

	if ( cmdline.hasSwitch( 'c' ) )
	{
	    g_create = true;
	    dp( "-c=true" );
	}

	String str;
	if ( null != ( str = cmdline.getSwitchString( 'f' ) ) )
	{
	    g_file = str;
	    dp( "-f="+g_file );
	}

	// -? is checked after the other switches, so it always prints usage and exits with status 1.
	if ( cmdline.hasSwitch( '?' ) )
	{
	    dp(
"Usage : {-?|-a|-c|-f < file>}\n"+
"\t-a         - generate ALTER table statement\n"+
"\t-c         - generate CREATE table statement\n"+
"\t-f < file>  - meta data source file\n"+
"\t-?         - print this message\n"+
"" );
	    System.exit( 1 );
	}

	if ( null == g_file )
	{
	    // Without -f there is nothing to parse, so the tool exits with status 1.
	    dp( "** Must meta data file" );
	    System.exit( 1 );
	}
    }


    public static
    void main( String[] args )
    {
	parseArgs( args );

	SqlDDLGenerator ddl = new SqlDDLGenerator();

	AgMetaData meta = MetaDataParser.fromFileNE( g_file );

	AgMetaData db;
	// A file holding a single table is wrapped in a new parent, so both loops below walk children
	// the same way.
	if ( DBMDUtil.isTableMeta( meta ) )
	{
	    db = new AgMetaData();
	    db.appendTail( meta );
	}
	else
	{
	    db = meta;
	}

	try
	{
	    if ( g_create )
	    {
		for ( meta = (AgMetaData) db.getFirstChild(); null != meta;
		      meta = (AgMetaData) meta.getNextMetaData() )
		{
		    // No connection is given, so any column that needs a sequence fails here instead of
		    // creating one.
		    String sql = ddl.generateCreateStmt( meta, null );
		    dp( "Generated Create Statement:\n"+sql );
		}
	    }

	    if ( g_alter )
	    {
		for ( meta = (AgMetaData) db.getFirstChild(); null != meta;
		      meta = (AgMetaData) meta.getNextMetaData() )
		{
		    // Each table gets a new error list, so the errors printed belong to that table only.
		    Vector   v = new Vector();
		    String[] z = ddl.generateAlterStmts( meta, v, null );

		    dp( "Generated Alter Statement:\n" );
		    if ( null != z )
		    {
			for ( int ii = 0; ii < z.length; ii++ )
			{
			    dp( ii+".\t"+z[ii] );
			}
		    }

		    int len = v.size();
		    if ( len > 0 )
		    {
			for ( int ii = 0; ii < len; ii++ )
			{
			    dp( "error "+ii+".\t"+(String)v.elementAt( ii ) );
			}
		    }
		}
	    }
	}
	catch( Exception x )
	{
	    // The first exception ends every remaining table and is only printed, not rethrown.
	    dp( "Exception : "+x.getClass().getName()+" : "+x.getMessage() );
	}
    }    // end of main()

}    // end of class
