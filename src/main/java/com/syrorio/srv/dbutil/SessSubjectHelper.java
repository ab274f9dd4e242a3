package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.shr.util.AgCrypto;
import com.syrorio.shr.util.AgCryptoException;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.security.auth.Subject;

/** OAG backend session JAAS Subject object
	This helper class Handles DB interaction for AgSessSubject objects
*/
public class SessSubjectHelper extends TableHelper
{
	/**
	 * Subjects are stored serialized and encrypted in VALUE. This table has no modification-time
	 * column.
	 */
	public static final String s_AGSESSSUBJECT_TABLE = "AGSESSSUBJECT";

	public static final String s_ColKey = "ID";
	public static final String s_ColValue = "VALUE";


	/* data */
	private String m_key;
	private Subject m_value;



	/** The various SQL statements used to interact with the database */
	private static final String s_QUERY_OBJECT_EXIST =
		"SELECT "+s_ColKey+" FROM "+s_AGSESSSUBJECT_TABLE+" WHERE "+s_ColKey+"=?";

	private static final String s_INSERT_OBJECT =
		"INSERT INTO "+s_AGSESSSUBJECT_TABLE+" ("+s_ColKey+", "+s_ColValue+") VALUES (?,?)";

	private static final String s_UPDATE_OBJECT =
		"UPDATE "+s_AGSESSSUBJECT_TABLE+" SET "+s_ColValue+"=? WHERE "+s_ColKey+"=?";

	private static final String s_DELETE_OBJECT =
		"DELETE FROM "+s_AGSESSSUBJECT_TABLE+" WHERE "+s_ColKey+"=?";

	private static final String s_SELECT_OBJECT =
		"SELECT "+s_ColValue+" FROM "+s_AGSESSSUBJECT_TABLE+" WHERE "+s_ColKey+"=?";



	public SessSubjectHelper(String ID, Subject value)
	{
		m_key = ID;
		m_value = value;
	}

	/* implement abstract methods */
	public String getHelperName() { return getClass().getName(); }

	/* get functions */
	public Subject getSubject() { return m_value; }
	public String getSessionId() { return m_key; }


	/** Stores this object to DB by checking for an existing row with the same Key and 
	    either inserting or updating they entry.
	    @return true if an entry was insert/updated 
	*/
	public boolean save(AgConnection dbConn)
		throws SQLException, IOException
	{
		// save always re-serializes and re-encrypts the current Subject, even when only the row's
		// existence changed.
		if (checkObjectExist(dbConn, m_key)) {
			return updateObject(dbConn, m_key, m_value);
		}
		else {
			return insertObject(dbConn, m_key, m_value);
		}
	}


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
	 * Stores a subject to AGSESSSUBJECT
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @param value           the subject to store
	 * @return true   method ran ok
	 */
	public static boolean insertObject(AgConnection dbConn, String ID, Subject value)
		throws SQLException, IOException
	{
		// A null Subject still goes through serialization and encryption, so this overload never
		// passes a null stream on.
		InputStream in = encodeSubject(value);
		return insertObject(dbConn, ID, in);
	}

	/**
	 * Stores an encoded subject to AGSESSSUBJECT
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @param in              the encoded subject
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
			if (null != in) {
				// For the ByteArrayInputStream built by encodeSubject, available() is the exact
				// encrypted length.
				dbstmt.setBinaryStream(2, in, in.available());
			}
			else {
				dbstmt.setNull(2, java.sql.Types.LONGVARBINARY);
			}
			int rc = dbstmt.executeUpdate();
			return dbConn.checkInsertRowCount(rc);
		}
		finally {
			if (null != dbstmt) {
				dbstmt.close();
			}
		}
	}

	/**
	 * Updates an existing subject in AGSESSSUBJECT
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @param value           the subject to store
	 * @return true	method ran ok
	 */
	public static boolean updateObject(AgConnection dbConn, String ID, Subject value)
		throws SQLException, IOException
	{
		InputStream in = encodeSubject(value);
		return updateObject(dbConn, ID, in);
	}

	/**
	 * Updates an existing subject in AGSESSSUBJECT
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @param in              the encoded subject
	 * @return true	method ran ok
	 */
	public static boolean updateObject(AgConnection dbConn, String ID, InputStream in)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;

		try {
			/* update database with Object */
			dbstmt = dbConn.prepareStatement(s_UPDATE_OBJECT);
			if (null != in) {
				dbstmt.setBinaryStream(1, in, in.available());
			}
			else {
				dbstmt.setNull(1, java.sql.Types.LONGVARBINARY);
			}
			// The ID is the second placeholder because SET comes before WHERE.
			dbstmt.setString(2, ID);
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
	 * Gets the SessSubjectHelper object from the DB
	 *
	 * @param dbConn          database connection
	 * @param ID          session id
	 * @return The SessSubjectHelper object, or null if none exists
	 */
	public static SessSubjectHelper getSessSubjectHelper(AgConnection dbConn, String ID)
		throws SQLException, IOException
	{
		SessSubjectHelper oh = null;
		PreparedStatement dbstmt = null;
		ResultSet rs = null;

		try {
			/* recover the object from the database */
			dbstmt = dbConn.prepareStatement(s_SELECT_OBJECT);
			dbstmt.setString(1, ID);
			rs = dbstmt.executeQuery();

			if (rs.next()) {
				InputStream in = rs.getBinaryStream(1);
				// Decoding must finish here, while the result set is open, because the binary
				// stream is invalid once it is closed.
				Subject subj = decodeSubject(in);
				oh = new SessSubjectHelper(ID, subj);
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
		return oh;
	}


	private static InputStream encodeSubject(Subject subj)
		throws IOException
	{
		try {
			// serialize the subject
			ByteBufferOutputStream bout = new ByteBufferOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bout);
			oos.writeObject(subj);
			// The flush pushes buffered serialization data into bout; without it, toByteArray
			// could miss trailing bytes.
			oos.flush();
			byte[] buf = bout.getBuffer().toByteArray();

			// encrypt the data
			buf = AgCrypto.RegEncrypt(buf);
			return new ByteArrayInputStream(buf);
		} catch (AgCryptoException ex) {
			// Callers see only an IOException carrying the crypto exception's message.
			throw new IOException(ex.getMessage());
		}
	}


	private static Subject decodeSubject(InputStream in)
		throws IOException
	{
		try {
			AgByteBuffer buf = new AgByteBuffer(in);
			// The stream is closed right after buffering, so decryption and deserialization work
			// only on the in-memory copy.
			in.close();
			byte[] data = buf.toByteArray();
			// This must mirror RegEncrypt in encodeSubject. Changing either one makes existing
			// rows unreadable.
			data = AgCrypto.RegDecrypt(data);
	
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			// A stored object that is not a Subject fails here with a ClassCastException, which is
			// not wrapped.
			return (Subject)ois.readObject();
		} catch (AgCryptoException ex) {
			throw new IOException(ex.getMessage());
		} catch (ClassNotFoundException ex) {
			// A class missing at read time is reported as an IOException as well.
			throw new IOException(ex.getMessage());
		}
	}
}
