/*
 * Updates the stored records that name a database in one of six setups chosen by a case number,
 * run from the command line. main calls parseArgs, which fills the static g_ fields from an
 * optional properties file and then from switches, validates them, and may exit. main then
 * initializes the platform table and registry and dispatches on g_case to one of six instance
 * methods. Each case method opens its connections and calls building blocks in a fixed order:
 * changeDBName and changeSysInfoName move an AgInfo entry to a new Name by insert then delete,
 * changeSysInfoDataDB repoints a DataDB column, and fixRootResource and fixDBResource rewrite a
 * resource row's name and pickled attributes. A false result stops the sequence with a message,
 * exceptions are caught and printed, and connections are closed in finally.
 */
package com.syrorio.tools.db;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resources.AttributeHolder;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
* Renames a SilverStream database and updates the cached database info
* and system resources that refer to it.
*/
public class AgChangeDBName
{
    /**
     * Instance copy of the verbose switch; it gates vdp output only, while dp always prints.
     */
    boolean m_verbose = false;

    /**
     * Finds a child resource by name under a parent SID; getResource reads only the first row
     * returned, so duplicate names under one parent yield whichever row the database hands back
     * first.
     */
    private static final String s_QUERY_RESOURCE_BY_NAME =
    "SELECT Resource_SID, Attributes FROM AgResources " +
    "WHERE Parent_SID=? AND Resource_Name=?";

    /**
     * Maps a user database name to the system database whose AgInfo row lists it in the DataDB
     * column; case 3 uses this to learn which system database to connect to.
     */
    private static final String s_QUERY_SYSDBNAME = 
        "SELECT Name FROM AgInfo WHERE DataDB=?";

    /**
     * Repoints the DataDB column of the AgInfo row whose Name is the second parameter;
     * changeSysInfoDataDB treats anything other than exactly one updated row as failure.
     */
    static final String    s_UPDATE_DATADB_INFO =
        "UPDATE AgInfo SET DataDB=? WHERE Name=?";

    // ---- Supported Cases (see usage())
    static final int    kSilverfiedSingleDB= 1;         // single db, known to Silvermaster
    /**
     * Values 1 to 6 are the numbers accepted by -C or the case property; parseArgs rejects
     * anything outside that range and main dispatches on them.
     */
    static final int    kNotSilverfiedSingleDB = 2;         // single db, not in Silvermaster

    // Must not change shadow and user db at the same time.
    static final int    kSilverfiedShadowedUserDB= 3;           // shadowed, known to Silvermaster, rename user db
    static final int    kNotSilverfiedShadowedUserDB = 4;           // shadowed, not in Silvermaster, rename user db
    static final int    kSilverfiedShadowedSystemDB= 5;             // shadowed, known to Silvermaster, rename system db
    static final int    kNotSilverfiedShadowedSystemDB = 6;             // shadowed, not in Silvermaster, rename system db

    /**
     * Selected case, 0 until set by the properties file or -C; parseArgs exits with code 101 while
     * it lies outside 1 to 6.
     */
    static int g_case = 0;
    static boolean g_verbose = false;
    static boolean g_printSettings = false;
    /**
     * Master catalog name for cases 1, 3 and 5 and the system database for case 4; cases 2 and 6
     * never read it. A properties file supplies a default when its sysdbname key is absent.
     */
    static String g_sysdbname      = null;       // Silvermaster or SS system db
    /**
     * Old database name in cases 1, 3, 4 and 5 (the old system database in case 5); in cases 2 and
     * 6 it is the database that is both connected to and renamed.
     */
    static String g_dbname         = null;       // target db, or user db
    /**
     * If still null after parsing, parseArgs builds a bridge URL from the name of the database the
     * chosen case connects to first.
     */
    static String g_jdbcURL         = null;      // Driver specific URL, null assumes bridge
    static String g_ldsKey         = null;      // Logical Data Source used to look up JDBC driver

    /**
     * dp is static so the static parsing code can use it and always prints; vdp prints only when
     * this instance was built with verbose true.
     */
    static void dp( String str ) { System.out.println( str ); }
    void vdp( String str ) { if( m_verbose ) System.out.println( str ); }

    /**
     * AgChangeDBName constructor.
     *
     * @param verbose print progress messages
     */
    public AgChangeDBName( boolean verbose )
    {
        m_verbose = verbose;
    }

    /**
     * Replaces only the first occurrence of vStr in curStr. Example: curStr "x:Old;y", vStr "Old",
     * nStr "New" gives idx 2 and preStr "x:"; idx then moves to 5, below the length 7, so postStr
     * is ";y" and the result is "x:New;y". When vStr does not occur, the whole result is nStr, so
     * a URL or schema name lacking the old name is replaced outright by the new name.
     */
    static String stringSubstitute( String curStr, String vStr, String nStr )
    {
        int idx = curStr.indexOf( vStr );
        if( -1 == idx ) return nStr;
        String preStr = curStr.substring( 0, idx );
        String postStr = "";
        idx += vStr.length();
        // When the match ends the string, idx equals the length and postStr stays empty.
        if( idx < curStr.length() )
        {
            postStr = curStr.substring( idx );
        }
        String s = preStr + nStr + postStr;
        return s;
    }

    /**
     * get resource by name.
     * returns an Object array pair of ( java.lang.Integer SID, java.io.InputStream in )
     */
    static public Object[] getResource( AgConnection dbConn, int parentSID, String resrcName )
    throws SQLException, IOException
    {
        // Returns null when no row matches; otherwise a two-element array holding the Integer SID
        // at index 0 and a stream over an in-memory copy of the Attributes column at index 1,
        // which callers cast back by position.
        ResultSet rs = null;
        PreparedStatement dbstmt = dbConn.prepareStatement(
            s_QUERY_RESOURCE_BY_NAME );
        try
        {
            dbstmt.setInt( 1, parentSID );
            dbstmt.setString( 2, resrcName );
            rs = dbstmt.executeQuery();
            if( true != rs.next() ) return null;

            Integer SID = new Integer( rs.getInt(1) );
            // This blob stream belongs to rs, which the finally block closes; copying it into an
            // AgByteBuffer first leaves the caller bytes that stay readable after the statement is
            // gone.
            InputStream in = rs.getBinaryStream( 2 );

            // ---- Get it into a buffer
            AgByteBuffer buf = new AgByteBuffer( in );

            Object[] o = new Object[2];
            o[0] = SID;
            o[1] = new ByteBufferInputStream( buf );
            return o;
        }
        finally
        {
            // Running in finally, this also closes the statement on the early null return when no
            // row matches.
            if( null != rs ) rs.close();
            dbstmt.close();
        }
    }

