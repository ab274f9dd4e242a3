/*
 * Stores 16-bit chars in a StringBuffer until the store would reach MAX_BUFFER_SIZE chars, then
 * writes them to a temporary file as two bytes each and keeps appending there. m_offset counts
 * chars in memory mode but bytes in file mode, so read and incrementOffset step by 1 or 2, get
 * doubles nth, and the switch doubles m_offset. getReader and write read the contents through a
 * reader in whichever mode is active.
 */
package com.syrorio.srv.mail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public class AgoCharStoreDyna extends AgoCharStore
{
	/**
	 * 4194304 chars are held in memory before the store moves to a file.
	 */
	private static final int MAX_BUFFER_SIZE = 1024*1024*4;
	private static final int BULK_ALLOC_SIZE = 1024*4;

	private boolean            m_inbuffer;
	private StringBuffer       m_buffer;
	private File               m_file;
	private RandomAccessFile   m_randomaccessfile;

	public AgoCharStoreDyna()
	{
		m_inbuffer = true;
		m_buffer = new StringBuffer();
	}
	public AgoCharStoreDyna( Reader reader ) throws IOException
	{
		this();
		append( reader );
	}

	public int read() throws IOException
	{
		int value = get( 0 );
		if( value==-1)
			return value;
		// two bytes per char in the file....
		m_offset += m_inbuffer ? 1 : 2;
		return value;
	}
	public int peek() throws IOException
	{
		return get( 0 );
	}
	public int peek( int nth ) throws IOException
	{
		return get( nth );
	}
	/**
	 * Overridden because the base class adds 1, which in file mode would land in the middle of a
	 * char.
	 */
	public void incrementOffset()
	{
		// one char is two bytes in the file, as in read().
		m_offset += m_inbuffer ? 1 : 2;
	}
	private final int get( int nth ) throws IOException
	{
		if( m_inbuffer )
		{
			int offset = m_offset + nth;
			if( offset >= m_buffer.length() )
				return -1;
			return m_buffer.charAt( offset );
		}
		else {
			// Example: m_offset 20 bytes and nth 3 give byte 26, the char at index 13.
			int offset = m_offset + nth*2;
			// An odd offset or odd file length means a char is split, and get throws rather than
			// return half a char.
			if( offset % 2 != 0 )
		  		throw new RuntimeException( "AgoCharStoreDyna.peek(int nth) has invalid offset " + offset );

			long len;

			if( (len=m_randomaccessfile.length()) % 2 != 0 )
				throw new RuntimeException( "AgoCharStoreDyna.peek(int nth) file has invalid length " + len );
			if( offset >= len )
				return -1;
			m_randomaccessfile.seek( offset );
			// readChar reads back the two bytes written by writeChar, high byte first.
			return m_randomaccessfile.readChar();
		}
	}

	public void append( int value ) throws IOException
	{
		if( m_inbuffer )
			checkBufferSizeAndSwitchToFileAsNeeded( 1 );

		if( m_inbuffer )
			m_buffer.append( (char)value );
		else {
			// get() moves the file pointer, so each write seeks to the end first.
			m_randomaccessfile.seek( m_randomaccessfile.length() );
			m_randomaccessfile.writeChar( value );
		}
	}
	public void append( String string ) throws IOException
	{
		if( m_inbuffer )
			checkBufferSizeAndSwitchToFileAsNeeded( string.length() );

		if( m_inbuffer )
			m_buffer.append( string );
		else {
			m_randomaccessfile.seek( m_randomaccessfile.length() );
			m_randomaccessfile.writeChars( string );
		}
	}
	public void append( char buf[], int offset, int length ) throws IOException
	{
		if( m_inbuffer )
			checkBufferSizeAndSwitchToFileAsNeeded( length );

		if( m_inbuffer )
			m_buffer.append( buf, offset, length );
		else {
			m_randomaccessfile.seek( m_randomaccessfile.length() );
			for( int pos = 0;  pos < length;  pos++ )
				m_randomaccessfile.writeChar( buf[offset+pos] );
		}
	}
	public void append( Reader reader ) throws IOException
	{
		char buff[] = new char[ BULK_ALLOC_SIZE ];
		int read = 0;

		// Each chunk goes through append(char[],int,int), so the size check runs per chunk and a
		// long reader can move the store to a file partway through.
		while( ( read = reader.read( buff, 0, buff.length )) > 0 )
		{
			append( buff, 0, read );
		}
	}
	private final void checkBufferSizeAndSwitchToFileAsNeeded( int amounttowrite )
		throws IOException
	{
		if( m_inbuffer )
		{
			// Example: with 4194300 chars buffered, appending a 10-char string gives 4194310, at
			// or above the limit, so the 4194300 chars become 8388600 bytes in the file before the
			// string is written.
			if( length() + amounttowrite >= MAX_BUFFER_SIZE )
			{
				// reserve a filename - if this fails stay in memory.
				File file;
				RandomAccessFile randomaccessfile;

				try {
					file = Util.newTempFile();

					// open the file for read / write
					randomaccessfile = new RandomAccessFile( file, "rw" );
				}
				catch( IOException thatweignore ) { return; }

				// copy contents of the buffer into the file.
				try {
					randomaccessfile.writeChars( m_buffer.toString() );
				} catch( IOException thatweignore )
				{
					randomaccessfile.close();
					file.delete();
					return;
				}

				// set up our private fields to make looking after the file a < breeze.
				m_inbuffer           = false;
				m_file               = file;
				m_randomaccessfile   = randomaccessfile;

				// adjust the offset for two byte chars
				m_offset *= 2;

				// Emptied so that a later reset to memory mode starts with no chars.
				m_buffer.setLength( 0 );
			}
		}
	}

	public void reset()
	{
		if( m_inbuffer ) {
			m_buffer.setLength( 0 );
		}
		else {
			try {
				m_randomaccessfile.close();
				m_randomaccessfile = null;
				m_file.delete();
				m_file = null;
				m_inbuffer = true;
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}
		m_offset = 0;
	}

	/**
	 * In file mode this is the byte count, two per char, not the char count.
	 */
	public int length() throws IOException
	{
		if( m_inbuffer )
			return m_buffer.length();
		else
		{
			long len;
			if( (len=m_randomaccessfile.length()) % 2 != 0 )
				throw new RuntimeException( "AgoCharStoreDyna.peek file has invalid length " + len );
			return (int)len;
		}
	}

	public String toString()
	{
		if( m_inbuffer )
			return m_buffer.toString();
		else
			return null;
	}

	public AgoBufferingReader getReader() throws IOException
	{
		// The reader sees a copy of the buffer taken now; chars appended later are not in it.
		if( m_inbuffer )
			return new AgoBufferingReader( new StringReader( m_buffer.toString() ) );
		else
			return new AgoBufferingReader( new AgCharReader( m_file ) );
	}

	/**
	 * Copies from a fresh reader in chunks until it returns -1, closing the reader even if a write
	 * throws; m_offset is neither used nor moved.
	 */
	public void write( Writer writer ) throws IOException
	{
		Reader reader = getReader();
		char buff[] = new char[ BULK_ALLOC_SIZE ];
		int read = 0;

		try {
			do {
				if(( read = reader.read( buff, 0, buff.length )) > 0 )
					writer.write( buff, 0, read );
			}
			while( read != -1 );
		}
		finally {
			reader.close();
		}
	}
}
