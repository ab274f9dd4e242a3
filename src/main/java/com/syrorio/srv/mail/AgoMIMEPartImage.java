/*
 * Image body part on AgoMIMEPartByteStream with inline disposition. The constructors match the
 * base ones one for one: leaving out the encoding gives base64, and leaving out the content leaves
 * nothing to write after the headers until setValue is called.
 */
package com.syrorio.srv.mail;

public class AgoMIMEPartImage extends AgoMIMEPartByteStream {
    public AgoMIMEPartImage(String subtype) {
        super(AgoMIME.TYPE_IMAGE, subtype, AgoMIME.DISPOSITION_INLINE);
    }

    public AgoMIMEPartImage(String subtype, AgoRFC822HeaderFieldSet headerfieldset) {
        super(AgoMIME.TYPE_IMAGE, subtype, AgoMIME.DISPOSITION_INLINE, headerfieldset);
    }

    public AgoMIMEPartImage(String subtype, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier) {
        super(AgoMIME.TYPE_IMAGE, subtype, AgoMIME.DISPOSITION_INLINE, headerfieldset, encodingidentifier);
    }

    public AgoMIMEPartImage(String subtype, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier, AgoByteStore value) {
        super(AgoMIME.TYPE_IMAGE, subtype, AgoMIME.DISPOSITION_INLINE, headerfieldset, encodingidentifier, value);
    }
}
