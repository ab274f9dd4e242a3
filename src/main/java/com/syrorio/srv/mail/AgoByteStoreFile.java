/*
 * Keeps bytes in a file opened read/write, seeking to m_offset for each read and peek and to the
 * file's end for each append.
 */
package com.syrorio.srv.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class AgoByteStoreFile extends AgoByteStore
{
	private RandomAccessFile m_file;
	private File m_filename;

	public AgoByteStoreFile( String filename ) throws IOException
	{
		m_file = new RandomAccessFile( filename, "rw" );
		m_filename = new File( filename );
	}

	public int read() throws IOException
	{
		m_file.seek( m_offset );
		int ch;
		if( (ch = m_file.read() ) != -1 )
		  m_offset ++;

		return ch;
	}
	public int peek() throws IOException
	{
		m_file.seek( m_offset );
		return m_file.read();
	}
	/**
	 * Returns -1 when m_offset + nth is at or past the end of the file, as RandomAccessFile.read
	 * does.
	 */
	public int peek( int nth ) throws IOException
	{
		m_file.seek( m_offset + nth );
		return m_file.read();
	}

	public void append( int value ) throws IOException
	{
	   m_file.seek( m_file.length() );
	   m_file.write( value );
	}
	/**
	 * Copies until the stream returns -1; a zero-length read writes nothing and loops again.
	 */
	public void append( InputStream is ) throws IOException
	{
		m_file.seek( m_file.length() );

		int read = 0;
		byte buff[] = new byte[2048];

		do {
			if(( read = is.read( buff, 0, buff.length )) > 0 )
				m_file.write( buff, 0, read );
		}
		while( read != -1 );
	}

	/**
	 * Only rewinds the offset; the file keeps its bytes.
	 */
	public void reset()
	{
		m_offset = 0;
	}

	public int length() throws IOException
	{
		return (int)m_file.length();
	}

   /**
    * Opens a separate stream on the file, reading from its start regardless of m_offset.
    */
   public AgoBufferingInputStream getInputStream() throws IOException
   {
   	return new AgoBufferingInputStream( new FileInputStream( m_filename ) );
   }

   public File getFilename()
   {
   	return m_filename;
   }

	public String toString() { return null; }
}
