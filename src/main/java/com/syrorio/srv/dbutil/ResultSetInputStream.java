package com.syrorio.srv.dbutil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* This InputStream object is meant to act as a wrapper for the InputStream object that is returned from getBinaryStream
* or getAsciiStream. It keeps track of the ResultSet and statement from which it was read. On close it guarantees
* that the InputStream object is closed before the underlying ResultSet and statement are closed.
*/
public class ResultSetInputStream extends FilterBrainDeadInputStream {
	protected PreparedStatement stmt;
	protected ResultSet rs;

	public ResultSetInputStream(ResultSet rs, PreparedStatement stmt, InputStream in) {
		super(in);
		this.stmt = stmt;
		this.rs = rs;
	}

	/**
	 * Starts with no stream, so one of the get...Stream methods must be called before reading.
	 * Calling one again replaces the stream without closing the previous one.
	 */
	public ResultSetInputStream(PreparedStatement stmt, ResultSet rs) {
		super(null);
		this.rs = rs;
		this.stmt = stmt;
	}

	public void getBinaryStream(int columnIndex) throws SQLException {
		in = rs.getBinaryStream(columnIndex);
	}

	public void getBinaryStream(String columnName) throws SQLException {
		in = rs.getBinaryStream(columnName);
	}

	public void getAsciiStream(int columnIndex) throws SQLException {
		in = rs.getAsciiStream(columnIndex);
	}

	public void getAsciiStream(String columnName) throws SQLException {
		in = rs.getAsciiStream(columnName);
	}

	/**
	 * The stream is closed before its result set and statement. Fields are nulled, so a second
	 * close does nothing. SQL failures surface as IOException carrying only the message.
	 */
	public void close() throws IOException {

		if (in != null) {
			in.close();
			in = null;
		}

		try{
			if (rs != null) {
				rs.close();
			}
			rs = null;
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch(SQLException sqlX) {
			throw new IOException(sqlX.getMessage());
		}
	}
}
