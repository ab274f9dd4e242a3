package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.AGC;
import com.syrorio.srv.sql.AgConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * A class representing full text names, and their corresponding physical filenames
 * in Fulcrum.  FileNames stored/maintained as table within Fulcrum data files.
 * This is obviously sub-optimal, since all of these need go into memory at once.
 * These classes somewhat isolate the interface between FileName management, which
 * is known to need additional optimizations.
 * 
 * This class is and needs to be thread safe
 *
 */
public class FileNameFulcrum 
{

    // fulcrum table to store names
    static final String sTABNAME = "AGFULTXT";
    /**
     * NaDatabase key of the counter row: its FileNameID is the last number handed out, and its
     * NaTable holds the server name written by updMax.
     */
    static final String sNACOUNTER = "AG FULL TEXT";
    /**
     * NaDatabase key of the root file row; its NaTable holds the root file name.
     */
    static final String sNAROOTFILE = "AG ROOT FILE";
    
    // statements used to
    // create, zero, drop table, etc.
    static final String sEXISTS    = "SELECT TABLE_TYPE FROM TABLES WHERE TABLE_NAME='" + sTABNAME + "'";
    static final String sDROPTAB   = "DROP TABLE " + sTABNAME;
    static final String sCREATE_1  = "CREATE TABLE ";
    static final String sCREATE_2  = " (FileNameID Integer, NaDatabase VarChar(256), NaTable VarChar(256));";
    // to select the root file name
    static final String sSELECT_TBNAM1 = "SELECT NaTable FROM ";
    static final String sSELECT_TBNAM2 = " WHERE NaDatabase='" + sNAROOTFILE + "'";

    // to select existing filenames
    static final String sSELECT_FIND_1 = "SELECT FileNameID, NaTable FROM ";
    static final String sSELECT_FIND_2 = " WHERE NaDatabase = '";
    static final String sSELECT_FIND_3 = "' AND  NaTable = '";
    static final String sSELECT_FIND_4 = "'"; 
    static final String sSELECT_ALL    = "SELECT FileNameID, NaDatabase, NaTable FROM ";
    
    // to select/update maximum filename
    static final String sSELECT_MAX_1  = "SELECT FileNameID, NaTable FROM ";
    static final String sSELECT_MAX_2  = " WHERE NaDatabase = '" + sNACOUNTER + "'";
    static final String sUPDATE_MAX_1  = "UPDATE ";
    static final String sUPDATE_MAX_2  = " SET FileNameID = ";
    static final String sUPDATE_MAX_3  = ", NaTable = '";
    static final String sUPDATE_MAX_4  = "' WHERE NaDatabase = '" + sNACOUNTER + "'";

	static final String sSELECT_ATTR   = "SELECT ATTRIBUTE_VALUE FROM SERVER_INFO WHERE SERVER_ATTRIBUTE = 'FTNPATH'";
	static final String sSELECT_VERS   = "SELECT ATTRIBUTE_VALUE FROM SERVER_INFO WHERE SERVER_ATTRIBUTE = 'VERSION'";

    // to add new filenames (guid-fname)
    static final String sINSERT_1      = "INSERT INTO ";
    static final String sINSERT_2      = "(FileNameID, NaDatabase, NaTable) VALUES (";
    static final String sINSERT_3      = ", '";
    static final String sINSERT_4      = "', '";
    static final String sINSERT_5      = "')";

    // to delete existing filenames (guid-fname)
    static final String sDELETE_1      = "DELETE FROM ";
    static final String sDELETE_2      = " WHERE NaDatabase = '";
    static final String sDELETE_3      = "' AND NaTable = '"; 
    static final String sDELETE_4      = "'";

    static final String sDELETE_DB_1   = "DELETE FROM ";
    static final String sDELETE_DB_2   = " WHERE NaDatabase = '";
    static final String sDELETE_DB_3   = "'";


    /////////////////////////////////////////////////////////////
    // fields
    static boolean gInited    = false; 
    static boolean gIsLocal   = false;
    
    /**
     * Maps the name from FullTextSearch.genFullTextName to a generated file name; it is replaced
     * wholesale by loadNamesTable.
     */
    static Hashtable gNames   = null;
    /**
     * Empty for a local server; otherwise the FTNPATH value up to its first '/', plus a backslash.
     */
    static String    gTabPrefix = "";// full prefix, i.e. C:\
    static String    gTabName   = null;

