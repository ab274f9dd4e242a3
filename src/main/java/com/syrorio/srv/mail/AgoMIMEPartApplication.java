/*
 * Application-type body part on AgoMIMEPartByteStream with the attachment disposition fixed. The
 * subtype, header set, encoding and content can be supplied; the shorter constructors let the base
 * class default the encoding to base64 and leave the content unset.
 */
package com.syrorio.srv.mail;

public class AgoMIMEPartApplication extends AgoMIMEPartByteStream {
    public AgoMIMEPartApplication(String subtype) {
        super(AgoMIME.TYPE_APPLICATION, subtype, AgoMIME.DISPOSITION_ATTACHMENT);
    }

    public AgoMIMEPartApplication(String subtype, AgoRFC822HeaderFieldSet headerfieldset) {
        super(AgoMIME.TYPE_APPLICATION, subtype, AgoMIME.DISPOSITION_ATTACHMENT, headerfieldset);
    }

    public AgoMIMEPartApplication(String subtype, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier) {
        super(AgoMIME.TYPE_APPLICATION, subtype, AgoMIME.DISPOSITION_ATTACHMENT, headerfieldset, encodingidentifier);
    }

    public AgoMIMEPartApplication(String subtype, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier, AgoByteStore value) {
        super(AgoMIME.TYPE_APPLICATION, subtype, AgoMIME.DISPOSITION_ATTACHMENT, headerfieldset, encodingidentifier, value);
    }
}
