/*
 * Answers JDBC DatabaseMetaData questions for an ODBC connection by calling the ODBC bridge held
 * in ODBC with the connection handle m_hDBC, which is taken from the connection when the object is
 * built. Scalar answers go through getSQLInfo or the string helpers. Each helper first validates
 * the connection and then reads one numeric info code. Booleans come from equality tests or bit
 * masks on that value, and the function-list methods spell the mask out name by name. Catalog
 * queries allocate a statement handle, run one ODBC catalog call, retry once without the catalog
 * name when the driver reports SQLState S1C00, and hand the live handle and any warning to a new
 * AgOdbcResultSet. Several of those result sets get extra column descriptions or a marked type
 * column when the connection reports ODBC version 2.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Every driver-backed answer is a fresh call through ODBC, because no info value is cached in this
 * class, so answers follow whatever the driver reports at the moment of the call. TracingOn and
 * trace, used at the top of most methods, come from AgOdbcObject.
 */
public class AgOdbcDatabaseMetaData extends AgOdbcObject implements DatabaseMetaData, com.syrorio.jdbc.jutil.Jdbc4DatabaseMetaData{

    /**
     * Bridge that performs every native call in this class. It is also handed to each
     * AgOdbcResultSet through initialize, so the result sets reach the driver through the same
     * object.
     */
    protected AgOdbc ODBC;
    /**
     * Owning connection: the source of the handle, of the ODBC version that decides the result-set
     * adjustments, of the URL and of validateConnection. getConnection returns this same object.
     */
    protected AgOdbcConnectionInterface DBConn;
    /**
     * Connection handle read once from DBConn in the constructor and passed to every ODBC call and
     * result set. It is not re-read afterwards, so it keeps the value the connection had at
     * construction.
     */
    protected int m_hDBC;
    
    /**
     * The connection must be non-null, because getHDBC is called on it immediately to fill m_hDBC.
     */
    public AgOdbcDatabaseMetaData( AgOdbc odbc, AgOdbcConnectionInterface hdbc ){
        ODBC = odbc;
        DBConn = hdbc;
        m_hDBC = DBConn.getHDBC();
    }
 	    
    /**
     * Base of all numeric answers. The connection is validated before the info code is read, so a
     * failing check on the connection throws before any driver call is made. The raw int comes
     * back unchanged, and callers either compare it with a value or mask bits out of it.
     */
    public int getSQLInfo( short info_option )
        throws SQLException{
        validateConnection();
        return ODBC.SQLGetInfo( m_hDBC, info_option );
    }
    
    /**
     * Converts a string info answer into a boolean. Only "Y", in either case, gives true; "N", an
     * empty string or any other text gives false.
     */
    protected boolean getSQLBooleanInfo( short info_option )
        throws SQLException{
        validateConnection();
        String infostr = ODBC.SQLGetInfoString( m_hDBC, info_option );
        return ( infostr.equalsIgnoreCase( "Y" ) );
    }

    /**
     * Same validation as getSQLInfo; the driver's text is returned as it is.
     */
    protected String getSQLStringInfo( short info_option )
        throws SQLException{
        validateConnection();
        return ODBC.SQLGetInfoString( m_hDBC, info_option );
    }
    
    /**
     * Variant that passes a caller-chosen length to the bridge. getSQLKeywords uses it with 4096
     * because the keyword list can be long.
     */
    protected String getSQLStringInfo( short info_option, int maxlen )
        throws SQLException{
        validateConnection();
        return ODBC.SQLGetInfoString( m_hDBC, info_option, maxlen );
    }
    
