package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

// a charstore is a storage container for 16bit chars.
public abstract class AgoCharStore
{
	// read one char from the store, advancing the stores read offset.
	// return -1 if out of data.
	public abstract int read() throws IOException;

	// read next char from the store, returns -1 if out of data for current offset.
	// does not advance offset.
	public abstract int peek() throws IOException;

	// read next char from the store, returns -1 if out of data for current offset + nth.
	// does not advance offset.
	public abstract int peek( int nth ) throws IOException;

	// append a char to the store.
	public abstract void append( int value ) throws IOException;

	/**
	 * appends every char of the string.
	 */
	public abstract void append( String string ) throws IOException;
	public abstract void append( char[] buf, int offset, int length ) throws IOException;

	// append all the data from the specified store to the end of this store.
	public void append( AgoCharStore store ) throws IOException
	{
		if( store != null )
		{
			AgoBufferingReader reader = store.getReader();
			try
			{
				append( reader );
			}
			finally
			{
				reader.close();
			}
		}
	}
	public abstract void append( Reader string ) throws IOException;

	// reset the store, discarding its contents, resetting the offset to 0.
	public abstract void reset();

	// return the size of this store, may throw a runtime exception.
	public abstract int length() throws IOException;

	// accessors for the offset.
	public int getOffset() { return m_offset; }
	/**
	 * offset units are left to the subclass; AgoCharStoreDyna counts chars in memory but bytes
	 * once file-backed.
	 */
	public void setOffset( int offset ) { m_offset = offset; }
	public void incrementOffset() { m_offset ++; }

	public abstract String toString();

	public abstract AgoBufferingReader getReader() throws IOException;

	public abstract void write( Writer writer ) throws IOException;

	public void write( OutputStream out, AgoCharSetIdentifier charsetidentifier, AgoEncodingIdentifier encodingidentifier ) throws IOException
	{
		// the encoder wraps out first and the charset writer wraps the encoder, so chars become
		// bytes before being transfer-encoded.
		out = encodingidentifier.getEncodedOutputStream( out );
		AgCharConversionWriter writer = charsetidentifier.getCharConversionWriter( out );
		write( writer );
		// flushed but not closed, so the caller still owns out.
		writer.flush();
	}

	protected int m_offset;
}
