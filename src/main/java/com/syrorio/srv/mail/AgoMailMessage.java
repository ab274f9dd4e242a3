package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgoEmptyEnumeration;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Mail Message consists of a bunch of RFC 822 header fields, and a body.
 * The body is made up of one container (<code>AgoMIMEPart</code>)
 */
public class AgoMailMessage {


	/**
	 * The main body of the message.
	 */
	private AgoMIMEPart m_message;


	/**
	 * Constructor for a <code>AgoMailMessage</code> and internally sets the body and header field set
	 * of the mail message.
	 *
	 * @param message an instance of the AgoMIMEPart containing the body of the message.
	 */
	public AgoMailMessage(AgoMIMEPart message) {
		// The part is stored without a null check. Every header accessor and the body readers
		// dereference it, so a null part fails on first use.
		m_message = message;
	}

	/**
	 *  Gets the <code>AgoMIMEPart</code> that constitutes the body of the message.
	 * 
	 *  @return The <code>AgoMIMEPart</code> that constitutes the body of the message.
	 */
	public AgoMIMEPart getMIMEPart() { 
		return m_message; 
	}

	/**
	 * Returns the Subject Header of the Mail Message.
	 *
	 * @return A String representing the "Subject" header field.
	 */
	public String fieldSubject() {
		// This returns null when the field is absent or is not held as an
		// AgoRFC822HeaderFieldString.
		return stringField("Subject"); 
	}

	/**
	 * Returns the Date Header of the Mail Message as a <code>String</code>.
	 * 
	 * @return A String representing the "Date" header field.
	 */
	public String fieldDate() {
		return stringField("Date");
	}

	/**
	 * Returns the From Header of the Mail Message.
	 * 
	 * @return The first <code>AgoMailAddressMailbox</code> of the "From" header field, or <code>null</code>.
	 */
	public AgoMailAddressMailbox fieldFrom() {
		Enumeration enumeration = fieldFromElements();
		// Only the first address is returned, and an absent From field gives null. A From field
		// that is not an AgoRFC822HeaderFieldList also gives null, because listEnum then returns
		// an empty enumeration.
		if (enumeration.hasMoreElements()) {
			return (AgoMailAddressMailbox)enumeration.nextElement(); 
		}
		return null;
	}

	/**
	 * Returns the addresses of the From Header of the Mail Message.
	 *
	 * @return An <code>Enumeration</code> over the addresses of the "From" header field.
	 */
	public Enumeration fieldFromElements() {
		return listEnum("From"); 
	}

	/**
	 * Returns the Sender Header of the Mail Message.
	 *
	 * @return A single AgoMailAddressMailbox of the "Sender" header field.
	 */
	public AgoMailAddressMailbox fieldSender() {
		AgoRFC822HeaderField headerfield;
		// This returns null when Sender is absent or is not held as an
		// AgoRFC822HeaderFieldMailBox.
		if ((headerfield = m_message.getHeaderField("Sender")) != null) {
			if (headerfield instanceof AgoRFC822HeaderFieldMailBox) {
				return ((AgoRFC822HeaderFieldMailBox)headerfield).getMailbox();
			}
		}
		return null;
	}

	/**
	 * Returns the addresses of the ReplyTo Header of the Mail Message.
	 * 
	 * @return An <code>Enumeration</code> over the addresses of the "Reply-To" header field.
	 */
	public Enumeration fieldReplyToElements() { 
		return listEnum("Reply-To");
	}

	/**
	 * Returns the addresses of the To Header of the Mail Message.
	 *
	 * @return An <code>Enumeration</code> over the addresses of the "To" header field.
	 */
	public Enumeration fieldToElements() { 
		return listEnum("To"); 
	}

	/**
	 * Returns the addresses of the Cc Header of the Mail Message.
	 * 
	 * @return An <code>Enumeration</code> over the addresses of the "Cc" header field.
	 */
	public Enumeration fieldCcElements() { 
		return listEnum("cc"); 
	}