    // Meta data methods
    public boolean  isCatalogAtStart()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::isCatalogAtStart" );
        // True only when the info value is exactly 1; 0 or any other value gives false.
        return ( getSQLInfo( (short) 114 ) == 1 );
    }
    
    public boolean  allProceduresAreCallable()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::allProceduresAreCallable" );
        // Uses the "Y"-test helper, so any answer other than "Y" means false.
        return getSQLBooleanInfo( (short) 20 );
    }
    
    public ResultSet getTypeInfo()
        throws SQLException{
    	// The 0 here is passed to SQLAllocStmt, and its return value becomes the statement handle
    	// for the rest of the call.
    	int hstmt = 0;
		SQLWarning sw = null;

        if ( TracingOn() ) trace( "DatabaseMetaData::getTypeInfo" );
	
        hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        // A SQLWarning is kept and later attached to the result set rather than thrown, so a call
        // that succeeded with warnings still returns rows. Java requires this catch to come before
        // the SQLException one because SQLWarning is its subclass. Any other failure frees the
        // statement and propagates.
        try{
            ODBC.SQLGetTypeInfo( m_hDBC, hstmt, (short) 0 );
        }catch( SQLWarning caught ){
	        sw = caught;
        }catch( SQLException ex ){
            ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
            throw ex;
        }

        // From here the result set holds the statement handle; on this success path the method
        // does not free it.
        AgOdbcResultSet rs = new AgOdbcResultSet();
    	rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );
        
        // Applies only when the connection reports exactly version 2. Column descriptions are
        // registered for columns 16 to 18, and column 2 is marked as the SQL type column.
        if ( DBConn.getODBCVer() == 2 ){
            AgOdbcMetaResults[] mr = new AgOdbcMetaResults[5];
            mr[0] = new AgOdbcMetaResults("SQL_DATA_TYPE",java.sql.Types.SMALLINT,0);
            mr[1] = new AgOdbcMetaResults("SQL_DATETIME_SUB",java.sql.Types.SMALLINT,0);
            mr[2] = new AgOdbcMetaResults("NUM_PREC_RADIX",java.sql.Types.SMALLINT,0);
            rs.setMetaResults( 16, 18, mr );
            rs.setSQLTypeColumn( 2 );
        }

        return rs;
    }
    
    public boolean  usesLocalFiles()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::usesLocalFiles" );
    	// True only for value 2 of code 84; usesLocalFilePerTable tests the same code for value 1,
    	// so at most one of the two is true.
    	return getSQLInfo( (short) 84 ) == 2;
    }
    
    public ResultSet getIndexInfo( String tableQualifier, String tableowner, 
                                   String tableName, boolean unique,boolean approximate )
        throws SQLException{
		SQLWarning sw = null;
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getIndexInfo (" + tableQualifier +
                                  "," + tableowner + "," + tableName + "," + unique + "," +
                                  approximate + ")" );

        // Follows the same allocate, call and fallback steps as getTables. The unique and
        // approximate flags go to SQLStatistics unchanged.
        hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
            ODBC.SQLStatistics( m_hDBC, hstmt, tableQualifier, tableowner, 
                                tableName, unique, approximate );
        }catch( SQLWarning caught ){
			sw = caught;
		}catch( SQLException ex ){
            // SQLState S1C00 on the first attempt triggers exactly one retry on the same statement
            // handle with an empty catalog name. The state is trimmed and compared
            // case-insensitively. If the retry succeeds, a new warning replaces any earlier one
            // and tells the caller that the catalog argument was dropped.
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ) {
                try{
                    tableQualifier = "";//catalog
                    ODBC.SQLStatistics( m_hDBC, hstmt, tableQualifier, tableowner, 
                                        tableName, unique, approximate );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getIndexInfo ignored this parameter" );
                }
                catch( SQLException ex2 ){
                    // A failed retry frees the statement before rethrowing, so the handle
                    // allocated above is not left open.
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                // Any other SQLState frees the statement and rethrows the first exception
                // unchanged.
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
		}

    	AgOdbcResultSet rs = new AgOdbcResultSet();
    	rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );
        return rs;
    }
    
    public ResultSet getTables(String tableQualifier, String tableOwner, 
                               String tableName, String[] tableTypes)
        throws SQLException{
        // Only the loop index, used to decide where commas go.
        int i;
        String tableTypeList = null;

		SQLWarning sw = null;
		int hstmt = 0;

        // Joins the type filters with commas. For example {"TABLE","VIEW"} becomes "TABLE,VIEW"
        // and {"%"} becomes "%". An empty array yields "", and a null array leaves the list null,
        // which is passed to SQLTables as it is.
        if ( tableTypes != null ){
  	        tableTypeList = "";
  	        for (i = 0; i < tableTypes.length; i++) {
  		        String listItem = tableTypes[i];
  		        // The comma goes before every item except the first, so no trailing comma needs to
  		        // be stripped.
  		        if (i > 0){
  			        tableTypeList = tableTypeList + ",";
                }
      			tableTypeList = tableTypeList + listItem;
  	        }
        }

        if ( TracingOn() ) trace( "DatabaseMetaData::getTables (Qualifier:" + tableQualifier +
                                  " Owner:" + tableOwner + " Name:" + tableName +
                                  " Type:" + tableTypeList + ")" );

    	// Allocated only after the type list is built and traced, so any exception thrown before
    	// this point leaves no handle to free.
    	hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
    		ODBC.SQLTables( m_hDBC, hstmt, tableQualifier, tableOwner, 
                            tableName, tableTypeList );
        }catch( SQLWarning caught ){
			sw = caught;
		}catch( SQLException ex ){
            // On S1C00 the catalog name is cleared and the same owner, table and type filters are
            // sent again, using the same fallback as the other catalog queries.
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ) {
                try{
                    tableQualifier = "";//catalog
                    ODBC.SQLTables( m_hDBC, hstmt, tableQualifier, tableOwner, 
                                    tableName, tableTypeList );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getTables ignored this parameter" );
                }
                catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
		}

   		// No version adjustment is applied here. getTableTypes, getSchemas and getCatalogs reuse
   		// this result and narrow it to one column each.
   		AgOdbcResultSet rs = new AgOdbcResultSet();
    	rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );
        return rs;
    }
    
    public String   getSearchStringEscape()
        throws SQLException{    
        if ( TracingOn() ) trace( "DatabaseMetaData::getSearchStringEscape" );
    	return getSQLStringInfo( (short) 14 );
    }
    
    public int      getMaxColumnsInGroupBy()
        throws SQLException{   
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxColumnsInGroupBy" );
    	// Returned exactly as the driver reports it; a 0 answer is not turned into anything else.
    	return getSQLInfo( (short) 97 );
    }
    
    public boolean  nullPlusNonNullIsNull()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::nullPlusNullIsNull" );
	    // True only when code 22 reports 0.
	    return getSQLInfo( (short) 22 ) == 0;
    }
    
    public String   getProcedureTerm()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::getProcedureTerm" );
    	return getSQLStringInfo( (short) 40 );
    }
    
    public ResultSet getProcedures(String procQualifier, String procOwner, String procName)
        throws SQLException{
        SQLWarning sw = null;		
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getProcedures (" + procQualifier +
                                  "," + procOwner + "," + procName + ")" );

        // Procedure listing uses the shared pattern: allocate a statement, call, keep any warning,
        // and on S1C00 retry once with an empty catalog.
        hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
    		ODBC.SQLProcedures( m_hDBC, hstmt, procQualifier, procOwner, procName );
        }catch( SQLWarning caught ){
			sw = caught;
		}catch( SQLException ex ){
            // Only the catalog name is blanked for the retry; the owner and procedure patterns are
            // sent again unchanged.
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ) {
                try{
                    procQualifier = "";//catalog
                    ODBC.SQLProcedures( m_hDBC, hstmt, procQualifier, procOwner, procName );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getProcedures ignored this parameter" );
                }catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
		}

 		// The warning, either the driver's or the one made on retry, travels with the result set
 		// rather than being thrown.
 		AgOdbcResultSet rs = new AgOdbcResultSet();
    	rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );
		return rs;
    }
    
    public int      getMaxColumnsInSelect()
        throws SQLException{    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxColumnsInSelect" );
    	return getSQLInfo( (short) 100 );
    }
    
    public int      getMaxTablesInSelect()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxTablesInSelect" );
    	return getSQLInfo( (short) 106 );
    }
    
    /**
     * Sends identifier kind 1 along with the caller's scope and nullable flag to
     * SQLSpecialColumns. getVersionColumns makes the same call with kind 2, scope 0 and nullable
     * false.
     */
    public ResultSet getBestRowIdentifier(String tableQualifier, String tableOwner, String tableName,int rowid_scope, boolean nullable)
        throws SQLException{
        SQLWarning sw = null;		
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getBestRowIdentifier (" + tableQualifier +
                                  "," + tableOwner + "," + tableName + "," + rowid_scope +
                                  "," + nullable + ")" );
        
        hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
    		ODBC.SQLSpecialColumns( m_hDBC, hstmt, (short) 1, tableQualifier, 
                                    tableOwner, tableName, rowid_scope, nullable );
        }catch( SQLWarning caught ){
            sw = caught;
        }catch( SQLException ex ){
            // Catalog fallback as in the other catalog queries; the kind, scope and nullable
            // values are repeated on the retry.
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ) {
                try{
                    tableQualifier = "";//catalog
                    ODBC.SQLSpecialColumns( m_hDBC, hstmt, (short) 1, tableQualifier, 
                                            tableOwner, tableName, rowid_scope, nullable );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getBestRowIdentifier ignored this parameter" );
                }
                catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
        }

    	AgOdbcResultSet rs = new AgOdbcResultSet();
    	rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );

        // On version 2 connections column 3 is marked as the SQL type column of the row-identifier
        // result.
        if ( DBConn.getODBCVer() == 2 ){
            rs.setSQLTypeColumn( 3 );
        }
        return rs;
    }
    
    public ResultSet getTableTypes()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::getTableTypes" );
        // A one-element filter of "%" asks getTables for entries of every type.
        String[] tableTypes = new String[1];
        
        tableTypes[0] = "%";
        // Catalog, owner and table name are all empty. The cast holds because getTables returns an
        // AgOdbcResultSet on every path that returns.
        AgOdbcResultSet rs = (AgOdbcResultSet)getTables("","","",tableTypes);
  	    int[] colnums = new int[1];
        colnums[0] = 4;
        // Narrows the result to column 4 of the table listing, so callers see one column.
        rs.setColumnMappings(colnums);
        return rs;
   }
    
   public ResultSet getProcedureColumns(String procQualifier, String procOwner, String procName, String procColName)
        throws SQLException{
		SQLWarning sw = null;
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getProcedureColumns (" + procQualifier +
                                  "," + procOwner + "," + procName + "," + procColName + ")" );
	    // Column metadata for procedures uses the same statement lifecycle as getProcedures.
	    hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
            ODBC.SQLProcedureColumns( m_hDBC, hstmt, procQualifier, procOwner,
                                      procName, procColName );
        }catch( SQLWarning caught ){
            sw = caught;
		}catch( SQLException ex ){
            // On S1C00 only the procedure catalog is cleared; owner, procedure and column patterns
            // are sent again.
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ) {
                try{
                    procQualifier = "";//catalog
                    ODBC.SQLProcedureColumns( m_hDBC, hstmt, procQualifier, procOwner,
                                              procName, procColName );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getProcedureColumns ignored this parameter" );
                }
                catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
		}

  		AgOdbcResultSet rs = new AgOdbcResultSet();
    	rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );

        // On version 2 connections column 6 is marked as the SQL type column.
        if ( DBConn.getODBCVer() == 2 ){
            rs.setSQLTypeColumn( 6 );
        }
        return rs;
   }

   public ResultSet getPrimaryKeys(String tableQualifier, String tableOwner, String tableName)
        throws SQLException{
       	SQLWarning sw = null;
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getPrimaryKeys (" + tableQualifier +
                                  "," + tableOwner + "," + tableName + ")" );
        // Primary-key lookup takes the caller's names directly, with the same single catalog-free
        // retry on S1C00.
        hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
    		ODBC.SQLPrimaryKeys( m_hDBC, hstmt, tableQualifier, tableOwner, tableName );
        }catch( SQLWarning caught ){
			sw = caught;
        }catch( SQLException ex ){
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ) {
                try{
                    tableQualifier = "";//catalog
                    ODBC.SQLPrimaryKeys( m_hDBC, hstmt, tableQualifier, tableOwner, tableName );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getPrimaryKeys ignored this parameter" );
                }
                catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
		}

    	AgOdbcResultSet rs = new AgOdbcResultSet();
     // The statement handle now belongs to the result set, along with any warning gathered above.
     rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );
		return rs;
   }

   public ResultSet getImportedKeys(String tableQualifier, String tableOwner, String tableName)
        throws SQLException{
       	SQLWarning sw = null;
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getImportedKeys (" + tableQualifier +
                                  "," + tableOwner + "," + tableName + ")" );
        
    	hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
    		// Nulls fill the primary-key side and the caller's names fill the foreign-key side of
    		// SQLForeignKeys. getExportedKeys does the reverse and getCrossReference fills both
    		// sides.
    		ODBC.SQLForeignKeys( m_hDBC, hstmt, null, null, null, tableQualifier,
                                 tableOwner, tableName );
        }catch( SQLWarning caught ){
    		sw = caught;
		}catch( SQLException ex ){
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ) {
                try{
                    // Only the foreign-key catalog is blanked for the retry, since the primary-key
                    // side was already null.
                    tableQualifier = "";//catalog
                    ODBC.SQLForeignKeys( m_hDBC, hstmt, null, null, null, tableQualifier,
                                             tableOwner, tableName );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getImportedKeys ignored this parameter" );
                }
                catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
		}
		
     	AgOdbcResultSet rs = new AgOdbcResultSet();
     rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );

        // On version 2 connections column 14 is described as a SMALLINT.
        if ( DBConn.getODBCVer()==2 ){
            AgOdbcMetaResults mr[] = new AgOdbcMetaResults[1];
            mr[0] = new AgOdbcMetaResults("DEFERRABILITY",java.sql.Types.SMALLINT,0);
            rs.setMetaResults(14,14,mr);
        }

        return rs;
   }

   public int      getMaxIndexLength()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxIndexLength" );
        // Raw driver value; no translation is done.
        return getSQLInfo( (short) 102 );
   }
   
   public boolean  nullsAreSortedAtStart()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::nullsAreSortedAtStart" );
    	// Code 85 is read by four methods, each testing a different value: 0 for
    	// nullsAreSortedHigh, 1 for Low, 2 for AtStart and 4 for AtEnd. For any single answer at
    	// most one of them is true, and a value such as 3 makes all four false.
    	return getSQLInfo( (short) 85 ) == 2;
   }
   
    public int      getMaxColumnsInOrderBy()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxColumnsInOrderBy" );
        return getSQLInfo( (short) 99 );
    }
    
    
   public boolean  supportsFullOuterJoins()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsFullOuterJoins" );
        // Fixed false without asking the driver, whatever the driver could report.
        return false;
   }
   
    public boolean  supportsUnionAll()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsUnionAll" );
        // Code 96 is a bit mask read by two methods: bit 2 here and bit 1 in supportsUnion. A
        // value of 3 makes both true; a value of 1 makes only supportsUnion true.
        return ( getSQLInfo( (short) 96 ) & 2 ) > 0;
   }
   
    public boolean  supportsANSI92EntryLevelSQL()
        throws SQLException{
        // Fixed true without consulting the driver.
        return true;
   }
   
    public boolean  supportsANSI92FullSQL() throws SQLException
    {
        // Fixed false without consulting the driver.
        return false;
   }
   
    public boolean  supportsSubqueriesInComparisons()
        throws SQLException{
        
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsSubqueriesInComparisions" );
    	// Code 95 is a bit mask shared by five methods: 1 comparisons, 2 EXISTS, 4 IN, 8
    	// quantified and 0x10 correlated. For example a value of 0x05 makes only comparisons and
    	// IN true.
    	return ( getSQLInfo( (short) 95 ) & 1 ) > 0;
   }
   
   public boolean  supportsSchemasInTableDefinitions()
        throws SQLException{
        
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsSchemasInTableDefinitions" );
    	// Code 91 is a bit mask for schema names: 1 data manipulation, 2 procedure calls, 4 table
    	// definitions, 8 index definitions and 0x10 privilege definitions. Code 92 uses the same
    	// bit layout for catalog names.
    	return ( getSQLInfo( (short) 91 ) & 4 ) > 0;
   }
   
   public boolean  supportsCatalogsInTableDefinitions()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsCatalogsInTableDefinitions" );
    	// Same bit 4 as the schema test, but read from code 92.
    	return ( getSQLInfo( (short) 92 ) & 4 ) > 0;
   }
   
   public boolean  supportsLimitedOuterJoins()
        throws SQLException{
        
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsLimitedOuterJoins" );
    	// Fixed false without consulting the driver.
    	return false;
   }
   
   public boolean  supportsUnion()
        throws SQLException{
        
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsUnion" );
    	// Bit 1 of code 96; see supportsUnionAll for the shared mask.
    	return ( getSQLInfo( (short) 96 ) & 1 ) > 0;
   }
   
   public boolean  supportsOpenStatementsAcrossRollback()
        throws SQLException{
        int info = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsOpenStatementsAcrossRollback" );
    	// Both 1 and 2 from code 24 count as support here, while supportsOpenCursorsAcrossRollback
    	// accepts only 2.
    	if ( ((info = getSQLInfo( (short) 24 )) == 2) ||
             (info == 1) ){
    		return true;
    	}
    	return false;
  }
   
   public boolean  supportsOrderByUnrelated()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsOrderByUnrelated" );
    	// Returns the negation of the boolean info answer: a "Y" from the driver yields false, and
    	// anything else, including an empty answer, yields true.
    	return !getSQLBooleanInfo( (short) 90 );
   }
   
   public boolean  supportsGroupByUnrelated()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsGroupByUnrelated" );
    	// Code 88 is read by three methods: any non-zero value for supportsGroupBy, exactly 2 for
    	// supportsGroupByBeyondSelect and exactly 3 here. A value of 2 therefore makes
    	// supportsGroupBy true and this method false.
    	return getSQLInfo( (short) 88 ) == 3;
   }
      
   
   public boolean  storesUpperCaseIdentifiers()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::storesUpperCaseIdentifiers" );
    	// Code 28 is shared by several methods: 1 is upper case, 2 is lower case and 4 is mixed
    	// case stored. supportsMixedCaseIdentifiers accepts only 3, which is case sensitive.
    	return getSQLInfo( (short) 28 ) == 1;
   }
   
   public boolean  storesUpperCaseQuotedIdentifiers()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::storesUpperCaseQuotedIdentifiers" );
    	// Code 93 uses the same value scheme as code 28 but for quoted identifiers: 1 upper, 2
    	// lower, 3 mixed supported, 4 mixed stored.
    	return getSQLInfo( (short) 93 ) == 1;
   }

    /**
     * A SQLWarning from the info call is printed to standard output and swallowed, leaving the
     * result null. Any other SQLException propagates to the caller.
     */
    public String getExtraNameCharacters()
       throws SQLException, SQLWarning{

       if ( TracingOn() ) trace( "DatabaseMetaData::getExtraNameCharacters" );
      String infostr = null;
      try{
         infostr = getSQLStringInfo( (short) 94 );
      }
      catch( SQLWarning sw ) {
         System.out.println( "SQLGetInfo - exception:" + sw.toString() );
      }
      return infostr;
   }
   
   public boolean  supportsColumnAliasing()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsColumnAliasing" );
    	// Uses the "Y"-test helper.
    	return getSQLBooleanInfo( (short) 87 );
   }
   
   public boolean  supportsTableCorrelationNames()
        throws SQLException{
        int info = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsTableCorrelationNames" );
        // Both 1 and 2 from code 74 count as support, while supportsDifferentTableCorrelationNames
        // accepts only 1.
        if ( ((info = getSQLInfo( (short) 74 )) == 1) ||
             (info == 2) ){
    		return true;
    	}
    	return false;
   }
   
   public boolean supportsOpenCursorsAcrossCommit()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsOpenCursorsAcrossCommit" );
    	// Only 2 counts here, while supportsOpenStatementsAcrossCommit accepts 1 or 2 from the
    	// same code 23.
    	return getSQLInfo( (short) 23 ) == 2;
   }
    
   public boolean  supportsExpressionsInOrderBy()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsExpressionsInOrderBy" );
    	// Uses the "Y"-test helper.
    	return getSQLBooleanInfo( (short) 27 );
   }
   
   public boolean  supportsCoreSQLGrammar()
        throws SQLException{
        int info = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsCoreSQLGrammar" );
        // The three grammar-level methods read code 15 as nested levels. Minimum accepts 0, 1 or
        // 2, Core accepts 1 or 2, and Extended accepts only 2, so a value of 1 makes Minimum and
        // Core true and Extended false.
        if ( ((info = getSQLInfo( (short) 15 )) == 1) ||
             (info == 2) ){
    		return true;
    	}
    	return false;
   }
   
   public boolean  supportsANSI92IntermediateSQL()
        throws SQLException{
        // Fixed false without consulting the driver.
        return false;
   }
   
   public boolean  allTablesAreSelectable()
        throws SQLException{
        
        if ( TracingOn() ) trace( "DatabaseMetaData::allTablesAreSelectable" );
    	// Uses the "Y"-test helper.
    	return getSQLBooleanInfo( (short) 19 );
   }
   
   public boolean  usesLocalFilePerTable()
        throws SQLException{
        

        if ( TracingOn() ) trace( "DatabaseMetaData::usesLocalFilePerTable" );
    	// True only for value 1 of code 84; see usesLocalFiles for value 2.
    	return getSQLInfo( (short) 84 ) == 1;
   }
   
   public boolean  supportsAlterTableWithDropColumn()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsAlterTableWithDropColumn" );
    	// Code 86 bits: 2 for drop column here, 1 for add column in
    	// supportsAlterTableWithAddColumn.
    	return ( getSQLInfo( (short) 86 ) & 2 ) > 0;
   }
   
   
   public boolean  supportsLikeEscapeClause()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsLikeEscapeClause" );
    	// Uses the "Y"-test helper.
    	return getSQLBooleanInfo( (short) 113 );
   }
   
   public String   getSQLKeywords()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::getSQLKeywords" );
    	// The longer buffer of 4096 is passed because the keyword list can exceed the default
    	// length used by the one-argument helper.
    	return getSQLStringInfo( (short) 89, 4096 );
   }
   
   public String   getIdentifierQuoteString()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::getIdentifierQuoteString" );
    	return getSQLStringInfo( (short) 29 );
   }

   public String   getURL()
       throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::getURL" );
    	// Answered from the connection without validateConnection or any ODBC call.
    	return DBConn.getURL();
   }
   
   public String   getSystemFunctions()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::getSystemFunctions" );

        String infoString = "";
        int sysfuncs = 0;
        
        // Builds a comma list from three bits of code 51 and strips the trailing comma. For
        // example a value of 5 (bits 4 and 1) gives "IFNULL,USERNAME", and 0 gives an empty
        // string. The order of the checks fixes the order of names in the output.
        if ( ( (sysfuncs=getSQLInfo( (short) 51 )) & 4 ) != 0){
            infoString += "IFNULL,";
        }

        if ( ( sysfuncs & 2 ) != 0){
            infoString += "DBNAME,";
        }

        if ( ( sysfuncs & 1 ) != 0){
            infoString += "USERNAME,";
        }
        
        // The length guard keeps substring from being called with -1 when no bit was set.
        if (infoString.length() > 0){
            infoString = infoString.substring( 0, infoString.length()-1 ); 
        }
		return infoString;
   }
   
