package com.syrorio.srv.dbutil;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.rtsutil.DBMDUtil;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

public class PvDatabase
{
	/**
	 * The table name is appended directly after the trailing space.
	 */
	private static final String s_DROP_TABLE = "DROP TABLE ";
	
	private static final String g_Table = "TABLE";
	private static final String g_View = "VIEW";

	/**
	 * The verbose flag is static and shared by every caller in the process; setVerbose and -v
	 * change it for all of them.
	 */
	private static boolean g_verbose = false;

	private static final void dp(String s) { System.out.println(s); }
	private static final void vdp(String s) {
		if (g_verbose) System.out.println(s);
	}

	public static void setVerbose(boolean flag) { g_verbose = flag; }

	//**
	//** Table Mgmt API - Insert, Update
	//**

	// **
	// * Creates a table with given meta data on the specified connection.
	// * @param dbConn Connection to database which to create table
	// * @param metaTable Table meta data
	// * @return String the name of the newly created table
	public static String createTable(com.syrorio.srv.sql.AgConnection dbConn,
			com.syrorio.rt.util.AgMetaData metaTable)
		throws java.sql.SQLException, 
		DBNotSupportedException, InstantiationException, IllegalAccessException,
		MalformedMetaDataException  
	{
		return createTable(dbConn, metaTable, null);
	}

	// **
	// * Creates all tables as defined in the meta data on the specified connection.
	// * @param dbConn Connection to database which to create table
	// * @param metaTable TableSchema meta data
	// * @return Vector a collection of the newly created table names
	public static java.util.Vector createTables(com.syrorio.srv.sql.AgConnection dbConn,
			com.syrorio.rt.util.AgMetaData metaTable)
		throws java.sql.SQLException, 
		DBNotSupportedException, InstantiationException, IllegalAccessException,
		MalformedMetaDataException 
	{
		return createTables(dbConn, metaTable, null);
	}

	// **
	// * Creates all tables as defined in the meta data on the specified connection.
	// * @param dbConn Connection to database which to create table
	// * @param metaDB TableSchema meta data
	// * @param options DDL generator options
	//
	// * @return Vector a collection of the newly created table names
	public static java.util.Vector createTables(com.syrorio.srv.sql.AgConnection dbConn,
			com.syrorio.rt.util.AgMetaData metaDB,
			com.syrorio.rt.util.AgMetaData options)
		throws java.sql.SQLException, 
		DBNotSupportedException, InstantiationException, IllegalAccessException,
		MalformedMetaDataException 
	{
		String table = null;

		ArrayList indexes = null;

		java.util.Vector tablesCreated = new java.util.Vector();

		AgMetaData metaTable = metaDB.getFirstChild();
		try
		{
			while (null != metaTable)
			{
				
				if (DBMDUtil.isTableMeta(metaTable)) {
					table = createTable(dbConn, metaTable, options);
					if (null != table)
						tablesCreated.addElement( table );
				}
				else if (DBMDUtil.isIndexMeta(metaTable)) {
					if (null == indexes)
					{
						indexes = new ArrayList();
					}
					indexes.add(metaTable);
				}
	
				metaTable = metaTable.getNextMetaData();
			}
			
			// now create indexes
			if ( null != indexes)
			{
				AgMetaData indexMeta = null;
				for (int i=0; i< indexes.size(); ++i)
				{
					indexMeta = (AgMetaData)indexes.get(i);
					createIndex(dbConn, indexMeta, options);
				}
			}
		
			return tablesCreated;
		}
		catch (SQLException x)
		{
			// Any SQLException, including one from index creation, drops every table this call has
			// created and then rethrows the original exception. A failure while dropping is only
			// reported to the connection. Other exception types propagate without any drop.
			if (dbConn != null) dbConn.notifyError(x);
			
			// drop the tables that were created by this Table Schema
			try {
				dropTables(dbConn, tablesCreated, metaDB);
			} catch (SQLException sx) {
				if (dbConn != null) dbConn.notifyError(sx);
			}
			throw x;	
		}
	}

	public static Object[] createTablesFromFile(com.syrorio.srv.sql.AgConnection dbConn,
			String path, AgMetaData options)
		throws java.sql.SQLException, 
		DBNotSupportedException, InstantiationException, IllegalAccessException,
		MalformedMetaDataException {
		AgMetaData metaDB = MetaDataParser.fromFileNE(path);
		java.util.Vector tables = createTables(dbConn, metaDB, options);
		if (null == tables)
		{
			return null;
		}

		// Element 0 holds the parsed metadata and element 1 the vector of created table names.
		Object[] ob = new Object[2];
		ob[0] = metaDB;
		ob[1] = tables;
		return ob;
	}