    /**
     * Get SystemDB entry tied to UserDB.
     */
    static public String getSysDBName( AgConnection dbConn, String userDB )
        throws SQLException
    {
        // Returns the Name of the first AgInfo row whose DataDB equals userDB, or null when none
        // does; case 3 treats null as a reason to stop before any change.
        ResultSet rs = null;
        String sysname = null;
        PreparedStatement dbStmt = dbConn.prepareStatement( s_QUERY_SYSDBNAME );
        try
        {
            dbStmt.setString( 1, userDB );
            rs = dbStmt.executeQuery();
            if( rs.next() )
                sysname = rs.getString( 1 );
        }
        finally
        {
            if( rs != null ) rs.close();
            dbStmt.close();
        }
        return sysname;
    }

    /**
     * Update attributes to contain new DB name.
     */
    boolean fixDBResource( AgConnection agConn, String oldDBName, String newDBName )
    throws SQLException, IOException
    {
        // Returns false with nothing changed when the root SID is -1 or the root has no child
        // named oldDBName. Once the resource is found, the method either returns true or throws,
        // so a caller's false branch only covers those two lookup misses.
        boolean    status = false;

        vdp("==> Changing Database Resource for : " + oldDBName );

        // Look up root
        int rootSID = ResourceHelper.getRootSID( agConn );
        if( -1 == rootSID ) return status;

        vdp("--> Silvermaster Root object SID = " + rootSID );

        // Look up any resource that matches DB name
        Object[] o = getResource( agConn, rootSID, oldDBName );
        if( null == o ) return status;

        Integer SID = (Integer)o[0];

        // Copy existing attributes, replace name with new DB name.
        ByteBufferInputStream bin;
        // The stream holds the buffered copy from getResource, so it can still be unpickled after
        // that method closed its statement.
        bin = (ByteBufferInputStream)o[1];
        DataInputStream dinp   = new DataInputStream( bin );
        // Unpickling, editing and re-pickling keeps every other attribute as stored; only
        // identifier and, when present, child-webbase-name are overwritten.
        AttributeHolder ah     = AttributeHolder.unpickle( dinp, null );
        dinp.close();

        // Update the identifier to be the new database name.
        ah.setValue( "identifier", newDBName );

        // If a child webbase name is present, point it at the new database name too.
        Object o1 = ah.getValue( "child-webbase-name", null );
        if( null != o1 )
        {   ah.setValue( "child-webbase-name", newDBName ); }

        // serialize them
        ByteBufferOutputStream bout = new ByteBufferOutputStream();
        // The edited attributes are serialized into a fresh buffer and wrapped as a new input
        // stream, the form updateAttribute takes.
        DataOutputStream dout = new DataOutputStream( bout);
        ah.pickle( dout );
        dout.flush();

        // replace the attributes
        bin = new ByteBufferInputStream( bout );
        int sid = SID.intValue();

        // update the DB name
        status = ResourceHelper.updateName( agConn, sid, newDBName );
        // The name is written before the attributes. If the attribute write then fails, the row
        // already carries newDBName, and the thrown RuntimeException goes to the caller's catch.
        if( status )
        {
            status = ResourceHelper.updateAttribute( agConn, sid, bin );
            if( !status )
                throw new RuntimeException( "Failed to update Database Resource Attributes" );
        }
        else
            throw new RuntimeException( "Failed to update Database Resource Name" );
        return status;
    }

    /**
     * Update attributes to contain new DB name.
     */
    boolean fixRootResource( AgConnection agConn, String oldDBName, String newDBName )
        throws SQLException, IOException
    {
        // Works like fixDBResource but on the root resource itself, which is fetched by SID
        // through ResourceHelper.getResource, and only the identifier attribute is replaced. A
        // root SID of -1 returns false; a root whose read returns -1 throws instead.
        boolean    status = false;

        vdp("==> Changing Root Resource for : " + oldDBName );

        // Look up root
        int rootSID = ResourceHelper.getRootSID( agConn );
        if( -1 == rootSID ) return status;

        vdp("--> Reading root object SID = " + rootSID );

        // get root object
        ByteBufferOutputStream bout = new ByteBufferOutputStream();
        if( -1 == ResourceHelper.getResource( agConn, rootSID, bout ) )
        {   throw new RuntimeException( "No Root Resource Found" ); }

        // getResource filled bout, so bin reads back exactly those bytes for unpickling.
        ByteBufferInputStream bin = new ByteBufferInputStream( bout );

        // copy existing attributes, replace name with new DB name.
        DataInputStream dinp   = new DataInputStream( bin );
        AttributeHolder ah     = AttributeHolder.unpickle( dinp, null );
        dinp.close();

        // update the identifier to be the new database name.
        ah.setValue( "identifier", newDBName );

        // serialize them
        bout = new ByteBufferOutputStream();
        DataOutputStream dout = new DataOutputStream( bout);
        ah.pickle( dout );
        dout.flush();

        // replace the attributes
        bin = new ByteBufferInputStream( bout );

        // update the DB name
        status = ResourceHelper.updateName( agConn, rootSID, newDBName );
        // Same name-then-attributes order as fixDBResource: every failure after the lookup throws,
        // so a false return only comes from a missing root SID.
        if( status )
        {
            status = ResourceHelper.updateAttribute( agConn, rootSID, bin );
            if( !status )
                throw new RuntimeException( "Failed to update Resource Attributes" );
        }
        else
            throw new RuntimeException( "Failed to update Resource Name" );
        return status;
    }

