package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is a response type to the abstract class AgoRFC822HeaderField.
 * Instances of this class represent a header fields whose body consists
 * of a list of entries of the same type of object. These objects
 * include, for example: "To", "cc", "bcc", etc. This class simply ensures
 * that each of the members of the list are separated by commas during
 * the write process.
 * @see AgoRFC822HeaderField
 */
public class AgoRFC822HeaderFieldList extends AgoRFC822HeaderField
{
	/**
	 * Entries keep insertion order and are written in that order; any object is accepted, because
	 * only toString() is used.
	 */
	private Vector m_entries = new Vector();

	/**
	 * Create a new instance of the AgoRFC822HeaderFieldList object. Building
	 * of the content is left to other allied methods.
	 * @param fieldname The name of the header field, eg: "To", "cc", etc.
	 */
	public AgoRFC822HeaderFieldList(String fieldname)
	{
		super(fieldname);
	}

	/**
	 * Add another object to the list that will form the basis of the field body
	 * content.
	 * @param entry The object to add to the list.
	 */
	public void add(Object entry)
	{
		m_entries.addElement(entry);
	}

	/**
	 * Retrieve the list of entries that are part of this field list.
	 * @return The retrieved list of entries.
	 */
	public Enumeration elements()
	{
		return m_entries.elements();
	}

	/**
	 * Write the entire contents of the header field, including the body, to the supplied
	 * output stream. Un-usual is that this object does a break in the case of
	 * long lines. A break is performed only when the body contains several
	 * entries where a break between those entries could be used.
	 * @param outputstream The stream on which to write (send) the field.
	 * @throws IOException Thrown by the overriding method to indicate that the
	 * underlying socket input/output streams have generated an error.
	 */
	public void write(OutputStream outputstream)throws IOException
	{
		// beginning of line
		StringBuffer headerfield = new StringBuffer();
		headerfield.append(getName());
		headerfield.append(": ");
		// This tracks the length of the current physical line, starting with the "name: " prefix,
		// for example 4 for "To: ".
		int linelen = headerfield.length();

		/*
		     The To and Cc fields contain the address(es) of the primary recipient(s)
		     of the message.
		*/
		int entries = m_entries.size();
		// With no entries, the output is just "name: " followed by CRLF.
		for( int entry=0; entry < entries; entry++ )
		{
			Object entryobject = m_entries.elementAt(entry);
			// The separator goes before every entry except the first, so there is no trailing
			// comma.
			if( entry != 0 )
			{
				headerfield.append(", ");
				linelen += 2;
			}
			String entrystring = entryobject.toString();
			/*
			 Header field lines SHOULD be no more than 78 characters long
			(not including the required CRLF). Since it is frequently necessary to have longer address
			lines, the following recommendations are made:

			(1)  Split lines only at commas ("," 0x2c) or space (" ") chars

			*/
			if( entry != 0 && linelen + entrystring.length() > 80 )
			{
				// A fold happens only between entries, and only when the entry would push the line
				// past 80 characters; the first entry is never folded. The count restarts at 3 for
				// the CR, LF and leading space, so a following 70-character entry brings it to 73.
				headerfield.append("\r\n ");
				linelen = 3;
			}
			headerfield.append(entrystring);
			linelen += entrystring.length();
		}
		// The whole field, folds included, is built in memory and streamed in a single write.
		headerfield.append("\r\n");

		AgoStreamer.streamFromTo(headerfield.toString(),outputstream);
	}
}
