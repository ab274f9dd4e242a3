/*
 * Stores bytes in memory until the store would reach MAX_BUFFER_SIZE, then moves them all to a
 * temporary file and keeps appending there. The flag m_inbuffer picks which backing the read,
 * peek, append, length and stream methods use. m_offset counts bytes in both modes, so it needs no
 * change when the store switches. reset deletes the temporary file and returns the store to memory
 * mode.
 */
package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ByteBufferInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class AgoByteStoreDyna extends AgoByteStore
{
	/**
	 * 4 MiB, 4194304 bytes: a write that would bring the store to this size or more moves it to a
	 * file.
	 */
	private static final int MAX_BUFFER_SIZE = 1024*1024*4;
	/**
	 * Chunk size for bulk reads from an input stream.
	 */
	private static final int BULK_ALLOC_SIZE = 1024*4;

	private boolean            m_inbuffer;
	private AgByteBuffer       m_buffer;
	private File               m_file;
	private RandomAccessFile   m_randomaccessfile;

	public AgoByteStoreDyna()
	{
		m_inbuffer = true;
		m_buffer = new AgByteBuffer();
	}
	public AgoByteStoreDyna( byte b ) throws IOException
	{
		this();
		append( (int)b );
	}
	public AgoByteStoreDyna( InputStream is ) throws IOException
	{
		this();
		append( is );
	}

	public int read() throws IOException
	{
		int value = get( 0 );
		if( value==-1)
			return -1;
		m_offset++;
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
	 * Returns the byte at m_offset + nth as 0 to 255, or -1 past the end, without moving m_offset;
	 * the mask keeps a stored 0xFF from reading as -1.
	 */
	private final int get( int nth ) throws IOException
	{
		int pos = m_offset + nth;

		if( m_inbuffer ) {
			if( pos >= m_buffer.size() )
				return -1;
			// The buffer is seeked only when its position differs, so sequential reads skip the
			// seek.
			if( m_buffer.getPosition() != pos )
				m_buffer.seek( pos );
			return m_buffer.read() & 0xFF;
		}

		if( pos >= m_randomaccessfile.length() )
			return -1;
		m_randomaccessfile.seek( pos );
		return m_randomaccessfile.readByte() & 0xFF;
	}


	public void append( int value ) throws IOException
	{
		// m_inbuffer is tested again after the check because the check may switch to file mode; if
		// the temp file cannot be made, the check returns with the flag still true and the byte
		// goes into memory.
		if( m_inbuffer )
			checkBufferSizeAndSwitchToFileAsNeeded( 1 );

		if( m_inbuffer )
			m_buffer.write( value );
		else {
			// get() moves the file pointer, so each write seeks to the end first to avoid
			// overwriting stored bytes.
			m_randomaccessfile.seek( m_randomaccessfile.length() );
			m_randomaccessfile.writeByte( value );
		}
	}
	public void append( InputStream is ) throws IOException
	{
		byte buff[] = new byte[ BULK_ALLOC_SIZE ];
		int read = 0;

		while( ( read = is.read( buff, 0, buff.length )) > 0 )
		{
			// Example: with 4194000 bytes stored, a 4096-byte chunk gives 4198096, at or above
			// 4194304, so the store moves to a file before this chunk is written.
			if( m_inbuffer )
				checkBufferSizeAndSwitchToFileAsNeeded( read );

			if( m_inbuffer )
				m_buffer.write( buff, 0, read );
			else {
				m_randomaccessfile.seek( m_randomaccessfile.length() );
				m_randomaccessfile.write( buff, 0, read );
			}
		}
	}

	// check the size – when we go over the threshold size, we’ll switch to a temp file, copy the buffer to the file and then set the m_inbuffer switch to false
	private final void checkBufferSizeAndSwitchToFileAsNeeded( int amounttowrite )
		throws IOException
	{
		if( m_inbuffer )
		{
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
					// Written through the file's own descriptor, so the file pointer ends just
					// after the copied bytes.
					m_buffer.writeTo( new FileOutputStream( randomaccessfile.getFD() ) );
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

				// An empty buffer, so a later reset back to memory mode starts with no data.
				m_buffer = new AgByteBuffer();
			}
		}
	}

	public void reset()
	{
		if( m_inbuffer ){
			m_buffer = new AgByteBuffer();
		}
		else {
			try {
				m_randomaccessfile.close();
				m_randomaccessfile = null;
				// If close throws, the trace is printed and the store stays in file mode.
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

	public int length() throws IOException
	{
		if( m_inbuffer )
			return  m_buffer.size();
		else {
			return (int)m_randomaccessfile.length();
		}
	}

	/**
	 * In file mode the stream reads the temporary file from its start, whatever m_offset is.
	 */
	public AgoBufferingInputStream getInputStream() throws IOException
	{
		if( m_inbuffer )
			return new AgoBufferingInputStream( new ByteBufferInputStream( m_buffer ) );
		else
			return new AgoBufferingInputStream( new FileInputStream( m_file ) );
	}

	public String toString()
	{
		if( m_inbuffer )
			return m_buffer.toString();
		else
			return null;
	}
}
