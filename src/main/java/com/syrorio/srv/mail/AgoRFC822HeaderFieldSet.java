package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is the highest level response type to the abstract class
 * AgoRFC822HeaderField. Instances of this class represent a set of
 * individual header fields. Fields can be added, looked up by index or
 * name, and deleted by name.
 * @see AgoRFC822HeaderField
 */
public class AgoRFC822HeaderFieldSet
{
	/**
	 * Fields keep insertion order and are written in that order; duplicate names are allowed.
	 */
	private Vector m_headerfieldlist = new Vector();

	/**
	 * This method writes all of the header fields in sequence to the supplied
	 * output stream.
	 */
	public void write(OutputStream output)throws IOException
	{
		// Each field writes its own CRLF. No blank line is added after the last field, so the
		// caller must end the header section.
		for( Enumeration enumeration = m_headerfieldlist.elements();
		 enumeration.hasMoreElements(); )
		{
			AgoRFC822HeaderField field = (AgoRFC822HeaderField)enumeration.nextElement();
			field.write(output);
		}
	}

	/**
	 * Returns the individual header field
	 * at the specific location.
	 * @param index The position of the header field, this is
	 * a zero based index.
	 * @return The referenced header field.
	 */
	public AgoRFC822HeaderField get(int index)
	{
		// An index outside 0..count()-1 throws ArrayIndexOutOfBoundsException.
		return (AgoRFC822HeaderField)m_headerfieldlist.elementAt(index);
	}

	/**
	 * Adds an individual element to the header field set. This can be any one of
	 * the AgoRFC822HeaderField derived objects.
	 * @param headerfield The individual field to add to the set.
	 */
	public void add(AgoRFC822HeaderField headerfield)
	{
		m_headerfieldlist.addElement(headerfield);
	}

	/**
	 * Add a new header field to the set by supplying the name of the header field and
	 * the simple text entry for this field.
	 * @param name The name to associate with this header field.
	 * @param body The body text to associate with this header field.
	 */
	public void add(String name, String body)
	{
		// The field is created with a null charset.
		m_headerfieldlist.addElement(new AgoRFC822HeaderFieldString(name, body));
	}

	/**
	 * Locate a specific message header field from within the message header.
	 * @param name The name of the header field to search for.
	 * @return The first header field that has the same name as the field specified,
	 * ignoring case, or null if there is none.
	*/
	public AgoRFC822HeaderField find(String name)
	{
		for( Enumeration enumeration = m_headerfieldlist.elements();
				enumeration.hasMoreElements(); )
		{
			AgoRFC822HeaderField field = (AgoRFC822HeaderField)enumeration.nextElement();
			// The match ignores case, so "CC" finds a field named "cc". A null name throws
			// NullPointerException as soon as one field is compared.
			if( name.equalsIgnoreCase(field.getName()) )
				return field;
		}
		return null;
	}

	/**
	 * Remove all message header fields with the given name from within the message header.
	 * @param name The name of the header field to remove.
	*/
	public void delete(String name)
	{
		AgoRFC822HeaderField field;

		// The search restarts after every removal, so all matches are removed, at roughly k*n
		// comparisons for k matches among n fields; when nothing matches, nothing changes.
		while( (field = find(name)) != null )
		{
			m_headerfieldlist.removeElement(field);
		}
	}

	/**
	 * Returns the number of header fields in this set.
	 * @return The number of header fields in this set.
	*/
	public int count()
	{
		return m_headerfieldlist.size();
	}
}
