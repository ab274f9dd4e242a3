/*
 * Base for MIME body parts: keeps a media type and subtype, an optional default charset and a
 * header field set, and writes the part's header block. write removes any stored Content-Type and
 * Content-Transfer-Encoding and writes the remaining stored fields. It then writes the
 * content-type, transfer-encoding and disposition fields produced by overridable methods, followed
 * by a blank line. AgoMIMEPartByteStream writes its body after calling it.
 */
package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AgoMIMEPart {
   private String m_type;
   private String m_subtype;
   private String m_defaultcharset;

   private AgoRFC822HeaderFieldSet m_headerfieldset;

   private boolean m_nameparameteroncontenttype;

   public AgoMIMEPart(String type, String subtype) {
     this(type, subtype, null);
   }

   public AgoMIMEPart(String type, String subtype, AgoRFC822HeaderFieldSet headerfieldset) {
     m_type = type;
     m_subtype = subtype;
     // A null set is replaced by a fresh empty one, so m_headerfieldset is never null after
     // construction; setHeaderFieldSet keeps that rule by rejecting null.
     if (null != headerfieldset) { m_headerfieldset = headerfieldset; }
     else { m_headerfieldset = new AgoRFC822HeaderFieldSet(); }
   }

   public String type() { return(m_type); }
   public String subtype() { return(m_subtype); }

   public String getDefaultCharSet() {
     // Falls back to us-ascii when no charset was set, or when it was set to null.
     if (null != m_defaultcharset) return(m_defaultcharset);
     return(AgoMIME.CHARSET_US_ASCII);
   }

   public void setDefaultCharSet(String characterset) {
     m_defaultcharset = characterset;
   }

   public AgoRFC822HeaderField getHeaderField(String name) {
      return(m_headerfieldset.find(name));
   }

   public void setHeaderField(AgoRFC822HeaderField headerfield) {
     // Removes any stored field of the same name before adding, so the new field replaces it
     // instead of sitting beside it.
     deleteHeaderField(headerfield.getName());
     m_headerfieldset.add(headerfield);
   }

   public void setHeaderField(String name, String body) {
      deleteHeaderField(name);
      setHeaderField(new AgoRFC822HeaderFieldString(name, body));
   }

   public void deleteHeaderField(String name) {
      m_headerfieldset.delete(name);
   }

   public AgoRFC822HeaderFieldSet getHeaderFieldSet() {
      return(m_headerfieldset);
   }

   public void setHeaderFieldSet(AgoRFC822HeaderFieldSet headerfieldset) {
      if (null == headerfieldset) { throw new NullPointerException(); }
      m_headerfieldset = headerfieldset;
   }

   public void write(OutputStream out) throws IOException {
      // drop the content headers from m_headerfieldset, write the remaining headers,
      // then the generated content headers followed by the blank separator line
      m_headerfieldset.delete(AgoMIME.CONTENT_TYPE);
      // These are removed because write generates them itself; keeping them would put each in the
      // output twice. The removal changes the stored set permanently.
      m_headerfieldset.delete(AgoMIME.CONTENT_TRANSFER_ENCODING);
      // a Content-Disposition already in the set (parsed or set by the caller) is kept as it is
      AgoRFC822HeaderField disposition = null;
      // A stored Content-Disposition wins; otherwise the disposition is generated now and written
      // after the content-type fields. The base method returns null, so a plain AgoMIMEPart writes
      // no disposition.
      if (null == m_headerfieldset.find(AgoMIME.CONTENT_DISPOSITION)) { disposition = contentDispositionHeaderField(); }
      writeHeaderFields(out);
      AgoRFC822HeaderField headerfield = null;
      // A null return skips that field; the base class returns null for the transfer encoding.
      if (null != (headerfield = contentTypeHeaderField())) { headerfield.write(out); }
      if (null != (headerfield = contentTransferEncodingHeaderField())) { headerfield.write(out); }
      if (null != disposition) { disposition.write(out); }
      // The empty line separates the headers from the body that subclasses write next.
      out.write(AgoRFC822.CRLF, 0, AgoRFC822.CRLF.length);
   }

   public void writeHeaderFields(OutputStream out) throws IOException {
      m_headerfieldset.write(out);
   }

   public AgoMIMEHeaderField contentTypeHeaderField() {
      // For example, type "image" and subtype "gif" give "image/gif" with no parameters.
      return(new AgoMIMEHeaderField(AgoMIME.CONTENT_TYPE, m_type + "/" + m_subtype));
   }

   public AgoMIMEHeaderField contentTransferEncodingHeaderField() { return(null); }
   public AgoMIMEHeaderField contentDispositionHeaderField() { return(null); }

   public boolean getNameParameterOnContentType() { return(m_nameparameteroncontenttype); }
   public void setNameParameterOnContentType(boolean nameparameteroncontenttype) { m_nameparameteroncontenttype = nameparameteroncontenttype; }

}
