package com.syrorio.srv.dbutil;

import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgResultSet;
import com.sybase.jdbc.SybResultSet;
import com.sybase.jdbc.TextPointer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Non-empty content is written in two steps. First the row is stored with a one-byte placeholder,
 * then the real bytes are streamed through the column's text pointer.
 */
public class SybContentHelper extends ContentHelper
{
	/* The various SQL statements used to interact with the database */
	private static final String s_INSERT_CONTENTS =
		"INSERT INTO AgContents (Resource_SID, Content, ContentSize) VALUES (?, ?, ?)";

	private static final String s_INSERT_CONTENTS1 =
		"INSERT INTO AgContents (Resource_SID, Content, ContentSize) VALUES (?, 0x00, ?)";

	private static final String s_SELECT_CONTENTS =
		"SELECT Content FROM AgContents WHERE Resource_SID = ?";

	private static final String s_UPDATE_CONTENTS =
		"UPDATE AgContents SET Content = ?, ContentSize = ? where Resource_SID = ?";

	private static final String s_UPDATE_CONTENTS1 =
		"UPDATE AgContents SET Content = 0x00, ContentSize = ? where Resource_SID = ?";

	protected SybContentHelper(int resrcSID, int contentLength, InputStream in)
	{
		super(resrcSID, contentLength, in);
	}

	protected SybContentHelper(int resrcSID, InputStream in)
	{
		// A length of -1 means unknown. Because it is not 0, it still takes the text-pointer path.
		this(resrcSID, -1, in);
	}

	/**
	 * Inserts a new contents under the Sybase JDBC driver
	 *
	 * @param dbConn     The database connection
	 * @return true, if successful
	 */
	public boolean insertContents(AgConnection dbConn)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		int status = 0;
		SybResultSet rs4 = null;
		com.sybase.jdbcx.SybResultSet rs5 = null;
		try {
			// Only a length of exactly 0 stores NULL for both Content and ContentSize; any other
			// value, including -1, uses the placeholder.
			if (m_contentLength != 0) {
				// insert a placeholder Content value, the data is sent through the text pointer
				dbstmt = dbConn.prepareStatement(s_INSERT_CONTENTS1);
				// ContentSize is placeholder 2 because Content is a literal in this statement.
				dbstmt.setInt(2, m_contentLength);
			}
			else {
				// insert a NULL value
				dbstmt = dbConn.prepareStatement(s_INSERT_CONTENTS);
				dbstmt.setNull(2, java.sql.Types.LONGVARBINARY);
				dbstmt.setNull(3, java.sql.Types.INTEGER);
			}
			dbstmt.setInt(1, m_resrcSID);
			status = dbstmt.executeUpdate();
			// The data is streamed only when the row write affected exactly one row.
			if (1 == status && m_contentLength != 0) {
				dbstmt.close();
				dbstmt = dbConn.prepareStatement(s_SELECT_CONTENTS);
				dbstmt.setInt(1, m_resrcSID);
				int version = dbConn.getSybDriverVersion();
				// Drivers below version 5 expose the text pointer through com.sybase.jdbc classes,
				// and later ones through com.sybase.jdbcx.
				if (version < 5) {
					AgResultSet rs = (AgResultSet)dbstmt.executeQuery();
					rs4 = (SybResultSet)rs.getWrappedResultSet();
					if (rs4.next()) {
						TextPointer tp = rs4.getTextPtr(1);
						tp.sendData(m_in, true);
					}
				}
				else {
					AgResultSet rs = (AgResultSet)dbstmt.executeQuery();
					rs5 = (com.sybase.jdbcx.SybResultSet)rs.getWrappedResultSet();
					if (rs5.next()) {
						com.sybase.jdbcx.TextPointer tp = rs5.getSybTextPointer(1);
						tp.sendData(m_in, true);
					}
				}
			}
		}
		catch (SQLException x) {
			if (dbConn!=null) dbConn.notifyError(x);
			handleSQLException(("ContentHelper::insertContents (" + m_resrcSID + ")"), x);
		}
		finally {
			if (rs4 != null) {
				rs4.close();
			} 
			if (rs5 != null) {
				rs5.close();
			} 
			if (null != dbstmt) {
				dbstmt.close();
			}
		}
		// The result reflects only the row count of the insert statement.
		return 1 == status;
	}

	/**
	 * Updates contents under the Sybase JDBC driver
	 *
	 * @param dbConn     The database connection
	 * @return true, if successful
	 */
	public boolean updateContents(AgConnection dbConn)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		int status = 0;
		SybResultSet rs4 = null;
		com.sybase.jdbcx.SybResultSet rs5 = null;
		Statement dbStmt = null;
		try {
			if (m_contentLength != 0) {
				// update with a placeholder Content value, the data is sent through the text pointer
				dbstmt = dbConn.prepareStatement(s_UPDATE_CONTENTS1);
				dbstmt.setInt(1, m_contentLength);
				dbstmt.setInt(2, m_resrcSID);
			}
			else {
				// update with a NULL value
				dbstmt = dbConn.prepareStatement(s_UPDATE_CONTENTS);
				dbstmt.setNull(1, java.sql.Types.LONGVARBINARY);
				dbstmt.setNull(2, java.sql.Types.INTEGER);
				dbstmt.setInt(3, m_resrcSID);
			}
			status = dbstmt.executeUpdate();
			if (1 == status && m_contentLength != 0) {
				dbstmt.close();
				dbStmt = dbConn.createStatement();
				// fetch only a minimal part of the content to get the text pointer
				dbStmt.executeUpdate("set textsize 1");
				dbstmt = dbConn.prepareStatement(s_SELECT_CONTENTS);
				dbstmt.setInt(1, m_resrcSID);
				int version = dbConn.getSybDriverVersion();
				if (version < 5) {
					AgResultSet rs = (AgResultSet)dbstmt.executeQuery();
					rs4 = (SybResultSet)rs.getWrappedResultSet();
					if (rs4.next()) {
						TextPointer tp = rs4.getTextPtr(1);
						// textsize is reset to 2147483647, the largest int, so later reads on this
						// connection are not cut to 1 byte.
						dbStmt.executeUpdate("set textsize 2147483647");
						tp.sendData(m_in, true);
					}
					else {
						// The reset runs even when no row is found, so the session never stays
						// limited to 1 byte.
						dbStmt.executeUpdate("set textsize 2147483647");
					}
				}
				else {
					AgResultSet rs = (AgResultSet)dbstmt.executeQuery();
					rs5 = (com.sybase.jdbcx.SybResultSet)rs.getWrappedResultSet();
					if (rs5.next()) {
						com.sybase.jdbcx.TextPointer tp = rs5.getSybTextPointer(1);
						dbStmt.executeUpdate("set textsize 2147483647");
						tp.sendData(m_in, true);
					}
					else {
						dbStmt.executeUpdate("set textsize 2147483647");
					}
				}
			}
		}
		catch (SQLException x) {
			if (dbConn!=null) dbConn.notifyError(x);
			handleSQLException(("ContentHelper::updateContents (" + m_resrcSID + ")"), x);
		}
		finally {
			if (rs4 != null) {
				rs4.close();
			} 
			if (rs5 != null) {
				rs5.close();
			} 
			if (null != dbstmt) {
				dbstmt.close();
			}
			if (dbStmt != null) {
				try {
					// textsize is restored on every path, so later reads are not cut to 1 byte
					dbStmt.executeUpdate("set textsize 2147483647");
				}
				finally {
					dbStmt.close();
				}
			} //If Statement.close()
		}
		return 1 == status;
	}

}