	//**
	//** Create Table
	// **
	// * Actual creates a table with given table meta data on the
	// * specified connection.
	// * @param dbConn Connection to database which to create table
	// * @param metaTable Table meta data
	// * @return String the name of the newly created table
	// * @throws MalformedMetaDataException
	// */
	public static String createTable(com.syrorio.srv.sql.AgConnection dbConn,
			com.syrorio.rt.util.AgMetaData metaTable,
			com.syrorio.rt.util.AgMetaData options)
		throws java.sql.SQLException, 
			DBNotSupportedException, InstantiationException, IllegalAccessException,
			MalformedMetaDataException  
	{
		Statement	dbStmt = null;
		String		table = null;
		
		if (!DBMDUtil.isTableMeta(metaTable)) {
			throw new MalformedMetaDataException("Failed to create table because AgMetaData is not "+
				"a 'Table' type");
		}
		
		// The returned name is the meta's Name property, unchanged.
		table = metaTable.getNameProperty();
		vdp("++ Creating Table : " + table);

		String createSQL;
		
		com.syrorio.db.api.AgiSqlDDLGenerator DDLGenerator = 
			dbConn.getDBMSPlatform().getDDLGenerator();

		// ** Apply options to DDL generator
		if (null != options)
		{
			// Options are set on the generator obtained from the platform. Null options leave the
			// generator's current settings as they are.
			DDLGenerator.setDDLGeneratorOptions(options);
		}
		
		createSQL = DDLGenerator.generateCreateStmt(metaTable, dbConn.getConnection());

		vdp("== DDL :\n\n" + createSQL + "\n\n");

		// A null DDL throws before any statement reaches the database.
		if (null == createSQL) {
			throw new java.sql.SQLException("Failed To Generate CREATE sql statement");
		}

		// ** Create Table
		dbConn.executeUpdate(createSQL);
		
		// Post Create Table / Database special case
		dbConn.dbPostCreateTable(metaTable, null);   

		return table;
	}

	// **
	//** Drop Table(s)
	public static void dropTable(com.syrorio.srv.sql.AgConnection dbConn, String table, AgMetaData tableMeta)
	throws java.sql.SQLException {
	  String dropSQL = s_DROP_TABLE + table;  
	  dbConn.executeUpdate(dropSQL);
	  
	  //Execute any post drop table db specific implementation
	  dbConn.dbPostDropTable(tableMeta, null);
	} 
  
	public static boolean dropTables(com.syrorio.srv.sql.AgConnection dbConn,
		  java.util.Vector tables, AgMetaData tablesMeta)
		  throws java.sql.SQLException {
		SQLException sqlX = null;
	
		java.util.Enumeration e = tables.elements();
	
		// Dropping continues past failures. Only the last SQLException is rethrown, and only after
		// every name has been tried.
		while ( e.hasMoreElements()) {
		  String table = (String)e.nextElement();

      // find table meta info
		  AgMetaData tableMeta = null;
		  try {
        for (tableMeta = tablesMeta.getFirstChild(); null != tableMeta; tableMeta = tableMeta.getNextMetaData()) {
          if (DBMDUtil.isTableMeta(tableMeta)) {
            String name = tableMeta.getNameProperty();
            if (name.equals(table)) break;
          }
        }

			// When no table entry has exactly this name, tableMeta is null here and is passed on
			// as null.
			dropTable(dbConn, table, tableMeta);
		  } catch (SQLException x) {  
			if (dbConn != null) dbConn.notifyError(x);
			sqlX = x;
		  }
		}
	
		if (null != sqlX) {
			throw sqlX;
		}
		
		return true;
	}
	
	public static java.util.Vector dropTablesFromFile(com.syrorio.srv.sql.AgConnection dbConn, String path) {
		java.util.Vector v = null;
		
		AgMetaData metaDB = MetaDataParser.fromFileNE(path);

    // Every child is dropped as a table, whatever its type. The result is null when all drops
    // succeed; otherwise it lists the names that failed, in order.
    for (AgMetaData metaTable = metaDB.getFirstChild();
        null != metaTable;
        metaTable = metaTable.getNextMetaData())
    {
      String tableName = metaTable.getStringValue("Name");
      try {
      		dropTable( dbConn, tableName, metaTable);
      } catch (SQLException x) {
          if (dbConn != null) dbConn.notifyError(x);
          if (null == v) {
          	v = new java.util.Vector();
          }
          v.addElement(tableName);
      }
    }
		return v;
	}
	
	
	//**
	//** Create Indexes
	// **
	// * Actual creates an index with given index meta data on the
	// * specified connection.
	// * @param dbConn Connection to database which to create table
	// * @param indexMeta Index meta data
  	// * @return boolean
	// */
	public static boolean createIndex(com.syrorio.srv.sql.AgConnection dbConn,
			com.syrorio.rt.util.AgMetaData indexMeta)
		throws java.sql.SQLException, 
			DBNotSupportedException, InstantiationException, IllegalAccessException,
			MalformedMetaDataException
	{
		return createIndex(dbConn, indexMeta, null);
	}