public String   getTimeDateFunctions()
        throws SQLException
    {
        String infoString = "";

        if ( TracingOn() ) trace( "DatabaseMetaData::getTimeDateFunctions" );

        // Each of the seventeen bits from 0x1 to 0x10000 appends one name in ascending bit order.
        // For example a value of 0x101 gives "NOW,YEAR". Bits above 0x10000 add nothing.
        int dtInfo = getSQLInfo( (short) 52 );
        
        if ( (dtInfo & 0x1) != 0 ){
            infoString += "NOW,";
        }

        if ( (dtInfo & 0x2)!= 0 ){
            infoString += "CURDATE,";
        }

        if ( (dtInfo & 0x4)!= 0 ){
            infoString += "DAYOFMONTH,";
        }

        if ( (dtInfo & 0x8)!= 0 ){
            infoString += "DAYOFWEEK,";
        }

        if ( (dtInfo & 0x10)!= 0 ){
            infoString += "DAYOFYEAR,";
        }

        if ( (dtInfo & 0x20)!= 0 ){
            infoString += "MONTH,";
        }

        if ( (dtInfo & 0x40)!= 0 ){
            infoString += "QUARTER,";
        }

        if ( (dtInfo & 0x80)!= 0 ){
            infoString += "WEEK,";
        }

        if ( (dtInfo & 0x100) != 0 ){
            infoString += "YEAR,";
        }

        if ( (dtInfo & 0x200) != 0 ){
            infoString += "CURTIME,";
        }

        if ( (dtInfo & 0x400) != 0 ){
            infoString += "HOUR,";
        }

        if ( (dtInfo & 0x800) != 0 ){
            infoString += "MINUTE,";
        }

        if ( (dtInfo & 0x1000) != 0 ){
            infoString += "SECOND,";
        }

        if ( (dtInfo & 0x2000) != 0 ){
            infoString += "TIMESTAMPADD,";
        }

        if ( (dtInfo & 0x4000) != 0 ){
            infoString += "TIMESTAMPDIFF,";
        }

        if ( (dtInfo & 0x8000) != 0 ){
            infoString += "DAYNAME,";
        }

        if ( (dtInfo & 0x10000) != 0 ){
            infoString += "MONTHNAME,";
        }
        
        // Drops the single trailing comma; an empty list is returned as "".
        if (infoString.length() > 0){
            infoString = infoString.substring(0, infoString.length()-1); 
        }
        
        return infoString;
    }
      
   public boolean  supportsSchemasInPrivilegeDefinitions()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsSchemasInPrivilegeDefintions" );
    	// Bit 0x10 of code 91; see supportsSchemasInTableDefinitions for the full layout.
    	return ( getSQLInfo( (short) 91 ) & 0x10 ) > 0;
   }
   
   public boolean supportsCatalogsInPrivilegeDefinitions()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsCatalogsInPrivilegeDefintions" );
    	// Bit 0x10 of code 92, the catalog counterpart.
    	return ( getSQLInfo( (short) 92 ) & 0x10 ) > 0;
   }
   
   public boolean  nullsAreSortedLow()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::nullsAreSortedLow" );
    	// Value 1 of code 85; see nullsAreSortedAtStart for the shared values.
    	return getSQLInfo( (short) 85 ) == 1;
   }
   
   public  boolean supportsTransactions()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsTransactions" );
    	// Code 46 is read both as a value and as bits: any non-zero value here, bits 1, 2 and 4 in
    	// three other methods, and exactly 3 in dataDefinitionCausesTransactionCommit. For example
    	// a value of 2 makes this method and supportsDataDefinitionAndDataManipulationTransactions
    	// true, while the bit-1, bit-4 and value-3 tests stay false.
    	return getSQLInfo( (short) 46 ) != 0;
   }

   public boolean supportsPositionedUpdate()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsPositionedUpdate" );
    	// Code 80 bits: 1 positioned delete, 2 positioned update and 4 select for update.
    	return ( getSQLInfo( (short) 80 ) & 2 ) > 0;
   }
   
   public String   getCatalogSeparator()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::getCatalogSeparator" );
    	return getSQLStringInfo( (short) 41 );
   }   

   public boolean  supportsConvert()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsConvert" );
    	int info = getSQLInfo( (short) 48 );
    	// Only an exact value of 1 counts; 0 or any other value gives false.
    	return (info == 1 );
   }   

   public boolean supportsConvert( int sqlType, int targetType )
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::supportsConvert (" + sqlType + "," + targetType + ")" );

      // info type that describes the conversions supported from the source type
      int sqlTypeInfo = 0;
      // bit mask of the target type within that info value
      int targetTypeInfo = 0;

      // Maps the JDBC source type to the info code that lists its allowed conversions, from 53 to
      // 71.
      switch ( sqlType )
      {
         case java.sql.Types.BIGINT:
            sqlTypeInfo = 53;
            break;
         case java.sql.Types.BINARY:
            sqlTypeInfo = 54;
            break;
         case java.sql.Types.BIT:
            sqlTypeInfo = 55;
            break;
         case java.sql.Types.CHAR:
            sqlTypeInfo = 56;
            break;
         case java.sql.Types.DATE:
            sqlTypeInfo = 57;
            break;
   		case java.sql.Types.DECIMAL:
     		sqlTypeInfo = 58;
            break;
         case java.sql.Types.DOUBLE:
            sqlTypeInfo = 59;
            break;
         case java.sql.Types.FLOAT:
            sqlTypeInfo = 60;
            break;
         case java.sql.Types.INTEGER:
            sqlTypeInfo = 61;
            break;
         case java.sql.Types.LONGVARBINARY:
            sqlTypeInfo = 71;
            break;
         case java.sql.Types.LONGVARCHAR:
            sqlTypeInfo = 62;
            break;
         case java.sql.Types.NUMERIC:
            sqlTypeInfo = 63;
            break;
         case java.sql.Types.REAL:
            sqlTypeInfo = 64;
            break;
         case java.sql.Types.SMALLINT:
            sqlTypeInfo = 65;
            break;
         case java.sql.Types.TIME:
            sqlTypeInfo = 66;
            break;
         case java.sql.Types.TIMESTAMP:
     		sqlTypeInfo = 67;
            break;
         case java.sql.Types.TINYINT:
            sqlTypeInfo = 68;
            break;
         case java.sql.Types.VARBINARY:
     		sqlTypeInfo = 69;
            break;
   		 case java.sql.Types.VARCHAR:
     		sqlTypeInfo = 70;
     		break;
      }

      // One driver call is made per request, after the source type is chosen.
      int infoValue = getSQLInfo( (short)sqlTypeInfo );

      // Maps the JDBC target type to its bit in that mask. A target type that is not listed leaves
      // the mask at 0, so the final test gives false.
      switch ( targetType ){

         case java.sql.Types.BIGINT:
            targetTypeInfo = 16384;
            break;
         case java.sql.Types.BINARY:
            targetTypeInfo = 1024;
            break;
         case java.sql.Types.BIT:
            targetTypeInfo = 4096;
            break;
         case java.sql.Types.CHAR:
            targetTypeInfo = 1;
            break;
         case java.sql.Types.DATE:
            targetTypeInfo = 32768;
            break;
   		case java.sql.Types.DECIMAL:
     		targetTypeInfo = 4;
     		break;
         case java.sql.Types.DOUBLE:
            targetTypeInfo = 128;
            break;
         case java.sql.Types.FLOAT:
            targetTypeInfo = 32;
            break;
         case java.sql.Types.INTEGER:
            targetTypeInfo = 8;
            break;
         case java.sql.Types.LONGVARBINARY:
            targetTypeInfo = 262144;
            break;
         case java.sql.Types.LONGVARCHAR:
            targetTypeInfo = 512;
            break;
         case java.sql.Types.NUMERIC:
            targetTypeInfo = 2;
            break;
         case java.sql.Types.REAL:
            targetTypeInfo = 64;
            break;
         case java.sql.Types.SMALLINT:
            targetTypeInfo = 16;
            break;
         case java.sql.Types.TIME:
            targetTypeInfo = 65536;
            break;
         case java.sql.Types.TIMESTAMP:
     		targetTypeInfo = 131072 ;
     		break;
         case java.sql.Types.TINYINT:
            targetTypeInfo = 8192;
            break;
         case java.sql.Types.VARBINARY:
     		targetTypeInfo = 2048;
     		break;
   		 case java.sql.Types.VARCHAR:
     		targetTypeInfo = 256;
     		break;
      }

      // Worked case: INTEGER to VARCHAR reads code 61 and tests bit 256, so an info value of 0x101
      // gives 0x101 & 256 = 256 and the result is true.
      return (infoValue & targetTypeInfo) > 0;
   }
    
   public boolean  supportsGroupBy()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsGroupBy" );
    	// Any non-zero value of code 88 counts; see supportsGroupByUnrelated for the exact values.
    	return getSQLInfo( (short) 88 ) != 0;
   }
   
   public String getSchemaTerm()
        throws SQLException{
     
        if ( TracingOn() ) trace( "DatabaseMetaData::getSchemaTerm" );
    	// Raw string answer; no fallback is applied when the driver returns an empty string.
    	return getSQLStringInfo( (short) 39 );
   }

   public String   getCatalogTerm()
        throws SQLException{
     
        if ( TracingOn() ) trace( "DatabaseMetaData::getCatalogTerm" );
    	return getSQLStringInfo( (short) 42 );
   }
   
   public boolean  supportsGroupByBeyondSelect()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsGroupByBeyondSelect" );
    	// Exactly 2 from code 88.
    	return getSQLInfo( (short) 88 ) == 2;
   }
   
   public boolean  supportsMinimumSQLGrammar()
        throws SQLException{
        int info = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsMinimumSQLGrammar" );
        // The widest of the three grammar checks: 0, 1 or 2 all count.
        if ( ((info = getSQLInfo( (short) 15 )) == 0) ||
             (info == 1) || (info == 2) ){
    		return true;
    	}
    	return false;
   }
   
   public ResultSet getSchemas()
        throws SQLException{
        
        if ( TracingOn() ) trace( "DatabaseMetaData::getSchemas" );
        // The schema listing is getTables with owner "%", empty catalog and table names and no
        // type filter, narrowed to column 2.
        AgOdbcResultSet rs = (AgOdbcResultSet)getTables("","%","",null);
  	    int[] colnums = new int[1];
        colnums[0] = 2;
        rs.setColumnMappings(colnums);
        return rs;
    }
   
    public String   getStringFunctions()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::getStringFunctions" );

        String stringFuncs = "";
        // Same bit-to-name scheme as the time and date list, for nineteen bits of code 50 from 0x1
        // to 0x40000. For example a value of 0x801 gives "CONCAT,SUBSTRING".
        int sysinfo = getSQLInfo( (short) 50 );

        if ( ( sysinfo & 0x1 ) != 0){
            stringFuncs += "CONCAT,";
        }

        if ( ( sysinfo & 0x2 ) != 0){
            stringFuncs += "INSERT,";
        }


        if ( ( sysinfo & 0x4 ) != 0){
            stringFuncs += "LEFT,";
        }

        if ( ( sysinfo & 0x8 ) != 0){
            stringFuncs += "LTRIM,";
        }

        if ( ( sysinfo & 0x10 ) != 0){
            stringFuncs += "LENGTH,";
        }

        if ( ( sysinfo & 0x20 ) != 0){
            stringFuncs += "LOCATE,";
        }

        if ( ( sysinfo & 0x40 ) != 0){
            stringFuncs += "LCASE,";
        }

        if ( ( sysinfo & 0x80 ) != 0){
            stringFuncs += "REPEAT,";
        }

        if ( ( sysinfo & 0x100 ) != 0){
            stringFuncs += "REPLACE,";
        }

        if ( ( sysinfo & 0x200 ) != 0){
            stringFuncs += "RIGHT,";
        }

        if ( ( sysinfo & 0x400 ) != 0){
            stringFuncs += "RTRIM,";
        }

        if ( ( sysinfo & 0x800 ) != 0){
            stringFuncs += "SUBSTRING,";
        }

        if ( ( sysinfo & 0x1000 ) != 0){
            stringFuncs += "UCASE,";
        }

        if ( ( sysinfo & 0x2000 ) != 0){
            stringFuncs += "ASCII,";
        }

        if ( ( sysinfo & 0x4000 ) != 0){
            stringFuncs += "CHAR,";
        }

        if ( ( sysinfo & 0x8000 ) != 0){
            stringFuncs += "DIFFERENCE,";
        }

        if ( ( sysinfo & 0x10000 ) != 0){
            stringFuncs += "LOCATE_2,";
        }

        if ( ( sysinfo & 0x20000 ) != 0){
            stringFuncs += "SOUNDEX,";
        }

        if ( ( sysinfo & 0x40000 ) != 0){
            stringFuncs += "SPACE,";
        }
        
        // Strips the trailing comma; no bit set returns "".
        if (stringFuncs.length() > 0){
            stringFuncs = stringFuncs.substring( 0, stringFuncs.length()-1 ); 
        }

        return stringFuncs;
    }
   
    public boolean supportsDifferentTableCorrelationNames()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsDifferentTableCorrelationNames" );
    	// Only 1 from code 74 counts; supportsTableCorrelationNames also accepts 2.
    	return getSQLInfo( (short) 74 ) == 1;
   }
   
    public boolean  supportsMultipleTransactions()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsMultipleTransactions" );
    	// Uses the "Y"-test helper.
    	return getSQLBooleanInfo( (short) 37 );
   }
   
   public boolean supportsSchemasInIndexDefinitions()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsSchemasInIndex" );
    	// Bit 8 of code 91.
    	return ( getSQLInfo( (short) 91 ) & 8 ) > 0;
   }
   
   public boolean supportsCatalogsInIndexDefinitions()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsCatalogsInIndexDefinitions" );
    	// Bit 8 of code 92.
    	return ( getSQLInfo( (short) 92 ) & 8 ) > 0;
   }
   
   public boolean supportsOpenCursorsAcrossRollback()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsOpenCursorsAcrossRollback" );
    	// Only 2 from code 24; supportsOpenStatementsAcrossRollback also accepts 1.
    	return getSQLInfo( (short) 24 ) == 2;
   }
    
   public boolean  supportsMixedCaseIdentifiers()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsMixedCaseIdentifiers" );
    	// Exactly 3 from code 28, which no stores* method tests.
    	return getSQLInfo( (short) 28 ) == 3;
   }
   
   public boolean  storesLowerCaseIdentifiers()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::storesLowerCaseIdentifiers" );
    	// Exactly 2 from code 28.
    	return getSQLInfo( (short) 28 ) == 2;
   }
    
   public boolean  supportsMixedCaseQuotedIdentifiers()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsMixedCaseQuotedIdentifiers" );
    	// Exactly 3 from code 93.
    	return getSQLInfo( (short) 93 ) == 3;
   }
   
   public boolean  storesLowerCaseQuotedIdentifiers()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::storesLowerCaseQuotedIdentifiers" );
    	// Exactly 2 from code 93.
    	return getSQLInfo( (short) 93 ) == 2;
   }

   public int      getMaxColumnNameLength()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxColumnNameLength" );
    	return getSQLInfo( (short) 30 );
   }
   
   public int      getMaxConnections()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxConnections" );
    	// Code 0 is passed like any other info code; the driver's value is returned unchanged.
    	return getSQLInfo( (short) 0 );
   }
   
   public int      getMaxCursorNameLength()
        throws SQLException{    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxCursorNameLength" );
    	return getSQLInfo( (short) 31 );
   }
   
    public int      getMaxProcedureNameLength()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxProcedureNameLength" );
        return getSQLInfo( (short) 33 );
    }
    
    public int      getMaxStatementLength()
        throws SQLException{    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxStatementLength" );
    	return getSQLInfo( (short) 105 );
   }
   
   public int      getMaxTableNameLength()
        throws SQLException{    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxTableNameLength" );
    	return getSQLInfo( (short) 35 );
   }

   public boolean  supportsTransactionIsolationLevel( int transLevelRequested )
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsTransactionIsolationLevel (" +
                                   transLevelRequested + ")" );
   			
    	// TRANSACTION_NONE is answered without reading code 72: it is supported only when
    	// supportsTransactions is false, that is, when code 46 reports 0.
    	if (transLevelRequested == Connection.TRANSACTION_NONE ){
  	      if (!supportsTransactions()){
  		      return true;
  		   }
  	      return false;
        }

   		// Code 72 is a mask of isolation levels. For example a value of 10 (binary 1010) makes
   		// READ_COMMITTED (bit 2) and SERIALIZABLE (bit 8) true, and READ_UNCOMMITTED and
   		// REPEATABLE_READ false.
   		int levelSupported = getSQLInfo( (short) 72 );

   		switch (transLevelRequested){
  		   case Connection.TRANSACTION_READ_COMMITTED:{
  			   return (levelSupported & 2) > 0;
  		   }
  		   case Connection.TRANSACTION_READ_UNCOMMITTED:{
  			   return (levelSupported & 1) > 0;
  		   }
  		   case Connection.TRANSACTION_REPEATABLE_READ:{
  			   return (levelSupported & 4) > 0;
  		   }
  		   case Connection.TRANSACTION_SERIALIZABLE:{
  			   return ( levelSupported & 8) > 0;
  		   }
  		   // Any level that is not one of the four Connection constants, or NONE, gives false
  		   // rather than an exception.
  		   default:{ // invalid transaction isolation level
  			   return false;
  		   }
  	   }
   }

   public ResultSet getColumns(String tableQualifier, String tableOwner, 
                               String tableName, String tableColName)
        throws SQLException{

       	SQLWarning sw = null;
    	int hstmt = 0;
      
        if ( TracingOn() ) trace( "DatabaseMetaData::getColumns (" + tableQualifier +
                                  "," + tableOwner + "," + tableName + "," + tableColName + ")" );
        
        // Column listing uses the shared allocate, call and S1C00 fallback steps.
        hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
   	    try{
			ODBC.SQLColumns( m_hDBC, hstmt, tableQualifier, tableOwner, 
                             tableName, tableColName );
        }catch( SQLWarning caught ){
            sw = caught;
        }catch( SQLException ex ){
            // On S1C00 only the catalog name is blanked; the table and column patterns are sent
            // again.
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ){
                try{
                    tableQualifier = "";//catalog
                    ODBC.SQLColumns( m_hDBC, hstmt, tableQualifier, tableOwner, 
                                     tableName, tableColName );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getColumns ignored this parameter" );
                }
                catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
        } 

    	AgOdbcResultSet rs = new AgOdbcResultSet();
         rs.initialize( ODBC, m_hDBC, hstmt, false, null );
         rs.setWarning( sw );

        // Applies to version 2 and any higher version the connection reports. Descriptions are
        // registered for columns 13 to 18, and column 5 is marked as the SQL type column.
        if ( DBConn.getODBCVer() >= 2 ){
            AgOdbcMetaResults mr[] = new AgOdbcMetaResults[6];
            mr[0] = new AgOdbcMetaResults("COLUMN_DEF", java.sql.Types.VARCHAR, 254 );
            mr[1] = new AgOdbcMetaResults("SQL_DATA_TYPE", java.sql.Types.SMALLINT, 0 );
            mr[2] = new AgOdbcMetaResults("SQL_DATETIME_SUB",java.sql.Types.SMALLINT, 0 );
            mr[3] = new AgOdbcMetaResults("CHAR_OCTET_LENGTH", java.sql.Types.INTEGER, 0 );
            mr[4] = new AgOdbcMetaResults("ORDINAL_POSITION", java.sql.Types.INTEGER, 0 );
            mr[5] = new AgOdbcMetaResults("IS_NULLABLE", java.sql.Types.VARCHAR, 254 );
            rs.setMetaResults( 13, 18, mr );
            rs.setSQLTypeColumn( 5 );
        }

        return rs;
    }

   public ResultSet getVersionColumns(String tableQualifier, String tableOwner,  String tableName)
        throws SQLException{
		SQLWarning sw = null;
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getVersionColumns (" + tableQualifier +
                                  "," + tableOwner + "," + tableName + ")" );
	    hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
            // Special-columns call with kind 2, scope 0 and nullable false, the version-column
            // counterpart of getBestRowIdentifier.
            ODBC.SQLSpecialColumns( m_hDBC, hstmt, (short) 2, tableQualifier, 
                                    tableOwner, tableName, 0, false );
       }catch( SQLWarning caught ){
           sw = caught;
       }catch( SQLException ex ){
           // Same single retry without the catalog on S1C00, repeating the kind, scope and
           // nullable values.
           if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ){
               try{
                    tableQualifier = "";//catalog
                    ODBC.SQLSpecialColumns( m_hDBC, hstmt, (short) 2, tableQualifier, 
                                                tableOwner, tableName, 0, false );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getVersionColumns ignored this parameter" );
               }catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
               }
            }else{
               ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
               throw ex;
            }
       }

    	AgOdbcResultSet rs = new AgOdbcResultSet();
        rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );

        // On version 2 connections column 3 is marked as the type column, as in
        // getBestRowIdentifier.
        if ( DBConn.getODBCVer() == 2 ){
            rs.setSQLTypeColumn( 3 );
        }

        return rs;
   }

   public ResultSet getCrossReference(String tablePKQualifier, 
                                      String tablePKOwner,String tablePKName,
                                      String tableFKQualifier, String tableFKOwner,
                                      String tableFKName)
        throws SQLException{       
		SQLWarning sw = null;
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getCrossReference (" + tablePKQualifier +
                                  "," + tablePKOwner + "," + tablePKName + "," + tableFKQualifier +
                                  "," + tableFKOwner + "," + tableFKName + ")" );
 	    hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
    		// Both sides of SQLForeignKeys come from the caller, unlike getImportedKeys and
    		// getExportedKeys, which each pass null for one side.
    		ODBC.SQLForeignKeys( m_hDBC, hstmt, tablePKQualifier, tablePKOwner,
                                 tablePKName, tableFKQualifier, tableFKOwner, tableFKName );
        }catch( SQLWarning caught ){
			sw = caught;
        }catch( SQLException ex ){
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ){
                try{
                    // Both catalog names are cleared for the retry, since the driver rejected
                    // catalogs on the call as a whole.
                    tablePKQualifier = "";//catalog
                    tableFKQualifier = "";//catalog
                    ODBC.SQLForeignKeys( m_hDBC, hstmt, tablePKQualifier, tablePKOwner,
                                         tablePKName, tableFKQualifier, tableFKOwner, tableFKName );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getCrossReference ignored this parameter" );
                }catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
		}

    	AgOdbcResultSet rs = new AgOdbcResultSet();
        rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );

        // On version 2 connections column 14 is described as a SMALLINT, as in the other
        // foreign-key queries.
        if ( DBConn.getODBCVer() == 2 ){
            AgOdbcMetaResults mr[] = new AgOdbcMetaResults[1];
            mr[0] = new AgOdbcMetaResults("DEFERRABILITY",java.sql.Types.SMALLINT,0);
            rs.setMetaResults(14,14,mr);
        }

        return rs;
   }

    public boolean doesMaxRowSizeIncludeBlobs()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::doesMaxRowSizeIncludeBlobs" );
        // Uses the "Y"-test helper.
        return getSQLBooleanInfo( (short) 103 );
    }
   
    public boolean  supportsOuterJoins()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsOuterJoins" );
        // Fixed false without consulting the driver.
        return false;
    }
   
    public int      getMaxStatements()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxStatements" );
        // Info code 1, returned raw.
        return getSQLInfo( (short) 1 );
    }
   
    public boolean nullsAreSortedHigh()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::nullsAreSortedHigh" );
        // Value 0 of code 85.
        return getSQLInfo( (short) 85 ) == 0;
    }
    
    public boolean  supportsSubqueriesInQuantifieds()
        throws SQLException{
    
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsSubqueriesInQuantifieds" );
        // Bit 8 of code 95.
        return (getSQLInfo( (short) 95 ) & 8) > 0;
    }
   
    public boolean  supportsMultipleResultSets()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsMultipleResultSets" );
        // Uses the "Y"-test helper.
        return getSQLBooleanInfo( (short) 36 );
    }
   
   public boolean  supportsCorrelatedSubqueries()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsCorrelatedSubqueries" );
        // Bit 0x10 of code 95.
        return (getSQLInfo( (short) 95 ) & 0x10) > 0;
    }
    
   public boolean supportsAlterTableWithAddColumn()
        throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsAlterTableWithAddColumn" );
    	// Bit 1 of code 86.
    	return ( getSQLInfo( (short) 86 ) & 1 ) > 0;
   }

   public boolean  supportsIntegrityEnhancementFacility()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsIntegrityEnhancementFacility" );
        // Uses the "Y"-test helper.
        return getSQLBooleanInfo( (short) 73 );
    }
   
   public boolean  supportsSchemasInProcedureCalls()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsSchemasInProcedureCalls" );
        // Bit 2 of code 91.
        return ( getSQLInfo( (short) 91 ) & 2 ) > 0;
   }
   
   public boolean  supportsCatalogsInProcedureCalls()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsCatalogsInProcedureCalls" );
        // Bit 2 of code 92.
        return ( getSQLInfo( (short) 92 ) & 2 ) > 0;
   }
     
   public boolean  isReadOnly()
        throws SQLException{    
        if ( TracingOn() ) trace( "DatabaseMetaData::isReadOnly" );
        // Uses the "Y"-test helper.
        return getSQLBooleanInfo( (short) 25 );
    }
    
    public int      getMaxCharLiteralLength()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxCharLiteralLength" );
        return getSQLInfo( (short) 108 );
    }
    
    public String   getNumericFunctions()
        throws SQLException{

        String numericFuncs = "";

        if ( TracingOn() ) trace( "DatabaseMetaData::getNumericFunctions" );

        // Twenty-four bits of code 49, from 0x1 to 0x800000, each append one name in ascending bit
        // order. For example 0x400401 gives "ABS,LOG,ROUND".
        int sysinfo = getSQLInfo ( (short) 49 );

        if ( ( sysinfo & 0x1 ) != 0){
            numericFuncs += "ABS,";
        }

        if ( ( sysinfo & 0x2 ) != 0){
            numericFuncs += "ACOS,";
        }

        if ( ( sysinfo & 0x4 ) != 0){
            numericFuncs += "ASIN,";
        }

        if ( ( sysinfo & 0x8 ) != 0){
            numericFuncs += "ATAN,";
        }

        if ( ( sysinfo & 0x10 ) != 0){
            numericFuncs += "ATAN2,";
        }

        if ( ( sysinfo & 0x20 ) != 0){
            numericFuncs += "CEILING,";
        }

        if ( ( sysinfo & 0x40 ) != 0){
            numericFuncs += "COS,";
        }

        if ( ( sysinfo & 0x80 ) != 0){
            numericFuncs += "COT,";
        }

        if ( ( sysinfo & 0x100 ) != 0){
            numericFuncs += "EXP,";
        }

        if ( ( sysinfo & 0x200 ) != 0){
            numericFuncs += "FLOOR,";
        }

        if ( ( sysinfo & 0x400 ) != 0){
            numericFuncs += "LOG,";
        }

        if ( ( sysinfo & 0x800 ) != 0){
            numericFuncs += "MOD,";
        }

        if ( ( sysinfo & 0x1000 ) != 0){
            numericFuncs += "SIGN,";
        }

        if ( ( sysinfo & 0x2000 ) != 0){
            numericFuncs += "SIN,";
        }

        if ( ( sysinfo & 0x4000 ) != 0){
            numericFuncs += "SQRT,";
        }

        if ( ( sysinfo & 0x8000 ) != 0){
            numericFuncs += "TAN,";
        }

        if ( ( sysinfo & 0x10000 ) != 0){
            numericFuncs += "PI,";
        }

        if ( ( sysinfo & 0x20000 ) != 0){
            numericFuncs += "RAND,";
        }

        if ( ( sysinfo & 0x40000 ) != 0){
            numericFuncs += "DEGREES,";
        }

        if ( ( sysinfo & 0x80000 ) != 0){
            numericFuncs += "LOG10,";
        }

        if ( ( sysinfo & 0x100000 ) != 0){
            numericFuncs += "POWER,";
        }

        if ( ( sysinfo & 0x200000 ) != 0){
            numericFuncs += "RADIANS,";
        }

        if ( ( sysinfo & 0x400000 ) != 0){
            numericFuncs += "ROUND,";
        }

        if ( ( sysinfo & 0x800000 ) != 0){
            numericFuncs += "TRUNCATE,";
        }
        
        // Strips the trailing comma, or returns "" when no bit is set.
        if (numericFuncs.length() > 0){
            numericFuncs = numericFuncs.substring( 0, numericFuncs.length()-1 ); 
        }
        
        return numericFuncs;
    }
   
    public boolean  supportsDataDefinitionAndDataManipulationTransactions()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsDataDefinitionAndDataManipulationTransactions" );
        // Bit 2 of code 46; see supportsTransactions for how the code is shared.
        return (getSQLInfo( (short) 46 ) & 2) > 0;
    }
   
    public boolean dataDefinitionIgnoredInTransactions()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::dataDefintionIgnoredInTransactions" );
        // Bit 4 of code 46.
        return (getSQLInfo( (short) 46 ) & 4) > 0;
    }
    
    public boolean  supportsPositionedDelete()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsPositionedDelete" );
        // Bit 1 of code 80.
        return (getSQLInfo( (short) 80 ) & 1) > 0;
    }
   
    public boolean  supportsSelectForUpdate()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsSelectForUpdate" );
        // Bit 4 of code 80.
        return (getSQLInfo( (short) 80 ) & 4) > 0;
    }
    
    public boolean  supportsDataManipulationTransactionsOnly()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsDataManipulationTransactionsOnly" );
        // Bit 1 of code 46.
        return (getSQLInfo( (short) 46 ) & 1) > 0;
    }
   
    public boolean  supportsOpenStatementsAcrossCommit()
        throws SQLException{
        int info = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::supportsOpenStatementsAcrossCommit" );
    
        // Both 1 and 2 from code 23 count as support.
        if ( ((info = getSQLInfo( (short) 23 )) == 2) ||
             (info == 1) ){
            return true;
        }
        return false;
    }
   
	public boolean  dataDefinitionCausesTransactionCommit()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::dataDefintionCausesTransactionCommit" );
        // An exact value of 3 is needed, not a bit test, so a value of 7 gives false here even
        // though it contains bits 1 and 2.
        return getSQLInfo( (short) 46 ) == 3;
    }
   
    public int      getMaxColumnsInTable()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::getMaxColumnsInTable" );
        return getSQLInfo( (short) 101 );
    }
   
    public boolean  supportsSchemasInDataManipulation()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsSchemasInDataManipulation" );
        return (getSQLInfo( (short) 91 ) & 1) > 0;
    }
   
   public boolean supportsCatalogsInDataManipulation()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsCatalogsInDataManipulation" );
        return (getSQLInfo( (short) 92 ) & 1) > 0;
    }

    public int      getDefaultTransactionIsolation()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::getDefaultTransactionIsolation" );
        return getSQLInfo( (short) 26 );
    }
    
   /**
    * Every info helper calls this before reaching ODBC, so the connection-state check is made on
    * DBConn. The catalog queries allocate statements without calling it.
    */
   protected void validateConnection() throws SQLException{
       DBConn.validateConnection();
   }
   
   public boolean supportsExtendedSQLGrammar()
        throws SQLException{
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsExtendedSQLGrammar" );
     // Exactly 2 from code 15, the narrowest grammar check.
     return getSQLInfo( (short) 15 ) == 2;
   }

   public boolean supportsStoredProcedures()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::supportsStoredProcedures" );
      // Uses the "Y"-test helper.
      return getSQLBooleanInfo( (short) 21 );
   }

   public int getMaxRowSize()
        throws SQLException{
      if ( TracingOn() ) trace( "DatabaseMetaData::getMaxRowSize" );
      return getSQLInfo( (short) 104 );
   }

   public boolean nullsAreSortedAtEnd()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::nullsAreSortedAtEnd" );
      // Value 4 of code 85.
      return getSQLInfo( (short) 85 ) == 4;
   }

   public int getMaxColumnsInIndex()
        throws SQLException{
      if ( TracingOn() ) trace( "DatabaseMetaData::getMaxColumnsInIndex" );
      return getSQLInfo( (short) 98 );
   }

   public int getMaxBinaryLiteralLength()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::getMaxBinaryLiteralLength" );
      return getSQLInfo( (short) 112 );
   }

   public int getMaxSchemaNameLength()
        throws SQLException{
      if ( TracingOn() ) trace( "DatabaseMetaData::getMaxSchemaNameLength" );
      return getSQLInfo( (short) 32 );
   }

   public int getMaxCatalogNameLength()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::getMaxCatalogNameLength" );
      return getSQLInfo( (short) 34 );
   }

   public int getMaxUserNameLength()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::getMaxUserNameLength" );
      return getSQLInfo( (short) 107 );
   }

   public boolean   supportsNonNullableColumns()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::supportsNonNullableColumns" );
      // Exactly 1 from code 75.
      return getSQLInfo( (short) 75 ) == 1;
   }

   public boolean supportsSubqueriesInIns()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::supportsSubqueriesInIns" );
      // Bit 4 of code 95.
      return (getSQLInfo( (short) 95 ) & 4) > 0;
   }

   public boolean supportsSubqueriesInExists()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::supportsSubqueriesInExists" );
      // Bit 2 of code 95.
      return (getSQLInfo( (short) 95 ) & 2) > 0;
   }

   public boolean storesMixedCaseIdentifiers()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::storesMixedCaseIdentifiers" );
      // Exactly 4 from code 28.
      return getSQLInfo( (short) 28 ) == 4;
   }

   public boolean storesMixedCaseQuotedIdentifiers()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::storesMixedCaseQuotedIdentifiers" );
      // Exactly 4 from code 93.
      return getSQLInfo( (short) 93 ) == 4;
   }

   public ResultSet getColumnPrivileges(String tableQualifier, String tableOwner, 
                                        String tableName, String tableColName)
        throws SQLException{

      SQLWarning sw = null;
      int hstmt = 0;

      if ( TracingOn() ) trace( "DatabaseMetaData::getColumnPrivileges (" + tableQualifier +
                                "," + tableOwner + "," + tableName + "," + tableColName + ")" );

      // Column privileges use the same statement lifecycle and fallback as getColumns.
      hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
   	  try{
    	  ODBC.SQLColumnPrivileges( m_hDBC, hstmt, tableQualifier, tableOwner, tableName, tableColName );
      }catch( SQLWarning caught ){
          sw = caught;
  	  }catch( SQLException ex ){
          // On S1C00 only the catalog is cleared for the retry.
          if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ){
              try{
                   tableQualifier = "";//catalog
                   ODBC.SQLColumnPrivileges( m_hDBC, hstmt, tableQualifier, tableOwner, tableName, tableColName );
                  sw = new SQLWarning( "ODBC driver does not support catalog names. Method getColumnPrivileges ignored this parameter" );
              }catch( SQLException ex2 ){
                  ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                  throw ex2;
              }
    	  }else{
              ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
              throw ex;
          }
	  }

      AgOdbcResultSet rs = new AgOdbcResultSet();
      rs.initialize( ODBC, m_hDBC, hstmt, false, null );
      rs.setWarning( sw );
      return rs;
   }

   public ResultSet getTablePrivileges(String tableQualifier, String tableOwner, 
                                       String tableName)
        throws SQLException{
      SQLWarning sw = null;
      int hstmt = 0;

      if ( TracingOn() ) trace( "DatabaseMetaData::getTablePrivileges (" + tableQualifier +
                                "," + tableOwner + "," + tableName + ")" );

      // Table privileges use the shared lifecycle with one catalog-free retry.
      hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
      try{
          ODBC.SQLTablePrivileges( m_hDBC, hstmt, tableQualifier, tableOwner, tableName );
      }
	  catch( SQLWarning caught ){
          sw = caught;
      }
	  catch( SQLException ex ) {
          // On S1C00 only the catalog is cleared for the retry.
          if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ){
              try{
                   tableQualifier = "";//catalog
                  ODBC.SQLTablePrivileges( m_hDBC, hstmt, tableQualifier, tableOwner, tableName );
                  sw = new SQLWarning( "ODBC driver does not support catalog names. Method getTablePrivileges ignored this parameter" );
              }
              catch( SQLException ex2 ){
                  ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                  throw ex2;
              }
          }
          else{
              ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
              throw ex;
          }
      }

      AgOdbcResultSet rs = new AgOdbcResultSet();
      rs.initialize( ODBC, m_hDBC, hstmt, false, null );
      rs.setWarning( sw );
      return rs;
   }
   
   public ResultSet getExportedKeys(String tableQualifier, String tableOwner, String tableName)
        throws SQLException{
       SQLWarning sw = null;
		int hstmt = 0;

        if ( TracingOn() ) trace( "DatabaseMetaData::getExportedKeys (" + tableQualifier +
                                  "," + tableOwner + "," + tableName + ")" );

   	    hstmt = ODBC.SQLAllocStmt( m_hDBC, hstmt );
        try{
    		// The caller's names are the primary-key side and the foreign-key side is null, the
    		// mirror of getImportedKeys.
    		ODBC.SQLForeignKeys( m_hDBC, hstmt, tableQualifier, tableOwner, tableName,
                                 null, null, null );
        }catch( SQLWarning caught ){
			sw = caught;
        }catch( SQLException ex ) {
            if ( ex.getSQLState().trim().equalsIgnoreCase( "S1C00" ) ){
                try{
                    tableQualifier = "";//catalog
                    ODBC.SQLForeignKeys( m_hDBC, hstmt, tableQualifier, tableOwner, tableName,
                                         null, null, null );
                    sw = new SQLWarning( "ODBC driver does not support catalog names. Method getExportedKeys ignored this parameter" );
                }catch( SQLException ex2 ){
                    ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                    throw ex2;
                }
            }
            else{
                ODBC.SQLFreeStmt( m_hDBC, hstmt, 1 );
                throw ex;
            }
		}

		AgOdbcResultSet rs = new AgOdbcResultSet();
        rs.initialize( ODBC, m_hDBC, hstmt, false, null );
        rs.setWarning( sw );

        // On version 2 connections column 14 is described as a SMALLINT.
        if ( DBConn.getODBCVer()==2 ){
            AgOdbcMetaResults mr[] = new AgOdbcMetaResults[1];
            mr[0] = new AgOdbcMetaResults("DEFERRABILITY",java.sql.Types.SMALLINT,0);
            rs.setMetaResults(14,14,mr);
        }
        return rs;
    }

   public ResultSet getCatalogs()
        throws SQLException{

      if ( TracingOn() ) trace( "DatabaseMetaData::getCatalogs" );
      // The catalog listing is getTables with catalog "%" and empty owner and table names,
      // narrowed to column 1.
      AgOdbcResultSet rs = (AgOdbcResultSet)getTables( "%", "", "", null );
      int[] colnums = new int[1];
      colnums[0] = 1;
      rs.setColumnMappings( colnums );
      return rs;
   }

   public String getDatabaseProductName() throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::getDatabaseProductName" );
        return getSQLStringInfo( (short) 17 );
   }

   public String getDriverName() throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::getDriverName" );
        // A fixed label is prefixed to the driver's string for code 6.
        return "Acme JDBC-ODBC Bridge ODBC Driver:" + getSQLStringInfo( (short) 6 );
   }

	public String getDriverVersion() throws SQLException {
            if ( TracingOn() ) trace( "DatabaseMetaData::getDriverVersion" );

            // With the fixed minor version 2001 none of the three comparisons holds, so no "0" is
            // prefixed and the result is "1.2001." followed by the driver's text for code 7. A
            // minor version of 5 would get a single "0", giving "1.05.".
            int minor_version = getDriverMinorVersion();
            String minor_version_str = "";

            if ( minor_version < 1000 || minor_version < 100 || minor_version < 10 ) minor_version_str += "0";
            String minor_version_string = minor_version_str + "" + minor_version;

            return "" + getDriverMajorVersion() + "." + minor_version_string + "." + getSQLStringInfo( (short) 7 );
        }

   public String getDatabaseProductVersion() throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::getDatabaseProductVersion" );
        return getSQLStringInfo( (short) 18 );
   }

	/** Returns the driver's major version. */
	   public int   getDriverMajorVersion(){
        // Constant 1; it feeds getDriverVersion.
        return 1;
	   }

	/** Returns the driver's minor version. */
	public  int   getDriverMinorVersion(){
        // Constant 2001; it feeds getDriverVersion.
        return 2001;
	}

   public String getUserName() throws SQLException{

        if ( TracingOn() ) trace( "DatabaseMetaData::getUserName" );
        return getSQLStringInfo( (short) 47 );
   }

    public boolean supportsResultSetType(int type) throws SQLException {
        if ( TracingOn() ) trace( "DatabaseMetaData::supportsResultSetType" );

        // Code 44 is a mask of cursor kinds: bit 1 forward-only, bit 4 scroll-sensitive and bit
        // 0x10 scroll-insensitive. For example a value of 0x11 supports forward-only and
        // scroll-insensitive only. Unknown types give false.
        switch (type){
           case java.sql.ResultSet.TYPE_FORWARD_ONLY:
             return (getSQLInfo((short) 44) & 1)==1;

           case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
            return (getSQLInfo((short) 44) & 4)==4;

           case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
         	 return (getSQLInfo((short) 44) & 0x10)==16;
     }

     return false;
 
    }
    
   public boolean  supportsResultSetConcurrency(int type, int concurrency) throws SQLException{
       if ( TracingOn() ) trace( "DatabaseMetaData::supportsResultSetConcurrency" );

       // The type check runs first, so an unsupported type never reaches the concurrency codes.
       if (!supportsResultSetType(type))
       	return false;

 	   // Concurrency must be read-only or updatable, which leaves only those two values for the
 	   // switches below.
 	   if (concurrency != java.sql.ResultSet.CONCUR_READ_ONLY &&
      		concurrency != java.sql.ResultSet.CONCUR_UPDATABLE)
     		return false;

    // Each type has its own info code (147 forward-only, 145 scroll-sensitive, 168
    // scroll-insensitive). In each code bit 1 means read-only and bit 8 means updatable. For
    // example scroll-insensitive with updatable tests 168 & 8.
    switch (type){
  	    case ResultSet.TYPE_FORWARD_ONLY:
            switch (concurrency){
                case ResultSet.CONCUR_READ_ONLY:
                  return (getSQLInfo((short) 147) & 1)==1;
                case ResultSet.CONCUR_UPDATABLE:
                  return (getSQLInfo((short) 147) & 8)==8;
            }
        // Reached only when the inner switch matches nothing, which the concurrency check above
        // rules out; control then falls to the final false.
        break;

    	case ResultSet.TYPE_SCROLL_SENSITIVE:
		    switch (concurrency){
                case ResultSet.CONCUR_READ_ONLY:
                  return (getSQLInfo((short) 145) & 1)==1;
      	  	    case ResultSet.CONCUR_UPDATABLE:
                  return (getSQLInfo((short) 145) & 8)==8;
            }
        break;

	    case ResultSet.TYPE_SCROLL_INSENSITIVE:
    	    switch (concurrency){
          	   case ResultSet.CONCUR_READ_ONLY:
                    return (getSQLInfo((short) 168) & 1)==1;
          	   case ResultSet.CONCUR_UPDATABLE:
                    return (getSQLInfo((short) 168) & 8)==8;
             }
        break;

	   default:
         return false;
   }

   // Reached only through the breaks after unmatched inner switches.
   return false;
 
   }

   public boolean ownUpdatesAreVisible(int type) throws SQLException{
       if ( TracingOn() ) trace( "DatabaseMetaData::ownUpdatesAreVisible" );

	   // Reads the same three per-type codes as supportsResultSetConcurrency, testing bit 0x40;
	   // the deletes and inserts methods test 0x20 and 0x10.
	   switch (type){
         case ResultSet.TYPE_FORWARD_ONLY:
          return  (getSQLInfo((short) 147) & 0x40)==64;

         case ResultSet.TYPE_SCROLL_SENSITIVE:
        	return   (getSQLInfo((short) 145) & 0x40)==64;

         case ResultSet.TYPE_SCROLL_INSENSITIVE:
     	 	return  (getSQLInfo((short) 168) & 0x40)==64;

         default:
		   return false;
	   }
   }

   public boolean ownDeletesAreVisible(int type) throws SQLException{
    
      if ( TracingOn() ) trace( "DatabaseMetaData::ownDeletesAreVisible" );

    	// Bit 0x20 of the per-type code.
    	switch (type){
         case ResultSet.TYPE_FORWARD_ONLY:
          return (getSQLInfo((short) 147) & 0x20)==32;

         case ResultSet.TYPE_SCROLL_SENSITIVE:
           return (getSQLInfo((short) 145) & 0x20)==32;

         case ResultSet.TYPE_SCROLL_INSENSITIVE:
         	return (getSQLInfo((short) 168) & 0x20)==32;

         default:
		   return false;
	  }
   }

   public boolean ownInsertsAreVisible(int type) throws SQLException{

       if ( TracingOn() ) trace( "DatabaseMetaData::ownInsertsAreVisible" );

    	// Bit 0x10 of the per-type code.
    	switch (type){
         case ResultSet.TYPE_FORWARD_ONLY:
          return  (getSQLInfo((short) 147) & 0x10)==16;

         case ResultSet.TYPE_SCROLL_SENSITIVE:
           return  (getSQLInfo((short) 145) & 0x10)==16;

         case ResultSet.TYPE_SCROLL_INSENSITIVE:
         	return (getSQLInfo((short) 168) & 0x10)==16;

         default:
	         return false;
  	   }
   }

   public boolean othersUpdatesAreVisible(int type) throws SQLException{
     // The three others* methods return a fixed false for every type without consulting the
     // driver.
     return false;
   }

   public boolean othersDeletesAreVisible(int type) throws SQLException{
     return false;
   }

   public boolean othersInsertsAreVisible(int type) throws SQLException{
     return false;
   }

   public boolean updatesAreDetected(int type) throws SQLException{
     // The three *AreDetected methods return a fixed false for every type.
     return false;
   }

   public boolean deletesAreDetected(int type) throws SQLException{
     return false;
   }

   public boolean insertsAreDetected(int type) throws SQLException{
    return false;
   }

   public boolean supportsBatchUpdates() throws SQLException{
    if ( TracingOn() ) trace( "DatabaseMetaData::supportsBatchUpdates" );
    // Fixed true; no driver value is read.
    return true;
   }

   public ResultSet getUDTs(String catalog, String schemaPattern,String typeNamePattern, int[] types)
      throws SQLException{
     // Returns a result set that was never passed to initialize, so it has no statement handle
     // behind it; getSuperTypes, getSuperTables and getAttributes do the same.
     return new AgOdbcResultSet();
   }

   public Connection getConnection() throws SQLException{
      // Returns the owning connection object itself.
      return DBConn;
   }

   public boolean    supportsSavepoints(){
     return false;
   }

   public boolean    supportsNamedParameters(){
      return false;
   }
   public boolean    supportsMultipleOpenResults(){
     return false;
   }

   public boolean    supportsGetGeneratedKeys(){
     return false;
   }

   public ResultSet  getSuperTypes(String catalog, String schemaPattern,String typeNamePattern) {
     return new AgOdbcResultSet();
   }
   
   public ResultSet  getSuperTables(String catalog, String schemaPattern, String tableNamePattern){
      return new AgOdbcResultSet();
   }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern){
      return new AgOdbcResultSet();
    }

    public boolean    supportsResultSetHoldability(int holdability) {
      // Only CLOSE_CURSORS_AT_COMMIT is reported as supported, matching getResultSetHoldability.
      if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT){
     		return true;
      }
      return false;
    }      
   
    public int        getResultSetHoldability(){
      return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int        getDatabaseMajorVersion(){
      // Fixed 0 for both database version parts; the driver is not asked.
      return 0; 
    }
   
	public int        getDatabaseMinorVersion(){
       return 0;
    }

    public int        getJDBCMajorVersion(){
      // Reports the same 1 and 2001 pair as the driver's major and minor version.
      return 1;
    }

	public int        getJDBCMinorVersion(){
     return 2001;
    }

    public int        getSQLStateType(){
      // sqlStateSQL99 is the constant inherited from the DatabaseMetaData interface.
      return sqlStateSQL99;
    }

    public boolean    locatorsUpdateCopy(){
      return false;
    }

    public boolean    supportsStatementPooling(){
      return false;
    }

}