    // maintain this connection until terminated
    static String gServer = null;            // server being worked on
    static AgConnection gConnection = null;
    static String gVersion   = "unknown";
    
    //////////////////////////////////////////////////
    public static void terminate()
    {
        // Ends the current transaction before the connection is dropped; safe to call when never
        // initialized.
        if( gConnection != null ) {
            FullTextFulcrum.tranEND( gConnection );
        }
        gConnection = null;
    }
    //-------------------------------------------------------------
	
    public static void refreshConn()
    				throws FullTextSearchException
    {
		if( gConnection != null ) {
			FullTextFulcrum.tranEND( gConnection );
		}
		// Replaces the held connection with a new transaction, ending the old one first.
		gConnection = FullTextFulcrum.tranBEG(false);
    }
    //-------------------------------------------------------------

    // initialize structures from disk file!
    public static void initialize( String server )
    				throws FullTextSearchException 
    {		
        // Order matters: findNamesTableName sets gIsLocal and gTabName, which createNamesTable and
        // loadNamesTable both use; gInited becomes true only if every step succeeds.
        gServer = server;
        gConnection = FullTextFulcrum.tranBEG(false);
        Connection conn = gConnection.getConnection();
        Statement stmt = null;
        try {
        	stmt = conn.createStatement();
            findNamesTableName( stmt );
            createNamesTable ( stmt );
            initVersion( stmt );
            loadNamesTable(conn);
            gInited = true;
        }
        catch( SQLException e ) {
            throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_INIT_1, e.getMessage() );
        }
        finally {
        	if( stmt != null ) {
        		try { stmt.close(); } catch( Exception e ) {}
        	}
        }
            
    }
    //-------------------------------------------------------------
    
    // to get the version of server this table belongs to
    public static String getVersion() {
    	return( gVersion );
    }
    //-------------------------------------------------------------
    
    // double single quotes so a value can be embedded in a SQL string literal
    private static String sqlQuote( String value ) {
        // Doubles each quote so the value stays inside one SQL literal, e.g. it's becomes it''s;
        // null stays null.
        return( value == null ? null : value.replace( "'", "''" ) );
    }
    //-------------------------------------------------------------

    // retrieve the file name corresponding to table and add to database
    // table existence is not checked.
    static synchronized String addName( String NaDatabase, String NaTable )
            throws FullTextSearchException
    {
        ResultSet rset =  null;
        Statement stmt =  null;
        String FileUC  = null;
        int     FileNo = -1;
        boolean bbreak =  false;
        // Requires initialize to have run, since gConnection and gNames are set there.
        Connection conn = gConnection.getConnection();
        
        try {
            stmt = conn.createStatement();
            // select file and table names from table
            rset = stmt.executeQuery( sSELECT_FIND_1 + gTabName + 
                                      sSELECT_FIND_2 + sqlQuote( NaDatabase ) +
                                      sSELECT_FIND_3 + sqlQuote( NaTable ) +
                                      sSELECT_FIND_4 );
            // the table name is matched case-insensitively;
            // if no entry matches, a new one is added to the table
            
            // loop through FileNameID(Counter) and  NaTable
            while( ! bbreak && rset.next() ) {
                FileNo = rset.getInt(1);
                FileUC = rset.getString(2);

                // Only a row whose NaTable equals the requested name, ignoring case, reuses the
                // existing number.
                if( FileUC.equalsIgnoreCase( NaTable )) {
                    bbreak = true; // and return!
                    addEntry( FileNo, NaDatabase, NaTable );
                    break;
                }
            }
            // no break; name needs to be added
            if( !bbreak ) {
                // Both are released before findMax opens its own statements on the same
                // connection.
                rset.close(); rset = null;
                stmt.close(); stmt = null;
                // find max 
                FileNo = findMax(conn);
                // add name to table
                stmt = conn.createStatement();
                stmt.executeUpdate( sINSERT_1 + gTabName + sINSERT_2 +  FileNo + sINSERT_3 + 
                                    sqlQuote( NaDatabase ) + sINSERT_4 + sqlQuote( NaTable ) + sINSERT_5 );
                addEntry( FileNo, NaDatabase, NaTable );    
            }
    
            // Returns the generated file name, e.g. FileNameID 26 gives "t0000001a".
            return( getEntry(NaDatabase,NaTable) );
        }
            
        catch( SQLException e ) {
            // The SQL error text is not passed on here, only the resource id.
            throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_ADD );
        }
        finally {
        	if( rset != null ) {
        		try { rset.close(); } catch( Exception e ) {}
        	}
        	if( stmt != null ) {
        		try { stmt.close(); } catch( Exception e ) {}
        	}
        }
        	
    }
    //-------------------------------------------------------------

    static synchronized void delName( String database, String NaTable  )
            throws FullTextSearchException
    {   
        Connection conn = gConnection.getConnection();
    
        try {
            // The cached entry is removed before the row is deleted, so a failed delete still
            // leaves it out of gNames.
            delEntry( database, NaTable );
            String sql = sDELETE_1 + gTabName + sDELETE_2 + sqlQuote( database ) +
                         sDELETE_3 + sqlQuote( NaTable )  + sDELETE_4;
            FullTextFulcrum.execSQL( conn, sql, false );

        }
        catch( FullTextSearchException e ) {
            throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_DEL );
        }
    }
    //-------------------------------------------------------------

    static synchronized void delDatabase( String database )
            throws FullTextSearchException
    {   
        Connection conn = gConnection.getConnection();
    
        try {
            String sql = sDELETE_DB_1 + gTabName  + 
                         sDELETE_DB_2 + sqlQuote( database ) +
                         sDELETE_DB_3;
            FullTextFulcrum.execSQL( conn, sql, false );
            // Reloads the whole cache because an unknown number of entries for this database were
            // removed.
            loadNamesTable( conn );
        }
        catch( Exception e ) {
            throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_DEL );
        }
    }
    //-------------------------------------------------------------
    
    
    // determine if this is a would-be local or remote Fulcrum server
    // for local, we build names table under "our directory
    // for remote, we place it into a standard location
    // we can determine this by reading the first part of FTNPATH attribute. 
    private static synchronized void findNamesTableName( Statement stmt )
    	throws FullTextSearchException
    {
        ResultSet rset =  null;
        
        
        try {
			rset = stmt.executeQuery( sSELECT_ATTR );
			// With no FTNPATH row, gTabPrefix and gIsLocal keep their earlier values.
			if( rset.next() ) {
	            gTabPrefix = rset.getString(1);
	            gIsLocal = (gTabPrefix==null || gTabPrefix.length()==0);
	        	if( gIsLocal ) {
	        		gTabPrefix = "";
	        	}
	        	else {
	        		// E.g. "C:/data" gives "C:\"; a value with no '/' makes substring throw,
	        		// reported as ERR_FULC_NAMES_INIT_2.
	        		gTabPrefix = gTabPrefix.substring(0, gTabPrefix.indexOf('/') ) + "\\";
	        	}
			}
			gTabName = gTabPrefix + sTABNAME;
        }
        catch( Exception e2 ) {
            throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_INIT_2, e2.getMessage() );
        }
        finally {
            if( rset != null ) {
                try { rset.close(); } catch( Exception e ){}
            }
        }
        
        // debug only
        if( FullTextIndexer.dbg_FTSEARCH ) {
        	FullTextSearch.ECHO( "(findNamesTableName) = " + gTabName );
        }
    }
    //-------------------------------------------------------------

    private static String genFileName( int FileNo ) {
        // Pads the hex form to eight digits after a "t", e.g. 26 gives "t0000001a"; any int fits
        // in eight hex digits, -1 giving "tffffffff".
        String st = Integer.toHexString(FileNo);
        StringBuffer sb = new StringBuffer( "t" );
        for( int i=st.length(); i<8; ++i ) {
            sb.append( '0' );
        }
        return( sb.toString() + st );
    }

    // we store the full table name 'UPPER NaDatabase::NaTable'
    // in gNames; the caller need not know that
    private static void addEntry( int FileNo, String NaDatabase, String NaTable ) {
    	// A key already present is overwritten with the new file name.
    	gNames.put( FullTextSearch.genFullTextName( NaDatabase, NaTable ), genFileName( FileNo ) );
    }

    private static String getEntry( String NaDatabase, String NaTable ) {
    	return( (String) gNames.get( FullTextSearch.genFullTextName( NaDatabase, NaTable ) ) );
    }
    
    private static void delEntry( String NaDatabase, String NaTable ) {
    	gNames.remove( FullTextSearch.genFullTextName( NaDatabase, NaTable ) );
    }
    //-------------------------------------------------------------------

	// read the current counter value; returns true if the counter
	// row was last updated by this server
	private static boolean readMax( Connection conn, int [] FileNo ) 
							throws FullTextSearchException
    {
		boolean same = false;
		String  srvr = null;
        Statement stmt = null;
        ResultSet rset = null;

        try {
            stmt = conn.createStatement();
            String sel = sSELECT_MAX_1 + gTabName + sSELECT_MAX_2;
            rset = stmt.executeQuery( sel );
            
            if( rset.next() ) {
				FileNo[0] = rset.getInt(1);
				srvr = rset.getString(2);
				// gServer must be set by initialize first, or this throws NullPointerException.
				same = gServer.equals( srvr );
            }
            else {
            	// A missing counter row is an error rather than a zero counter.
            	throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_MAX1 );
            }
        }
        catch( SQLException e ) {
            throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_MAX2, e.getMessage() );
        }
        finally {
        	// close all resources
        	if( rset != null ) {
        		try { rset.close(); } catch( Exception e) {}
        	}
        	if( stmt != null ) {
        		try { stmt.close(); } catch( Exception e) {}
        	}
        }
        
        // return bool indicationg server
        return( same );
    }
	//-------------------------------------------------------------

	private static void updMax( Connection conn, int FileNo )
	    				throws FullTextSearchException
    {
		// Writes the new counter together with this server's name so readMax can tell who wrote
		// last.
		String upd =  sUPDATE_MAX_1  + gTabName + sUPDATE_MAX_2 + 
				      FileNo + sUPDATE_MAX_3 + gServer + sUPDATE_MAX_4;
        
        Statement stmt = null;
        
        try {
			FullTextFulcrum.execSQL( conn, upd, false );
        }
        catch( FullTextSearchException e1 ) {
             throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_MAX3, e1.getMessage() );
        }
        finally {
        	if( stmt != null ) {
        		try { stmt.close(); } catch( Exception e ) {}
        	}
        }
        
    }
	//-------------------------------------------------------------

	private static int findMax( Connection conn )
						throws FullTextSearchException
    {
		int [] FileNo = new int[1];
		int tmax;
		boolean same;
		
		// get current filenumber
		same = readMax( conn, FileNo );
		// Increment, write, then reread; if another server wrote in between, the reread shows its
		// name and the loop retries from the value it left. E.g. 5 is read, 6 is written and read
		// back under this server, and 6 is returned.
		do {
			// add one and update 
			tmax = FileNo[0] + 1;
			updMax( conn, tmax );
			// check again = to make sure we havent gotten in between
			same = readMax( conn, FileNo );			
		} while( !same );
		
		// good; return last no
		return( FileNo[0] );		
	}
	//-------------------------------------------------------------
	

    // read the server version from the server info
    private static void initVersion( Statement stmt )
	{
		ResultSet rset = null;
		try {
		    // Any failure is ignored and gVersion keeps its previous value, "unknown" at first.
		    rset = stmt.executeQuery( sSELECT_VERS );
		    if( rset.next() ) {
		    	gVersion = rset.getString(1);
		    }
		}
		catch( Exception e ) { }
		// always close resources used
		finally {
			if( rset != null ) {
				try { rset.close(); } catch( Exception e ){}
			}
		}
			
	}
	//-------------------------------------------------------------
	
    // read in from table
    private synchronized static void loadNamesTable( Connection conn )
    							throws FullTextSearchException {
	
        Statement stmt =  null;
        ResultSet rset =  null;
        String sql =  sSELECT_ALL + gTabName;
        
        try {
        	// The new table replaces the old even if loading later fails partway.
        	gNames = new Hashtable( 31 );
            stmt = conn.createStatement();
            // select file and table names from table
            if( FullTextIndexer.dbg_FTSEARCH ) {
            	FullTextSearch.ECHO( "(loadNamesTable) " + sql );
            }
            rset = stmt.executeQuery( sql );
            // search through all names, determine info
            while( rset.next() ) {
                int FileNo =     rset.getInt(1);
                String NaDatabase   = rset.getString(2);
                String NaTable   = rset.getString(3);
                
				addEntry( FileNo, NaDatabase,  NaTable );
            }
        }
        catch( Exception e ) {
        	// we need to log this ...
        	throw FullTextSearch.FTSException( FullTextRSRC.ERR_FULC_NAMES_INIT_3, e.getMessage() );
        }
        finally {
        	if( rset != null ) {
        		try { rset.close(); } catch( Exception e ){}
        	}
        	if( stmt != null ) {
        		try { stmt.close(); } catch( Exception e ){}
        	}
        }

        return;

    }
    //-------------------------------------------------------------

    // check whether names table exists
    private synchronized static boolean tableExists( Statement stmt )
    {
        boolean retc = false;
        ResultSet rset = null;

        try {
            // execute statement
            rset = stmt.executeQuery( sEXISTS );
            if( rset.next() ) {
            	String s = rset.getString(1);
            	// Only a TABLE entry counts; any other type or no row means not present, while an
            	// exception is taken as present so the table and its files are kept.
            	retc = "TABLE".equalsIgnoreCase( s );
            }
        }
        catch( Exception e ) {
            return( true );
        }
        finally {
        	if( rset != null ) {
        		try { rset.close(); } catch( Exception e ){}
        	}
        }

        if( !retc ) {
            // if table does not exist, see whether we can remove files
            FullTextFulcrum.removeFulcFiles( sTABNAME );
        }


        // return if table exists
        return( retc );
    }
    //--------------------------------------------------------------

    // create names table, insert first item
    synchronized private static boolean createNamesTable( Statement stmt )
    {
            
        // only create table if server is local; but report otherwise;
        // regardless of the local server/remote
        if( gIsLocal ) {
        	// if table exists, do nothing
        	if( !tableExists(stmt) ) {
      
            	// create table
	            String sql1 = sCREATE_1 + gTabName + sCREATE_2;
	            // The counter row starts at 1, so the first name added gets FileNameID 2.
	            String sql2 = sINSERT_1      + gTabName + sINSERT_2  +  1 + sINSERT_3 + 
	            			 FileNameFulcrum.sNACOUNTER + sINSERT_4 + FileNameFulcrum.sNACOUNTER + sINSERT_5;
	
	            // The root file row records FullTextFulcrum.g_ftRootFile under sNAROOTFILE.
	            String sql3 = sINSERT_1      + gTabName + sINSERT_2  +  1 + sINSERT_3 + 
	                         FileNameFulcrum.sNAROOTFILE + sINSERT_4 + FullTextFulcrum.g_ftRootFile + sINSERT_5;
	            try {
	                // drop and recreat names table
	                FullTextFulcrum.execSQL( stmt, sDROPTAB, true  ); // optional
	                FullTextFulcrum.execSQL( stmt, sql1,     false ); // required
	                FullTextFulcrum.execSQL( stmt, sql2,     false ); // required
	                FullTextFulcrum.execSQL( stmt, sql3,     false ); // required
	            }
	            catch( Exception e ) {
	                // Any failure leaves a partial table and is reported only by the return value.
	                return( false );
	            }
	            
        	}        		
        	
            if( FullTextIndexer.dbg_FTSEARCH ) {
                FullTextSearch.ECHO( "Local RootFile name = " + FullTextFulcrum.g_ftRootFile );
            }
        }
        else if( !AGC.isMSVM ) {
            if( FullTextIndexer.dbg_FTSEARCH ) {
                FullTextSearch.ECHO( "Establish RootFile from remore server" );
            }
            ResultSet rset = null;
            try {
                rset = stmt.executeQuery( sSELECT_TBNAM1 + gTabName + sSELECT_TBNAM2 );
                if( rset.next() ) {
                    String a = rset.getString(1);
                    // g_ftRootFile is replaced by the stored root file name when one is present.
                    if( a != null ) {
                         FullTextFulcrum.g_ftRootFile = a;
                    }
                }
				rset.close(); rset = null;
            }
            catch( Exception e2 ) {
                try {
					if( rset != null ) rset.close();
                } 
                catch( Throwable T ) {}
                return( false );
            }
            if( FullTextIndexer.dbg_FTSEARCH ) {
                FullTextSearch.ECHO( "Remote RootFile name = " + FullTextFulcrum.g_ftRootFile );
            }
        }

        return( true );

    }
    //--------------------------------------------------------------
    
}