	// **
	// * Actual creates an index with given index meta data on the
	// * specified connection.
	// * @param dbConn Connection to database which to create table
	// * @param indexMeta Index meta data
	// * @param options DDL generator options
    // * @return boolean Status
	// */
	public static boolean createIndex(com.syrorio.srv.sql.AgConnection dbConn,
		com.syrorio.rt.util.AgMetaData indexMeta,
		com.syrorio.rt.util.AgMetaData options)
	throws java.sql.SQLException, 
		DBNotSupportedException, InstantiationException, IllegalAccessException,
		MalformedMetaDataException
	{
		com.syrorio.db.api.AgiSqlDDLGenerator DDLGenerator = 
			dbConn.getDBMSPlatform().getDDLGenerator();

		// ** Apply options to DDL generator
		if (null != options)
		{
			DDLGenerator.setDDLGeneratorOptions(options);
		}
		
		// check case of column names if necessary
		indexMeta = adjustIndexMeta(dbConn, indexMeta);

		String createIndexSQL = DDLGenerator.generateCreateIndexStmt(indexMeta);

		vdp("== DDL :\n\n" + createIndexSQL + "\n\n");

		// If the generator gives no statement, no index is created and false is returned instead
		// of throwing.
		if (null == createIndexSQL) {
            return false;
		}
            
		// ** Create Index
		dbConn.executeUpdate(createIndexSQL);
    	
		return true;
	}	  

	/**
	 * The passed object itself is changed and returned, so the caller's index meta is altered too.
	 */
	private static AgMetaData adjustIndexMeta(com.syrorio.srv.sql.AgConnection dbConn,
		AgMetaData indexMeta) {
		boolean upperCase = false;
		boolean lowerCase = false;
		// check for UPPER or lower case column names
		try {
			DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
			upperCase = dmd.storesUpperCaseIdentifiers();
			lowerCase = dmd.storesLowerCaseIdentifiers();
		} catch (Exception x) {
		}
		// If the database metadata cannot be read, or the database reports neither upper- nor
		// lower-case storage, the meta is returned unchanged.
		if (!upperCase && !lowerCase) return indexMeta;

		
		String tableName = indexMeta.getStringValue("_Table");
		if (null != tableName)
		{
			// Upper case wins if both flags are set. For example, "OrderId" becomes "ORDERID" when
			// the database stores upper-case identifiers.
			if (upperCase)
			{
				tableName = tableName.toUpperCase();
			}
			else if (lowerCase)
			{
				tableName = tableName.toLowerCase();
			}
			indexMeta.setProperty("_Table",tableName);
		}

		Object obj = indexMeta.getObjectValue("_Columns");
		if (null != obj)
		{
			if (obj instanceof String)
			{
				String colName = (String)obj;
				if (upperCase)
				{
					colName = colName.toUpperCase();
				}
				else if (lowerCase)
				{
					colName = colName.toLowerCase();
				}
				indexMeta.setProperty("_Columns", colName);
			}
			else if (obj instanceof String[])
			{
				String[] colNames = (String[])obj;
				String[] newColNames = new String[colNames.length];
				for (int i=0; i< colNames.length; ++i)
				{
					if (upperCase)
					{
						newColNames[i] = colNames[i].toUpperCase();
					}
					else if (lowerCase)
					{
						newColNames[i] = colNames[i].toLowerCase();
					}
				}
				indexMeta.setProperty("_Columns", newColNames);
			}
		}

		return indexMeta;
	}
	//**
	//** Drop Index
	public static void dropIndex(com.syrorio.srv.sql.AgConnection dbConn,
			String indexName, String tableName)
		throws java.sql.SQLException 
	{
		dropIndex(dbConn, indexName, tableName, null);
	}
	public static void dropIndex(com.syrorio.srv.sql.AgConnection dbConn,
			String indexName, String tableName, AgMetaData options)
		throws java.sql.SQLException 
	{
		com.syrorio.db.api.AgiSqlDDLGenerator DDLGenerator = 
			dbConn.getDBMSPlatform().getDDLGenerator();

		// ** Apply options to DDL generator
		if (null != options)
		{
			DDLGenerator.setDDLGeneratorOptions(options);
		}
		
		String dropIndexSQL = DDLGenerator.generateDropIndexStmt(indexName, tableName);

		vdp("== DDL :\n\n" + dropIndexSQL + "\n\n");

		// If the generator gives no statement, nothing is dropped and the call returns quietly.
		if (null == dropIndexSQL) {
            return;
		}
            
		// ** Drop Index
		dbConn.executeUpdate(dropIndexSQL);
	}

