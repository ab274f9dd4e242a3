package com.syrorio.srv.mail;

/**
 * Represents a <code>AgoMIMEPartMessage</code>, as described by RFC 2045 and RFC 2046.
 *
 *  <p>
 * The defined subtypes are <code>"rfc822"</code> and <code>"partial"</code>.
 *
 *  <p>
 * If the subtype <code>"rfc822"</code> is used, then the body is itself an encapsulated
 * message that must conform to RFC 822.
 *
 *  <p>
 * If the subtype <code>"partial"</code> is used, then the body is a fragment of a larger message.
 *
 *
 * @see <code>AgoMIMEPart</code>
 */
public class AgoMIMEPartMessage extends AgoMIMEPart {
	
	/**
	 * <code>AgoMIMEPart</code> representing the "message" body of the message.
	 */
	private AgoMIMEPart m_part;

	/**
	 * Creates an empty <code>AgoMIMEPartMessage</code> with the specified subtype. 
	 * A new empty {@link AgoRFC822HeaderFieldSet} is created as the headers.
	 *
	 * @param subtype A String indicating the subtype.
	 */
	public AgoMIMEPartMessage(String subtype) {
    	this(subtype, new AgoRFC822HeaderFieldSet());
	}

	/**
	 * Creates an empty <code>AgoMIMEPartMessage</code> with the specified subtype
	 * and headers.
	 *
	 * @param subtype A String indicating the subtype.
	 * @param headerfieldset A <code>AgoRFC822HeaderFieldSet</code> holding the headers.
	 */
	public AgoMIMEPartMessage(String subtype, AgoRFC822HeaderFieldSet headerfieldset) {
		// The media type is always "message"; the subtype is passed through unchecked, so any
		// string, including one other than "rfc822" or "partial", is accepted.
		super("message", subtype, headerfieldset);
	}

	/**
	 * Returns the <code>AgoMIMEPart</code> representing the "message" body of the message.
	 *
	 * @return The <code>AgoMIMEPart</code> representing the "message" body of the message.
	 */
	public AgoMIMEPart getPart() {
		// This is null until setPart is called. The stored reference itself is returned, so
		// changes through it affect this message.
		return m_part;
	}
	
	/**
	 * Sets the <code>AgoMIMEPart</code> representing the "message" body of the message to
	 * the specified <code>AgoMIMEPart</code>.
	 *
	 * @param m_part The <code>AgoMIMEPart</code> to be set.
	 */
	public void setPart(AgoMIMEPart m_part) {
		// This replaces the held reference without a check, so null is accepted and clears the
		// body.
		this.m_part = m_part;
	}
}
