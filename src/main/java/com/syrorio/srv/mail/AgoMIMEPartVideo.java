package com.syrorio.srv.mail;

/**
 * Represents a <code>AgoMIMEPartVideo</code>, as described by RFC 2045 and RFC 2046.
 *
 *  <p>
 * No defined subtypes are specified, so the subtype must be specified completely in the constructor.
 *
 * @see <code>AgoMIMEPartByteStream</code> 
 */
public class AgoMIMEPartVideo extends AgoMIMEPartByteStream {

    /**
     * Creates an empty <code>AgoMIMEPartVideo</code> with the specified subtype. The
	 * Content-Disposition is <code>"inline"</code>, and no "Video" object is included.
	 * 
	 * @param subtype A String represented the Subtype.
	 */
	public AgoMIMEPartVideo(String subtype) {
		// Every constructor fixes the media type to "video" and the disposition to "inline". Only
		// the subtype, headers, encoding and data vary.
		super("video", subtype, "inline");
	}
  	/**
	 * Creates an empty <code>AgoMIMEPartVideo</code> with the specified subtype and headers.
	 * The Content-Disposition is <code>"inline"</code>, and no "Video" object is included.
	 * 
	 * @param subtype A String represented the Subtype.
	 * @param headerfieldset an <code>AgoRFC822HeaderFieldSet</code> containing the headers.
	 */
	public AgoMIMEPartVideo(String subtype, AgoRFC822HeaderFieldSet headerfieldset) {
		// The supplied header set is passed on as is, so the disposition stays "inline" unless it
		// is changed through those headers later.
		super("video", subtype, "inline", headerfieldset);
	}
	/**
	 * Creates an empty <code>AgoMIMEPartVideo</code> with the specified subtype,
	 * headers and encoding. The content-disposition is set to <code>"inline"</code>.
     * No "Video" object is included.
	 * 
	 * @param subtype A String represented the Subtype.
	 * @param headerfieldset an <code>AgoRFC822HeaderFieldSet</code> containing the headers.
     * @param encodingidentifier an <code>AgoEncodingIdentifier</code> specifying the Encoding used. 
	 */
	public AgoMIMEPartVideo(String subtype, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier) {
		super("video", subtype, "inline", headerfieldset, encodingidentifier);
	}
	/**
	 * Creates a <code>AgoMIMEPartVideo</code> with the specified subtype,
	 * headers, encoding and "video" data. The content-disposition is set to <code>"inline"</code>.
	 * 
	 * @param subtype A String represented the Subtype.
	 * @param headerfieldset an <code>AgoRFC822HeaderFieldSet</code> containing the headers.
	 * @param encodingidentifier an <code>AgoEncodingIdentifier</code> specifying the Encoding used. 
	 * @param value an <code>AgoByteStore</code> containing the "video" data.
	 */
	public AgoMIMEPartVideo(String subtype, AgoRFC822HeaderFieldSet headerfieldset, 
							AgoEncodingIdentifier encodingidentifier, AgoByteStore value) {
		// The data store is handed to the superclass unchanged, and no copy is made here.
		super("video", subtype, "inline", headerfieldset, encodingidentifier, value);
	}
}