	//**
	//** Generate insert SQL strings (but does not execute)
	public static String generateInsert(com.syrorio.srv.sql.AgConnection dbConn,
		String[] colNames, String[] colValues, AgMetaData metaTable)
		throws java.sql.SQLException, 
			DBNotSupportedException, InstantiationException, IllegalAccessException,
			MalformedMetaDataException 
	{
		String type = metaTable.getType();

		// ** Can only insert into a 'TABLE' or a 'VIEW'
		if (!g_Table.equalsIgnoreCase(type) &&
			!g_View.equalsIgnoreCase(type) )
		{
			return null;
		}

		com.syrorio.db.api.AgiSqlDMLGenerator DMLGenerator = 
			dbConn.getDBMSPlatform().getDMLGenerator();

		// generate INSERT sql syntax	
		String insertSQL = DMLGenerator.generateInsertStmt(colNames, colValues, metaTable); 

		vdp("== sql : " + insertSQL + "\n\n");

		if (null == insertSQL)
		{
			throw new java.sql.SQLException("Failed To Generate INSERT sql statement");
		}
		
		return insertSQL;
	}
	/** 
	 * Inserts a row with the access rights expression and returns the value of the
	 * last auto-increment, read from the result set of "SELECT @@identity".
	 */
	 static int handlesMSAccessRightsInsert(com.syrorio.srv.sql.AgConnection aRDBConnection,  
		String[] colNames,
		String[] colVals,
		AgMetaData metaTable,
		ResourceAccessRights rar, int iType)
		throws java.sql.SQLException, 
			DBNotSupportedException, InstantiationException, IllegalAccessException,
			MalformedMetaDataException{
			
				String insertSyntax =  generateInsert(aRDBConnection, colNames, colVals, metaTable);
				   
				 // The generated INSERT is followed by a second statement so that the identity of
				 // the new row comes back on the same call. Parameter 1 is bound to the short
				 // expression and parameter 2 to the expression bytes.
				 insertSyntax += "; SELECT @@identity";
	
				 PreparedStatement dbstmt = null;
				 ResultSet rs = null;
				 
				 try	{
					 dbstmt = aRDBConnection.prepareCall(insertSyntax);
				     
					 dbstmt.setString(1, rar.getExpressionShort(iType));
				     // The stream length passed to the driver is whatever available() reports for
				     // the expression bytes.
				     dbstmt.setBinaryStream(2, rar.getExpressionBytes(iType), rar.getExpressionBytes(iType).available());
					 dbstmt.execute();
					 
					 dbstmt.getUpdateCount();
					 boolean hasMore = true;
					
					 // walk the results until the one holding the auto-increment value
					 for(; hasMore;) {
					     rs = dbstmt.getResultSet(); 
						 if(rs != null) {   	 
                           rs.next();
                           Object obj = rs.getObject(1);
                       		               
                           return ((Number)rs.getObject(1)).intValue();   
                        }    
                   		hasMore = dbstmt.getMoreResults();
                   	}
	                                  
                }       
				finally	{  
					if(rs != null)	  
			            rs.close();
			        if(dbstmt != null)             
						dbstmt.close();	
				}   
			   	             
				throw new java.sql.SQLException("Failed To get auto-increment value, SQL: " + insertSyntax); 
	}

	//**
	//** Generate update SQL strings (but does not execute)
	public static String generateUpdate(com.syrorio.srv.sql.AgConnection dbConn,
		String[] colNames, String[] colValues, AgMetaData metaTable,
		String whereClause)
		throws java.sql.SQLException, 
			DBNotSupportedException, InstantiationException, IllegalAccessException,
			MalformedMetaDataException 
	{
		String type = metaTable.getType();

		// ** Can only update a 'TABLE' or a 'VIEW'
		if (!g_Table.equalsIgnoreCase(type) &&
				!g_View.equalsIgnoreCase(type) )
		{
			return null;
		}

		com.syrorio.db.api.AgiSqlDMLGenerator DMLGenerator = 
			dbConn.getDBMSPlatform().getDMLGenerator();

		// generate UPDATE sql syntax	
		String updateSQL = DMLGenerator.generateUpdateStmt(colNames, colValues, metaTable, whereClause);

		vdp("== sql : " + updateSQL + "\n\n");

		if (null == updateSQL)
		{
			throw new java.sql.SQLException("Failed To Generate UPDATE sql statement");
		}

		return updateSQL;
		
	}
	//**
	//** Generate SELECT AUTOINCR SQL Syntax, throws if the generator cannot produce it
	public static String generateSelectAutoIncr(com.syrorio.srv.sql.AgConnection dbConn,
			AgMetaData metaTable, String whereClause)
	throws java.sql.SQLException, 
  	DBNotSupportedException, InstantiationException, IllegalAccessException,
  	MalformedMetaDataException 
	{
  		String 	type = metaTable.getType();
  		
  		// ** Only for a 'TABLE' or a 'VIEW'
  		if (!g_Table.equalsIgnoreCase(type) &&
  				!g_View.equalsIgnoreCase(type) )
  		{
  			return null;
  		}
  		
  		// Uses DMLGenerator from DBMSPlatform to get syntax
  		com.syrorio.db.api.AgiSqlDMLGenerator DMLGenerator = 
  				dbConn.getDBMSPlatform().getDMLGenerator();
  		
  		// Generate SELECT AUTOINCR sql syntax
  		String selectSQL = 
  			DMLGenerator.generateAutoIncrStmt( metaTable, whereClause, dbConn.getConnection() );
  		
  		vdp("== sql : " + selectSQL + "\n\n");
  		
  		if (null == selectSQL)
  		{
  			throw new java.sql.SQLException("Failed To Generate SELECT AUTOINCR sql statement");
  		}
  		
  		return selectSQL;
	}
	  
