package com.syrorio.srv.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This abstract class is used to define operations necessary to build an RFC822
 * header field section, writing the field out to an output stream when
 * sending a piece of mail.
 */
public abstract class AgoRFC822HeaderField
{
	private String m_fieldname;

	/**
	 * The name is stored as given, with no check of its characters.
	 */
	protected AgoRFC822HeaderField(String fieldname)
	{
		m_fieldname = fieldname;
	}

	/**
	 * Write the name part of the RFC822 Header field to the output stream,
	 * followed by the colon separator.
	 * @see AgoRFC822HeaderFieldString#write
	 * @see AgoRFC822HeaderFieldList#write
	*/
	public void write(OutputStream outputstream)throws IOException
	{
		/*
		     field: fieldname ":" fieldbody
		*/
		// beginning of line
		StringBuffer headerfield = new StringBuffer();
		// Only "name: " is emitted here, with no line terminator; subclasses call this first and
		// then write the body and CRLF themselves.
		headerfield.append(m_fieldname);
		headerfield.append(": ");

		// stream header
		AgoStreamer.streamFromTo(headerfield.toString(),outputstream);
	}

	/**
	 * Provide the name of the header field being manipulated with this class, eg: "From",
	 * "To", "cc", etc.
	 * @see AgoRFC822HeaderFieldString#getBody
	 * @see AgoRFC822HeaderFieldList#add
	*/
	public String getName()
	{
		return m_fieldname;
	}

	/**
	 * Set the name of the header field being manipulated with this class, eg: "From",
	 * "To", "cc", etc.
	 * @see AgoRFC822HeaderFieldString#setBody
	 * @see AgoRFC822HeaderFieldList#add
	*/
	public void setName(String fieldname)
	{
		m_fieldname = fieldname;
	}

	/**
	 * Supply the entire header field, including the field name to the caller.
	 * Returns null if writing the field fails.
	 * @see AgoRFC822HeaderFieldString#toString
	*/
	public String toString()
	{
		// The buffer starts at 128 bytes and grows as needed. The result is decoded with the
		// platform default charset, the same one streamFromTo used to encode it.
		ByteArrayOutputStream out = new ByteArrayOutputStream(128);
		try
		{
			write( (OutputStream)out );
		}
		catch( IOException x )
		{
			// An IOException yields null rather than a partial string, so callers must check for
			// null.
			return null;
		}
		return out.toString();
	}
}
