/*
 * Audio body part on AgoMIMEPartByteStream, always with inline disposition. Each constructor maps
 * to the base constructor of the same shape, so an omitted encoding becomes base64 and omitted
 * content stays null until setValue.
 */
package com.syrorio.srv.mail;

public class AgoMIMEPartAudio extends AgoMIMEPartByteStream {
    public AgoMIMEPartAudio(String subtype) {
        super(AgoMIME.TYPE_AUDIO, subtype, AgoMIME.DISPOSITION_INLINE);
    }

    public AgoMIMEPartAudio(String subtype, AgoRFC822HeaderFieldSet headerfieldset) {
        super(AgoMIME.TYPE_AUDIO, subtype, AgoMIME.DISPOSITION_INLINE, headerfieldset);
    }

    public AgoMIMEPartAudio(String subtype, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier) {
        super(AgoMIME.TYPE_AUDIO, subtype, AgoMIME.DISPOSITION_INLINE, headerfieldset, encodingidentifier);
    }

    public AgoMIMEPartAudio(String subtype, AgoRFC822HeaderFieldSet headerfieldset, AgoEncodingIdentifier encodingidentifier, AgoByteStore value) {
        super(AgoMIME.TYPE_AUDIO, subtype, AgoMIME.DISPOSITION_INLINE, headerfieldset, encodingidentifier, value);
    }
}
