/*
 * Drives a full text search engine over JDBC: it writes a column description (.did) file, issues
 * CREATE SCHEMA/INSERT, UNPROTECT, VALIDATE INDEX, UPDATE and SELECT ... CONTAINS statements, and
 * checks or deletes the engine's table files on disk. All instances share static state: a lazily
 * built connection pool (gCONNPOOL), the native library flag, the character set and translation
 * settings, and two registries of FTDBTextReader objects, one keyed by lower-cased name and one
 * addressed by integer slot. SQL work follows tranBEG, then execSQL, then tranEND, and tranEND
 * closes a connection flagged by killCONN instead of returning it to the pool. Indexing runs
 * updateIndexTable, which calls existsIndexTable, createIndexTable if files are missing,
 * FTDBTR_init, UNPROTECT_TABLE, the reader's VALIDATE_INDEX and FTDBTR_free in that order.
 * initialize must succeed first so that m_fulctab and the translation table are set.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AgiConnectionSet;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.dbpool.AgConnectionSet;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
<p>FullTextFulcrum provides access to the Fulcrum Full Text
Search engine. This class uses helper methods to build configuration
files, create and update tables, generate queries and parse query
results.</p>
@see FullTextHelper, FullTextSearch, FullTextSearchResult
*/
public class FullTextFulcrum extends FullTextSearch implements FilenameFilter
{

    //============================ CONSTANTS
    //------------------------ Key: FTF = FullTextFulcrum
    private static final String P_FTF_UserPass
            = "com.syrorio.srv.fulltextsearch.UserPasswordInDID";
    private static final String D_FTF_UserPass = "false";
    private static final String P_FTF_Thesaurus
            = "com.syrorio.srv.fulltextsearch.Thesaurus";
    private static final String D_FTF_Thesaurus = "fultext.fth";
    private static final String P_FTF_CharVar
            = "com.syrorio.srv.fulltextsearch.CharacterVariant";
    private static final String D_FTF_CharVar = "fultext.ftl";
    private static final String P_FTF_StopFile
            = "com.syrorio.srv.fulltextsearch.StopFile";
    private static final String D_FTF_StopFile = "fultext.stp";
    private static final String P_FTF_DataSrc
            = "com.syrorio.srv.fulltextsearch.EngineDataSrc";
    private static final String D_FTF_DataSrc = "Searchserver_3.0";
    /**
     * Ini key read once by the static initializer. It accepts only DEFAULT, EUROPA3, ARABIC,
     * JAPANESE or KOREAN, and any other value is reported and dropped to null.
     */
    private static final String P_FTF_FulcrumCharacterSet = "com.syrorio.srv.fulltextsearch.FulcrumCharacterSet";
    //------------------------

    //-- connection constants
    private static final String g_dbDriver = "com.syrorio.srv.fulltextsearch.AgConnectionFulcrum";
    /**
     * JDBC driver class chosen by initForDBEnv on systems other than Windows, paired there with
     * the URL "jdbc:searchserver".
     */
    private static final String g_driverFULC = "jdbc.searchserver.SSDriver";
    /**
     * FT_FLIST prefix written by createIndexTable when no text column is a blob. For database
     * sales and table docs the stored value becomes "agdbtr!agdbtr/D=sales T=docs,@".
     */
    private static final String s_FT_FLIST_N = "agdbtr!agdbtr/";
    /**
     * FT_FLIST prefix used instead of the one above when m_hasBlob is set.
     */
    private static final String s_FT_FLIST_B = "agdbtr!ftmf:agdbtr/b/";
    /**
     * Suffix appended after the "D=<db> T=<table>" prefix in FT_FLIST.
     */
    private static final String s_FT_FLIST__ = ",@";
    // Internal table names
    private static final String  s_didfname = "table.did";
    private static final String s_tablename = "tab";
    // the DBquote character
    private static final String s_dblquote = "\"";


    // Fulcrum character set settings
    private static String g_FulcrumCharacterSet     = null ;
    /**
     * Set to true once the static initializer accepts a character set. From then on writeLine
     * encodes the .did lines as UTF-8.
     */
    private static boolean g_usingUTF8FulcrumCharacterSet     = false ;
    // Table and Index file extensions
    private static final String[] s_tabfextns = { ".cat", ".cix", ".dct", ".ref"};
	/**
	 * s_tabfextns must all exist under g_ftRootPath for existsIndexTable to pass; these extra
	 * extensions are only deleted by removeFulcFiles.
	 */
	private static final String[] s_tabfextn2 = { ".log", ".dyx", ".dup", ".rup", ".srt"};
	/**
	 * The .cfg file lives in the AgConnectionFulcrum.g_FULCREATE directory, not under
	 * g_ftRootPath.
	 */
	private static final String[] s_tabfextn3 = { ".cfg" };
    // FullTextDBTextReader instances/lookup
    private static Hashtable g_FTDBTRs = new Hashtable(13);
    /**
     * A slot index in this Vector is the int handle that the FTDBTR_* static accessors take. Slot
     * 0 is filled at class load so that it is never handed out.
     */
    private static Vector g_FTDBTRv = new Vector();
    /**
     * Free-slot marker that FTDBTR_findX compares by reference (==). Only this exact object marks
     * a slot as vacant, not any other Integer equal to 0.
     */
    private static Integer g_EMPTY = new Integer(0);

    // AgiConnectionSet
    private static AgiConnectionSet gCONNPOOL = null;

    // AgiConnectionSet "default/global" initializer settings
    private static boolean g_FulcDrvr  = false;
    /**
     * Resolved once by initForDBEnv. While either value is null, the next pool creation resolves
     * both again.
     */
    private static String  g_drvrName  = null;
    private static String  g_connName  = null;

    // Static states
    private static boolean g_dllLoaded = false;
    /**
     * When true, generateDidFile adds USER and, if known, PASSWORD lines to the .did file.
     */
    private static boolean g_didUserPass = false;
    private static boolean g_classloaded = false ;

    // Java string and translation table
    private static String g_transTable = null;
    /**
     * Clause appended after PERIODIC in CREATE TABLE. It is filled from resource string 32 by
     * initialize.
     */
    private static String g_normalize = null ;

    // instance data
    protected String m_didfile = null ;
    /**
     * Built by initialize from FileNameFulcrum.gTabPrefix plus the database and table names. It
     * stays null when the native library failed to load.
     */
    protected String m_fulctab = null ; // full Fulcrum table name
    /**
     * Reader for the indexing run in progress. updateIndexTable sets and clears it, and
     * killIndexer reads it under the lock on this.
     */
    protected FTDBTextReader m_dbtr = null ;
    /**
     * Static field, so each createFromDIDfile call replaces the single statistics object shared by
     * all instances.
     */
    private static AgiStatistics m_stats;
    
    /**
     * Maps the configured name to a UTF-8 translation table name; for example "ARABIC" gives
     * "UTF8_AFTCS". It returns null when no valid setting exists, and initialize then falls back
     * to resource string 33.
     */
    static String getFulcrumCharacterSet ( )  {

        String rc = null ;
        if ( g_FulcrumCharacterSet != null )  {
            
            if (g_FulcrumCharacterSet.equals("DEFAULT") )  {
                
                // default 
                rc = "UTF8_FTCS" ;
            }
            else if (g_FulcrumCharacterSet.equals("EUROPA3") )  {
                
                // EUROPA3
                rc = "UTF8_EFTCS" ;
            }
            else if (g_FulcrumCharacterSet.equals("ARABIC") )  {
                
                // ARABIC
                rc = "UTF8_AFTCS" ;
            }
            else if ( g_FulcrumCharacterSet.equals("JAPANESE") )  {
                
                // JAPANESE
                rc = "UTF8_JFTCS" ;
            }
            else if ( g_FulcrumCharacterSet.equals("KOREAN") )  {
                
                // KOREAN
                rc = "UTF8_KFTCS" ;
            }
        }

        return rc ;
    }
    