	//**
	//** Generate Outer join SQL Syntax, use if Native Generator does not supply the necessary syntax
	  		
	public static AgMetaData generateOuterJoinMeta(dbEnv env, AgMetaData metaOuterInput)
	throws java.sql.SQLException, 
  	DBNotSupportedException, InstantiationException, IllegalAccessException,
  	MalformedMetaDataException 
	{
  		
  		String 	type = metaOuterInput.getType();
  		
  		// ** Only for an 'OUTERJOIN'
  		if (!"OUTERJOIN".equalsIgnoreCase(type) )
  		{
  			return null;
  		}
  		
  		// Uses DMLGenerator from DBMSPlatform to get syntax
  		com.syrorio.db.api.AgiSqlDMLGenerator DMLGenerator = 
  				AgDBMSPlatformMgr.getDBPlatformMgr().getDMLGenerator(env.getLogicalDataSourceKey());
  		
  		//Check to see if it is an ODBC or MS Driver				
  		String driver = env.getJdbcDriver();
  		
  		AgMetaData metaOuterResult;
  		
  		// getJdbcDriver must not return null here, since equals is called on it. Either bridge
  		// driver gets the ODBC outer join meta; any other driver gets the native form.
  		if( driver.equals(dbEnv.kAgJdbcOdbcBridgeDriver) || 
  			driver.equals(dbEnv.kMSJdbcOdbcBridgeDriver) )
  		{
  		
	  		// Generate ODBC outer join meta
  	  		metaOuterResult = DMLGenerator.generateODBCOuterJoinMeta( metaOuterInput );
  		}
  		else
  		{
	  		// Generate native outer join meta
  	  		metaOuterResult = DMLGenerator.generateNativeOuterJoinMeta( metaOuterInput );
  		}
  		
  		if (null == metaOuterResult)
  		{
  			throw new java.sql.SQLException("Failed To Generate Oter Join syntax");
  		}
  		
  		return metaOuterResult;
	} 
	
	//**
	//** Perform DB Specific action
	// 1 - AcceptsObjectArray
	// 3 - Convert Object into DB friendly form
	//
	public static Object queryDatabase(com.syrorio.srv.sql.AgConnection dbConn, int question, Object ob)
	{
		Object obAnswer = null;
		
		// Any failure here is printed and yields null, so callers must be ready for a null answer.
		try { 
			com.syrorio.db.api.AgiSqlQGenerator QGenerator =
				dbConn.getDBMSPlatform().getQGenerator();
				
			// The driver flag is set on the generator before every query.
			QGenerator.setSilverStreamDriver( dbConn.getDBEnv().isOurDriver() );
			
			obAnswer = QGenerator.queryDatabase(question, ob);
		}
		catch (Exception e) { System.out.println(e); }

		return obAnswer;
	}
	
	// Get the query generator, may be null if exception occurs
	public static com.syrorio.db.api.AgiSqlQGenerator getQueryGenerator(com.syrorio.srv.sql.AgConnection dbConn)
	{
		com.syrorio.db.api.AgiSqlQGenerator  QGenerator = null;
		
		try { 
			QGenerator = dbConn.getDBMSPlatform().getQGenerator();
			QGenerator.setSilverStreamDriver( dbConn.getDBEnv().isOurDriver() );
		}
		catch (Exception e) { System.out.println(e); }
		
		return QGenerator;
	}

