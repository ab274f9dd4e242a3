package com.syrorio.jdbc.oracle;

import java.io.IOException;

/**
 * Streams one long binary column in 65534-byte segments fetched on demand. The offset only moves
 * forward, so the data can be read once.
 */
public final class ByteInputStream extends OraInputStream
{
	// Variables
	//
	protected OraCursor		m_oracursor;				// Assoc OracleCursor
	protected int			m_pos;						// Col no. for this stream
	private		byte[]		m_result;					// Data
	private		boolean		m_havedata;					// There might be more data
	private		char		m_char;
	private		int			m_bufpos;					// Current position in m_result
	private		int			m_offset;					// Offset into data for segmenting
	private		String		m_codeset;					// Character codeset (for conversion)
	private		String		m_encoding;					// Character encoding (for conversion)

	/**
	*	Constructor
	*
	*	@param oracursorIn	Cursor this input stream relates to
	*	@param posIn		Column number (1-based) this stream relates to
	*/ 

	public ByteInputStream(
		OraCursor	oracursorIn,
		int			posIn
	)
	{
		m_oracursor 			= oracursorIn;
		m_pos					= posIn;
		m_havedata				= true;		// init to true to indicate we have
											// to at least try to fetch the 1st time
		m_closed				= false;
	}

	/**
	 *	available
	 *	---------
	 *
	 *	Used to determine how many bytes are ready without blocking.
	 */

	public final int available(
	)
		throws IOException
	{
		if (	m_result == null )
			return 0;
		else
			return (	m_result.length - m_bufpos );
	}

	/**
	*	close
	*	-----
	*
	*	Like many JDBC methods, this method closes the stream.  However,
	*	this method also must fetch any remaining blocks off the wire.
	*/

	public final void close(
	)
		throws IOException
	{
		//fetch() any remaining blocks off this stream
		//
		flush();

		// Because flush returns early once closed, a second close does nothing.
		if (	m_closed == false )
		{
			m_oracursor 				= null;			// Free up this
			m_closed 					= true;			
		}
	}

	/**
	*	read
	*	----
	*
	*	Copies buffered data into the caller's buffer, fetching the
	*	next segment from the cursor when the current one is used up.
	*
	*	@param b		buffer to read into
	*	@param off		offset into buffer
	*	@param len		max length of bytes to read
	*/ 

	public final int read(
		byte[]	b,
		int		off,
		int		len
	)
		throws IOException
	{
		throwIfClosed();

		// Data is available if the current segment has unread bytes or another segment can be
		// fetched; getMoreData resets m_bufpos to 0.
		if ( !(		(	( m_result != null ) && ( m_bufpos != m_result.length ) )
				||	getMoreData() ) )
		{
			return -1;
		}

		/* Return as many buffered bytes as fit, up to len  */

		int copylen = Math.min( len , m_result.length - m_bufpos );

		// copylen is limited by the current segment alone, so a read can return fewer than len
		// bytes while more segments remain.
		System.arraycopy( m_result , m_bufpos , b , off , copylen );
		m_bufpos 	= m_bufpos + copylen;
		
		return copylen;
	}

	/**
	*	read
	*	----
	*
	*	Different from read ( byte[] , int , int ) because:
	*
	*	InputStream.read() returns an int in the range 0-255
	*	or you get -1.  Therefore we must convert to unsigned
	*	bytes.  We can't go to char because a char is a 16 bit
	*	Unicode value.
	*/ 

	public final int read(
	)
		throws IOException
	{
		throwIfClosed();

		if ( !(		(	( m_result != null ) && ( m_bufpos != m_result.length ) )
				||	getMoreData() ) )
		{
			return -1;
		}

		return ( m_result[ m_bufpos++ ] & 0xff );
	}

	/**
	*	getMoreData
	*	-----------
	*
	*	Get the next segment.
	*
	*	Called when the current set of data has been exhausted
	*	or is being flushed.
	*
	*	@returns true if we got more data, false if not
	*/ 

	private boolean getMoreData(
	)
		throws IOException
	{
		if ( m_havedata == false )
			return false;

		// Asks for everything from m_offset onward; each result is treated as one segment.
		m_result = m_oracursor.getLongBinary(
			m_pos,     // Col no.
			m_offset,  // Offset into data
			0            // data length (0 means to EOD)
		);

		// The offset advances before the result is checked. Segments start at 0, 65534, 131068 and
		// so on.
		m_offset 				= m_offset + 65534;	// Segment size

		// Only a return code of 0 or 3130 means data was delivered
		if (		(	m_result == null )
				||	(	(		m_oracursor.m_crc != 0 )
						&&	(		m_oracursor.m_crc != 3130 ) ) )
		{
			m_havedata 			= false;
			return false;
		}
		else
		{
			// A full 65534-byte segment leaves m_havedata true, so one more fetch is tried when it
			// runs out.
			m_bufpos = 0;

			// A segment shorter than the full segment size is the last one
			if ( m_result.length < 65534 )
				m_havedata = false;

			return true;
		}
	}

	/**
	*	finalize
	*	--------
	*
	*	Cleanup any open handles/pointers
	*/

	protected void finalize(
	)
		throws Throwable
	{
		super.finalize();

		try
		{
			// Closing drains any unread segments off the connection.
			close();
		}
		catch ( IOException iox )
		{
			// eat errors on GC cleanup
		}
	}

	/**
	 *	setCodeset
	 *	----------
	 *
	 *	Sets the codeset and encoding used for character conversion.
	 */

	protected final void setCodeset(
		String		codeset,
		String		encoding
	)
	{
		m_codeset 		= codeset;
		m_encoding 		= encoding;
	}

	/**
	*	flush
	*	-----
	*
	*	Called by <code>close</code> to flush any data we didn't
	*	pull off the network if the caller didn't request the entire
	*	blob.
	*/

	protected final void flush(
	)
	{
		// Must return here: close sets m_oracursor to null, and the lock below dereferences it.
		if (	m_closed == true )
			return;

		// Draining runs while holding the connection object's monitor.
		synchronized( m_oracursor.m_oraconn )
		{
			try
			{
				while ( getMoreData() ) ; // Remaining pieces are dropped
			}
			catch ( IOException iox )
			{
				// Ignore errors while draining the stream
			}
		}
	}
}