	/**
	 * Returns the addresses of the Bcc Header of the Mail Message.
	 *
	 * @return An <code>Enumeration</code> over the addresses of the "Bcc" header field.
	 */
	public Enumeration fieldBccElements() { 
		return listEnum("bcc"); 
	}

	/**
	 * Returns the Message-ID Header of the Mail Message as a <code>String</code>.
	 *
	 * @return A String representing the "Message-ID" header field.
	 */
	public String fieldMessageID() { 
		return stringField("Message-ID"); 
	}

	/**
	 * Returns the Organization Header of the Mail Message.
	 *
	 * @return A String representing the "Organization"  header field.
	 */
	public String fieldOrganization() { 
		return stringField("Organization"); 
	}
	/**
	 *  Returns the text part as a <code>String</code>. If the body is multipart, the first
	 *  text part is used.
	 *
	 *  @return The String value of the text part, or <code>null</code>.
	 *  <br><br>
	 *  @throws IOException If some I/O occurred while reading the text value
	 **/
	public String messageText() throws IOException {
		if (m_message instanceof AgoMIMEPartText) {
			return stringFromTextPart((AgoMIMEPartText)m_message);
		} 
		// Only the top-level parts are searched, so a text part inside a nested multipart or
		// message part is not found.
		if (m_message instanceof AgoMIMEPartMultipart) {
			Enumeration enumeration = ((AgoMIMEPartMultipart)m_message).parts();
			while (enumeration.hasMoreElements()) {
				AgoMIMEPart MIMEPart = (AgoMIMEPart)enumeration.nextElement();
				if (MIMEPart instanceof AgoMIMEPartText) {
					// The first text part ends the search, even when its value is null. A later
					// text part is then not tried.
					return stringFromTextPart((AgoMIMEPartText)MIMEPart);
				}
			}
		}
		return null;
	}
	/**
	 *  Returns the <code>String</code> of a <code>AgoMIMEPartText</code>.
	 *   <br><br>
	 *  The <code>String</code> value will be copied 
	 *  and returned as a new <code>String</code>.
	 *
	 *  @param textpart A <code>AgoMIMEPartText</code> to get text from.
	 *
	 *  @return The text of the <code>AgoMIMEPartText</code>, or <code>null</code>.
	 *
	 *  @throws IOException If some I/O occurs while reading the value.
	 */
	private String stringFromTextPart(AgoMIMEPartText textpart) throws IOException {
		AgoCharStore value;
		if ((value = textpart.getValue()) == null) {
			return null;
		} 
		StringBuffer buffer;
		// The reader's contents are read into a new buffer; a null buffer is passed on as null.
		if ((buffer = Util.stringBufferFromReader(value.getReader())) == null) {
			return null;
		}
		return buffer.toString();
	}