    /**
     * True only after the static initializer accepted a valid character set setting.
     */
    static boolean fulcrumIsUsingUTF8 ( ) {
    	
        return g_usingUTF8FulcrumCharacterSet ;
    }

    //============================ STATIC INITIALIZATION
    static {
        // Declared outside the try block so that both catch messages can name the library that
        // failed.
        String  dllname   = null ;

        try {

            //- Fulcrum Connection Initialization
            g_FulcDrvr = (!AGC.isMSVM) ;
            // Chooses the RNI library under the MS VM and the JNI one otherwise, and g_FulcDrvr
            // records the same choice.
            dllname = ( AGC.isMSVM ? "agfulc_rni" : "agfulc_jni" ) ;
            g_dllLoaded = false;
            //-Special case for Windows server with the MS VM (RNI interface)
            if ( AGC.isOS_AnyWindowsServer && AGC.isMSVM ) {
				try {
						// On a Windows server with the MS VM, an engine library is loaded first. A
						// link error whose message mentions RNIGetCompatibleVersion is tolerated,
						// and any other is rethrown to the outer catch.
						System.load("FTFT011N");
				}	catch ( UnsatisfiedLinkError e ) {
						if ( e.getMessage().indexOf("RNIGetCompatibleVersion") == -1 )  {
								throw e;
					    }
				}
            }
            // g_dllLoaded becomes true only if this load succeeds. On failure a message is printed
            // and the class still loads, but initialize then leaves m_fulctab null.
            System.loadLibrary(dllname);
            g_dllLoaded = true;

          } catch  ( UnsatisfiedLinkError e ) {
            
            System.out.println(FullTextRSRC.getIC().buildMessage(10, dllname, null));

        } catch  (Exception e) {
            
            System.out.println(FullTextRSRC.getIC().buildMessage(10, dllname, null));
        }
		
        try {
            
            // Reserves slot 0 with a new Integer, which is a different object from g_EMPTY. The
            // reference test in FTDBTR_findX therefore never reuses index 0, so 0 can signal
            // failure.
            g_FTDBTRv.addElement(new Integer(0));
        }
        catch (Exception e) {}
		
        // Null when the setting is absent, which leaves the translation table to come from
        // resources.
        g_FulcrumCharacterSet = AGC.getStringFromIni(
                               FullTextFulcrum.P_FTF_FulcrumCharacterSet,
                               null);

        // An unrecognised value is printed and discarded, so the engine falls back to the resource
        // translation table exactly as if nothing had been set.
        if ( ( g_FulcrumCharacterSet != null )
		&& ( ! g_FulcrumCharacterSet.equals("DEFAULT") )
		&& ( ! g_FulcrumCharacterSet.equals("EUROPA3") )
		&& ( ! g_FulcrumCharacterSet.equals("ARABIC") )
		&& ( ! g_FulcrumCharacterSet.equals("JAPANESE") )
		&& ( ! g_FulcrumCharacterSet.equals("KOREAN") ) )  {
        	
            System.out.println(
            "value specified for setting '" + P_FTF_FulcrumCharacterSet +
			"' is invalid ("+ g_FulcrumCharacterSet +
			"), must be one of following values {DEFAULT, EUROPA3, "+
			"ARABIC, JAPANESE, KOREAN}" ) ;
            
            g_FulcrumCharacterSet = null ;
        }
        if ( g_FulcrumCharacterSet != null )  {
        	
            // The writer is created only to report the platform's default encoding in the startup
            // message.
            final OutputStreamWriter wtr = new OutputStreamWriter(System.out);
            final String defEncoding = wtr.getEncoding() ;
            System.out.println(
                "com.syrorio.srv.fulltextsearch.FullTextfulcrum: using Fulcrum Character setting '" +
                	g_FulcrumCharacterSet + "' ("+ getFulcrumCharacterSet()+
                	"), default Java platform encoding is '"+defEncoding+"'."  ) ;
            
        	// From here on, writeLine encodes .did file lines as UTF-8 instead of the platform
        	// default.
        	g_usingUTF8FulcrumCharacterSet = true ;
        }
    }

    //============================ CREATEFROMDIDFILE
    public static FullTextSearch createFromDIDfile(String thefile)
    throws FullTextSearchException {
        //============================ LOCAL
        String naDbase        = null;
        String  naTable       = null;
        /*
         * Accepted formats:
         *
         *     D=<dbname> T=<table>
         *     - OR -
         *    a path ending in dbname/table/sfile (separators '\' or '/')
         */
        //==============================================
        if (thefile.startsWith("D=")) {
            // For "D=sales T=docs", idx2 is 7, so the database is substring(2,7) = "sales" and the
            // table is substring(10) = "docs". Without " T=", indexOf gives -1 and exception 24 is
            // thrown.
            int idx2 = thefile.indexOf(" T=");
            
            if (idx2 <= 0){
            	
                throw FTSException(24, thefile);
            }
            
            naDbase  = thefile.substring(2, idx2);
            naTable = thefile.substring(idx2 + 3);
        }
        else {
            // Path form: tokens are split on both slash kinds with empty tokens dropped, and the
            // last three are database, table and file name. For "/data/ft/sales/docs/x.did", five
            // tokens give two skipped, "sales" and "docs"; fewer than three tokens throw exception
            // 25.
            final StringTokenizer tk = new StringTokenizer(thefile, "\\/", false);
            final int sz = tk.countTokens();
            if (sz <  3){
            	
                throw FTSException(25, thefile);
            }
            for (int i = 0; i < (sz - 3); i++)
                     tk.nextToken();
            naDbase  = tk.nextToken();
            naTable = tk.nextToken();
            tk.nextToken();
        }
        
        AmbryWebbase webbase;
        try {
            // Resolves the database and then the table metadata. Initialization or connection
            // failures from the webbase layer become exception 26 carrying their text.
            webbase = AgWebbaseMgr.lookup(naDbase);
            final AgMetaData tabMeta = webbase.getTableMeta(naTable);

            final String dbname = "Fullcrum Full Text Search";
            // A new statistics object is created on every call, replacing the shared static one.
            m_stats = new AgoStatistics(dbname, 
                                        "Statistics for database " + dbname, 
                                        AgoWebbaseStats.getDescriptor());
          
            // Hands the table metadata and database name to createFromMeta to build the search
            // instance.
            return createFromMeta(tabMeta, naDbase);

        }
        catch (DBXFailedInitialization e) {
            throw FTSException(26, e.toString());
        }
        catch (DBXFailedToConnect e) {
            throw FTSException(26, e.toString());
        }
    }
    
    /**
     * Runs base initialization first. Only on success does it set the static translation table and
     * normalize clause, which every instance shares so the last caller's values win, and
     * m_fulctab. It returns the base result.
     */
    public boolean initialize(AgMetaData tableMeta, String dataSrc, dbEnv dbenv) 
    throws FullTextSearchException {
        if (super.initialize(tableMeta, dataSrc, dbenv)) {
            // A valid configured UTF-8 character set takes precedence, otherwise resource string
            // 33 supplies the translation table.
            g_transTable  = FullTextFulcrum.getFulcrumCharacterSet();
            if ( g_transTable == null ) {
            	
                g_transTable  = FullTextRSRC.getString(33);
            }
            g_normalize   = FullTextRSRC.getString(32);
            if ( g_dllLoaded ) {
                // m_fulctab is set only when the native library loaded, so later SQL and file
                // names depend on that load.
                m_fulctab = (FileNameFulcrum.gTabPrefix + FileNameFulcrum.addName(m_NaDatabase, m_NaTable));
            }
            return true;
        }
        return false;
    }

