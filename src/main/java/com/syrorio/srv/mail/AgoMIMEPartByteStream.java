/*
 * Body part whose content is an AgoByteStore, written through the part's transfer encoding after
 * the header block from AgoMIMEPart. The generated Content-Transfer-Encoding comes from the
 * encoding identifier. Content-Disposition comes from the disposition string, plus a quoted
 * filename parameter when the stored content has a file. Constructors chain down to the
 * six-argument form and supply base64 and an empty header set where these are omitted.
 */
package com.syrorio.srv.mail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public abstract class AgoMIMEPartByteStream extends AgoMIMEPart {
  private AgoByteStore m_value;

  private AgoEncodingIdentifier m_encodingidentifier;
  private String m_contentdisposition;

  public AgoMIMEPartByteStream(String type, String subtype, String contentdisposition) {
    this(type, subtype, contentdisposition, new AgoRFC822HeaderFieldSet(), new AgoEncodingIdentifier(AgoMIME.MECHANISM_BASE64));
  }

  public AgoMIMEPartByteStream(String type, String subtype, String contentdisposition, AgoRFC822HeaderFieldSet headerfieldset) {
    this(type, subtype, contentdisposition, headerfieldset, new AgoEncodingIdentifier(AgoMIME.MECHANISM_BASE64));
  }

  public AgoMIMEPartByteStream(String type, String subtype, String contentdisposition, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier) {
    this(type, subtype, contentdisposition, headerfieldset, encodingidentifier, null);
  }

  public AgoMIMEPartByteStream(String type, String subtype, String contentdisposition, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier, AgoByteStore value) {
    // A null header set is replaced by an empty one in AgoMIMEPart.
    super(type, subtype, headerfieldset);
    m_contentdisposition = contentdisposition;
    // Must be non-null by the time write runs, because contentTransferEncodingHeaderField
    // dereferences it; only setEncodingIdentifier enforces that.
    m_encodingidentifier = encodingidentifier;
    m_value = value;
  }

  public AgoByteStore getValue() { return(m_value); }
  public void setValue(AgoByteStore bsi) { m_value = bsi; }

  public AgoEncodingIdentifier getEncodingIdentifier() { return(m_encodingidentifier); }
  public void setEncodingIdentifier(AgoEncodingIdentifier encodingidentifier) {
    if (null == encodingidentifier) { throw new NullPointerException("AgoEncodingIdentifier must be specified"); }
    m_encodingidentifier = encodingidentifier;
  }

  public String getContentDisposition() { return(m_contentdisposition); }
  public void setContentDisposition(String contentdisposition) { m_contentdisposition = contentdisposition; }

  public void write(OutputStream out) throws IOException {
    super.write(out);
    // With no value set, only the header block is written; otherwise the store writes its content
    // to out, given the identifier.
    if (null != m_value) { m_value.write(out, m_encodingidentifier); }
  }

  public void writeHeaderFields(OutputStream out) throws IOException {
    super.writeHeaderFields(out);
  }

  public AgoMIMEHeaderField contentTypeHeaderField() {
    AgoMIMEHeaderField headerfield = super.contentTypeHeaderField();
    return(headerfield);
  }

  public AgoMIMEHeaderField contentTransferEncodingHeaderField() {
    return(new AgoMIMEHeaderField(AgoMIME.CONTENT_TRANSFER_ENCODING, m_encodingidentifier.getIdentifier()));
  }

  public AgoMIMEHeaderField contentDispositionHeaderField() {
    AgoMIMEHeaderField headerfield = new AgoMIMEHeaderField(AgoMIME.CONTENT_DISPOSITION, m_contentdisposition);
    File filename = null;
    // Only the last path element is used and it is wrapped in double quotes: a file named
    // report.pdf in any directory gives the parameter value "\"report.pdf\"".
    if (null != m_value && null != (filename = m_value.getFilename())) {
      headerfield.setParameter(AgoMIME.PARAMETER_FILENAME,"\"" + filename.getName() + "\"");
    }
    return(headerfield);
  }
}