    /**
     * change cached info entry.
     */
    public boolean changeDBName( AgConnection agConn, String oldDBName, String newDBName )
        throws SQLException, IOException
    {
        // Renames a database's AgInfo entry inside the database reached by agConn. It loads the
        // entry, rewrites its schema name, JDBC URL and Name, inserts it as a new row and then
        // deletes the old row.
        boolean status = false;
        String dbname = null;
        String s = null;

        // The connection's own database name is fetched only for the verbose banner.
        if( m_verbose )
        {
            dbname = agConn.getDBEnv().getDBName();
            dp("\n+++> Changing Cached Database info from " + oldDBName + " to " + newDBName + " in database : " + dbname );
        }

        // get current cached dbInfo
        AgInfo dbInfo = InfoHelper.lookup( agConn, oldDBName );
        // A missing entry throws instead of returning false, so callers report it through their
        // exception handler, not their false branch.
        if( null == dbInfo )
        {
            String msg = "** No Info entry found for : " + oldDBName;
            vdp( msg );
            throw new RuntimeException( msg );
        }

        // First change the schema name property
        AgMetaData schema = dbInfo.getDBSchema();
        // Entries without schema metadata skip this step and still get a new URL and Name.
        if( null != schema  )
        {
            s = schema.getNameProperty();
            s = stringSubstitute( s, oldDBName, newDBName );
            schema.setProperty( "Name", s );
            dbInfo.setDBSchema( schema );
        }

        // JDBC database URL - change oldname to new name
        s = dbInfo.getJdbcURL();
        // Example: old name Sales, new name Orders, and a URL ending odbc:Sales becomes one ending
        // odbc:Orders. A URL without Sales in it is replaced by the bare new name.
        s = stringSubstitute( s, oldDBName, newDBName );
        vdp("==> reset Schema name to : " + s );
        dbInfo.setJdbcURL( s );
        // Setting Name before the insert makes the inserted row the new entry, while the old row,
        // still named oldDBName, stays until the delete below.
        dbInfo.setName( newDBName );

        // insert new cached dbInfo
        vdp("==> Inserting new Info Entry with Name = " + newDBName );
        // Inserting before deleting means a failed insert returns false with the old entry
        // untouched and no delete attempted. A failed delete after a good insert returns false
        // with both entries present.
        status = InfoHelper.insert( agConn, dbInfo );
        if( status )
        {
            vdp("==> Deleting old Info Entry with Name = " + oldDBName );
            status = InfoHelper.deleteInfoEntry( agConn, oldDBName );
        }
        return status;
    }

    /**
     * change SystemDB info entry name.
     */
    public boolean changeSysInfoName( AgConnection sysConn, String oldSysDBName, String newSysDBName )
        throws SQLException, IOException
    {
        // Same insert-then-delete move as changeDBName, for a system database entry: only the JDBC
        // URL and Name change, no schema metadata is touched, and a missing entry throws.
        boolean status = false;
        String dbname = null;
        if( m_verbose )
        {
            dbname = sysConn.getDBEnv().getDBName();
            dp("\n+++> Changing Cached System Database info from " + oldSysDBName + " to " + newSysDBName + " in database : " + dbname );
        }

        // get current cached dbInfo
        AgInfo dbInfo = InfoHelper.lookup( sysConn, oldSysDBName );
        if( null == dbInfo )
        {
            String msg = "** No Info entry found for System db: " + oldSysDBName;
            vdp( msg );
            throw new RuntimeException( msg );
        }

        String s = dbInfo.getJdbcURL();
        s = stringSubstitute( s, oldSysDBName, newSysDBName );
        dbInfo.setJdbcURL( s );
        dbInfo.setName( newSysDBName );

        // insert new cached dbInfo
        vdp("==> Inserting new System Info Entry with Name = " + newSysDBName );
        status = InfoHelper.insert( sysConn, dbInfo );
        if( status )
        {
            vdp("==> Deleting old System Info Entry with Name = " + oldSysDBName );
            status = InfoHelper.deleteInfoEntry( sysConn, oldSysDBName );
        }
        return status;
    }

    /**
     * point SystemDB info entry at the new user database name.
     */
    public boolean changeSysInfoDataDB( AgConnection sysConn, String sysDBName, String newUserDBName )
        throws SQLException, IOException
    {
        // status keeps its starting value of 1 only until executeUpdate replaces it; if the update
        // throws, the exception leaves the method and that value is never returned.
        int status = 1;
        vdp("\n===> Changing User Database in System Info entry " +
            sysDBName + " to " + newUserDBName );

        PreparedStatement dbStmt = sysConn.prepareStatement( s_UPDATE_DATADB_INFO );
        try
        {
            dbStmt.setString( 1, newUserDBName );
            dbStmt.setString( 2, sysDBName );
            status = dbStmt.executeUpdate();
            // Zero rows, meaning no entry named sysDBName, and two or more rows both count as
            // failure; with two matching rows both are updated, yet the method returns false.
            if( 1 != status )
            { dp("** Failed to update new User Database in System Info Entry"); }
        }
        finally { dbStmt.close(); }
        return ( 1 == status );
    }

    /**
     * Accepts null and swallows SQLException, so the finally blocks can close two connections in
     * turn without a failure on the first skipping the second or replacing the method's outcome.
     */
    void closeConnection( AgConnection conn )
    {
        if( null != conn )
        { try { conn.close(); } catch( SQLException x ) {} }
    }

