package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Stores, retrieves and deletes named objects in the AgObjects table
 * (columns OBJ_Name and OBJ_Store).
 */

public class ObjectHelper extends TableHelper {

    public static final String  s_AGOBJECTS_TABLE = "AgObjects";

    // Column definitions
    public static final String  s_ColObjName      = "OBJ_Name";
    public static final String  s_ColObjStore     = "OBJ_Store";


    private String m_objName;
    private ByteBufferInputStream  m_objStore;

    // Define default sql statements
    private static final String  s_QUERY_OBJECT_EXIST = "SELECT " + s_ColObjName + " FROM AgObjects WHERE OBJ_Name=?";
    private static final String  s_INSERT_OBJECT      = "INSERT INTO AgObjects (OBJ_Name, OBJ_Store) VALUES (?,?)";
    private static final String  s_UPDATE_OBJECT      = "UPDATE AgObjects SET OBJ_Store=? WHERE OBJ_Name=?";
    private static final String  s_DELETE_OBJECT      = "DELETE FROM AgObjects WHERE OBJ_Name=?";
    private static final String  s_SELECT_OBJECT      = "SELECT OBJ_Store FROM AgObjects WHERE OBJ_Name=?";

    public String getHelperName() {
        return this.getClass().getName();
    }

    /**
     * A null stream leaves m_objStore null, which save then stores as SQL NULL. A
     * ByteBufferInputStream gets a new stream over the same buffer. Any other stream is wrapped in
     * a ByteBufferOutputStream and exposed again as a ByteBufferInputStream.
     */
    public ObjectHelper(String ID, InputStream in)
       throws IOException
    {
        m_objName = ID;

        if ( null != in ) {
            if ( in instanceof ByteBufferInputStream ) {
                m_objStore = (ByteBufferInputStream)in;
                // Share the buffer but use a new stream so the caller's read position is left alone.
                m_objStore = new ByteBufferInputStream( m_objStore.getBuffer() );
            }
            else {
                ByteBufferOutputStream bout = new ByteBufferOutputStream(in);
                m_objStore = new ByteBufferInputStream(bout);
            }
        }
    }

    /**
     * The stored object, or null when it was stored as SQL NULL.
     */
    public InputStream getInputStream() {
        return m_objStore;
    }

    /**
     * Updates the row when the name already exists and inserts it otherwise. The existence check
     * and the write are two separate statements.
     */
    public boolean save (AgConnection dbConn)
       throws SQLException,IOException {
    
        InputStream store = ( null != m_objStore ) ? new ByteBufferInputStream( m_objStore.getBuffer() ) : null;
        if ( checkObjectExist(dbConn, m_objName) )
            return updateObject(dbConn, m_objName, store);
        
        return insertObject(dbConn, m_objName, store);
    }

    public static boolean checkObjectExist( AgConnection dbConn,
                                            String ID ) throws SQLException {

		PreparedStatement  dbStmt = null;
		ResultSet           rs = null;
		
		try {
    		dbStmt = dbConn.prepareStatement( s_QUERY_OBJECT_EXIST );
            dbStmt.setString( 1, ID );
    		rs = dbStmt.executeQuery();
    		// True when at least one row has this name. The row's contents are never read.
    		return rs.next();
        }
        finally {
		    if ( null != rs )
		        rs.close();
		    if ( null != dbStmt )
		        dbStmt.close();
		}
    }

