package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is a response type to the abstract class AgoRFC822HeaderField.
 * Instances of this class represent a header field whose body consists
 * of a plain text string. These include, for example: "From",
 * "Subject", "Message-ID", etc.
 * @see AgoRFC822HeaderField
 */
public class AgoRFC822HeaderFieldString extends AgoRFC822HeaderField
{
	private String m_fieldbody;
	/**
	 * Null means no charset was given; the value is passed to Util.encodeString unchanged.
	 */
	private String m_fieldbodycharset;
	/**
	 * Create a new AgoRFC822HeaderFieldString object, indicating the name of the header
	 * field and the initial body content.
	 * @param fieldname The name of this header field, eg: "From", "Subject",
	 * "Message-ID", etc.
	 * @param fieldbody The body of the header field.
	 */
	public AgoRFC822HeaderFieldString(String fieldname, String fieldbody)
	{
		this(fieldname, fieldbody, null);
	}
	/**
	 * Create a new AgoRFC822HeaderFieldString object, indicating the name of the header
	 * field and the initial body content.
	 * @param fieldname The name of this header field, eg: "From", "Subject",
	 * "Message-ID", etc.
	 * @param fieldbody The body of the header field.
	 * @param charset The charset of the fieldbody parameter.  This can be null.
	 */
	public AgoRFC822HeaderFieldString(String fieldname, String fieldbody, String charset)
	{
		super(fieldname);
		m_fieldbody = fieldbody;
		m_fieldbodycharset = charset;
	}

	/**
	 * Write the entire contents of the header field, including the body, to the supplied
	 * output stream. This forms the basis of the header field within the message.
	 * @param outputstream The stream on which to write (send) the field.
	 * @throws IOException Thrown by the overriding method to indicate that the
	 * underlying socket input/output streams have generated an error.
	 */
	public void write(OutputStream outputstream)throws IOException
	{
		// The base class writes "name: ", so this method adds only the encoded body and CRLF.
		super.write(outputstream);

		StringBuffer headerfield = new StringBuffer();

		// rest of line, encoded for the body charset
		if( m_fieldbody != null )
		{
			// A null body writes an empty field body followed by CRLF.
			headerfield.append(Util.encodeString(m_fieldbody, m_fieldbodycharset, true));
		}
		headerfield.append("\r\n");

		AgoStreamer.streamFromTo(headerfield.toString(),outputstream);
	}

	/**
	 * Retrieve the entire body of the header field, not including the field name
	 * or new line characters.
	 * @see AgoRFC822HeaderField#getName
	 */
	public String getBody()
	{
		return m_fieldbody;
	}

	/**
	 * Set the entire body of the header field, not including the field name
	 * or new line characters.
	 * @see AgoRFC822HeaderField#setName
	 */
	public void setBody(String fieldbody)
	{
		m_fieldbody = fieldbody;
	}

	/**
	 * Allow additional body data to be added to this header field.
	 */
	public void appendBody(String fieldbody)
	{
		// StringBuffer renders a null body as "null", so appending "x" to a null body gives
		// "nullx".
		m_fieldbody = new StringBuffer().append(m_fieldbody).append(fieldbody).toString();
	}

	/**
	 * Allow additional parameters to be added to the field body.
	 */
	public void appendParameter(String attribute, String value)
	{
		// The attribute and value are appended without quoting; on the body "text/plain",
		// ("charset", "us-ascii") gives "text/plain; charset=us-ascii".
		appendBody(new StringBuffer().append("; ").append(attribute).append("=").append(value).toString());
	}
}
