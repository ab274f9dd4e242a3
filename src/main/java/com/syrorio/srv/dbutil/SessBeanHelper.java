package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/** OAG backend session bean object
	This helper class Handles DB interaction for AgSessBeans objects
*/
public class SessBeanHelper extends TableHelper
{
	/**
	 * Each row is keyed by ID. MODTIME is what deleteOldObjects uses to expire rows in bulk.
	 */
	public static final String s_AGSESSBEANS_TABLE = "AGSESSBEANS";

	public static final String s_ColKey = "ID";
	public static final String s_ColMod = "MODTIME";
	public static final String s_ColValue = "VALUE";

	/* data */
	private String m_key;
	private Timestamp m_modtime;
	private ByteBufferInputStream m_value;



	/** The various SQL statements used to interact with the database */
	private static final String s_QUERY_OBJECT_EXIST =
		"SELECT "+s_ColKey+" FROM "+s_AGSESSBEANS_TABLE+" WHERE "+s_ColKey+"=?";

	private static final String s_INSERT_OBJECT =
		"INSERT INTO "+s_AGSESSBEANS_TABLE+" ("+s_ColKey+", "+s_ColMod+", "+s_ColValue+") VALUES (?,?,?)";

	private static final String s_UPDATE_OBJECT =
		"UPDATE "+s_AGSESSBEANS_TABLE+" SET "+s_ColMod+"=?, "+s_ColValue+"=? WHERE "+s_ColKey+"=?";

	private static final String s_DELETE_OBJECT =
		"DELETE FROM "+s_AGSESSBEANS_TABLE+" WHERE "+s_ColKey+"=?";

	private static final String s_SELECT_OBJECT =
		"SELECT "+s_ColMod+", "+s_ColValue+" FROM "+s_AGSESSBEANS_TABLE+" WHERE "+s_ColKey+"=?";

	private static final String s_DELETE_OLDER_THAN =
		"DELETE FROM "+s_AGSESSBEANS_TABLE+" WHERE "+s_ColMod+" < ?";



	public SessBeanHelper(String ID, InputStream in)
		throws IOException
	{
		// When no modification time is given, the current clock time is used.
		this(ID, new Timestamp(System.currentTimeMillis()), in);
	}

	public SessBeanHelper(String ID, Timestamp modtime, InputStream in)
		throws IOException
	{
		m_key = ID;
		m_modtime = modtime;
		// A null stream leaves m_value null. getValue then returns null, and save stores SQL NULL
		// in VALUE.
		if (null != in) {
			if (in instanceof ByteBufferInputStream) {
	            /* Buffer is already held by a ByteBufferInputStream,
				no need to copy to another ByteBufferOutputStream */
	       	    m_value = new ByteBufferInputStream(((ByteBufferInputStream)in).getBuffer());
			} else {
				// Any other stream has its bytes copied into a new buffer, so the helper keeps no
				// tie to the caller's stream.
				ByteBufferOutputStream bout = new ByteBufferOutputStream(in);
				m_value = new ByteBufferInputStream(bout);
			}
		}
	}

	/* implement abstract methods */
	public String getHelperName() { return getClass().getName(); }

	/* get functions */
	public Timestamp getModtime() { return m_modtime; }
	public InputStream getValue() { return (InputStream)m_value; }


	/** Stores this object to DB by checking for an existing row with the same Key and 
	    either inserting or updating they entry.
	    @return true if an entry was insert/updated 
	*/
	public boolean save(AgConnection dbConn)
		throws SQLException, IOException
	{
		// save never writes m_modtime. Both insert and update stamp MODTIME with the current time
		// instead.
		InputStream value = (null != m_value) ? new ByteBufferInputStream(m_value.getBuffer()) : null;
		if (checkObjectExist(dbConn, m_key)) {
			return updateObject(dbConn, m_key, value);
		}
		else {
			return insertObject(dbConn, m_key, value);
		}
	}


	/**
	 * Checks whether an entry with the given ID exists
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @return true if a row with the ID exists
	 */
	public static boolean checkObjectExist(AgConnection dbConn, String ID)
		throws SQLException
	{
		boolean rc;
		PreparedStatement dbStmt = null;
		ResultSet rs = null;
		try {
			dbStmt = dbConn.prepareStatement(s_QUERY_OBJECT_EXIST);
			dbStmt.setString(1, ID);
			rs = dbStmt.executeQuery();
			// Only whether a matching row exists matters; its content is not read.
			rc = rs.next();
		}
		finally {
			if (rs != null) {
				rs.close();
			} //If ResultSet.close()
			if (dbStmt != null) {
				dbStmt.close();
			} //If Statement.close()
		}
		return rc;
	}