    //============================ REINITENGINE
    static void reinitEngine() {
        try  {
            AgConnectionFulcrum.g_initParams = true;
            //-- existing pooled connection should close
            if (gCONNPOOL != null) {
                // The pool object itself is kept, unlike shutdownEngine, so later tranBEG calls
                // draw new connections from the same pool.
                gCONNPOOL.closeAll() ;
            }
            FileNameFulcrum.refreshConn();
        }
        catch (Throwable T) {
            if  (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("reinitEngine Error: " + T);
            }
        }
    }

    //============================ SHUTDOWNENGINE
    void shutdownEngine() {
        //==== DEALLOCATE CONNECTIONS
        try  {
            if (gCONNPOOL != null) {
                gCONNPOOL.closeAll();
            }
        }
        catch (Throwable T) {
            System.err.println(FullTextRSRC.getIC().buildMessage(9, T.toString(), null));
        }
        // Nulled even when closing failed, so the next tranBEG builds a fresh pool through
        // initCONNPOOL.
        gCONNPOOL = null;
    }

    //============================ EXISTSINDEXTABLE
    // Return true if we can find the underlying index table files
    // (always true when not local), false if any are missing.
    protected boolean existsIndexTable()
    throws FullTextSearchException {
        // When the engine is not local its files cannot be checked here, so the table is reported
        // as present.
        if (! FileNameFulcrum.gIsLocal) {
            return true;
        }

        // A missing root directory counts as a missing table, which makes updateIndexTable create
        // it.
        File dir = new File(g_ftRootPath);
        if (!dir.exists()) {
            return false;
        }

        // The buffer holds "<root>/<table>". Each extension is appended, tested and then cut off
        // by resetting the length, giving "<root>/<table>.cat", then ".cix", and so on.
        StringBuffer tabnameBuf = new StringBuffer(g_ftRootPath).append(File.separator).append(m_fulctab);
        int tabnameLen = tabnameBuf.length();
        
        
        for (int i = 0; i < FullTextFulcrum.s_tabfextns.length; i++) {
            final String fullname = tabnameBuf.append(FullTextFulcrum.s_tabfextns[i]).toString();
            dir = new File(fullname);
            if (!dir.exists()) {
            	
                if (FullTextIndexer.dbg_FTSEARCH) {
                    ECHO("Missing File (" + AgConnectionFulcrum.g_FULCREATE + ") => " + fullname);
                }
                return false;
            }
            // Without this reset the names would accumulate, for example "<table>.cat.cix".
            tabnameBuf.setLength(tabnameLen);
        }
        // .cfg file is in the Fulcrum create directory
        tabnameBuf = new StringBuffer(AgConnectionFulcrum.g_FULCREATE).append(File.separator).append(m_fulctab);
        // Same append-and-reset check, this time for the .cfg file in the engine's create
        // directory.
        tabnameLen = tabnameBuf.length();
        for (int i = 0; i < FullTextFulcrum.s_tabfextn3.length; i++) {
            final String fullname = tabnameBuf.append(FullTextFulcrum.s_tabfextn3[i]).toString();
            dir = new File(fullname);
            if (!dir.exists()) {
            	
                if (FullTextIndexer.dbg_FTSEARCH) {
                    ECHO("Missing File (" + AgConnectionFulcrum.g_FULCREATE + ") => " + fullname);
                }
                return false;
            }
            tabnameBuf.setLength(tabnameLen);
        }


        // Every required index file and the config file exist.
        return true;
    }

    //============================ getDIDcolType
    private String getDIDcolType(FullTextSearchColumn ftCol) {
        //============================ LOCAL
        final int ctype = ftCol.type;
        //============================

        switch (ctype) {
            // Maps a JDBC type to an engine column type. VARCHAR with width 40 gives
            // "VARCHAR(40)", while no width gives "VARCHAR(1)" because +1 is concatenated as the
            // int 1.
            case java.sql.Types.VARCHAR:          {
                return "VARCHAR(" + ((ftCol.hasWidth())?(ftCol.getWidth()+""):+1) + ")";
            }

            case java.sql.Types.CHAR:            {
                // CHAR follows the same width rule but is declared as a varying character type.
                return "CHAR VARYING (" + ((ftCol.hasWidth())?(ftCol.getWidth()+""):+1) + ")";
            }
            case java.sql.Types.TINYINT:        // fallsthru
            case java.sql.Types.SMALLINT:       // fallsthru
            // TINYINT, SMALLINT and BIT all become SMALLINT.
            case java.sql.Types.BIT:             {
                return "SMALLINT";
            }
            case java.sql.Types.INTEGER:         {
                return "INTEGER";
            }
            case java.sql.Types.DATE:            {
                return "DATE";
            }
        }
        // Any type not listed, for example DOUBLE or TIMESTAMP, is stored as VARCHAR(256).
        return "VARCHAR(256)";
    }

    //============================ CREATEINDEXTABLE
    public boolean createIndexTable()
    throws FullTextSearchException {
        //============================ LOCAL
        StringBuffer col    = null;
        int nco             = 0;
        FullTextSearchColumn  iow[];
        //============================

        if (FullTextIndexer.dbg_FTSEARCH) {
            ECHO("*** createIndexTable");
        }
        // A column may not be both a text column and a key column. The first clash throws
        // exception 2 naming that column, before any file or SQL work is done.
        for (int f=0; f<m_txtCols.length;f++){
        	for (int k=0; k<m_keyCols.length; k++ ){
                if (m_txtCols[f].name.equals(m_keyCols[k].name) )
                        { throw FTSException( 2, m_keyCols[k].name);  }
        	}
			
      	}

        //-- We will rewrite the DIDfile
        if (FileNameFulcrum.gIsLocal) {
            // Locally, the .did file and the engine files are deleted and the .did file is
            // regenerated before CREATE. This keeps both descriptions of the key columns built
            // from the same m_keyCols order.
            removeDidFile();
            generateDidFile();
        }


        col = new StringBuffer();
        // Only key columns become declared table columns; text columns appear only in the .did
        // file.
        iow = m_keyCols;   // KEYs construction
        nco = iow.length;
        // first create the table
        //      STORE clause is used on key columns
        //  > E N S U R E <  that columns are same as the did
        //  > AND  that columns are same in same order.........
        col.append("CREATE SCHEMA FT CREATE TABLE ").append(m_fulctab).append("(");
        for (int i=0; i<nco; i++) {
            col.append(iow[i].dbname).append(" ").append(getDIDcolType(iow[i])); // KEYs construction
            // Each key column gets the number 200+i, matching "KEY STORE 200+i" in the .did file.
            // Keys ID and REV give "ID INTEGER 200, REV SMALLINT 201".
            col.append(" ").append(200 + i);
            if (i < nco-1) {
                col.append(", ");
            }
        }
        // Produces, for one INTEGER key ID, "CREATE SCHEMA FT CREATE TABLE <tab>(ID INTEGER 200)
        // PERIODIC <normalize>;".
        col.append(") " + "PERIODIC").append(" ").append(FullTextFulcrum.g_normalize).append(";");
        final String createSql = col.toString();

        // Pattern: INSERT INTO table[ (collist)] VALUES (vallist)
        col.setLength(0);
        // Stores the reader list (blob or non-blob prefix, the D=/T= prefix and ",@") in FT_FLIST
        // and g_ftRootFile in FT_SFNAME. The D=/T= part is the same name FTDBTR_init registers the
        // reader under.
        col.append(("INSERT INTO ")).append(m_fulctab).append(" (FT_FLIST, FT_SFNAME) VALUES ( '") ;
        col.append (this.m_hasBlob ? FullTextFulcrum.s_FT_FLIST_B : FullTextFulcrum.s_FT_FLIST_N);
        col.append (getPrefix()).append(FullTextFulcrum.s_FT_FLIST__).append("','").append(g_ftRootFile).append("') ;");
        final String insertSql = col.toString()  ;

        //- retry once with a fresh connection on an internal software error
        final int tries = 2;
        
        // At most two attempts. A first failure mentioning "Internal software error" flags the
        // connection through killCONN, so tranEND in finally closes it and the second attempt gets
        // another connection; any other failure, or any failure on the second attempt, is
        // rethrown.
        for (int i = 0; i < tries; i++) {
        	
            final AgConnection conn = FullTextFulcrum.tranBEG() ;
            
            try {
                FullTextFulcrum.execSQL( conn.getConnection() , createSql, false ) ;
                FullTextFulcrum.execSQL(conn.getConnection(), insertSql, false) ;
                // Returns false after both statements succeed; failures surface only as
                // exceptions.
                return false ; // success early return
            }
            catch (FullTextSearchException e) {
            	
                if ((i == 0)
                && (e.getMessage().indexOf("Internal software error") >= 0)) {
                	
                    FullTextFulcrum.killCONN(conn);
                }
                else {
                    throw e;
                }
            }
            finally {
            	
                // Runs before the next attempt or return, either releasing the connection or
                // closing it if killCONN flagged it.
                FullTextFulcrum.tranEND(conn) ;
            }
        }
        return false;
    }

