package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Represents a <code>AgoMIMEPartMultipart</code>, as described by RFC 2045 and RFC 2046.
 *
 *  <p>
 * The defined subtypes are <code>"mixed"</code>, <code>"digest"</code>, <code>"alternative"</code>,
 * <code>"parallel"</code>. However, the subtype may be an arbitrary String.
 *
 *  <p>
 * Each part contains an <code>AgoMIMEPart</code> that may itself be either a simple or multipart
 * body.
 *
 *  <p>
 * The boundary is a string that is unlikely to appear in the content. It is
 * initialized from a random generator shared by all instances, and is framed by dashes to make
 * it look like a boundary marker. Each part is delimited by a boundary marker.
 *
 * 
 * @see <code>AgoMIMEPart</code>
 */
public class AgoMIMEPartMultipart extends AgoMIMEPart {
	
	/**
	 * The different parts of the multipart. A <code>Vector</code> of <code>AgoMIMEPart</code>s
	 */
	private Vector m_parts;
	/**
	 * String containing the boundary for the parts.
	 */
	private String m_boundary;
	/**
	 * Random generator shared by all instances, so boundaries created close together differ.
	 */
	private static final Random s_random = new Random();
    
	/**
	 * Creates a <code>AgoMIMEPartMultipart</code> objects with the specified subtype
     * and creates a new empty {@link AgoRFC822HeaderFieldSet} for the headers. The boundary
	 * is initialized to a unique value.
	 * 
	 * 
	 * @param subtype A String represented the Subtype.
	 */
	public AgoMIMEPartMultipart(String subtype) {
		this(subtype, new AgoRFC822HeaderFieldSet());
	}

	/**
	 * Creates a <code>AgoMIMEPartMultipart</code> objects with the specified subtype
     * and {@link AgoRFC822HeaderFieldSet}. The boundary is initialized to a unique value.
	 * 
	 * 
	 *  @param subtype A String represented the Subtype.
	 *  @param headerfieldset an <code>AgoRFC822HeaderFieldSet</code> containing the headers.
	 */
	public AgoMIMEPartMultipart(String subtype, AgoRFC822HeaderFieldSet headerfieldset) {
		super("multipart", subtype, headerfieldset);
		// A boundary is assigned at construction, so contentTypeHeaderField and writeBoundary can
		// rely on m_boundary without a null check unless setBoundary(String) is later given null.
		setBoundary();
		m_parts = new Vector();
	}

	/**
	 * Sets the boundary string to a new value. Use a shared random generator to create a somewhat unique value.
	 */
	private void setBoundary() {
    	Random random = s_random;
		// The boundary is "-=-=-" followed by two hex values and "-=-=-". Each hex value is at
		// most 16 digits because leading zeros are dropped, so it runs from 12 to 42 characters,
		// e.g. "-=-=-1f3a9c07b2e4d5a8c0ffee12-=-=-".
		m_boundary = new StringBuffer().append("-=-=-").append(Long.toHexString(Math.abs(random.nextLong()))).append(Long.toHexString(Math.abs(random.nextLong()))).append("-=-=-").toString();
	}

	/**
	 * Writes the contents of the <code>AgoMIMEPartMultipart</code> to a stream.
	 * This implies that the headers are written to and then each part is written.
     * Between the parts we write the boundary.
	 * 
	 * @param output an OutputStream to write out the headers.
	 * @throws IOException if I/O exception occurs while writing to the outputstream.
	 */
	public void write(OutputStream output) throws IOException {
		// Every delimiter written below starts with CR LF, so the line break before a delimiter
		// belongs to the delimiter and not to the preceding part's content.
		super.write(output);  // write the headers
		// write out each part preceded by boundary
		for (Enumeration enumeration = m_parts.elements(); enumeration.hasMoreElements();) {
			writeBoundary(output, false);
			AgoMIMEPart aPart = (AgoMIMEPart)enumeration.nextElement(); 
			aPart.write(output);
		}
		// With no parts, only the closing delimiter follows the headers.
		writeBoundary(output, true);
	}

	/**
	 * Writes the boundary that is used to separate parts. It is always preceded by a CR LF.
	 * The last boundary has two trailing dashes '--' to indicate that the multipart has ended.
	 *
	 * @param output An OutputStream to write out the boundary.
	 * @param finalBoundary Indicates the final boundary (which has two dashes appended at the end)
	 * @throws IOException if I/O Exceptions occur while writing.
	 */
	public void writeBoundary(OutputStream output, boolean finalBoundary) throws IOException {
      	StringBuffer buffer = new StringBuffer();
      	buffer.append("\r\n--");
      	buffer.append(m_boundary);
		// For a boundary B, a part delimiter is "\r\n--B\r\n" and the closing one is
		// "\r\n--B--\r\n".
		buffer.append(finalBoundary ? "--\r\n" : "\r\n");
		AgoStreamer.streamFromTo(buffer.toString(), output);
	}
	
	
	/**
	 * Writes the Header Fields.
	 * 
	 * @param output An OutputStream to write out the headerfields.
	 * @throws IOException if I/O exceptions occur while writing the headers.
	 */
	public void writeHeaderFields(OutputStream output) throws IOException {
		// the content type is multipart/<subtype>
		// the boundary also belongs to the header fields
		super.writeHeaderFields(output);
	}

	/**
	 * Adds the boundary parameter to the Content-Type: header field.  The boundary parameter
	 * is surrounded by quotes.
	 *
	 * @return An <code>AgoMIMEHeaderField</code> that represents Content-Type.
	 */
	public AgoMIMEHeaderField contentTypeHeaderField() {
		AgoMIMEHeaderField aHeader = super.contentTypeHeaderField();
		// The value is quoted because the generated boundary contains '=', which RFC 2045 does not
		// allow in an unquoted parameter value.
		aHeader.setParameter("boundary", new StringBuffer().append("\"").append(m_boundary).append("\"").toString());
		return aHeader;
	}
    
	/**
	 * Adds an <code>AgoMIMEPart</code> to the Multi-Part.
	 * 
	 * @param aPart an <code>AgoMIMEPart</code> to be added to the multipart.
	 */
	public void addPart(AgoMIMEPart aPart) {
		// Parts are written in insertion order. Duplicates are kept and written once per add.
		m_parts.addElement(aPart);
	}

	/** 
	 * Removes an <code>AgoMIMEPart</code> from the Multi-Part.
	 * 
	 * @param aPart the <code>AgoMIMEPart</code> to be removed from the collection.
	 */
	public void removePart(AgoMIMEPart aPart) {
		// Only the first element equal to aPart is removed; if none is found, nothing changes.
		m_parts.removeElement(aPart);
	}
    
	/**
	 * Gets the current "boundary" string that is used by the <code>AgoMIMEPartMultipart</code> to
	 * separate the different parts.
	 *
	 * @return The boundary indicator.
	 */
	public String getBoundary() {
		return m_boundary; 
	}
	/**
	 * Sets the current "boundary" string to the one specified.
	 *
	 * @param boundary The new boundary string.
	 */
	public void setBoundary(String boundary) {
		this.m_boundary = boundary;
	}
	/**
	 * Returns an <code>Enumeration</code> over all the <code>AgoMIMEParts</code>
	 * contained in this <code>AgoMIMEPartMultipart</code>.
	 *
	 * @return an <code>Enumeration</code> over all the <code>AgoMIMEParts</code>
				contained in this <code>AgoMIMEPartMultipart</code>.
	 */
	public Enumeration parts() {
		return m_parts.elements();
	}
}
