package com.syrorio.jdbc.oracle8;

import com.syrorio.rt.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * A failure reading the locator info is kept in m_exception rather than thrown, and every data
 * method rethrows it first.
 */
public class Blob implements java.sql.Blob {

	/**
	 * Creates a BLOB from the given handle.
	 */
	Blob(int handleToLocator, OraConnection oraconn) {
		m_handleToLocator = handleToLocator;
		m_oraconn = oraconn;

		// Native locator calls hold the connection lock so they do not interleave with other
		// native calls on the same connection.
		synchronized(m_oraconn.getConnectionLockObject())
		{
			if (!LocatorGetInfo())
			{
				SQLException ex = m_oraconn.getException();
				// Error 3127 keeps its SQLState and code but gets a message from resource 45 that
				// names the BLOB type.
				if (ex.getErrorCode() == 3127)
				{
					String err = Oracle8Rsrc.getIC().buildMessage(45,  ex.getMessage(), "BLOB"); 
					m_exception = new SQLException(err, ex.getSQLState(), ex.getErrorCode());
				}
				else
					m_exception = ex;
			}
		}
	}

	private native boolean LocatorGetInfo();
	
	/**
	 * Releases the native locator.
	 */
	public void finalize() {
		// The locator is released under the same connection lock as every other native call.
		synchronized(m_oraconn.getConnectionLockObject())
		{
			LocatorRelease();
		}
	}
	
	private native void LocatorRelease();

	/**
	 * Returns number of bytes in the BLOB.
	 * @return number of bytes in the BLOB.
	 */
	public long length() throws SQLException
	{
		if (m_exception != null)
			throw m_exception;
		return m_length;
	}

	/**
	 * Positions start at 1, as getBinaryStream shows. The native read may return fewer bytes than
	 * asked, so it repeats, advancing pos, until length bytes are in. A result of -1 throws the
	 * connection's error.
	 */
	public byte[] getBytes(long pos, int length) throws SQLException
	{
		if (m_exception != null)
			throw m_exception;
		byte[] result = new byte[length];
		int totalBytesRead = 0;
		synchronized(m_oraconn.getConnectionLockObject())
		{
			while (totalBytesRead < length)
			{
				int bytesRead = getBytes(result, totalBytesRead, pos, length-totalBytesRead);
				if (bytesRead == -1)
					throw m_oraconn.getException();
				totalBytesRead += bytesRead;
				pos += bytesRead;
			}
		}
		return result;
	}

	/**
	 * Reads up to length bytes starting at LOB position pos into buffer
	 * starting at offset; returns the count read or -1 on error.
	 */
	private native int getBytes(byte[] buffer, int offset, long pos, int length);

	/**
	 * Updates BLOB with contents of the InputStream.
	 * @param input InputStream to read data from
	 * @param length indicates how much data to read.
	 */
	void update(InputStream input, int length) throws SQLException
	{
		if (m_exception != null)
			throw m_exception;
		byte[] value = null;
		// A null stream leaves the BLOB unchanged.
		if (input != null)
		{
			value = new byte[length];
			try {
				int total = 0;
				while (total < length) {
					int n = input.read(value, total, length - total);
					if (n == -1)
						break;
					total += n;
				}
			} catch (IOException e) {
				throw new SQLException(e.getMessage());
			}
			update(value, length);
		}
	}

	/**
	 * Updates BLOB with contents of the specified array.
	 * @param value Byte array to read data from
	 * @param length indicates how much data to use.
	 */
	void update(byte[] value, int length) throws SQLException
	{
		if (m_exception != null)
			throw m_exception;
		synchronized(m_oraconn.getConnectionLockObject())
		{
			if (!updateBytes(value, length))
				throw m_oraconn.getException();
			m_length = value.length;
		}
	}
	
	/**
	 * Updates content of the BLOB locator.
	 */
	private native boolean updateBytes(byte[] value, int length);

	/*
	 * (non-Javadoc)
	 * @see com.syrorio.jdbc.oracle8.Blob#getBinaryStream()
	 */
	public InputStream getBinaryStream() throws SQLException,
			IndexOutOfBoundsException {
		if (m_exception != null)
			throw m_exception;
		
		// The whole BLOB is read into one byte array, so lengths above Integer.MAX_VALUE cannot be
		// held.
		if (this.length() > Integer.MAX_VALUE)
			throw new IndexOutOfBoundsException();

		return new BlobInputStream(
				this.getBytes(1, (int) this.length()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.syrorio.jdbc.oracle8.Blob#position(byte[], long)
	 */
	public long position(byte[] pattern, long start) throws SQLException {
		if (m_exception != null)
			throw m_exception;
		
		long rc = -1;
		long len = length();
		// Returns -1 when start is not before the end or the pattern is empty.
		if (len > start && pattern.length > 0)
		{
			// Get bytes from start location till the end of our Blob's data
			len -= start-1;
			// Example: length 10 and start 3 leave len 8, covering bytes 3 through 10.
			if (len <= Integer.MAX_VALUE)
			{
				byte[] arr = getBytes(start, (int) len);
				// Call our static function
				rc = Misc.position(arr, pattern);
				// Adding start-1 turns slice positions into BLOB positions; a match at slice index
				// 1 maps back to start.
				if (rc > 0)
					rc += start-1;
			}
		}
		return rc;
	}

	/*
	 * (non-Javadoc)
	 * @see com.syrorio.jdbc.oracle8.Blob#position(java.sql.Blob, long)
	 */
	public long position(java.sql.Blob pattern, long start)
			throws SQLException {
		if (m_exception != null)
			throw m_exception;
		
		long rc = -1;
		// A pattern too long for one array yields -1 without searching.
		if (pattern.length() <= Integer.MAX_VALUE)
		{
			byte[] pattern_array = pattern.getBytes(1, (int) pattern.length());
			rc = this.position(pattern_array, start);
		}
		return rc;
	}

	public int setBytes(long pos, byte[] bytes)
			throws SQLException {
		// Delegates to the four-argument form, so this also throws.
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset,
			int len) throws SQLException {
		throw new SQLException("Operation not supported");
	}

	public OutputStream setBinaryStream(long pos)
			throws SQLException {
		throw new SQLException("Operation not supported");
	}

	public void truncate(long len) throws SQLException {
		throw new SQLException("Operation not supported");
	}

	/*
	 * Accessor methods
	 */
	int getNativeHandle() {return m_handleToLocator;}

	OraConnection getConnection() {return m_oraconn;}
	
	// Variable declarations

	private int m_handleToLocator;		// A reference to the locator (see OraCursor).
	private OraConnection m_oraconn; 	// A reference to the connection object. Gets set in constructor and
										// is immutable. We need this to get the OracleError object that will 
										// contain the error code and message.
	private long m_length; 				// how many bytes are in BLOB. Populated by LocatorGetinfo, but 
										// should be updated for update (and set) operations.	
	private SQLException m_exception;

	// JDBC 4
	public void free() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }

	public InputStream getBinaryStream(long pos, long length) throws SQLException
	{
		return new java.io.ByteArrayInputStream(getBytes(pos, (int) length));
	}
}