    // 1. Renaming a normal database
    void changeSilverfiedSingleDB( String agMasterDBName, String agMasterUser,
                    String agMasterPwd, String jdbcURL, String ldsKey,
                    String oldDBName, String newDBName )
    {
        // Renames a single database known to the master catalog. The master connection comes first
        // because the old database is reached with the user, password, data source key and URL
        // cached in the master's entry for it. The database's own entry and root resource are
        // updated before the master's copies. The first false result prints its message and
        // returns, leaving the later steps undone.
        AgConnection agMasterConn = null;
        AgConnection agConn = null;
        try
        {
            // Open Silvermaster database connection
            dbEnv agMasterEnv = dbEnv.create(
                agMasterDBName, agMasterUser, agMasterPwd, ldsKey,
                jdbcURL, null, null );
            // If InfoHelper.lookup below finds no entry, info is null, the getUser call throws,
            // and the catch prints the [1.0] message before any change is made.
            agMasterConn = AgConnectionFactory.create( agMasterEnv, false );

            // Cached info.
            // Need JDBC driver to look up info to connect to
            // database.

            // Look up info for target database we want to rename.
            AgInfo info = InfoHelper.lookup( agMasterConn, oldDBName );

            // Open connection to old database
            dbEnv oldDBEnv = dbEnv.create(
                oldDBName, info.getUser(), info.getPassword(),
                info.getLogicalDataSourceKey(), info.getJdbcURL(),
                null, null );
            // This connection reaches the database under its old name, so that name must still
            // resolve through the cached URL and data source key at this point.
            agConn = AgConnectionFactory.create( oldDBEnv, false );

        // Change old database cached info and Silvermaster system resource

            // Change old database info.
            if( !changeDBName( agConn, oldDBName, newDBName ) )
            {
                // Each failure message carries a case and step tag in brackets, so the printed
                // output shows which step stopped the sequence.
                dp("** [1.2] Failed to update new database name.");
                dp("** Database is now in corrupted state. Please contact" );
                dp("** SilverStreamsupport for help.");
                return;
            }
            // Change old database system resource.
            if( !fixRootResource( agConn, oldDBName, newDBName ) )
            {
                dp("** [1.1] Failed to update SilverStream system resource object in " + oldDBName );
                dp("** Database is now in corrupted state. Please contact SilverStream");
                dp("** support for help.");
                return;
            }
            // Change old database cached info in Silvermaster.
            if( !changeDBName( agMasterConn, oldDBName, newDBName ) )
            {
                dp("** [1.3] Failed to update new database name in Silvermaster.");
                dp("** Database is now in corrupted state. Please contact" );
                dp("** SilverStreamsupport for help.");
                return;
            }
            // Change old database system resource in Silvermaster.
            if( !fixDBResource(agMasterConn, oldDBName, newDBName) )
            {
                dp("** [1.3] Failed to update Silvermaster system resource object" );
                dp("** Database is now in corrupted state. Please contact" );
                dp("** SilverStream support for help.");
                return;
            }
        }
        catch( Exception x )
        { dp("** [1.0] Failed to change database name :\n" + x.toString() ); return; }
        finally
        { closeConnection( agConn ); closeConnection( agMasterConn ); }
    }

    // 2. Renaming a normal database that is not in the Silvermaster system
    void changeNotSilverfiedSingleDB( String dbname, String user,
                    String pwd, String jdbcURL, String ldsKey,
                    String newDBName )
    {
        // Renames a database that is not listed in a master catalog. It connects with the
        // command-line credentials and uses dbname as the old name. Only two steps run: the
        // database's own AgInfo entry, then its root resource. A root resource failure prints its
        // message and falls through to the normal close.
        AgConnection agConn = null;

        try
        {
            // Open connection to old database
            dbEnv oldDBEnv = dbEnv.create(
                dbname, user, pwd, ldsKey, jdbcURL, null, null );
            agConn = AgConnectionFactory.create( oldDBEnv, false );

            // Change old database cached info.
            if( changeDBName( agConn, dbname, newDBName ) )
            {
                // Change old database system resource.
                if( !fixRootResource(agConn, dbname, newDBName) )
                {
                    dp("** [2.1] Failed to update SilverStream system resource object in " + dbname );
                    dp("** Database is now in corrupted state. Please contact SilverStream" );
                    dp("** support for help.");
                }
            }
            else
            {
                dp("** [2.2] Failed to update new database name.");
                dp("** Database is now in corrupted state. Please contact" );
                dp("** SilverStreamsupport for help.");
                return;
            }
        }
        catch( Exception x )
        { dp("** [2.0] Failed to change database name :\n" + x.toString() ); return; }
        finally
        { closeConnection( agConn );  }
    }

