package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is a response type to the abstract class AgoRFC822HeaderField.
 * Instances of this class represent a header field whose body contains
 * an object of type AgoMailAddressMailbox. The difference between this class and the
 * class AgoRFC822HeaderFieldList is that entries within that list are
 * separated by commas whereas here, the body contains a single entry of
 * type AgoMailAddressMailbox.
 * @see AgoRFC822HeaderFieldList
 */
public class AgoRFC822HeaderFieldMailBox extends AgoRFC822HeaderField
{
	/**
	 * This may be null; write then emits an empty body.
	 */
	private AgoMailAddressMailbox m_mailbox;

	/**
	 * Create a new instance of the AgoRFC822HeaderFieldMailBox object, initially
	 * supplying both the name of the field (eg: "To") and the appropriate object of type
	 * AgoMailAddressMailbox.
	 * @param fieldname The name of the header field, eg: "To", "cc", etc.
	 * @param mailbox The initial body of the field, typically only containing
	 * a basic email address.
	 */
	public AgoRFC822HeaderFieldMailBox(String fieldname, AgoMailAddressMailbox mailbox)
	{
		// The mailbox is stored by reference, so later changes to that object appear in what write
		// produces.
		super(fieldname);
		m_mailbox = mailbox;
	}

	/**
	 * Retrieve the entry that defines the body of this header field. Typically,
	 * this includes an email address of the sender.
	 * @return The retrieved object that defines the field body.
	 */
	public AgoMailAddressMailbox getMailbox()
	{
		return m_mailbox;
	}

	/**
	 * Set the address associated with this header field. Typically, this could
	 * contain an email address of the sender.
	 * @param mailbox The object to associate with this header field as the
	 * address.
	 */
	public void setMailbox(AgoMailAddressMailbox mailbox)
	{
		m_mailbox = mailbox;
	}

	/**
	 * Write the entire contents of the header field, including the body, to the supplied
	 * output stream.
	 * @param outputstream The stream on which to write (send) the field.
	 * @throws IOException Thrown by the overriding method to indicate that the
	 * underlying socket input/output streams have generated an error.
	 */
	public void write(OutputStream outputstream)throws IOException
	{
		/*
		   The formal definition is:

		     from            =  "From"  ":" mailbox-list CRLF

		     mailbox-list    =  address *("," address)

		   sender          =  "Sender" ":" mailbox CRLF*/

		super.write(outputstream);

		// rest of line
		StringBuffer headerfield = new StringBuffer();

		// The base class has already written "name: "; a null mailbox still produces a line ended
		// with CRLF.
		if( m_mailbox != null )
			headerfield.append(m_mailbox.toString());
		headerfield.append("\r\n");

		// The body is streamed separately from the name, so a failure between the two writes
		// leaves "name: " alone on the stream.
		AgoStreamer.streamFromTo(headerfield.toString(),outputstream);
	}
}
