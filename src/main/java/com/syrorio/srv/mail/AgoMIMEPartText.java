package com.syrorio.srv.mail;

import com.syrorio.rt.util.Assert;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a <code>AgoMIMEPartText</code>, as described by RFC 2045 and RFC 2046.
 *
 *  <p>
 * The defined subtypes are <code>"plain"</code> and <code>"richtext"</code>.
 *
 *  <p>
 * The relevant sections of this class are the Charset and Encoding interpretation.
 * The default are <code>us-ascii</code> (represented by the <code>AgoCharSetIdentifier</code>)  and 
 * <code>"7bit"</code> respectively. These can be changed with {@link AgoMIMEPartText#setCharSet}
 * and {@link AgoMIMEPartText#setEncoding}.
 * 
 * @see <code>AgoMIMEPart</code>
 * @see <code>AgoCharSetIdentifier</code>
 * @see <code>AgoEncodingIdentifier</code>
 */
public class AgoMIMEPartText extends AgoMIMEPart {
	/**
	 * <code>AgoCharStore</code> representing the "text" body of the message.
	 */
	private AgoCharStore m_value;
    
	/**
	 * <code>AgoCharSetIdentifier</code> representing the CharSet that the value of the "text"
	 * body is in.
	 */
	private AgoCharSetIdentifier m_charsetidentifier;
    
	/**
	 * <code>AgoEncodingIdentifier</code> representing the encoding that the value of the "text"
	 * body is encoded in.
	 */
	private AgoEncodingIdentifier m_encodingidentifier;
	
	/**
	 * Creates an empty <code>AgoMIMEPartText</code> with the specified subtype, a default
	 * <code>AgoCharSetIdentifier("us-ascii")</code> for the CharSet and a <code>AgoEncodingIdentifier("7bit")</code>
	 * for the encoding.
	 * No "text" is included.
	 * 
	 *  @param subtype A String represented the Subtype.
	 */
	public AgoMIMEPartText(String subtype) {
		super("text", subtype);
		// These are the defaults used when no charset or encoding is supplied; write,
		// contentTypeHeaderField and contentTransferEncodingHeaderField all read them.
		m_charsetidentifier  = new AgoCharSetIdentifier("us-ascii");
		m_encodingidentifier = new AgoEncodingIdentifier("7bit");
	}
	/**
	 * Creates an empty <code>AgoMIMEPartText</code> with the specified subtype,
	 * a given {@link AgoRFC822HeaderFieldSet} for the headers, a default
	 * <code>AgoCharSetIdentifier("us-ascii")</code> for the CharSet and a <code>AgoEncodingIdentifier("7bit")</code>
	 * for the encoding.
	 * No "text" is included.
	 * 
	 * @param subtype A String represented the Subtype.
	 * @param headerfieldset an <code>AgoRFC822HeaderFieldSet</code> containing the headers.
	 */
	public AgoMIMEPartText(String subtype, AgoRFC822HeaderFieldSet headerfieldset) {
		super("text", subtype, headerfieldset);
		m_charsetidentifier  = new AgoCharSetIdentifier("us-ascii");
		m_encodingidentifier = new AgoEncodingIdentifier("7bit");
	}
	/**
	 * Creates an empty <code>AgoMIMEPartText</code> with the specified subtype, 
	 * a given {@link AgoRFC822HeaderFieldSet} for the headers, a specified
	 * <code>AgoCharSetIdentifier</code> for the CharSet and <code>AgoEncodingIdentifier</code> for the
	 * encoding.
	 * No "text" is included.
	 * 
	 * @param subtype A String represented the Subtype.
	 * @param headerfieldset an <code>AgoRFC822HeaderFieldSet</code> containing the headers.
	 * @param charsetidentifier an <code>AgoCharSetIdentifier</code> specifies the Character Set.
	 * @param encodingidentifier an <code>AgoEncodingIdentifier</code> specifies the Encoding, e.g. 7Bit.
	 */
	public AgoMIMEPartText(String subtype, AgoRFC822HeaderFieldSet headerfieldset, 
                           AgoCharSetIdentifier charsetidentifier, AgoEncodingIdentifier encodingidentifier) {
		super("text", subtype, headerfieldset);
		// The identifiers are stored as given, with no null check. Both must be non-null because
		// contentTypeHeaderField and contentTransferEncodingHeaderField call getIdentifier on
		// them.
		m_charsetidentifier = charsetidentifier;
		m_encodingidentifier = encodingidentifier;
	}
	/**
	 * Creates a <code>AgoMIMEPartText</code> with the specified subtype, 
	 * a given {@link AgoRFC822HeaderFieldSet} for the headers, a specified <code>AgoCharSetIdentifier</code>
	 * for the CharSet and a <code>AgoEncodingIdentifier</code> for the
	 * encoding. The "text" body part is whatever is in the specified
     * <code>AgoCharStore</code> 
	 * 
	 * @param subtype A String represented the Subtype.
	 * @param headerfieldset an <code>AgoRFC822HeaderFieldSet</code> containing the headers.
	 * @param charsetidentifier an <code>AgoCharSetIdentifier</code> specifies the Character Set.
	 * @param encodingidentifier an <code>AgoEncodingIdentifier</code> specifies the Encoding, e.g. 7Bit.
	 * @param value an <code>AgoCharStore</code> containing the "text" body part.
	 */
	public AgoMIMEPartText(String subtype, AgoRFC822HeaderFieldSet headerfieldset, 
                           AgoCharSetIdentifier charsetidentifier, AgoEncodingIdentifier encodingidentifier, AgoCharStore value) {
		// The body is set only after the delegated constructor has stored the charset and
		// encoding.
		this(subtype, headerfieldset, charsetidentifier, encodingidentifier);
		// The store is held by reference and not copied; later changes to it show up when the part
		// is written.
		m_value = value;
	}
	
	/**
	 * Writes the contents of the <code>AgoMIMEPartText</code> to a stream.
	 * This implies that the headers are written to and then the body.
	 * The body is written using the charset and encoding of this part.
	 *
	 * @param output An OutputStream to write out the headers.
	 * @throws IOException if I/O exceptions occur while writing the headers.
	 */
	public void write(OutputStream output) throws IOException  {
		// The headers, including charset and transfer encoding, are written first, so the body
		// must be written with the same identifiers they announce.
		super.write(output);  // write the headers
		// copy the value to the output stream, remembering the encoding
		if (m_value != null) {
			m_value.write(output, m_charsetidentifier, m_encodingidentifier);
		}
	}
        
	/**
	 * Writes the Header Fields.
	 * 
	 * @param output An OutputStream to write out the headerfields.
	 * @throws IOException if I/O exceptions occur while writing the headers.
	 */
	public void writeHeaderFields(OutputStream output) throws IOException {
		// precondition, the content-type is text/<subtype>
		super.writeHeaderFields(output);
	}
    
	/**
	 * Getter for the Character Set.
	 *
	 * @return the current <code>AgoCharSetIdentifier</code> of the Object.
	 */
	public AgoCharSetIdentifier getCharSetIdentifier() {
		return m_charsetidentifier; 
	}
	
	/**
	 * Setter for the Character Set.
	 *
	 * @param charsetidentifier an <code>AgoCharSetIdentifier</code> specifying the character set.
	 */
	public void setCharSet(AgoCharSetIdentifier charsetidentifier) {
		// If the assertion does not stop the call, a null argument leaves the current charset
		// unchanged.
		Assert.isNonNull(charsetidentifier, "AgoCharSetIdentifier must be specified");
		if (charsetidentifier == null) {
			return;
		}
		m_charsetidentifier = charsetidentifier; 
	}
	
	/**
	 * Getter for the Encoding.
	 *
	 * @return the current <code>AgoEncodingIdentifier</code> of the Object.
	 */
	public AgoEncodingIdentifier getEncodingIdentifier() {
		return m_encodingidentifier; 
	}
	
	/**
	 * Setter for the Encoding.
	 *
	 * @param encodingidentifier an <code>AgoEncodingIdentifier</code> specifying the encoding used.
	 */
	public void setEncoding(AgoEncodingIdentifier encodingidentifier) {
		// If the assertion does not stop the call, a null argument leaves the current encoding
		// unchanged.
		Assert.isNonNull(encodingidentifier, "EncodingIdentifier must be specified");
		if (encodingidentifier == null) {
			return;
		}
		m_encodingidentifier = encodingidentifier; 
	}

	/**
	 * Provides the Content-Type: header of the Object, in the form of an 
     * <code>AgoMIMEHeaderField</code>.
	 * First super.contentTypeHeaderField() is called and then the CharSet is added.
	 *
	 * @return An <code>AgoMIMEHeaderField</code> that represents Content-Type.
	 */
	public AgoMIMEHeaderField contentTypeHeaderField() {
		AgoMIMEHeaderField aHeader = super.contentTypeHeaderField();
		// determine the Character set
		String charset;
		// When the identifier yields null, no charset parameter is added. With the default it is
		// added as charset=us-ascii.
		if ((charset = m_charsetidentifier.getIdentifier()) != null) {
			aHeader.setParameter("charset", charset);
		}
		return aHeader;
	}
    
	/**
	 * Provides the Content-Transfer-Encoding: header of the Object, in the form of an 
	 * <code>AgoMIMEHeaderField</code>.
	 *
	 * @return An <code>AgoMIMEHeaderField</code> that represents Content-Transfer-Encoding.
	 */
	public AgoMIMEHeaderField contentTransferEncodingHeaderField() {
		// With the default encoding, this produces a Content-Transfer-Encoding field with the
		// value "7bit".
		return new AgoMIMEHeaderField("Content-Transfer-Encoding", m_encodingidentifier.getIdentifier());
	}

	/**
	 * Returns a reference to the <code>AgoCharStore</code> containing the "text" body part
	 * of this message.
	 *
	 * @return The <code>AgoCharStore</code> 
	 * @throws IOException if I/O Exceptions occur while reading the value.
	 */
	public AgoCharStore getValue() throws IOException {
		// This returns the held store itself, or null for a part built without text.
		return m_value;
	}
}
