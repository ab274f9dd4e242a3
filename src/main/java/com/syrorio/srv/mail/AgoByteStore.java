package com.syrorio.srv.mail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * byte container whose read offset is separate from appends; subclasses keep the data in memory or
 * in a file.
 */
public abstract class AgoByteStore
{
	// read one byte from the store, advancing the stores read offset.
	// return -1 if out of data.
	public abstract int read() throws IOException;

	// read next byte from the store, returns -1 if out of data for current offset.
	// does not advance offset.
	public abstract int peek() throws IOException;

	// read next byte from the store, returns -1 if out of data for current offset + nth.
	// does not advance offset.
	public abstract int peek( int nth ) throws IOException;

	// append a byte to the store.
	public abstract void append( int value ) throws IOException;

	// append all the data from the specified store to the end of this store.
	public void append( AgoByteStore store ) throws IOException
	{
		// a null store appends nothing.
		if( store != null )
		{
			InputStream in = store.getInputStream();
			try
			{
				append( in );
			}
			finally
			{
				in.close();
			}
		}
	}
	public abstract void append(InputStream is) throws IOException;

	// reset the store, discarding its contents, resetting the offset to 0.
	public abstract void reset();

	// return the number of bytes in this store, may throw a runtime exception.
	public abstract int length() throws IOException;

	// accessors for the offset.
	public int getOffset() { return m_offset; }
	/**
	 * no bounds check; reads past the end return -1.
	 */
	public void setOffset( int offset ) { m_offset = offset; }
	public void incrementOffset() { m_offset ++; }

	// get an input stream object for this byte store, streaming can be used to transfer the contents
	// of from one stream to another very quickly.
	public abstract AgoBufferingInputStream getInputStream() throws IOException;

	// write the contents of the byte store to the specifie output stream.
	// maps to encoding type, vai the id objects, i.e. "base64", etc...
	public void write( OutputStream out, AgoEncodingIdentifier encodingidentifier ) throws IOException
	{
		InputStream in = (InputStream)getInputStream();
		// out is wrapped by the encoder for the identifier; only the wrapper is flushed, not
		// closed, so the caller still owns out.
		try
		{
			out = encodingidentifier.getEncodedOutputStream( out );
			AgoStreamer.streamFromTo( in, out );
		}
		finally
		{
			in.close();
		}
		out.flush();
	}

	// return the filename of the storage for this store, null if there is no filename.
	public File getFilename()
	{
		// default for stores with no backing file.
		return null;
	}

	public abstract String toString();

	protected int m_offset;
}
