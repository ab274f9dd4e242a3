package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * This class offers supporting functionality to allow for blocks of data to be
 * written to or from streams. Typically these blocks of data are of known size
 * sizes, eg: the content of a header field.
 * @see AgoMediaEncoder
 */
public class AgoStreamer
{
	/**
	 * This method stream data from an input stream to an output stream, using a
	 * fixed size buffer. This buffer is not adjustable at the moment and as such it
	 * may not be very efficient to use this more widely, eg: if using it to
	 * transmit large attachments should very likely use different methods. At the
	 * moment, this method is implemented as a convienience to streaming in small
	 * amounts of data, eg: for the header/attachement boundries.
	 */
	public static void streamFromTo(InputStream in, OutputStream out)throws IOException
	{
		// The copy uses an 8 KB buffer. It stops when read returns -1, or 0; neither stream is
		// closed or flushed.
		byte[] buff = new byte[8 * 1024];
		int amount;

		while( (amount = in.read(buff, 0, buff.length)) > 0 )
			out.write(buff, 0, amount);
	}

	/**
	 * This method stream data from a reader to a writer, using a
	 * fixed size buffer. This buffer is not adjustable at the moment and as such it
	 * may not be very efficient to use this more widely, eg: if using it to
	 * transmit large attachments should very likely use different methods. At the
	 * moment, this method is implemented as a convienience to streaming in small
	 * amounts of data, eg: for the header/attachement boundries.
	 */
	public static void streamFromTo(Reader reader, Writer writer)throws IOException
	{
		// The copy uses a 4096-char buffer and stops on -1 or 0; the reader and writer are left
		// open and unflushed.
		char cbuff[] = new char[4096];
		int amount;
		while( (amount = reader.read(cbuff, 0, cbuff.length)) > 0 )
			writer.write(cbuff, 0, amount);
	}

	/**
	 * This method stream supplied string data to the designated output stream,
	 * using the platform default encoding.
	 */
	public static void streamFromTo(String string, OutputStream outputstream)throws IOException
	{
		// Characters outside ASCII are encoded with the platform default charset, so their bytes
		// can differ from one host to another.
		byte[] bytebuffer = string.getBytes();
		outputstream.write( bytebuffer, 0, bytebuffer.length );
	}
}