    // 3. In shadow db setup (SilverStream system & user database separate),
    //    that is known to a Silvermaster system, changing user database name.
    void changeSilverfiedShadowedUserDB( String agMasterDBName, String agMasterUser,
                    String agMasterPwd, String jdbcURL, String ldsKey,
                    String oldUserDBName, String newUserDBName )
    {
        // Renames the user database of a split setup whose system database is listed in the master
        // catalog. The system database is found through the DataDB column in the master and is
        // connected with the master's cached credentials. In the system database, the user entry
        // is renamed, the system entry's DataDB is repointed, and the root identifier is set to
        // the new user name. The same entry rename and DataDB update then run in the master,
        // followed by the master's child resource named after the user database.
        AgConnection agMasterConn = null;
        AgConnection sysConn = null;

        try
        {
            // Open Silvermaster database connection
            dbEnv agMasterEnv = dbEnv.create(
                agMasterDBName, agMasterUser, agMasterPwd, ldsKey,
                jdbcURL, null, null );
            agMasterConn = AgConnectionFactory.create( agMasterEnv, false );

            // Find SilverStream system db for user, from Silvermaster system.
            String sysDBName = getSysDBName( agMasterConn, oldUserDBName );
            // No system entry names this user database in DataDB, and nothing has been changed
            // yet, so the method stops with only a message.
            if( null == sysDBName )
            {
                dp("** [3.1] Failed to change User database name");
                dp("** Could not find SilverStream system entries info for : " + oldUserDBName );
                return;
            }

            // Look up info for target system database we want to change user db name.
            AgInfo info = InfoHelper.lookup( agMasterConn, sysDBName );

            // Open connection to system database
            dbEnv sysDBEnv = dbEnv.create(
                sysDBName, info.getUser(), info.getPassword(),
                info.getLogicalDataSourceKey(), info.getJdbcURL(),
                null, null );
            // If the lookup above finds no entry for sysDBName, building sysDBEnv throws, and the
            // catch reports [3.0] with nothing changed.
            sysConn = AgConnectionFactory.create( sysDBEnv, false );

            // Change old user database cached info, in SS system database.
            if( !changeDBName( sysConn, oldUserDBName, newUserDBName ) )
            {
                dp("** [3.4] Failed to update new user database name.");
                dp("** Database is now in corrupted state. Please contact" );
                dp("** SilverStreamsupport for help.");
                return;
            }
            // Change old database info entry in SS system database, pointing to user db
            // to the new user db name.
            if( !changeSysInfoDataDB(sysConn, sysDBName, newUserDBName) )
            {
                // changeSysInfoDataDB returns false for zero or several matching rows; here that
                // stops the sequence after the user entry was already renamed.
                dp("** [3.2] Failed to update SilverStream system resource object in " + oldUserDBName );
                dp("** Database is now in corrupted state. Please contact SilverStream" );
                dp("** support for help.");
                return;
            }
            // Change old database system resource.
            if( !fixRootResource(sysConn, oldUserDBName, newUserDBName) )
            {
                dp("** [3.3] Failed to update SilverStream system resource object in " + oldUserDBName );
                dp("** Database is now in corrupted state. Please contact SilverStream" );
                dp("** support for help.");
                return;
            }

        // Change old database cached info and Silvermaster system resource

            // Change old user database cached info in Silvermaster.
            if( changeDBName( agMasterConn, oldUserDBName, newUserDBName ) )
            {
                // Change old user database info entry in Silvermaster system database,
                // pointing to user db to the new user db name.
                if( !changeSysInfoDataDB(agMasterConn, sysDBName, newUserDBName) )
                {
                    dp("** [3.5] Failed to update Silvermaster system resource object in " + oldUserDBName );
                    dp("** Database is now in corrupted state. Please contact SilverStream" );
                    dp("** support for help.");
                    return;
                }
                // Change old database system resource in Silvermaster.
                if( !fixDBResource(agMasterConn, oldUserDBName, newUserDBName) )
                {
                    dp("** [3.6] Failed to update Silvermaster system resource object" );
                    dp("** Database is now in corrupted state. Please contact" );
                    dp("** SilverStream support for help.");
                    return;
                }
            }
            else
            {
                dp("** [3.7] Failed to update new user database name in Silvermaster.");
                dp("** Database is now in corrupted state. Please contact" );
                dp("** SilverStreamsupport for help.");
                return;
            }
        }
        catch( Exception x )
        { dp("** [3.0] Failed to change database name :\n" + x.toString() ); return; }
        finally
        { closeConnection( sysConn ); closeConnection( agMasterConn ); }
    }

    // 4. A shadowed database, not in Silvermaster system, changing user database name.
    void changeNotSilverfiedShadowedUserDB( String dbname, String user,
                    String pwd, String jdbcURL, String ldsKey,
                    String oldUserDBName, String newUserDBName )
    {
        // Runs the system database steps of case 3 without a master catalog. dbname is the system
        // database given by -S, reached with the command-line credentials, and it is also the Name
        // whose DataDB is repointed.
        AgConnection sysConn = null;

        try
        {
            // Open connection to system database
            dbEnv sysDBEnv = dbEnv.create(
                dbname, user, pwd, ldsKey, jdbcURL, null, null );
            sysConn = AgConnectionFactory.create( sysDBEnv, false );

            // Change old user database cached info, in SS system database.
            if( changeDBName( sysConn, oldUserDBName, newUserDBName ) )
            {
                // Change old database info entry in SS system database, pointing to user db
                // to the new user db name. An entry not named dbname is reported and skipped.
                changeSysInfoDataDB(sysConn, dbname, newUserDBName);
                // Change old database system resource.
                if( !fixRootResource(sysConn, oldUserDBName, newUserDBName) )
                {
                    dp("** [4.1] Failed to update SilverStream system resource object in " + dbname );
                    dp("** Database is now in corrupted state. Please contact SilverStream" );
                    dp("** support for help.");
                }
            }
            else
            {
                dp("** [4.2] Failed to update new user database name.");
                dp("** Database is now in corrupted state. Please contact" );
                dp("** SilverStreamsupport for help.");
                return;
            }
        }
        catch( Exception x )
        { dp("** [4.0] Failed to change database name :\n" + x.toString() ); return; }
        finally
        { closeConnection( sysConn );  }
    }

    // 5. In shadow db setup (SilverStream system & user database separate),
    //    that is known to a Silvermaster system, changing system database name.
    void changeSilverfiedShadowedSystemDB( String agMasterDBName, String agMasterUser,
                    String agMasterPwd, String jdbcURL, String ldsKey,
                    String oldSysDBName, String newSysDBName )
    {
        // Renames the system database of a split setup listed in the master catalog. The system
        // database is reached under its old name with the master's cached credentials, and its own
        // entry is renamed there first, then the master's entry. No resource rows are touched in
        // this case.
        AgConnection agMasterConn = null;
        AgConnection sysConn = null;

        try
        {
            // Open Silvermaster database connection
            dbEnv agMasterEnv = dbEnv.create(
                agMasterDBName, agMasterUser, agMasterPwd, ldsKey,
                jdbcURL, null, null );
            agMasterConn = AgConnectionFactory.create( agMasterEnv, false );

            // Look up info for target system database we want to change sys db name.
            AgInfo info = InfoHelper.lookup( agMasterConn, oldSysDBName );

            // Open connection to system database
            dbEnv sysDBEnv = dbEnv.create(
                oldSysDBName, info.getUser(), info.getPassword(),
                info.getLogicalDataSourceKey(), info.getJdbcURL(),
                null, null );
            sysConn = AgConnectionFactory.create( sysDBEnv, false );

            // Change old system database cached info and entry.
            if( !changeSysInfoName( sysConn, oldSysDBName, newSysDBName ) )
            {
                dp("** [5] Failed to update SilverStream system resource object in " + oldSysDBName );
                dp("** Database is now in corrupted state. Please contact SilverStream" );
                dp("** support for help.");
                return;
            }

        // Change old System database cached info and Silvermaster system resource

            // Change old system database new name in Silvermaster.
            if( !changeSysInfoName( agMasterConn, oldSysDBName, newSysDBName ) )
            {
                dp("** [5] Failed to update Silvermaster system resource object" );
                dp("** Database is now in corrupted state. Please contact" );
                dp("** SilverStream support for help.");
                return;
            }
        }
        catch( Exception x )
        { dp("** [5] Failed to change database name :\n" + x.toString() ); return; }
        finally { closeConnection( sysConn ); closeConnection( agMasterConn ); }
    }