    //============================ REMOVEINDEXTABLE
    public boolean removeIndexTable()
    throws FullTextSearchException {
        //============================ LOCAL
        String sqlunprot = null;
        String sqldrop   = null;
        //==================================================
        try {

            if (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("*** removeIndexTable");
            }
            // Both statements run with errors ignored, so a table that is missing or already
            // unprotected does not stop the .did file cleanup.
            sqlunprot = "UNPROTECT TABLE " + m_fulctab + ";";
            sqldrop   = "DROP TABLE "      + m_fulctab + ";";
            final AgConnection conn = FullTextFulcrum.tranBEG();
            try {
                FullTextFulcrum.execSQL(conn.getConnection(), sqlunprot, true);
                FullTextFulcrum.execSQL(conn.getConnection(), sqldrop, true);
                // removeDidFile also deletes the engine's table files, so the table is removed
                // from disk as well as from the engine.
                removeDidFile();
            }
            finally {
                FullTextFulcrum.tranEND(conn);
            }
        }
        catch (Throwable T) {
            // Any failure, including failing to get a connection, is printed and swallowed. The
            // method returns false in every case.
            T.printStackTrace();
        }
        return false;
    }

    //============================ UPDATEINDEXTABLE
    //---- This requests processing of tables full text.
    public boolean updateIndexTable(boolean pWaitOnValidate)
    throws FullTextSearchException {

        if (FullTextIndexer.dbg_FTSEARCH) {
            ECHO("*** updateIndexTable");
        }
        //---- Look for our Fulcrum Tables...
        if (! existsIndexTable()) {
            // Missing files trigger a full createIndexTable before indexing starts.
            if (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("WARNING: files missing");
            }
            createIndexTable();
        }
        try {
            //---- Setup the table reader
            final String dbtrName = getPrefix();
            // Also calls the native init with the translation table, whether the reader is new or
            // reused.
            FTDBTR_init(dbtrName);
            m_dbtr = FTDBTR_find(dbtrName); // search table DBTR
            //---- Process the table
            if (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("ExtProcess Indexing");
            }

            // Unprotects the table, with errors ignored, before validation starts.
            UNPROTECT_TABLE();
            // Validation is carried out by the reader, with the caller's wait flag passed through.
            m_dbtr.VALIDATE_INDEX(m_fulctab, pWaitOnValidate);

            if (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("*** updateIndexTable Complete");
            }

        }
        catch  (FullTextSearchException e) {
            if ( FullTextIndexer.dbg_FTSEARCH) {
                ECHO("Indexing Failed: " + e);
            }
            throw e ;
        }
        catch  (Exception e) {
            if ( FullTextIndexer.dbg_FTSEARCH) {
                ECHO("Indexing Initialization Error: " + e);
            }
            // Anything other than a FullTextSearchException is wrapped as exception 15 carrying
            // its text.
            throw FTSException(15, e.toString(), "");
        }
        finally {
            if ( m_dbtr != null ) {
                // Runs on success and failure alike, removing the reader from the name registry
                // and terminating it.
                FullTextFulcrum.FTDBTR_free(m_dbtr);
            }
                // Cleared so that a later killIndexer has no reader to act on.
                m_dbtr = null;
        }

        return false;
    }
    
    public void killIndexer()
    {
        // updateIndexTable is not synchronized, so a kill can arrive while validation runs. With
        // m_dbtr null, before or after a run, this does nothing.
        synchronized(this)
        {
            if ( m_dbtr != null ) 
                m_dbtr.kill();
        }
    }

    //============================ DELETEVALUES
    public synchronized boolean deleteValues(Vector v)
    {
        //============================ LOCAL
        boolean res;
        //============================

        // Rows are not deleted; their key column is set to null instead.

        res = updateValues(v);
        // Takes the same flat column/value vector as updateValues and returns its result.
        return res;
    }

    //============================ UPDATEVECVALUES
    public synchronized boolean updateValues(Vector v) {

        if (FullTextIndexer.dbg_FTSEARCH) {

            ECHO("*** updateValues");
        }
        //============================ LOCAL
        Statement stmnt = null;
        boolean res = false;
        // v is a flat list of column/value pairs with nkeys pairs per row. Two keys and two rows
        // make eight elements.
        int  nkeys   = this.m_keyCols.length;
        int vsize = v.size();
        String updStr = null;
        AgConnection conn = null;
        Statement stmt = null;

        StringBuffer updBuf = new StringBuffer();
        // The fixed part of the statement ends at mark, so only the WHERE clause is rebuilt for
        // each row.
        updBuf.append("UPDATE ").append(m_fulctab).append(" SET ");
        // The first key column is the one set to null for every matched row.
        updBuf.append(m_keyCols[0].dbname).append(" = null");
        updBuf.append(" WHERE ");
        int mark = updBuf.length();



        try {
            conn = FullTextFulcrum.tranBEG();
            stmt = FullTextFulcrum.stmtBEG(conn.getConnection());
            // Each row consumes 2*nkeys elements. With nkeys=2 and v=[ID,7,REV,3], it builds
            // "UPDATE t SET ID = null WHERE ID='7'AND REV='3';".
            for (int i = 0, x=2; i<vsize;) {
                // Pattern: KEY = v[1] AND KEY1= v[3]....
                updBuf.setLength(mark); // RESET the buffer
                // Values pass through escapeLiteral, while column names from the vector are
                // appended as given.
                updBuf.append(v.elementAt(i++)).append("='").append(escapeLiteral(v.elementAt(i++))) // 1 col / val
                                     .append("'");
                for (x=2; x <= nkeys; x++) {
                    updBuf.append("AND ").append(v.elementAt(i++)).append("='").append(escapeLiteral(v.elementAt(i++))) // 2 col / val
                                        .append("'");
                }

                updStr = updBuf.append(";").toString() ;
                // One statement is reused for all rows, and each row's result overwrites res.
                res = FullTextFulcrum.execSQL(stmt, updStr, false);
            }
            // True once every row ran. Any exception, including index errors from a vector that is
            // too short, makes the result false.
            res = true;
        }
        catch (Exception e) {
            res = false;
        }
        finally {
            // The statement is closed before the connection goes back to the pool.
            FullTextFulcrum.stmtEND(stmt);
            FullTextFulcrum.tranEND(conn);
        }
        return res;
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeLiteral(Object value) {
        // Null becomes "null". For O'Brien the loop doubles the quote, giving O''Brien.
        final String str = String.valueOf(value);
        final StringBuffer buf = new StringBuffer(str.length() + 8);
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            if (c == '\'') {
                buf.append('\'');
            }
            buf.append(c);
        }
        return buf.toString();
    }

