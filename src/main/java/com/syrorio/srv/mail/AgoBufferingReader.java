package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

/**
 * reader that buffers ahead of m_reader so callers can peek, stop at a boundary line, and rewind
 * to pushed marks.
 */
public class AgoBufferingReader extends Reader
{
	private static final int ALLOC_GRANULARITY = 4096;
	private        static final String BEGIN_BOUNDARY           = "\r\n--";
	private        static final String END_FINAL_BOUNDARY       = "--";
	private        static final String END_BOUNDARY_LINE        = "\r\n";

	private Reader m_reader;
	private String m_boundary;
	private char m_buffer[];
	private int m_bufferpos;
	private int m_bufferinuse;
	private int m_bufferreaderoffset;
	private Stack m_marks;
	private Stack m_boundaries;

	public AgoBufferingReader( Reader reader )
	{
		m_reader      = reader;
		m_buffer      = new char[ ALLOC_GRANULARITY ];
		m_bufferinuse = 0;
		m_bufferpos   = 0;
		m_marks       = new Stack();
		m_boundaries  = new Stack();
	}

	public void setBoundary( String boundary )
	{
		// the previous boundary, possibly null, is kept so clearBoundary restores the enclosing
		// one; each setBoundary needs a matching clearBoundary.
		m_boundaries.push( m_boundary );
		m_boundary = boundary;
	}
	public void clearBoundary()
	{
		m_boundary = ( String )m_boundaries.pop();
	}

	public int read() throws IOException
	{
		// at a boundary line this reports end of data without consuming it, so the boundary text
		// stays in the buffer for the caller.
		if( checkBoundary() )
			return -1;

		if( m_bufferinuse - m_bufferpos == 0 )
			if( !fill(1) )
				return -1;
		return m_buffer[m_bufferpos++];
	}
	public int read( char[] cbuf, int off, int len ) throws IOException
	{
		int count = 0;
		while( count < len )
		{
			int c = read();
			if( c == -1 )
				break;
			cbuf[off + count++] = ( char )c;
		}
		return ( count == 0 && len > 0 ) ? -1 : count;
	}
	public int peek() throws IOException
	{
		return peek( 0 );
	}
	public int peek( int nth ) throws IOException
	{
		if( checkBoundary() )
			return -1;

		if( !fill( nth + 1 ))
			return -1;

		// nth is relative to the current position; nth+1 chars are guaranteed buffered here.
		return m_buffer[m_bufferpos + nth ];
	}

	private final boolean fill( int need ) throws IOException
	{
		// we have enough there, return true
		if( m_bufferinuse - m_bufferpos >= need )
			return true;

		// move the data in the buffer down so that we can append more after it,
		// or grow the buffer when marks must stay valid.
		if( m_bufferinuse != 0 )
		{
			// with no marks the consumed chars are dropped by shifting the rest to index 0; with
			// marks the buffer instead grows by ALLOC_GRANULARITY, so marked positions still point
			// at the same data.
			if( m_marks.empty() )
			{
				m_bufferreaderoffset += m_bufferinuse;

				System.arraycopy( m_buffer, m_bufferpos, m_buffer, 0, m_bufferinuse-m_bufferpos );
				m_bufferinuse -= m_bufferpos;
				m_bufferpos = 0;
			}
			else
			{
				growBuffer();
			}
		}
		// read some data from our reader to replenish our buffer.
		while( m_bufferinuse - m_bufferpos < need )
		{
			if( m_bufferinuse == m_buffer.length )
			{
				growBuffer();
			}
			int read = m_reader.read( m_buffer, m_bufferinuse, m_buffer.length-m_bufferinuse);
			if( read == -1 )
				return false;
			m_bufferinuse += read;
		}

		return true;
	}

	// replaces the buffer by one ALLOC_GRANULARITY chars larger, keeping the chars in use.
	private final void growBuffer()
	{
		char newbuffer[] = new char[ m_buffer.length + ALLOC_GRANULARITY ];
		System.arraycopy( m_buffer, 0, newbuffer, 0, m_bufferinuse );
		m_buffer = newbuffer;
	}

	// true if the buffered data at the current position is a boundary line.
	private final boolean checkBoundary() throws IOException
	{
		// matches "\r\n--" + boundary, an optional "--", optional LWSP, then "\r\n". With boundary
		// "xyz", "\r\n--xyz--  \r\n" matches. A null boundary never matches.
		if( m_boundary != null )
		{
			int bufferoffset = 0;
			// check for a starting boundary
			if( checkBoundary( bufferoffset, BEGIN_BOUNDARY ))
			{
				bufferoffset += BEGIN_BOUNDARY.length();
				// check for a boundary match
				if( checkBoundary( bufferoffset, m_boundary ))
				{
					bufferoffset += m_boundary.length();
					// check for a final boundary
					if( checkBoundary( bufferoffset, END_FINAL_BOUNDARY ))
					{
						bufferoffset += END_FINAL_BOUNDARY.length();
					}

					bufferoffset += skipLWSP( bufferoffset );
					// check for bounding cr lf

					if( checkBoundary( bufferoffset, END_BOUNDARY_LINE ))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private final boolean checkBoundary( int bufferoffset, String boundary ) throws IOException
	{
		int length = boundary.length();
		// if the data ends before the whole string is buffered, this counts as no match.
		if( !fill( bufferoffset + length ))
			return false;

		for( int pos = 0;  pos < length;  pos++ )
			if( m_buffer[m_bufferpos+bufferoffset+pos] != boundary.charAt( pos ) )
				return false;

		return true;
	}

	private final int skipLWSP( int bufferoffset ) throws IOException
	{
		int skiplen = 0;
		while( true )
		{
			// we'll run out of data b4 always.
			if( !fill( bufferoffset + skiplen + 1 ))
				return skiplen;

			if( !AgoRFC822.isLWSPCHAR( m_buffer[ m_bufferpos + bufferoffset + skiplen ] ))
			{
				return skiplen;
			}
			skiplen ++;
		}
	}

	/**
	 * marks are buffer indices; they stay valid only because fill does not shift data while a mark
	 * is pushed.
	 */
	public synchronized void setMark() {
		m_marks.push( new Integer( m_bufferpos ));
	}
	public synchronized void clearMark() {
		m_marks.pop();
	}
	public synchronized void unwindToMark() {
		// pops the mark and moves back to it; clearMark pops without moving.
		m_bufferpos = ((Integer)m_marks.pop()).intValue();
	}
	public void close()
		throws IOException
	{
		m_reader.close();
	}
}