	/**
	 * Returns the <code>Enumeration</code> over the file attachments (if any)
	 * of a message. The file attachments are represented as <code>AgoFileAttachmentInputStream</code>
	 * objects.
	 *
	 *  <br><br>
	 *  @return <code>Enumeration</code> over the file attachments of a message.
	 *
	 * <br><br>
	 * @throws IOException If some I/O occurred while reading the value.
	 *
	 * @see AgoFileAttachmentInputStream
	 */
	public Enumeration fileAttachments() throws IOException {
		Vector attachments;
		attachments = new Vector();
		// A body that is itself an application part counts as one attachment, whatever its
		// Content-Disposition.
		if (m_message instanceof AgoMIMEPartApplication) {
			fileAttachment((AgoMIMEPartApplication)m_message, attachments);
		} else if (m_message instanceof AgoMIMEPartMultipart) {
			Enumeration enumeration = ((AgoMIMEPartMultipart)m_message).parts();
			while (enumeration.hasMoreElements()) {
				AgoMIMEPart aMIMEPart = (AgoMIMEPart)enumeration.nextElement();
				// Application parts inside a multipart are always collected. Other parts are
				// collected only when the Content-Disposition value equals "attachment", ignoring
				// case.
				if (aMIMEPart instanceof AgoMIMEPartApplication) {
					fileAttachment(aMIMEPart, attachments);
				} else {
					AgoRFC822HeaderField aRFC822HeaderField;
					if (((aRFC822HeaderField = aMIMEPart.getHeaderField("Content-Disposition")) != null)&&(aRFC822HeaderField instanceof AgoMIMEHeaderField)) {
						String value = ((AgoMIMEHeaderField)aRFC822HeaderField).value();
						if ((value != null) && value.equalsIgnoreCase("attachment")) {
							fileAttachment(aMIMEPart, attachments);
						}
					}
				}
			}
		}
		return attachments.elements();
	}
	/**
	 * Creates a <code>AgoFileAttachmentInputStream</code> for a <code>AgoMIMEPart</code>.
	 *
	 * @param mimepart <code>AgoMIMEPart</code> from which a attachment should be created.
	 * @param filevector <code>Vector</code> to fill with attachments.
	 */
	private void fileAttachment(AgoMIMEPart mimepart, Vector filevector) throws IOException {
		String fileattachment = null;
		AgoRFC822HeaderField aRFC822HeaderField;
		// The name is taken from the Content-Disposition "filename" parameter first, and from the
		// Content-Type "name" parameter only when that gives null.
		if (((aRFC822HeaderField = mimepart.getHeaderField("Content-Disposition")) != null) && 
            (aRFC822HeaderField instanceof AgoMIMEHeaderField)) {
				fileattachment = ((AgoMIMEHeaderField)aRFC822HeaderField).getParameter("filename");
		}
		if (fileattachment == null) {
			if (((aRFC822HeaderField = mimepart.getHeaderField("Content-Type")) != null) && 
                (aRFC822HeaderField instanceof AgoMIMEHeaderField)) {
				fileattachment = ((AgoMIMEHeaderField)aRFC822HeaderField).getParameter("name");
			}
		}
		// Parts that are not byte streams add nothing, so a part that passed the checks in
		// fileAttachments may still not appear.
		if (mimepart instanceof AgoMIMEPartByteStream) {
			AgoMIMEPartByteStream bytestreampart = (AgoMIMEPartByteStream)mimepart;
			// The stream comes straight from the part's store, so reading it consumes that store's
			// input stream.
			AgoFileAttachmentInputStream attachmentstream = new AgoFileAttachmentInputStream(Util.dequote(fileattachment), bytestreampart.getValue().getInputStream());
			filevector.addElement(attachmentstream);
		}
	}

	/**
	 * Gets the elements of a <code>AgoRFC822HeaderFieldList</code>, or an empty enumeration.
	 *
	 * @param fieldname A <code>String</code> containing the fieldname to extract.
	 *
	 * @return An <code>Enumeration</code> over the elements of the header field.
	 */
	private Enumeration listEnum(String fieldname) {
		AgoRFC822HeaderField aRFC822HeaderField;
		if (((aRFC822HeaderField = m_message.getHeaderField(fieldname)) != null) &&
            (aRFC822HeaderField instanceof AgoRFC822HeaderFieldList)) {
			return ((AgoRFC822HeaderFieldList)aRFC822HeaderField).elements();
		} 
		// This empty enumeration covers both a missing field and a field that is not a list, so
		// callers cannot tell the two apart.
		return new AgoEmptyEnumeration();
	}
	/**
	 * Gets the body of a <code>AgoRFC822HeaderFieldString</code>.
     * <br><br>
	 * @param fieldname A <code>String</code> containing the fieldname to extract.
	 *
     * @return The header field body of the <code>AgoRFC822HeaderFieldString</code> extracted from the message.
	 */
	private String stringField(String fieldname) {
		AgoRFC822HeaderField aRFC822HeaderField;
		if (((aRFC822HeaderField = m_message.getHeaderField(fieldname)) != null) &&
            (aRFC822HeaderField instanceof AgoRFC822HeaderFieldString)) {
			return ((AgoRFC822HeaderFieldString)aRFC822HeaderField).getBody();
		}
		return null;
	}
}