    //============================ EXECUTEQUERY
    private ResultSet executeQuery( Statement stmt , String sStr)
    throws SQLException {
        ResultSet rs;
        rs = stmt.executeQuery(sStr);
        return rs;
    }

    //============================ QUERY
    public synchronized FullTextSearchResult query(String s)
    throws FullTextSearchException {
        //============================ LOCAL
        FullTextSearchResult result = null;
        // Starts as the caller's text so that any error reports useful text even before the SELECT
        // is built.
        String sStr = s;
        ResultSet rs = null;
        Statement stmt = null;
        AgConnection conn = null;

        final StringBuffer selStr = new StringBuffer();
        //============================

        if (FullTextIndexer.dbg_FTSEARCH) {
            ECHO("*** query");
        }
        // Makes sure the table is indexed before anything is queried.
        ensureTableIsIndexed();
        selStr.append("SELECT ");
        selStr.append(this.genKeyColList()).append(" FROM ").append(m_fulctab);
        // The caller's text is inserted as is, so it must already be a complete, quoted CONTAINS
        // operand.
        selStr.append(" WHERE FT_TEXT CONTAINS ").append(s).append(";");
        conn = FullTextFulcrum.tranBEG();
        try {
            stmt = FullTextFulcrum.stmtBEG(conn.getConnection());
            try {
                sStr = selStr.toString();
                if (FullTextIndexer.dbg_FTSEARCH) {
                    ECHO("SQL: " + sStr);
                }

                rs = this.executeQuery( stmt , sStr ) ;

                if (FullTextIndexer.dbg_FTSEARCH) {
                    ECHO("==>: " + (rs != null));
                }
                // the result takes over the connection, statement and result set
                result = new FullTextSearchResultFulcrum(this, conn, stmt, rs);
            }
            finally {
                // If the result was not built, the result set and statement are closed here. Once
                // built, the result holds all three objects and they stay open.
                if ((result == null) && (rs != null)) {
                    rs.close();
                }
                if (result == null) {
                    FullTextFulcrum.stmtEND(stmt);
                }
            }
        }
        catch (SQLException e) {
            // SQL errors become exception 15 carrying the SELECT text.
            throw FTSException(15, e.getMessage(), sStr);
        }
        finally {
            // The connection is returned only when no result was created. Otherwise it stays out
            // of the pool, held by the result.
            if (result == null) {
                FullTextFulcrum.tranEND(conn);
            }
        }
        return result;
    }

    //============================ MATCH
    public synchronized boolean match(String s, String keyColumns[])
    throws FullTextSearchException {
        //============================ LOCAL
        boolean result;
        String sStr = s;
        Statement stmt = null;
        AgConnection conn = null;
        ResultSet rs = null;

        final StringBuffer selStr = new StringBuffer();
        //============================

        if (FullTextIndexer.dbg_FTSEARCH) {
            ECHO("*** match");
        }

        // Makes sure the table is indexed before testing a single row.
        ensureTableIsIndexed();

        selStr.append("SELECT ");
        selStr.append(this.genKeyColList()).append(" FROM ").append(m_fulctab);
        // Both the search text and each key value are escaped and quoted. keyColumns must follow
        // m_keyCols order and have at least as many entries.
        selStr.append(" WHERE FT_TEXT CONTAINS ").append("'").append(escapeLiteral(s)).append("'");
        for (int i = 0; i < this.m_keyCols.length; i++) {
            selStr.append(" AND ").append(this.m_keyCols[i].dbname).append(" = ").append("'").append(escapeLiteral(keyColumns[i])).append("'");
        }

        result = false;
        conn = FullTextFulcrum.tranBEG();
        try {
            sStr = selStr.toString();
            stmt = FullTextFulcrum.stmtBEG(conn.getConnection());
            rs = executeQuery( stmt , sStr);

            try {
                // True when at least one row has these keys and matches the text.
                result = rs.next();
            }
            finally {
                // The result set is closed even when next() throws; then the statement and
                // connection are released in the outer finally.
                rs.close();
            }
        }
        catch (SQLException e) {
            throw FTSException(15, e.getMessage(), sStr);
        }
        finally {
            FullTextFulcrum.stmtEND(stmt);
            FullTextFulcrum.tranEND(conn);
        }
        return result;
    }

    // Writes a line, UTF-8 encoded when a UTF-8 Fulcrum character set is in use.
    static void writeLine ( final OutputStream pOS,
                                   final String pStr )
	throws IOException {

        // Each line always ends with "\n", whatever the platform.
        final String str = pStr + "\n";
        final byte bytes[];

	// Otherwise the platform default charset encodes the line.
	if ( FullTextFulcrum.fulcrumIsUsingUTF8() ) {
		bytes = str.getBytes("UTF-8");
	}
	else {
		bytes = str.getBytes();
	}
	pOS.write(bytes);
    }

    // ============================== getPrefix
    private String getPrefix() { return "D="+m_NaDatabase+" T="+m_NaTable; }

    // ============================ getDidFilename
    private String getDidFilename()
    {
        // Computed once and cached as an absolute "<root>/<m_fulctab>.did" path, so it needs
        // m_fulctab set by initialize before the first call.
        if (m_didfile == null)
        {
            final StringBuffer fn = new StringBuffer(g_ftRootPath).append(File.separator).append(m_fulctab).append(".did") ;
            m_didfile = (new File(fn.toString())).getAbsolutePath() ;
        }
        return m_didfile;
    }

    /**
     * Deletes the engine files for the table: index and extra files under g_ftRootPath and the
     * .cfg under the create directory. Missing files are skipped and delete results are ignored.
     */
    static void removeFulcFiles ( final String tabname )  {

        // The same append-and-reset buffer scheme as existsIndexTable, so each extension is added
        // to the bare table path.
        StringBuffer tabnameBuf = new StringBuffer(g_ftRootPath).append(File.separator).append(tabname);
        final int tabnameLen = tabnameBuf.length();

        for (int i = 0; i < FullTextFulcrum.s_tabfextns.length; i++)
        {
    		File file = new File(tabnameBuf.append(FullTextFulcrum.s_tabfextns[i]).toString());
            if (file.exists()) {
        		file.delete();
            }
        	tabnameBuf.setLength(tabnameLen);
        }
        for (int i = 0; i < FullTextFulcrum.s_tabfextn2.length; i++)
        {
    		File file = new File(tabnameBuf.append(FullTextFulcrum.s_tabfextn2[i]).toString());
            if (file.exists()) {
        		file.delete();
            }
        	tabnameBuf.setLength(tabnameLen);
        }
        // The .cfg file sits in the create directory, so a second base path is built.
        tabnameBuf = new StringBuffer(AgConnectionFulcrum.g_FULCREATE).append(File.separator).append(tabname);
        final int tabnameLen2 = tabnameBuf.length();
        for (int i = 0; i < FullTextFulcrum.s_tabfextn3.length; i++)
        {
        	File file = new File(tabnameBuf.append(FullTextFulcrum.s_tabfextn3[i]).toString());
            if (file.exists()) {
        		file.delete();
            }
        	tabnameBuf.setLength(tabnameLen2);
        }
    	
    }

