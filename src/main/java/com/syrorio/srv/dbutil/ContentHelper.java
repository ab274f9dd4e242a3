/*
 * Reads and writes one resource's binary content as a row of AgContents keyed by Resource_SID. An
 * instance carries the SID, a length and a stream; insertContents and updateContents push that
 * stream into the row. The static methods check for, delete or fetch the row, and getContents
 * returns an instance whose stream still reads from the open result set. The static init methods
 * choose ContentHelper or SybContentHelper according to the connection. Each SQLException is first
 * passed to the connection's notifyError and then to handleSQLException.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ContentHelper extends TableHelper
{
	//----------------------------------------------------------------------
	// Names of tables
	//----------------------------------------------------------------------
	public static final String s_AGCONTENTS_TABLE = "AgContents";

	//----------------------------------------------------------------------
	// Data Definitions
	//----------------------------------------------------------------------
	protected int m_resrcSID;
	/**
	 * Length in bytes. -1 means unknown and is stored as a NULL ContentSize; 0 means no content
	 * and is stored as NULL Content. A positive value is both the stored size and the number of
	 * bytes streamed.
	 */
	protected int m_contentLength;
	/**
	 * Source for writes, or the result-set-backed stream that getContents builds; close() releases
	 * it.
	 */
	protected InputStream m_in;

	//----------------------------------------------------------------------
	// Content statements
	//----------------------------------------------------------------------
	private static final String s_QUERY_CONTENTS_EXIST = "SELECT Resource_SID from "
			+ s_AGCONTENTS_TABLE + " WHERE Resource_SID=?";

	private static final String s_INSERT_CONTENTS = "INSERT INTO "
			+ s_AGCONTENTS_TABLE + " (Resource_SID, ContentSize, Content) VALUES (?, ?, ?)";

	private static final String s_UPDATE_CONTENTS = "UPDATE "
			+ s_AGCONTENTS_TABLE + " SET Content = ?, ContentSize = ? where Resource_SID = ?";

	private static final String s_QUERY_CONTENTS = "SELECT ContentSize, Content from "
			+ s_AGCONTENTS_TABLE + " WHERE Resource_SID = ?";

	private static final String s_DELETE_CONTENTS_SID = "DELETE FROM "
			+ s_AGCONTENTS_TABLE + " WHERE Resource_SID=?";

	private static final String s_UPDATE_CONTENTS_ACCESS_RIGHTS = "UPDATE " + s_AGCONTENTS_TABLE + " " + " SET ";

	private static final String s_CONTENTS_READ_ACCESS = "ReadAccess = ?";
	private static final String s_CONTENTS_WRITE_ACCESS = "WriteAccess = ?";

	private static final String s_UPDATE_CONTENTS_ACCESS_WHERE =
			" WHERE Resource_SID = ?";

	protected ContentHelper(int resrcSID, int contentLength, InputStream in)
	{
		m_resrcSID = resrcSID;
		m_contentLength = contentLength;
		m_in = in;
	}

	/**
	 * Leaves the length unknown (-1), so writes size the stream with available() and store a NULL
	 * ContentSize.
	 */
	protected ContentHelper(int resrcSID, InputStream in)
	{
		this(resrcSID, -1, in);
	}

	/**
	 * Return the name of this helper.
	 */
	public String getHelperName()
	{
		// Uses the runtime class, so a SybContentHelper instance reports its own name.
		return (this.getClass().getName());
	}

	/**
	 * Check if a content exists for specified resource SID
	 */
	public static boolean checkContentExist( AgConnection dbConn, int resrcSID) throws SQLException
	{
		PreparedStatement dbstmt = null;
		ResultSet rs = null;

		// The inner finally closes the result set and statement before the outer catch handles a
		// failure, and also on the early return of true.
		try {
			dbstmt = dbConn.prepareStatement(s_QUERY_CONTENTS_EXIST);
			try
			{
				dbstmt.setInt( 1, resrcSID );
				rs = dbstmt.executeQuery();

				if ( rs.next() )
					return true;  // found it 
			} 						
			finally
			{
				if (rs != null)
					rs.close();

				if (dbstmt != null)
					dbstmt.close();
			}

		} // normal try
		catch (SQLException x)
		{
			if (dbConn != null)
				dbConn.notifyError(x);

			// If handleSQLException returns normally, the method answers false, as if no row
			// existed.
			ContentHelper.handleSQLException("ContentHelper::checkContentExist ("+resrcSID+")", x);
		}
		
		return false; 
	}


	/**
	 * Engine-side function: insert a resource content
	 */
	public boolean insertContents( AgConnection dbConn ) throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		boolean status = false;

		try 
		{
			dbstmt = dbConn.prepareStatement(s_INSERT_CONTENTS);
			dbstmt.setInt( 1, m_resrcSID );

			// Parameter order follows s_INSERT_CONTENTS: 1 is the SID, 2 the size, 3 the content.
			if ( m_contentLength >= 0 )
			{
				dbstmt.setInt( 2, m_contentLength );
			}
			else 
			{
				dbstmt.setNull( 2, Types.INTEGER );
			}

			// Only a length of exactly 0 stores NULL content; an unknown length still streams. The
			// stream length comes from m_contentLength when known, otherwise from available(), so an
			// unknown-length stream must report its full remaining size.
			if (m_contentLength != 0 )
			{
				dbstmt.setBinaryStream( 3, m_in, m_contentLength > 0 ? m_contentLength : m_in.available() );
			}
			else
			{
				dbstmt.setNull( 3, Types.LONGVARBINARY );
			}

			int rc = dbstmt.executeUpdate();

			// The result is whatever checkInsertRowCount makes of the row count; a handled
			// SQLException leaves it false.
			status = dbConn.checkInsertRowCount( rc );

		} // normal try
		catch (SQLException x)
		{
			if (dbConn != null)
				dbConn.notifyError(x);

			ContentHelper.handleSQLException("ContentHelper::insertContents ("+m_resrcSID+")", x);
		}
		catch (IOException ioX) 
		{
			xTrace("** IOException in insertContents ("+m_resrcSID+") : "+ioX.getMessage());
			// Within this try, the IOException can only come from m_in.available(). It is traced
			// and rethrown, and the statement is still closed by finally.
			throw ioX;     // rethrow
		}
		finally
		{
			if (null != dbstmt)
			{
				dbstmt.close();
			}
		}

		return status;
	}

	/**
	 * Engine-side function: updated a resource content
	 */
	public boolean updateContents( AgConnection dbConn ) throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		boolean status = false;

		try 
 		{
			dbstmt = dbConn.prepareStatement(s_UPDATE_CONTENTS);
			// Indexes follow s_UPDATE_CONTENTS, whose order differs from the insert: 1 is the
			// content, 2 the size, 3 the SID. The length rules are the same as in insertContents.
			dbstmt.setInt( 3, m_resrcSID );

			if ( m_contentLength != 0 )
			{
				dbstmt.setBinaryStream( 1, m_in, m_contentLength > 0 ? m_contentLength : m_in.available() );
			}
			else
			{
				dbstmt.setNull( 1, Types.LONGVARBINARY );
			}

			if ( m_contentLength >= 0 )
			{
				dbstmt.setInt( 2, m_contentLength );
			}
			else
			{
				dbstmt.setNull( 2, Types.INTEGER );
			}

			int rc = dbstmt.executeUpdate();

			status = dbConn.checkUpdateRowCount( rc );

		} // normal try

		catch (SQLException x)
		{
			if (dbConn != null)
				dbConn.notifyError(x);

			ContentHelper.handleSQLException("ContentHelper::updateContents ("+m_resrcSID+")", x);
		}
		catch (IOException ioX) 
		{
			xTrace("** IOException in insertAttibute ("+m_resrcSID+") : "+ioX.getMessage());
			throw ioX;     // rethrow
		}
		finally
		{
			if (null != dbstmt)
			{
				dbstmt.close();
			}
		}


		
		return status;
	}

	// return null if contents for specified resource SID does not exist
	public static ContentHelper getContents( AgConnection dbConn, int resrcSID ) throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		ResultSet rs = null;

		ResultSetInputStream rsi = null;

		int contentLength = -1;             
		int ra = 0, wa = 0; 

		ContentHelper retVal = null;

		try
		{
			dbstmt = dbConn.prepareStatement(s_QUERY_CONTENTS);
			dbstmt.setInt( 1, resrcSID );
			rs = dbstmt.executeQuery();
			if ( rs.next() )
				{
					contentLength = rs.getInt(1);
					// A NULL ContentSize becomes -1, matching the unknown-length rule used when
					// writing.
					if (rs.wasNull() == true)
						contentLength = -1;
					InputStream  in = rs.getBinaryStream(2);
					// The result set and statement are left open for the stream after this method
					// returns; finally closes them only on the no-row and failure paths.
					rsi = new ResultSetInputStream( rs, dbstmt, in );
					retVal = init( dbConn, resrcSID, contentLength, rsi );
					rs = null; // ResultSetInputStream owns these now
					dbstmt = null;
				}

		} // normal try
		catch (SQLException x)
		{
			if (dbConn != null)
				dbConn.notifyError(x);

				ContentHelper.handleSQLException("ContentHelper::getContents ("+resrcSID+")", x);
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (dbstmt != null)
			{
				dbstmt.close();
			}
		
		}
		
		return retVal;
	}

	/**
	 * The subclass choice comes from dbConn.useSybHelpers(), and the length is left unknown (-1).
	 */
	public static ContentHelper init(AgConnection dbConn, int resrcSID, InputStream in)
	{
		if (!dbConn.useSybHelpers())
			return new ContentHelper(resrcSID,in);
		else
			return new SybContentHelper(resrcSID,in);
	}

	public static ContentHelper init(AgConnection dbConn, int resrcSID, int contentLength, InputStream in)
	{
		if (!dbConn.useSybHelpers())
			return new ContentHelper(resrcSID, contentLength, in);
		else
			return new SybContentHelper(resrcSID, contentLength, in);
		
	}

	public static boolean deleteContents( AgConnection dbConn, int resrcSID )  throws SQLException
	{
		PreparedStatement dbstmt = null;

		boolean status = false;

		try
		{
			dbstmt = dbConn.prepareStatement(s_DELETE_CONTENTS_SID);
			dbstmt.setInt( 1, resrcSID );

			int rc = dbstmt.executeUpdate();

			// Status is checkDeleteRowCount's verdict on the number of rows removed; a failure
			// handled by handleSQLException leaves it false.
			status = dbConn.checkDeleteRowCount( rc );

		} // normal try
		catch (SQLException x)
		{
			if (dbConn != null)
				dbConn.notifyError(x);

			ContentHelper.handleSQLException("ContentHelper::deleteContent ("+resrcSID+")", x);
		}
		finally
		{
			if (null != dbstmt)
			{
				dbstmt.close();
			}
		}


		return status;
	}


	// update sql to set read/write access 
	private static PreparedStatement buildAccessRightsUpdate(AgConnection dbConn, int read, int write, int rsrc_sid)
	throws SQLException
{
	// Builds an UPDATE whose SET list holds only the columns being changed. A positive read or
	// write value stores that value, -1 stores 0, and other values leave the column out.
	// Placeholders are bound in the order the columns were appended, with the SID last: read 3 and
	// write 7 bind 3, 7, SID; read -1 and write -1 bind 0, 0, SID. The caller must close the
	// returned statement.
	PreparedStatement dbstmt = null;

	// based on how the values passed in, put together the sql

	StringBuffer updbuf = new StringBuffer(s_UPDATE_CONTENTS_ACCESS_RIGHTS);
	if (read > 0)
		updbuf.append(s_CONTENTS_READ_ACCESS);
	if (write > 0)
	{
		if (read > 0)
			updbuf.append(",").append(s_CONTENTS_WRITE_ACCESS);
		else
			updbuf.append(s_CONTENTS_WRITE_ACCESS);
	}
	if (read == -1)
		updbuf.append(s_CONTENTS_READ_ACCESS);
	if (write == -1)
	{
		if (read == -1)
			updbuf.append(",").append(s_CONTENTS_WRITE_ACCESS);
		else
			updbuf.append(s_CONTENTS_WRITE_ACCESS);
	}

	updbuf.append(s_UPDATE_CONTENTS_ACCESS_WHERE);
		
	String updstmt = updbuf.toString();

	dbstmt = dbConn.prepareStatement(updstmt);

	if (read > 0 && write > 0)
	{
		dbstmt.setInt( 1, read);
		dbstmt.setInt( 2, write);
		dbstmt.setInt( 3, rsrc_sid );
	}
	else if (read > 0)
	{
		dbstmt.setInt( 1, read );
		dbstmt.setInt( 2, rsrc_sid );
	}
	else if  (write > 0)
	{
		dbstmt.setInt( 1, write);
		dbstmt.setInt( 2, rsrc_sid );
	}

	if (read == -1 || write == -1)
	{
		if (read == -1 && write == -1)
		{
			dbstmt.setInt( 1, 0);
			dbstmt.setInt( 2, 0);
			dbstmt.setInt( 3, rsrc_sid );
		}
		else if (read == -1)
		{
			dbstmt.setInt( 1, 0 );
			dbstmt.setInt( 2, rsrc_sid );
		}
		else if (write == -1)
		{
			dbstmt.setInt( 1, 0 );
			dbstmt.setInt( 2, rsrc_sid );
		}
	}
	
	return dbstmt;
}

	public InputStream getInputStream()
	{
		return m_in;
	}

	public int getContentLength()
	{
		return m_contentLength;
	}

	/**
	 * Replaces the stream without closing the current one, which stays the caller's to close.
	 */
	public void setInputStream( InputStream in)
	{
		m_in = in;
	}

	/**
	 * Errors from closing are ignored. m_in is cleared only after a successful close, so a failed
	 * close leaves it set.
	 */
	public void close()
	{
		try
		{
			if (m_in != null)
			{
				m_in.close();
				m_in = null;
			}
		}
		catch (Exception e)
		{
		}
	}

}