    // 6. A shadowed database, not in Silvermaster system, changing system database name.
    void changeNotSilverfiedShadowedSystemDB( String dbname, String user,
                    String pwd, String jdbcURL, String ldsKey,
                    String newSysDBName )
    {
        // Renames a system database outside any master catalog by moving only its own AgInfo
        // entry, through a connection built from the command-line values.
        AgConnection sysConn = null;

        try
        {
            // Open connection to System database
            dbEnv sysDBEnv = dbEnv.create(
                dbname, user, pwd, ldsKey, jdbcURL, null, null );
            sysConn = AgConnectionFactory.create( sysDBEnv, false );

            // Change old system database cached info and entry.
            if( !changeSysInfoName( sysConn, dbname, newSysDBName ) )
            {
                dp("** [6] Failed to update SilverStream system resource object in " + dbname );
                dp("** Database is now in corrupted state. Please contact SilverStream" );
                dp("** support for help.");
            }
        }
        catch( Exception x )
        { dp("** [6] Failed to change database name :\n" + x.toString() ); return; }
        finally { closeConnection( sysConn ); }
    }

    /**
     * Built-in account defaults. A properties file overwrites both with its user and password
     * values, which are null when those keys are absent, and the -U and -P switches override
     * either.
     */
    static String g_user           = "dba";
    static String g_passwd         = "sql";
    static String g_propsFile      = null;
    /**
     * Must name an existing file before parseArgs lets the run continue; main passes it to
     * AgDBMSPlatformMgr.initialize.
     */
    static String g_dbPlatformMeta = null;
    static String g_newDBName      = null;

    /**
     * Echoes every parsed setting with the password masked and then exits with code 0, so -x ends
     * the run after validation and before any database is opened.
     */
    static void printSettings()
    {
        dp("");
        dp("===================================================================");
        dp("== verbose\t\t\t: " + g_verbose );
        dp("== Case\t\t\t\t: " + g_case );
        dp("== sys dbname\t\t\t: " + g_sysdbname );
        dp("== dbname\t\t\t: " + g_dbname );
        dp("== new dbname\t\t\t: " + g_newDBName );
        dp("== jdbc URL\t\t\t: " + g_jdbcURL );
        dp("== Logical Data Source Key\t: " + g_ldsKey );
        dp("== user\t\t\t\t: " + g_user );
        dp("== passwd\t\t\t: ******" );
        dp("== props File\t\t\t: " + g_propsFile );
        dp("== DB Platform AgMetaData file\t: " + g_dbPlatformMeta );
        dp("===================================================================");
        dp("");
        System.exit(0); // ----------- EXIT
    }


    /**
     * Help text only. The case numbers are printed from the k constants so the text follows them,
     * and errorExit prints this after each validation message.
     */
    static void usage( )
    {
        dp("");
        dp("===================================================================");
        dp("= Change a SilverStream V2.x Database name.");
        dp("=");
        dp("=    There are 6 cases when renaming a SilverStream database:");
        dp("=");
        dp("=    1. Renaming a normal database (both SilverStream and user");
        dp("=       data in same db) that is known to a Silvermaster catalog");
        dp("=    2. Renaming a normal database that is not in a Silvermaster");
        dp("=       catalog");
        dp("=    3. In a shadowed database (SilverStream and user data");
        dp("=       are kept in separate databases) that is known to a");
        dp("=       Silvermaster catalog, renaming the user database.");
        dp("=    4. In a shadowed database that is not in a Silvermaster");
        dp("=       catalog, renaming the user database.");
        dp("=    5. In a shadowed database that is known to a Silvermaster");
        dp("=       catalog, renaming the SilverStream system database.");
        dp("=    6. In a shadowed database that is not in a Silvermaster");
        dp("=       catalog. renaming the SilverStream system database.");
        dp("=");
        dp("=    Use the following paramaters based on the 6 cases:");
        dp("=");
        dp("=    Case 1:");
        dp("=      -C " + kSilverfiedSingleDB + " -S <Silvermaster> -U <Silvermaster user> -P <Silvermaster pwd>");
        dp("=         -d <old dbname> -n <new dbname>" );
        dp("=");
        dp("=    Case 2:");
        dp("=      -C " + kNotSilverfiedSingleDB + " -d <target database> -U <user> -P <pwd> -n <new dbname>" );
        dp("=");
        dp("=      *Use this form if you are renaming the Silvermaster catalog db.");
        dp("=");
        dp("=    Case 3:");
        dp("=      -C " + kSilverfiedShadowedUserDB + " -S <Silvermaster> -U <Silvermaster user> -P <Silvermaster pwd>");
        dp("=         -d <old user dbname> -n <new user dbname>" );
        dp("=");
        dp("=    Case 4:");
        dp("=      -C " + kNotSilverfiedShadowedUserDB + " -S <SilverStream system dbname> -U <user> -P <pwd>");
        dp("=         -d <old user dbname> -n <new user dbname>" );
        dp("=");
        dp("=    Case 5:");
        dp("=      -C " + kSilverfiedShadowedSystemDB + " -S <Silvermaster> -U <Silvermaster user> -P <Silvermaster pwd>");
        dp("=         -d <old system dbname> -n <new system dbname>" );
        dp("=");
        dp("=    Case 6:");
        dp("=      -C " + kNotSilverfiedShadowedSystemDB + " -d <SilverStream system dbname> -U <user> -P <pwd>");
        dp("=         -n <new system dbname>" );
        dp("=");
        dp("=    IMPORTANT NOTE! In a 'shadowed' database setup, you cannot");
        dp("=                    rename the shadow db and the user db at the");
        dp("=                    same time.");
        dp("=");
        dp("=    IMPORTANT NOTE! Must keep old target Database DSN until after rename");
        dp("===================================================================");
        dp("Usage :");
        dp("\t-?                    - Print this help message");
        dp("\t-v                    - verbose");
        dp("\t-x                    - print settings and exit");
        dp("\t-C <Case #>           - Setup Case 1-6");
        dp("\t-S <db name>          - Silvermaster or SilverStream system dbname");
        dp("\t-d <db name>          - (original) database name");
        dp("\t-n <new dbname>       - new database name");
        dp("\t-L <jdbc db URL>      - JDBC Driver Specific URL, null assumes bridge");
        dp("\t-J <LDS Key>          - Logical Data Source Key - used to look up JDBC Driver");
        dp("\t-U <user>             - User account");
        dp("\t-P <password>         - Password for user account");
        dp("\t-D <db platforms>     - database platform meta file");
        dp("\t-p <props file>       - property file");
        dp("===================================================================");
        dp("");
    }