    // ============================ removeDidFile
    private void removeDidFile()
    {
        // nukes the file if it exists ..

        File file = new File(this.getDidFilename());
        // Absence is fine; the engine files are removed regardless.
        if (file.exists()) {
            file.delete();
        }

        // Completes the wipe so that createIndexTable starts from no files at all.
        FullTextFulcrum.removeFulcFiles(m_fulctab);
    }

    // ============================ generateDidFile
    // The keywords written here are literal, not localized messages.
    private void generateDidFile() throws FullTextSearchException
    {
        //======================================================= DID FILE
        // Generate a did file with these lines:
        // SET TRANSLATION_TABLE <table>, DATASOURCE <database>,
        // optionally USER <user> and PASSWORD <pwd>,
        // then one COLUMN <table>.<column> [attributes] line per column,
        // where attributes may be "KEY STORE n", "BLOB", "HIDDEN" or "LONGCHAR".
        //=======================================================

        File  file  = new File(getDidFilename());
        FileOutputStream fout = null;

        // Any earlier .did file is deleted before a new one is written.
        if (file.exists())
        {
            file.delete();
        }

        try
        {
            fout = new FileOutputStream(file);
        }
        catch (IOException e)
        {
            // If the file cannot be opened, exception 13 is thrown and no file remains.
            throw FTSException(13);
        }
        try
        {
            // The translation table comes from the static value set by initialize.
            writeLine(fout, "SET TRANSLATION_TABLE " + FullTextFulcrum.g_transTable);
            writeLine(fout, "DATASOURCE " + m_NaDatabase );
            // The user line is written only when the flag is on and a user is known, and a
            // password line only after a user line.
            if ((FullTextFulcrum.g_didUserPass) && (getUser() != null) )
            {
               writeLine(fout, "USER " + getUser());
               if (getPass() != null )
               {
                  writeLine(fout,"PASSWORD " + getPass() );
               }
            }

            //STORE KEY COLUMNS
            for (int i=0; i<m_keyCols.length; i++) {
                // Key columns come first, numbered 200+i as in CREATE TABLE, for example "COLUMN
                // docs.ID KEY STORE 200".
                writeLine(fout, "COLUMN " + m_tabName + "." + m_keyCols[i].dbname + " KEY STORE " + (200+i));
            }
            // If any text column is a blob, each non-blob text column is marked HIDDEN. Without
            // blobs, long character columns are marked LONGCHAR.
            if (m_hasBlob) {
                for (int i=0; i<m_txtCols.length; i++) {
                    if (m_txtCols[i].isBlob()) {
                        writeLine(fout, "COLUMN " + m_tabName + "." + m_txtCols[i].dbname + " BLOB");
                    }
                    else {
                    	writeLine(fout, "COLUMN " + m_tabName + "." + m_txtCols[i].dbname + " HIDDEN");
                    }
                }
            }
            else {
                for (int i=0; i<m_txtCols.length; i++) {
                    writeLine(fout, "COLUMN " + m_tabName + "." + m_txtCols[i].dbname +
                                                         ((m_txtCols[i].isLongChar()) ? " LONGCHAR" : "" ));
                }
            }
            // Closed on success, so the engine can read a complete file.
            fout.close();
        }
        catch (IOException e)
        {
            // On a write failure the stream is closed and the partial file deleted, so no
            // half-written .did remains, then exception 13 is thrown.
            try {
                fout.close();
            }
            catch (IOException x) {}
            file.delete();
            throw FTSException(13);
        }
    }

    //============================ NATSSTRINIT
    private native void natSSTRinit(String transTable) ;


    /**
     * Native counterpart of natSSTRinit, called by VALIDATE_INDEX in its finally block.
     */
    private native void natSSTRterm() ;

    /**
     * Called by FTDBTR_findX to pass a reader's expand and browse counts and column types to
     * native code.
     */
    private static native void natSSTRfind(int cntx, int expandCnt, int browseCnt, int [] colTypes) ;

    // DO VALIDATE
    private void VALIDATE_INDEX(boolean pWaitOnValidate)
    throws FullTextSearchException {

        //---
        // issue the user VALIDATE INDEX SQL Statement
        cleanupDIL();

        // cleanupDIL above has already removed .dil files. Without waiting this builds "VALIDATE
        // INDEX <tab> VALIDATE TABLE REWIND ABANDON;", and with waiting it ends in just ";".
        String strValidate = ("VALIDATE INDEX ")+this.m_fulctab+" VALIDATE TABLE REWIND" ;
        if (! pWaitOnValidate ) {
            strValidate = strValidate + " ABANDON;" ;
        }
        else {
            strValidate = strValidate + ";" ;
        }
        final AgConnection conn = FullTextFulcrum.tranBEG() ;

        try {
            FullTextFulcrum.execSQL( conn.getConnection() , strValidate , false);
        }
        catch  ( final FullTextSearchException e ) {
            // A "Table is protected" error leads to one UNPROTECT and one retry, and a failure on
            // the retry propagates. Any other error is rethrown.
            if( e.getMessage().lastIndexOf("Table is protected") > 0) {
                if (FullTextIndexer.dbg_FTSEARCH) {
                    ECHO("==>: RETRY " + e);
                }
                FullTextFulcrum.execSQL(conn.getConnection(),
                        "UNPROTECT TABLE " + m_fulctab+" ;",true);
                FullTextFulcrum.execSQL(conn.getConnection(),strValidate,false) ;
            }
            else {
                if (FullTextIndexer.dbg_FTSEARCH) {
                    ECHO("==>: ERROR " + e);
                }
                throw e;
            }
        }
        finally {
             // Native termination runs even when validation failed, before the connection is
             // returned.
             natSSTRterm();

            FullTextFulcrum.tranEND(conn);
        }
    
    }

    /**
     * Sends UNPROTECT TABLE with errors ignored and always returns the connection.
     */
    private void UNPROTECT_TABLE() throws FullTextSearchException {
        // UNPROTECT TABLE TABNAME;
        AgConnection conn = FullTextFulcrum.tranBEG();
        try {
            FullTextFulcrum.execSQL(conn.getConnection(), "UNPROTECT TABLE " + m_fulctab+" ;",true) ;
        }
        finally {
            FullTextFulcrum.tranEND(conn) ;
        }
    }

    //============================ CLEANUPDIL
    private void cleanupDIL() {
        // Deletes every file in the root directory whose name accept() allows. Every error is
        // swallowed, including the null list() gives for a missing directory.
        try {
            final File fdil = new File(g_ftRootPath) ;
            final String[] fs = fdil.list(this) ;
            for (int i = 0 ; i < fs.length ; i++) {
                final File f = new File(g_ftRootPath+File.separator+fs[i]) ;
                f.delete() ;
            }
        }
        catch (Exception ei) {}
    }

    //====================================================
    // FilenameFilter: selects .dil files
    //============================ ACCEPT
    public boolean accept( final File dir, final String name ) {
        // Accepts any name containing ".dil" after its first character, such as "a.dil" or
        // "a.dil.bak". A name beginning with ".dil" is rejected.
        return (name.indexOf(".dil") > 0);
    }
    //====================================================