	//**
	//** Inserts the row represented by the input meta data
	public static int insertData(com.syrorio.srv.sql.AgConnection dbConn, AgMetaData metaTable)
	throws java.sql.SQLException, java.io.IOException
	{
		PreparedStatement dbstmt = null;
		int status = 0;
		String insertStmt; 
		StringBuffer sqlBuf;


		vdp("==> PvDatabase::insertData :");

		sqlBuf = new StringBuffer();

		String table = metaTable.getStringValue("Name");
		sqlBuf.append("INSERT INTO ");
		sqlBuf.append(table);
		sqlBuf.append(" ( ");

		// ** Get prepared statement
		AgMetaData column = metaTable.getFirstChild();
		String op = "";
		int colCnt = 0;
		while (null != column)
		{
			String colname = column.getStringValue("Name");
			if (null == colname)
			{
				throw new java.sql.SQLException("Bad INSERT - no column name specified");
			}
			vdp("\tcolname[" + (colCnt+1) + "]\t : " + colname);
			sqlBuf.append( op );
			sqlBuf.append( colname );
			op = ", ";
			colCnt++;
			column = column.getNextMetaData();
		}
		sqlBuf.append(" ) VALUES (");
		// One placeholder is added per column, and the last one closes the list. For 3 columns
		// this appends " ?, ?, ? )".
		while(colCnt > 0)
		{
			if ( 1 == colCnt)
			{
				sqlBuf.append(" ? )");
			}
			else
			{
				sqlBuf.append(" ?,");
			}
			colCnt--;
		}

		// * The INSERT SQL statement
		insertStmt = sqlBuf.toString();
		vdp("++ INSERT sql :\n\t" + insertStmt);

		// * question 1: does the database accept object arrays
		Object obConvert = queryDatabase( dbConn, 1, null );
		if (null == obConvert)
		{
			throw new java.sql.SQLException("Failed To query database for object array support");
		}
		boolean bConvertInputObjects = ((Boolean)obConvert).booleanValue();


		dbstmt = dbConn.prepareStatement(insertStmt);

		try
		{
			// This second walk must visit the children in the same order as the first one, so that
			// parameter N is bound to the Nth column name in the INSERT text.
			column = metaTable.getFirstChild();
			Object obj;
			int coltype;
			int colwidth;
			colCnt = 1;
			while (null != column)
			{
				obj = column.getObjectValue("Value");
				// A column without _ColType gets 9999, which falls through to the setObject
				// branch.
				coltype = column.getIntValue("_ColType", 9999);
				colwidth = column.getIntValue("_Width",0);

				// Columns of type -1 and -4 are bound as ASCII and binary streams. Value must then
				// be an InputStream, and available() is taken as the full length to send.
				if (-1 == coltype)
				{
					InputStream in = (InputStream)obj;
					dbstmt.setAsciiStream(colCnt, in, in.available());
				}
				else if (-4 == coltype)
				{
					InputStream in = (InputStream)obj;
					dbstmt.setBinaryStream(colCnt, in, in.available());
				}
				else
				{
					if (bConvertInputObjects)
					{
						// question 3: convert object into DB friendly form
						ConvertInfo cin = new ConvertInfo(coltype, obj, colwidth);
						obj = queryDatabase(dbConn, 3, cin);
					}

					dbstmt.setObject(colCnt,obj);
				}
				colCnt++;
				column = column.getNextMetaData();
			}
			status = dbstmt.executeUpdate();    	

			// A zero row count is only logged in verbose mode; the caller sees it as the returned
			// 0.
			if ( 0 == status)
			{
				vdp("**INSERT Failed on table : " + table);
			}
		}

		finally
		{	
			dbstmt.close();
		}

		return status;
	}

	//**
	//** Update of rows represented by the input meta data; not implemented, always returns 0
	public static int updateData(com.syrorio.srv.sql.AgConnection dbConn, AgMetaData metaTable)
	throws java.sql.SQLException, java.io.IOException
	{ 
		return 0;
	}

	//**
	//** Builds an AgMetaData by executing an SQL query 'field' from 'table' where 'keyField' = 'keyValue'
	// 
	// IN	: 	dbConn   - a valid connection
	//			table    - Target to query
	//			field    - field whose content will be placed into AgMetaData
	//			keyField - key field to use for query
	//			keyValue - Current value of keyField
	//
	// OUT  :
	//	AgMetaData 	- If success, else null
	public static AgMetaData getAsMetaData(com.syrorio.srv.sql.AgConnection dbConn,
			String table, String field, String keyField, Object keyValue)
		throws java.sql.SQLException, java.io.IOException
	{
		ResultSet			rs 		= null;
		AgMetaData 			meta 	= null;	

  		AgoEditBuffer sqlBuf = new AgoEditBuffer(64);
  		sqlBuf.append("SELECT ");
  		sqlBuf.append(field);
  		
  		sqlBuf.append(" FROM ");
  		sqlBuf.append(table);
  		
  		sqlBuf.append(" WHERE ");
  		sqlBuf.append(keyField);
  		sqlBuf.append("=?");

  		String query = sqlBuf.toString();

		vdp("++ PvDatabase.getAsMetaData Query :\n\t" + query +
			" <" + keyValue + ">");

		PreparedStatement dbStmt = dbConn.prepareStatement(query);

		try	{
			// Only the key value is bound as a parameter: String keys through setString, others
			// through setObject. Only the first row is read, and the result stays null when there
			// is no row.
			if (keyValue instanceof String)
			{
				dbStmt.setString(1, (String)keyValue);
			}
			else
			{
				dbStmt.setObject(1, keyValue);
			}
			rs  = dbStmt.executeQuery();
			if (rs.next())
			{
				String metaStr = rs.getString(1);
						
				// Build AgMetaData from string
				meta = MetaDataParser.fromString(metaStr, null);
			}
		} finally {
			if (rs != null) rs.close();
			if (dbStmt != null) dbStmt.close();
		}
		
		return meta;
	
	}