	/**
	 * inserts a new Object into ObjectTable
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @param in              the value to store
	 * @return true   method ran ok
	 */
	public static boolean insertObject(AgConnection dbConn, String ID, InputStream in)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;

		try {
			/* update database with Object */
			dbstmt = dbConn.prepareStatement(s_INSERT_OBJECT);
			dbstmt.setString(1, ID);
			// The stored MODTIME is always the time of this call, not a value carried by the
			// caller.
			dbstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			if (null != in) {
				// The length given to the driver is whatever available() reports now, so the
				// stream must report its full remaining size.
				dbstmt.setBinaryStream(3, in, in.available());
			}
			else {
				dbstmt.setNull(3, java.sql.Types.LONGVARBINARY);
			}
			int rc = dbstmt.executeUpdate();
			// Success is decided by the connection's row-count check on rc.
			return dbConn.checkInsertRowCount(rc);
		}
		finally {
			if (null != dbstmt) {
				dbstmt.close();
			}
		}
	}


	/**
	 * updates the fields of this object to ObjectTable,
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @param in              the value to store
	 * @return true	method ran ok
	 */
	public static boolean updateObject(AgConnection dbConn, String ID, InputStream in)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;

		try {
			/* update database with Object */
			dbstmt = dbConn.prepareStatement(s_UPDATE_OBJECT);
			dbstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			if (null != in) {
				dbstmt.setBinaryStream(2, in, in.available());
			}
			else {
				dbstmt.setNull(2, java.sql.Types.LONGVARBINARY);
			}
			// The ID is the third placeholder because the SET columns come before the WHERE
			// clause.
			dbstmt.setString(3, ID);
			int rc = dbstmt.executeUpdate();
			return dbConn.checkUpdateRowCount(rc);
		}
		finally {
			if (null != dbstmt) {
				dbstmt.close();
			}
		}
	}


	/**
	 * Deletes object table entry by ID.
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @return true   method ran ok
	 */
	public static boolean deleteObject(AgConnection dbConn, String ID)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;

		try {
			/* delete the object from the database */
			dbstmt = dbConn.prepareStatement(s_DELETE_OBJECT);
			dbstmt.setString(1, ID);
			int rc = dbstmt.executeUpdate();
			return dbConn.checkDeleteRowCount(rc);
		}
		finally {
			if (null != dbstmt) {
				dbstmt.close();
			}
		}
	}

	/**
	 * Gets the SessBeanHelper object from the DB
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @return The SessBeanHelper object, or null if none exists
	 */
	public static SessBeanHelper getSessBeanHelper(AgConnection dbConn, String ID)
		throws SQLException, IOException
	{
		SessBeanHelper oh = null;
		PreparedStatement dbstmt = null;
		ResultSet rs = null;

		try {
			/* recover the object from the database */
			dbstmt = dbConn.prepareStatement(s_SELECT_OBJECT);
			dbstmt.setString(1, ID);
			rs = dbstmt.executeQuery();

			if (rs.next()) {
				Timestamp modtime = rs.getTimestamp(1);
				InputStream in = rs.getBinaryStream(2);
				// The constructor buffers the blob stream here, before the finally block closes
				// the result set and invalidates that stream.
				oh = new SessBeanHelper(ID, modtime, in);
			}
		}
		finally {
			if (rs != null) {
				rs.close();
			} 
			if (null != dbstmt) {
				dbstmt.close();
			} 
		}
		// This is null when no row matches the ID.
		return oh;
	}


	/**
	 * Delete all all entries that are older than a given timestamp
	 *
	 * @param dbConn database connection
	 * @param ts the cutoff timestamp
	 * @return The number of deleted entries
	 */
	public static int deleteOldObjects(AgConnection dbConn, Timestamp ts)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		ResultSet rs = null;
		int res = 0;

		try {
			/* delete the old entries from the database */
			dbstmt = dbConn.prepareStatement(s_DELETE_OLDER_THAN);
			dbstmt.setTimestamp(1, ts);
			// Rows whose MODTIME equals ts are kept, because the comparison is strict less-than.
			res = dbstmt.executeUpdate();
		}
		finally {
			if (null != dbstmt) {
				dbstmt.close();
			}
		}
		return res;
	}

}