    /**
     * parse args from properties file.
     */
    static void parsePropsFile( String file )
    {
        // Reads the keys case, sysdbname, dbname, jdbc.url, jdbc.LDSKey, dbprofile, verbose,
        // newdbname, user and password. Every key is assigned whether present or not, so a file
        // replaces all these fields; for example, a file without user sets g_user to null. Any
        // failure, including a non-numeric case, prints the file name and exits with code 200.
        try
        {
            FileInputStream fin = new FileInputStream( file );
            Properties props    = new Properties();
            try { props.load( fin ); }
            finally { fin.close(); }

            String s;
            Boolean bool;

            s = props.getProperty( "case", "0" );
            g_case = Integer.parseInt( s );

            g_sysdbname = props.getProperty( "sysdbname", "Silvermaster" );
            g_dbname = props.getProperty( "dbname", null );

            g_jdbcURL = props.getProperty("jdbc.url");

            // Unlike the command line, the file supplies a default data source key when
            // jdbc.LDSKey is absent.
            g_ldsKey = props.getProperty("jdbc.LDSKey", "com.ms.jdbc.odbc.JdbcOdbcDriver");

            g_dbPlatformMeta = props.getProperty( "dbprofile", null );

            // Boolean.valueOf yields true only for the text true in any letter case; every other
            // value, including the default FALSE, gives false.
            s = props.getProperty( "verbose", "FALSE" );
            bool = Boolean.valueOf( s ); g_verbose = bool.booleanValue();

            g_newDBName = props.getProperty( "newdbname", null );

            g_user = props.getProperty( "user", null );
            g_passwd = props.getProperty( "password", null );
        }
        catch( Exception x )
        {
            dp("** exception while processing property file : " + file );
            dp( "** " + x.toString() );
            System.exit(200);
        }
    }

    /**
     * Prints the message and the help text, then exits with errno. Validation uses codes 100 to
     * 110 through here; the missing-key check exits with 111 directly.
     */
    static void errorExit( int errno, String msg )
    {
        dp( msg );
        usage();
        System.exit( errno );
    }