	//**
	//** Get the name of the auto-incr column of the specified table
	// if the column is not defined by the DMLGenerator returns null
	public static String getAutoIncrColumn(com.syrorio.srv.sql.AgConnection dbConn,
			String table, String tableOwner)
		throws java.sql.SQLException, java.io.IOException, DBNotSupportedException,
		InstantiationException, IllegalAccessException
	{
		com.syrorio.db.api.AgiSqlDMLGenerator DMLGenerator = 
			dbConn.getDBMSPlatform().getDMLGenerator();
			
		String selectSQL = DMLGenerator.generateAutoIncrQueryStmt(table, tableOwner);
	
		vdp("== sql : " + selectSQL + "\n\n");

		if (null == selectSQL)
		{   // DMLGen can't do it, so we'll try in our generator
			// Only the MySQL generator has a fallback lookup; with any other generator the result
			// is null.
			if (DMLGenerator instanceof com.syrorio.srv.sql.MySQL.SqlDMLGenerator) {
				return ((com.syrorio.srv.sql.MySQL.SqlDMLGenerator) DMLGenerator).getAutoIncrColumn(table, tableOwner, dbConn);
			} else {
				return null;
			}
		}

		String columnName = null ;
		Statement dbStmt = dbConn.createStatement();

		ResultSet rs =null;
		
		try {

			rs  = dbStmt.executeQuery(selectSQL);
			// The first column of the first row is returned, or null when the query returns no
			// rows.
			if( rs.next())
			{
				columnName = rs.getString(1);
			}
		}
		finally {
			if (rs != null) rs.close();
			if (dbStmt != null) dbStmt.close();
		}
		
		return columnName;
	}
	//**
	//** Note: assumes ran this syntax against a newly inserted row
	public static int getAutoIncrValue(com.syrorio.srv.sql.AgConnection dbConn, AgMetaData dbTable )
		throws java.sql.SQLException, java.io.IOException, DBNotSupportedException,
		InstantiationException, IllegalAccessException, MalformedMetaDataException
	{
		ResultSet res = null;
		String autoIncStr = null;
		PreparedStatement autoIncStmt = null;

		try {
    			// The value is read with the generator's statement for this table; 0 is returned
    			// when the query yields no row.
    			autoIncStr = generateSelectAutoIncr(dbConn, dbTable, null);
				autoIncStmt = dbConn.prepareStatement(autoIncStr);
				res = autoIncStmt.executeQuery();
				if(res.next())
				{
					int newVal = res.getInt(1);
					return newVal;
				}
		 }finally {
			if (res != null) res.close();
			if (autoIncStmt != null) autoIncStmt.close();
		}

		return 0;
	}  

	/** Maps a login to a database user name. Returns the login itself
	 * if the generator has no statement for it.
	 */
	public static String getUserMapName(com.syrorio.srv.sql.AgConnection dbConn, String login)
			throws java.sql.SQLException, java.io.IOException, DBNotSupportedException,
			InstantiationException, IllegalAccessException 
	{
		String userName = null;
		Statement dbStmt = null;
		ResultSet rs = null;
		
		com.syrorio.db.api.AgiSqlDMLGenerator  DMLGenerator = 
				dbConn.getDBMSPlatform().getDMLGenerator();
				
		String selectSQL = DMLGenerator.generateUserNameStmt(login);

		vdp("== sql : " + selectSQL + "\n\n");
		
		// A generator with no user-name statement maps the login to itself. The result is null
		// when the statement returns no rows.
		if (null == selectSQL) {
			return login;
		}

            // ** Execute statement
        dbStmt = dbConn.createStatement();

		try	{
			rs  = dbStmt.executeQuery(selectSQL);
			if( rs.next()) {
				userName = rs.getString(1);
			}
		} finally {
			if (rs != null) rs.close();
			if (dbStmt != null) dbStmt.close();
		}
		return userName;
	}
	