    /**
     * Calling method is responsible for making sure ID doesn't already exist.
     * @param dbConn connection to the database containing the object
     * @param ID
     * @param in
     * @return if true then successful insert else returns false indicating if failure.
     * @throws SQLException anything else goes wrong.
     * @throws IOException
     */
    public static boolean insertObject(AgConnection dbConn,
                                            String ID,
                                            InputStream in)
            throws SQLException,IOException {

        PreparedStatement dbstmt = null;

        try {
            dbstmt = dbConn.prepareStatement( s_INSERT_OBJECT);
            dbstmt.setString(1, ID);        // OBJ_Name

            if ( null != in )
            {
                // The length bound is in.available(), so the stream must report all of its
                // remaining content there. Anything beyond that length is not sent.
                dbstmt.setAsciiStream(2, in, in.available());  // OBJ_Store
            }
            else
                dbstmt.setNull(2, Types.LONGVARCHAR);

            int rc = dbstmt.executeUpdate();

            // The outcome depends on checkInsertRowCount applied to the number of rows affected.
            return dbConn.checkInsertRowCount(rc);
        }
        finally {
            if ( null != dbstmt )
                dbstmt.close();
        }
    }

    /**
     * Calling method is responsible for making sure ID to update exists already.
     * @param dbConn connection to the database containing the object
     * @param ID
     * @param in
     * @return if true then successful update else returns false indicating if failure.
     * @throws SQLException anything else goes wrong.
     * @throws IOException
     */
    public static boolean updateObject(AgConnection dbConn,
                                            String ID,
                                            InputStream in)
            throws SQLException,IOException {

        PreparedStatement dbstmt = null;

        try {
            dbstmt = dbConn.prepareStatement( s_UPDATE_OBJECT);

            if ( null != in ) {
                // The length bound is in.available(), so the stream must report all of its
                // remaining content there.
                dbstmt.setAsciiStream(1, in, in.available());  // OBJ_Store
            }
            else {
                dbstmt.setNull(1, Types.LONGVARCHAR);
            }

            // ID is parameter 2 because the SET clause comes before the WHERE clause in
            // s_UPDATE_OBJECT.
            dbstmt.setString(2, ID);        // OBJ_Name
            int rc = dbstmt.executeUpdate();

            return dbConn.checkUpdateRowCount(rc);
        }
        finally {
            if ( null != dbstmt )
                dbstmt.close();
        }
    }

    /**
     * Requesting to delete an ID that does not exist is allowed;
     * nothing will be deleted.
     * @param dbConn connection to the database containing the object
     * @param ID
     * @return if true then object deleted, otherwise it doesn't exist.
     * @throws SQLException anything else goes wrong.
     * @throws IOException
     */
    public static boolean deleteObject(AgConnection dbConn,
                                       String ID)
            throws SQLException,IOException {

        PreparedStatement dbstmt = null;

        try {
            dbstmt = dbConn.prepareStatement( s_DELETE_OBJECT );
            dbstmt.setString(1, ID);
            int rc = dbstmt.executeUpdate();

            // A name with no row gives an rc of 0, and checkDeleteRowCount decides the result.
            return dbConn.checkDeleteRowCount(rc);
        }
        finally {
            if ( null != dbstmt )
                dbstmt.close();
        }
    }

    /**
     * @param dbConn connection to the database containing the object
     * @param ID
     * @return helper holding the object data or null if ID does not exist in repository.
     * @throws SQLException anything else goes wrong.
     * @throws IOException
     */
    public static ObjectHelper getObject (AgConnection dbConn, String ID)
        throws SQLException,IOException {

        ObjectHelper     oh     = null;
        PreparedStatement dbstmt = null;
        ResultSet          rs    = null;

        try {
            dbstmt = dbConn.prepareStatement( s_SELECT_OBJECT );
            dbstmt.setString(1, ID);
            rs = dbstmt.executeQuery();

            // If there is any row returned then get the object stream
            if (rs.next()) {
                // The helper is built while the result set is still open, before finally closes
                // it. An SQL NULL column gives a null stream and so a helper with no store.
                InputStream in = rs.getAsciiStream(1); // OBJ_Store
                oh = new ObjectHelper(ID, in);
            }
        }
        finally {
            if ( null != rs )
                rs.close();
            if ( null != dbstmt )
                dbstmt.close();
        }
        // Stays null when no row has this name.
        return oh;
    }
}