    //============================ initForDBEnv
    private static void initForDBEnv() {
        // Resolved only once; later calls keep the first driver and URL.
        if (    (FullTextFulcrum.g_drvrName == null)
            ||   (FullTextFulcrum.g_connName == null) ) {

            // The data source name comes from the ini file, with the default "Searchserver_3.0".
            final String ftDSN = AGC.getStringFromIni(
                                FullTextFulcrum.P_FTF_DataSrc, FullTextFulcrum.D_FTF_DataSrc) ;

             // Use JDBC/ODBC library on Windows
            if (AGC.isOS_AnyWindows) {
                FullTextFulcrum.g_drvrName = "com.syrorio.jdbc.mss.odbc.AgOdbcDriver";
                try {
                    // If URL generation throws, a fallback URL is built directly from the DSN.
                    FullTextFulcrum.g_connName = dbEnv.generateJdbcURL(FullTextFulcrum.g_drvrName, ftDSN);
                }
                catch (final MalformedDBEnvException x) {
                    // If this failed for some reason use the default
                    FullTextFulcrum.g_connName = "jdbc:sssw:odbc:" + ftDSN;
                }
            }
            else { // otherwise use the simple Java interface
                // Off Windows, the engine's own JDBC driver and fixed URL are used.
                FullTextFulcrum.g_drvrName = FullTextFulcrum.g_driverFULC;
                FullTextFulcrum.g_connName = "jdbc:searchserver";
            }
        }
    }

    //============================ INITCONNPOOL
    static synchronized void initCONNPOOL() throws FullTextSearchException {
        // The method is static synchronized, so concurrent first callers create only one pool.
        if (FullTextFulcrum.gCONNPOOL == null)
        {
            if (FullTextIndexer.dbg_FULCCONN) {
                ECHO("Creating Connection pool");
            }

            FullTextFulcrum.initForDBEnv();

            try {
                // Creates the environment with an empty user and password, the resolved URL and
                // driver, and AgConnectionFulcrum as connection class.
                final dbEnv env = dbEnv.createJdbcDrv(    "_AcmeFulcrum_",
                                                        "",
                                                        "",
                                                        FullTextFulcrum.g_connName,
                                                        FullTextFulcrum.g_drvrName,
                                                        FullTextFulcrum.g_dbDriver );
                // The pool is built with 1 and FullTextIndexer.maxConnects as its sizing
                // arguments.
                FullTextFulcrum.gCONNPOOL  = new AgConnectionSet( env, 1, FullTextIndexer.maxConnects, null, false );
            }
            catch (Exception e) {
                if (FullTextIndexer.dbg_FULCCONN) {
                    ECHO("Creating Connection pool failed: " + e);
                }
                // Any creation failure leaves gCONNPOOL null and throws exception 7, so the next
                // tranBEG tries again.
                throw FTSException(7, e.toString());
            }
        }
    }

    //============================ TRANBEG
    static AgConnection tranBEG()
    throws FullTextSearchException
    {
        // Delegates with true.
        return (FullTextFulcrum.tranBEG(true));
    }

    //============================ TRANBEG
    static AgConnection tranBEG(boolean doInit)
                    throws FullTextSearchException
    {
       // Checked without a lock; initCONNPOOL checks again under its own lock.
       if (FullTextFulcrum.gCONNPOOL == null)
        {
                FullTextFulcrum.initCONNPOOL();
        }


        try
        {
                // Takes a connection without waiting, so an empty pool gives null rather than
                // blocking.
                AgConnection conn = FullTextFulcrum.gCONNPOOL.getConnectionNoWait();
                if (conn == null) {
                	
                    throw FTSException(8);
                }

                return conn;
        }
        catch (Exception e)
        {
                if (FullTextIndexer.dbg_FULCCONN) {
                    ECHO("tranBEG failed: " + e);
                }
                throw FTSException(7, e.toString());
        }
    }
    //
    static void killCONN(AgConnection conn)
    {
      // Flags the connection so tranEND closes it instead of releasing it. Failures, such as a
      // connection of another class, are ignored.
      try {
        ((AgConnectionFulcrum)conn).setInError() ;
      } catch (Throwable T) {}
    }
    //
    //============================ TRANEND
    static void tranEND(AgConnection conn) {
        // Stays false if the cast or call fails, in which case the connection is released
        // normally.
        boolean badConn = false ;
        try {
          badConn = ((AgConnectionFulcrum)conn).getInError() ;
        } catch (Throwable T) {}

        // Only connections flagged in error are closed; every other one goes back to the pool for
        // reuse.
        if (badConn) {
          // if the connection is in an errored state then we want to really close it
          FullTextFulcrum.gCONNPOOL.closeConnection(conn);
        } else {
          // All's well so we can release the connection without any problems
           FullTextFulcrum.gCONNPOOL.releaseConnection(conn);
        }
    }


    //============================ STMTBEG
    static Statement stmtBEG(final Connection conn)
    throws FullTextSearchException {
        try {
            if (FullTextIndexer.dbg_FULCCONN) {
                ECHO("Statement Create");
            }
            // An SQLException becomes exception 15 with empty statement text.
            return conn.createStatement();
        }
        catch (SQLException e) {
            throw FTSException(15, e.getMessage(), "");
        }
    }

    //============================ STMTEND
    static void stmtEND(Statement stmt) {
        // Null is allowed, so finally blocks can call this even when creation failed. Close errors
        // are only echoed.
        if (stmt != null) {
            try {
                if (FullTextIndexer.dbg_FULCCONN) {
                    ECHO("Statement Close");
                }
                stmt.close();
            }
            catch (SQLException e) {
                    if (FullTextIndexer.dbg_FULCCONN) {
                        ECHO("Error stmtEND: " + e);
                    }
            }
        }
    }

    //============================ EXECSQL
    static boolean execSQL( final Connection conn,
                                  final String s,
                                  final boolean ignoreErr)
    throws FullTextSearchException {
        //================================
        boolean res = false;
        Statement stmt = null;
        //================================

        try {
            // This overload owns its statement, which is closed in finally whatever happens.
            stmt = stmtBEG(conn) ;
            res = execSQL ( stmt , s , ignoreErr ) ;
        }
        catch (FullTextSearchException e) {
            // With ignoreErr, failure to create the statement or run the SQL yields false instead
            // of an exception.
            if (! ignoreErr) {
                throw e;
            }
        }
        finally {
                stmtEND(stmt);
        }
        return res ;
    }

    //============================ EXECSQL
    static boolean execSQL( final Statement stmt,
                                  final String s,
                                  final boolean ignoreErr)
    throws FullTextSearchException {
        try {

            // UseFulcrumHack routes execution through FullTextHelper.submitFTTask instead of
            // running it directly. Any Throwable from either path is rewrapped as exception 15
            // with its message and the SQL.
            if (FullTextIndexer.UseFulcrumHack) {
                return FullTextHelper.submitFTTask(stmt, s, ignoreErr);
            }
            else {
                return execSQLReal(stmt, s, ignoreErr);
            }
        }
        catch (Throwable e)  {
            throw FTSException(15, e.getMessage(), s);
        }
    }

    //============================ EXECSQLREAL
    public static boolean execSQLReal( final Statement stmt,
                                             final String sStr ,
                                             final boolean ignoreErr)
    throws FullTextSearchException {
        //================================ LOCAL
        boolean res = false;
        //================================
        try  {
            if (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("SQL: " + sStr);
            }
            // The result is execute()'s flag, true when the statement produced a result set.
            res = stmt.execute(sStr);
            if (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("==>: " + res);
            }
        }
        catch (SQLException e)  {
            if (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("==>: ERROR: " + e);
            }
            // With ignoreErr the error is dropped and false is returned.
            if (! ignoreErr) {
                throw FTSException(15, e.getMessage(), sStr);
            }
            if (FullTextIndexer.dbg_FTSEARCH) {
                ECHO("Ignoring error");
            }
        }
        return res;
    }

    //============================ GETTRANSTABLE
    static String getTransTable() {
       // Returns the value that initialize last set; null before any successful initialize.
       return g_transTable ;
    }

    //============================ =================================================
    //============================ DBTextReader/FieldSelector Interface
    //============================ =================================================