	//**
	//** Main procedure, test suite
	//**

	private static String g_dbname = null;
	private static String g_file = null;
	private static String g_jdbcDriver = null;
	private static String g_jdbcURL = null;
	private static String g_dbDriver = null;
	private static String g_user = null;
	private static String g_passwd = null;
	private static String g_ldsKey = null;

	static void parseArgs(String[] args) {
		// Switches in the first string take no value; those in the second take one.
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args,"?v","drDfUPLKp");
		String	str;

		if (cmdline.hasSwitch('v')) {
			g_verbose = true;
			dp("-v=verbose on");
		}

		if (null != (str = cmdline.getSwitchString('d'))) {
			g_dbname = str;
			dp("-d=" + g_dbname);
		}

		if (null != (str = cmdline.getSwitchString('D')))
		{
			g_jdbcDriver = str;
			dp("-D=" + g_jdbcDriver);
		}

		if (null != (str = cmdline.getSwitchString('r'))) {
			g_dbDriver = str;
			dp("-r=" + g_dbDriver);
		}

		if (null != (str = cmdline.getSwitchString('f'))) {
			g_file = str;
			dp("-f=" + g_file);
		}

		if (null != (str = cmdline.getSwitchString('L'))) {
			g_jdbcURL = str;
			dp("-L=" + g_jdbcURL);
		}

		if (null != (str = cmdline.getSwitchString('K'))) {
			g_ldsKey = str;
			dp("-K=" + g_ldsKey);
		}

		// The platform profiles give the JDBC driver, connection class and DDL of the -K key.
		if (null != (str = cmdline.getSwitchString('p'))) {
			AgDBMSPlatformMgr.initialize(str);
			dp("-p=" + str);
		}

		if (null != (str = cmdline.getSwitchString('U'))) {
			g_user = str;
			dp("-U=" + g_user);
		}

		if (null != (str = cmdline.getSwitchString('P'))) {
			g_passwd = str;
			// The password is echoed as a mask, never as given.
			dp("-P=********");
		}

		// The help switch is checked after all values are parsed and exits with 0 before the data
		// source check. A missing -d exits with 1.
		if (cmdline.hasSwitch('?')) {
			dp("Usage : {-v|-d <datasource>}\n"
				+ "\t-v               - verbose\n"
				+ "\t-f <meta file>   - AgMetaData file\n"
				+ "\t-r <db Driver>   - Database Driver class or null\n"
				+ "\t-L <jdbc db URL> - jdbc DB Driver Specific URL\n"
				+ "\t-D <jdbc Driver> - jdbc DB Driver\n"
				+ "\t-U <user>        - user account to login\n"
				+ "\t-P <password>    - pass word for user account\n"
				+ "\t-K <LDS key>\t - Logical Data Source Key\n"
				+ "\t-p <dbms meta>   - Platform AgMetaData file\n"
				+ "\t-d <datasource>  - data source");
			System.exit(0);
		}

		if (null == g_dbname) {
			dp("** Must specify database");
			System.exit(1);
		}

	}

	public static void main (String[] args) {

		com.syrorio.srv.sql.AgConnection dbConn = null;

		String table = "TestTable";

		try {
			// * Default User and Password
			com.syrorio.rts.rtsutil.DBRegistry.initialize();
			// These defaults are set before parseArgs, so any -U or -P given on the command line
			// overrides them.
			g_user = com.syrorio.rts.rtsutil.DBRegistry.getDefaultUser();
			g_passwd = com.syrorio.rts.rtsutil.DBRegistry.getDefaultPwd();

			parseArgs(args);

			setVerbose(g_verbose);

			dbEnv env = dbEnv.create( g_dbname, g_user, g_passwd, g_ldsKey, g_jdbcURL, g_dbDriver, null);
			if (null != g_jdbcDriver)
				env.setJdbcDriver(g_jdbcDriver);

			dbConn = com.syrorio.srv.sql.AgConnectionFactory.create( env, g_verbose);

			Object[] ob = createTablesFromFile(dbConn, g_file, null);
			// Element 1 of the result is the vector of created table names.
			Vector createdTables = (Vector)ob[1];

			int size = createdTables.size();
			if (size > 0) {
				for (int i = 0; i < size; ++i) {
					try {
						String s = (String)createdTables.elementAt(i);
						dp("++ created : " + s);
					} catch (ArrayIndexOutOfBoundsException x) {
						dp("** bad index : " + i);
					}
				}
			}
			
			dbConn.close();

		} catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			com.syrorio.srv.sql.AgConnection.SQLXPrint("", x);
		} catch (Exception x) {
			dp("** Exception - " + x.getClass().getName() + " : " + x.getMessage());
			x.printStackTrace();
		}

	}
}