    /**
     * Parse command line arguments.
     */
    static void parseArgs( String[] args )
    {
        // Fills the static g_ fields, reading the properties file first and then each switch, so a
        // switch given alongside -p overrides the file's value. Validation afterwards exits
        // through errorExit on the first problem, fills in a default JDBC URL, and may stop the
        // run through printSettings.
        String str;

        // The first string lists the switches tested with hasSwitch; the second lists those whose
        // values are read with getSwitchString.
        AgoCmdLine cmdline = AgoCmdLine.getCmdLine( args, "?vx", "CSdnLJUPDp" );

        if( cmdline.hasSwitch('?') )
        {   usage(); System.exit(0); }

        // ---- parse props file
        if( null != (str=cmdline.getSwitchString('p')) )
        {
            g_propsFile = str;
            parsePropsFile( g_propsFile );
            dp( "-p=" + str );
        }

        if( cmdline.hasSwitch('v') )
        {   g_verbose = true; dp("-v=verbose"); }

        if( cmdline.hasSwitch('x') )
        {   g_printSettings = true; dp("-x=print settings and exit"); }

        if( null != (str=cmdline.getSwitchString('C')) )
        {
            int Case = 0;
            // A non-numeric value exits with 100; a numeric one outside 1 to 6 is rejected later
            // with 101.
            try { Case = Integer.parseInt( str ); }
            catch( NumberFormatException x )
            {   errorExit( 100, "** Bad Case Number : " + x ); }
            g_case = Case;
            dp( "-C=" + str );
        }

        // ---- SS system db or Silvermaster db
        if( null != (str=cmdline.getSwitchString('S')) )
        {
            g_sysdbname = str;
            dp( "-S=" + str );
        }

        // ---- orig database
        if( null != (str=cmdline.getSwitchString('d')) )
        {
            g_dbname = str;
            dp( "-d=" + str );
        }

        // ---- new dbname
        if( null != (str=cmdline.getSwitchString('n')) )
        {
            g_newDBName = str;
            dp( "-n=" + str );
        }

        // ---- Driver specific JDBC url
        if( null != (str=cmdline.getSwitchString('L')) )
        {
            g_jdbcURL = str;
            dp( "-L=" + str );
        }

        // ---- Logical Data Source Key
        if( null != (str=cmdline.getSwitchString('J')) )
        {
            g_ldsKey = str;
            dp( "-J=" + str );
        }

        // ---- username
        if( null != (str=cmdline.getSwitchString('U')) )
        {
            g_user = str;
            dp( "-U=" + str );
        }

        // ---- password
        if( null != (str=cmdline.getSwitchString('P')) )
        {
            g_passwd = str;
            dp( "-P=******" );
        }

        // ---- database platform meta file
        if( null != (str=cmdline.getSwitchString('D')) )
        {
            g_dbPlatformMeta = str;
            dp( "-D=" + str );
        }

    // Validate Command Line / props file Options

        // Supported Cases
        if( g_case < 1 || g_case > 6 )
            errorExit( 101, "** Unsupported Case Number : " + g_case );

        // g_user starts non-null, so this check can fail only after a properties file without a
        // user key nulled it and no -U followed.
        if( null == g_user )
            errorExit( 102, "** Must Specify User account!" );

        if( null == g_passwd )
            errorExit( 103, "** Must Specify Password for User account!" );

        if( null == g_dbPlatformMeta )
            errorExit( 104, "** Must Specify Database Platform AgMetaData file!" );
        else
        {
            // Only existence is checked here; the contents are read by
            // AgDBMSPlatformMgr.initialize in main.
            File file = new File( g_dbPlatformMeta );
            if( !file.exists() )
            { errorExit( 105, "** Platform AgMetaData file does not exist!" ); }
        }

        // Cases that connect first to the catalog or system database named by g_sysdbname need it
        // plus the old and new names; cases 2 and 6 connect directly to g_dbname.
        switch( g_case )
        {
            case kSilverfiedSingleDB:
            case kSilverfiedShadowedUserDB:
            case kNotSilverfiedShadowedUserDB:
            case kSilverfiedShadowedSystemDB:
                if( null == g_sysdbname )
                { errorExit( 106, "** Must Specify Silvermaster Database Name!" ); }
                if( null == g_dbname )
                { errorExit( 107, "** Must Specify Old Database Name!" ); }
                if( null == g_newDBName )
                { errorExit( 108, "** Must Specify New Database Name!" ); }
                if( null == g_jdbcURL )
                {
                    // Example: -C 3 -S Master with no -L gives jdbc:sssw:odbc:Master, the URL of
                    // the first database that case connects to.
                    g_jdbcURL = "jdbc:sssw:odbc:"+g_sysdbname;
                    if( g_verbose )
                        dp("-- No JDBC URL specified, assuming SilverStream JDBC Bridge URL format : " + g_jdbcURL );
                }
                break;
            case kNotSilverfiedSingleDB:
            case kNotSilverfiedShadowedSystemDB:
                if( null == g_dbname )
                { errorExit( 109, "** Must Specify Target Database Name!" ); }
                if( null == g_newDBName )
                { errorExit( 110, "** Must Specify New Database Name!" ); }
                if( null == g_jdbcURL )
                {
                    // Cases 2 and 6 connect to g_dbname itself, so the default URL is built from
                    // it.
                    g_jdbcURL = "jdbc:sssw:odbc:"+g_dbname;
                    if( g_verbose )
                        dp("-- No JDBC URL specified, assuming SilverStream JDBC Bridge URL format : " + g_jdbcURL );
                }
                break;
       // Values outside 1 to 6 already exited above, so this branch is not reached.
       default:
       }
       // Without a properties file, g_ldsKey is set only by -J, so a command line lacking -J exits
       // here with 111.
       if( null == g_ldsKey )
       {
            dp("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
            usage();
            System.exit(111);
       }

       // Settings are printed after all defaults are filled in, so -x shows the URL that would be
       // used.
       if( g_printSettings )
           printSettings();
       dp("");
    }

    /**
     * Main entry point.
     */
    public static void main( String[] args )
    {
        // parseArgs either exits or leaves the g_ fields validated for the chosen case.
        parseArgs( args );

        // init platform table
        AgDBMSPlatformMgr.initialize( g_dbPlatformMeta );

        // A registry failure exits with 200, the same code as an unreadable properties file.
        try { DBRegistry.initialize(); }
        catch( Exception x )
        {
            dp("SilverStream Registry initialization failed : " + x.toString() );
            System.exit(200);
        }

        try
        {
            // rename cached info and system objects
            AgChangeDBName change = new AgChangeDBName( g_verbose );

            // Case 4 passes g_sysdbname as the database to connect to, and cases 2 and 6 pass
            // g_dbname; cases 1, 3 and 5 pass g_sysdbname as the master catalog.
            switch( g_case )
            {
                case kSilverfiedSingleDB:
                        change.changeSilverfiedSingleDB(
                            g_sysdbname, g_user, g_passwd, g_jdbcURL, g_ldsKey,
                            g_dbname, g_newDBName
                        ); break;

                case kNotSilverfiedSingleDB:
                        change.changeNotSilverfiedSingleDB(
                            g_dbname, g_user, g_passwd, g_jdbcURL, g_ldsKey,
                            g_newDBName
                        ); break;

                case kSilverfiedShadowedUserDB:
                    // Logged onto a database with a Silvermaster system.
                    // ---- changing User Database name in shadow database
                        change.changeSilverfiedShadowedUserDB(
                            g_sysdbname, g_user, g_passwd, g_jdbcURL, g_ldsKey,
                            g_dbname, g_newDBName
                        ); break;

                case kNotSilverfiedShadowedUserDB:
                        // Logged onto the system/shadow database, not the Silvermaster
                        // system database.
                        change.changeNotSilverfiedShadowedUserDB(
                            g_sysdbname, g_user, g_passwd, g_jdbcURL, g_ldsKey,
                            g_dbname, g_newDBName
                        ); break;

                case kSilverfiedShadowedSystemDB:
                        change.changeSilverfiedShadowedSystemDB(
                            g_sysdbname, g_user, g_passwd, g_jdbcURL, g_ldsKey,
                            g_dbname, g_newDBName
                        ); break;

                case kNotSilverfiedShadowedSystemDB:
                        // Not in the Silvermaster system.
                        change.changeNotSilverfiedShadowedSystemDB(
                            g_dbname, g_user, g_passwd, g_jdbcURL, g_ldsKey,
                            g_newDBName
                        ); break;

                default:
        }
    }
    catch( Exception x )
    {
        // Each case method catches Exception itself, so this handler only reports exceptions that
        // escape those handlers or arise while building the instance.
        dp("** Database Rename Failed : Please Contact SilverStream Support");
        dp( "** Exception : " + x.toString() );
        x.printStackTrace();
    }
}
}