    //============================ FTDBTR_init
    public void  FTDBTR_init(String name) throws Exception {
        //============================
        String  idxname ;
        FTDBTextReader ftdbtr  ;
        //============================

        synchronized( FullTextFulcrum.g_FTDBTRs  ) {
            // lookup table using 'lower-case' name
            idxname = name.toLowerCase() ;
            // Lookup uses the lower-cased name, so "D=Sales T=Docs" and "d=sales t=docs" share one
            // reader, which keeps the original case of the first name used.
            ftdbtr   = (FTDBTextReader) FullTextFulcrum.g_FTDBTRs.get(idxname) ;
            if( ftdbtr == null ) {
                // The new reader is tied to this instance through FullTextFulcrum.this.
                ftdbtr = new FTDBTextReader(FullTextFulcrum.this, name);
                FullTextFulcrum.g_FTDBTRs.put(idxname, ftdbtr);
            }

            // Native init runs on every call, even when an existing reader is reused.
            natSSTRinit(g_transTable) ;

            if ( FullTextIndexer.dbg_FTDBTR ) {
                ECHO( "FTDBTR_find("+name+") => " + ftdbtr ) ;
            }
        }
    }

    //============================ FTDBTR_FIND
    public static FTDBTextReader FTDBTR_find(String name)
    {
        //============================ LOCAL
        String idxname ;
        FTDBTextReader ftdbtr ;
        //============================

        // lookup table using 'lower-case' name
        idxname = name.toLowerCase() ;
        // Reads without the g_FTDBTRs lock; the Hashtable get itself is synchronized.
        ftdbtr   = (FTDBTextReader) FullTextFulcrum.g_FTDBTRs.get(idxname) ;
        if (FullTextIndexer.dbg_FTDBTR) {
            ECHO("FTDBTR_find("+name+") => " + ftdbtr) ;
        }

        return ftdbtr ;
    }

    //============================ FTDBTR_FINDX
    public static synchronized int FTDBTR_findX(String name, int cntx)
    {
        // 0 is returned on failure, which works because slot 0 is reserved at class load.
        int x = 0 ;
        //============================ LOCAL
        FTDBTextReader ftdbtr ;
        //============================

        // lookup table using 'lower-case' name
        ftdbtr = FTDBTR_find(name) ;

        if ( ftdbtr != null ) {

            // A zero context skips the native call but still assigns a slot.
            if ( cntx != 0 ) {
                natSSTRfind(cntx, ftdbtr.m_expandCnt, ftdbtr.m_browseCnt, ftdbtr.m_colTypes) ;
            }

            // find vacant index
            for (x = 0; x < FullTextFulcrum.g_FTDBTRv.size(); x++) {
                // Reuses the first slot holding g_EMPTY, otherwise appends. With [reserved,
                // readerA, g_EMPTY], the reader goes to index 2.
                if (FullTextFulcrum.g_EMPTY == FullTextFulcrum.g_FTDBTRv.elementAt(x)) {
                    FullTextFulcrum.g_FTDBTRv.setElementAt(ftdbtr, x) ;
                    if (FullTextIndexer.dbg_FTDBTR) {
                        ECHO("FTDBTR_findX("+name+") => " + x) ;
                    }
                    return x ;
                }
            }
            // append new element
            FullTextFulcrum.g_FTDBTRv.addElement(ftdbtr) ;
            // The appended reader's index is the new last position.
            return FullTextFulcrum.g_FTDBTRv.size()-1 ;
        }
        else {
            // An unknown name leaves x at 0, the failure value.
            if (FullTextIndexer.dbg_FTDBTR) {
                ECHO("FTDBTR_findX("+name+") => " + x) ;
            }
        }
        // failure
        return x ;
    }

    //============================ FTDBTR_FREE
    protected static void FTDBTR_free( final FTDBTextReader ftdbtr)
    {
        //============================
        String idxname ;
        //============================

        try {
            // Removes the reader from the name registry and terminates it, but leaves any vector
            // slots unchanged. Every error is swallowed.
            if (FullTextIndexer.dbg_FTDBTR) {
                ECHO("FTDBTR_free("+ftdbtr+")") ;
            }
            // lookup table
            idxname = ftdbtr.m_name.toLowerCase() ;
            if( ftdbtr != null ) {
                FullTextFulcrum.g_FTDBTRs.remove(idxname);
                ftdbtr.term( true );
            }
        }
        catch (final Throwable T) {}
    }

    //============================ FTDBTR_FREEX
    protected static synchronized void FTDBTR_freeX(int x)
    {
        //============================ LOCAL
        FTDBTextReader ftdbtr ;
        String idxname ;
        //============================

        try {
            if (FullTextIndexer.dbg_FTDBTR) {
                ECHO("FTDBTR_freeX("+x+")") ;
            }
            // Resets the slot to g_EMPTY before terminating so the index can be reused, and also
            // drops the name entry. A bad index or an empty slot causes an exception, which is
            // swallowed.
            ftdbtr = (FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x) ;
            FullTextFulcrum.g_FTDBTRv.setElementAt(FullTextFulcrum.g_EMPTY, x) ;
            // lookup table
            idxname = ftdbtr.m_name.toLowerCase() ;
            FullTextFulcrum.g_FTDBTRs.remove(idxname);
            ftdbtr.term( true );
        }
        catch (Throwable T) {}
    }

    //============================ FTDBTR_KEYDATASIZE
    protected static  int FTDBTR_keyDataSize(int x) throws Exception
    {	
        // x is a handle from FTDBTR_findX. A reserved or freed slot holds an Integer, so the cast
        // here and in the accessors below throws to the caller.
        return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).keyDataSize() ;
    }

    //============================ FTDBTR_EXPANDOPEN
    protected static  boolean FTDBTR_ExpandOpen(int x) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).ExpandOpen() ; }

    //============================ FTDBTR_EXPANDREAD
    protected static  boolean FTDBTR_ExpandRead(int x) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).ExpandRead() ; }

    //============================ FTDBTR_FETCHSTRING
    protected static  String FTDBTR_FetchString(int x, int col) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).FetchString(col) ; }

    //============================ FTDBTR_FETCHSTRING2
    protected static  int FTDBTR_FetchString2(int x, int col, int cntx, int jofs) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).FetchString2(col, cntx, jofs) ; }

    //============================ FTDBTR_FETCHUTF8
    protected static  int FTDBTR_FetchUTF8(int x, int col, byte[] arr) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).FetchUTF8(col, arr) ; }

    //============================ FTDBTR_FETCHBINARY
    protected static  int FTDBTR_FetchBinary(int x, int col, byte[] arr) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).FetchBinary(col, arr) ; }

    //============================ FTDBTR_FETCHBINARY2
    protected static  int FTDBTR_FetchBinary2(int x, int col, int cntx, int cnt) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).FetchBinary2(col, cntx, cnt) ; }

    //============================ FTDBTR_FETCHBLOBTYPE
    protected static int FTDBTR_FetchBlobType(int x, int col) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).FetchBlobType(col) ; }

    //============================ FTDBTR_BROWSEOPEN
    protected static boolean FTDBTR_BrowseOpen(int x) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).BrowseOpen() ; }

    //============================ FTDBTR_BROWSEREAD
    protected static boolean FTDBTR_BrowseRead(int x, String[] arr) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).BrowseRead(arr) ; }

    //============================ FTDBTR_BROWSEREAD
    protected static boolean FTDBTR_BrowseRead(int x, int hkey) throws Exception
    { return ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).BrowseRead(hkey) ; }

    //============================ FTDBTR_SETERROR
    protected static void  FTDBTR_SetError(int x, int ec)
    { ((FTDBTextReader)FullTextFulcrum.g_FTDBTRv.elementAt(x)).SetError(ec) ; }

} // FullTextFulcrum
