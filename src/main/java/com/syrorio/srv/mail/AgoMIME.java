/*
 * Gathers MIME header names, media types and subtypes, charset names, transfer-encoding mechanism
 * names and encoded-word form letters as string constants, plus character-class predicates for RFC
 * 2045 tokens, boundary characters and encoded text. The predicates build on AgoRFC822's basic
 * character classes and on each other: isATOM excludes tspecials, isTOKEN excludes especials, and
 * isBCHARS widens isBCHARSNOSPACE by the space character. isSingleByteEncoding reports whether a
 * charset name is one of the listed one-byte charsets.
 */
package com.syrorio.srv.mail;

public abstract class AgoMIME {

  // mime version

  public static final String MIME_VERSION = "MIME-Version";
  /**
   * Value that goes with the MIME-Version header field.
   */
  public static final String VERSION_NUMBER = "1.0";

  public static final String CONTENT_ID = "Content-ID";
  public static final String CONTENT_DESCRIPTION = "Content-Description";

  // content transfer encodings

  public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
  /**
   * AgoEncodingIdentifier compares against these five names to choose its stream wrappers.
   */
  public static final String MECHANISM_7BIT = "7bit";
  public static final String MECHANISM_QUOTED_PRINTABLE = "quoted-printable";
  public static final String MECHANISM_BASE64 = "base64";
  public static final String MECHANISM_8BIT = "8bit";
  public static final String MECHANISM_BINARY = "binary";

  // the content type header field

  public static final String CONTENT_TYPE = "Content-Type";

  // text type and subtypes

  public static final String TYPE_TEXT = "text";
  public static final String SUBTYPE_HTML = "html";
  public static final String SUBTYPE_PLAIN = "plain";

  // multipart type and subtypes

  public static final String TYPE_MULTIPART = "multipart";
  public static final String SUBTYPE_MIXED = "mixed";
  public static final String SUBTYPE_ALTERNATIVE = "alternative";
  public static final String SUBTYPE_DIGEST = "digest";
  public static final String SUBTYPE_PARALLEL = "parallel";

  // application type and subtypes

  public static final String TYPE_APPLICATION = "application";
  public static final String SUBTYPE_OCTET_STREAM = "octet-stream";
  public static final String SUBTYPE_POSTSCRIPT = "postscript";

  // message type and subtypes

  public static final String TYPE_MESSAGE = "message";
  public static final String SUBTYPE_RFC822 = "rfc822";
  public static final String SUBTYPE_PARTIAL = "partial";
  public static final String SUBTYPE_EXTERNAL_BODY = "external-body";

  // image type and subtypes

  public static final String TYPE_IMAGE = "image";
  public static final String SUBTYPE_GIF = "gif";
  public static final String SUBTYPE_JPEG = "jpeg";
  public static final String SUBTYPE_TIFF = "tiff";
  public static final String SUBTYPE_X_PNG = "x-png";
  public static final String SUBTYPE_X_MS_BMP = "x-MS-bmp";

  // audio type and subtypes

  public static final String TYPE_AUDIO = "audio";
  public static final String SUBTYPE_BASIC = "basic";
  public static final String SUBTYPE_X_PN_REALAUDIO = "x-pn-realaudio";
  public static final String SUBTYPE_X_WAV = "x-wav";
  public static final String SUBTYPE_X_AIFF = "x-aiff";

  // video type and subtypes

  public static final String TYPE_VIDEO = "video";
  public static final String SUBTYPE_MPEG = "mpeg";
  public static final String SUBTYPE_X_MPEG2 = "x-mpeg2";
  public static final String SUBTYPE_X_QUICKTIME = "x-quicktime";
  public static final String SUBTYPE_X_MSVIDEO = "x-msvideo";

  // character set for text parts

  public static final String PARAMETER_CHARSET = "charset";

  /**
   * us-ascii is also what AgoMIMEPart.getDefaultCharSet returns when no charset was set.
   */
  public static final String CHARSET_US_ASCII = "us-ascii";
  public static final String CHARSET_ISO_8859_1 = "iso-8859-1";
  public static final String CHARSET_ISO_8859_2 = "iso-8859-2";
  public static final String CHARSET_ISO_8859_3 = "iso-8859-3";
  public static final String CHARSET_ISO_8859_4 = "iso-8859-4";
  public static final String CHARSET_ISO_8859_5 = "iso-8859-5";
  public static final String CHARSET_ISO_8859_6 = "iso-8859-6";
  public static final String CHARSET_ISO_8859_7 = "iso-8859-7";
  public static final String CHARSET_ISO_8859_8 = "iso-8859-8";
  public static final String CHARSET_ISO_8859_9 = "iso-8859-9";
  public static final String CHARSET_ISO_2022_JP = "iso-2022-jp";

  public static final String CHARSET_UTF_8 = "utf-8";

  /**
   * Content-Type parameter that carries the multipart delimiter; isBCHARS and isBCHARSNOSPACE
   * classify the characters allowed in it.
   */
  public static final String PARAMETER_BOUNDARY = "boundary";

  // the content disposition header field

  public static final String CONTENT_DISPOSITION = "Content-Disposition";

  // content disposition types
  public static final String DISPOSITION_INLINE = "inline";
  public static final String DISPOSITION_ATTACHMENT = "attachment";

  public static final String PARAMETER_FILENAME = "filename";
  public static final String PARAMETER_NAME = "name";

  // the encoding forms

  public static final String Q_ENCODING = "Q";
  /**
   * Q and B name the two encoded-word forms: Q is quoted-printable-like and B is base64.
   */
  public static final String B_ENCODING = "B";

  // the rfc 2045 definitions

  public static final boolean isATOM(int c) {
    // A character passes if it is a CHAR and is not a tspecial, a space or a control; for example
    // 'a' passes and '=' fails as a tspecial.
    return (AgoRFC822.isCHAR(c) && !isTSPECIALS(c) && !AgoRFC822.isSPACE(c) && !AgoRFC822.isCTL(c));
  }

  public static final boolean isBCHARS(int c) {
    // The NOSPACE variant covers positions where a space may not appear, such as the last
    // character of a boundary.
    return(' ' == c) || isBCHARSNOSPACE(c);
  }

  public static final boolean isBCHARSNOSPACE(int c) {
    // Digits, letters and the twelve punctuation marks listed; for example '-' passes and '*'
    // fails.
    return(AgoRFC822.isDIGIT(c) || AgoRFC822.isALPHA(c) ||
            '-' == c ||
            '=' == c ||
            '(' == c ||
            ')' == c ||
            '+' == c ||
            '_' == c ||
            ',' == c ||
            '.' == c ||
            '/' == c ||
            ':' == c ||
            '?' == c ||
            '\'' == c);
  }

  public static final boolean isENCODEDTEXT(int c) {
    // Anything except '?' and space qualifies, because '?' delimits the parts of an encoded word.
    return ('?' != c && !AgoRFC822.isSPACE(c));
  }

  public static final boolean isESPECIALS(int c) {
    // '.' is listed here but not in isTSPECIALS, and '\\' is listed there but not here, so isTOKEN
    // and isATOM can differ only on those two characters.
    switch(c) {
      case '(':
      case ')':
      case '<':
      case '>':
      case '@':
      case ',':
      case ';':
      case ':':
      case '"':
      case '.':
      case '/':
      case '[':
      case ']':
      case '?':
      case '=':
        return true;
      default:
        return false;
    }
  }

  public static final boolean isEXTENSION(String ietftoken) {
    int igsize = 0;
    // Names shorter than two characters can never carry the x- prefix; "x-png" and "X-foo" pass,
    // while "x" and "png" fail. A null name throws NullPointerException.
    if (2 > (igsize = ietftoken.length())) { return false; }
    return('x' == Character.toLowerCase(ietftoken.charAt(0)) && '-' == ietftoken.charAt(1));
  }

  public static final boolean isTOKEN(int c) {
    return (AgoRFC822.isCHAR(c) && !isESPECIALS(c) && !AgoRFC822.isSPACE(c) && !AgoRFC822.isCTL(c));
  }

  public static final boolean isTSPECIALS(int c) {
    switch (c) {
      case '(':
      case ')':
      case '<':
      case '>':
      case '@':
      case ',':
      case ';':
      case ':':
      case '\\':
      case '"':
      case '/':
      case '[':
      case ']':
      case '?':
      case '=':
        return true;
      default:
        return false;
    }
  }

  public static final boolean isSingleByteEncoding(String encoding) {
     final String[] singleByteEncodings = {CHARSET_US_ASCII, CHARSET_ISO_8859_1, CHARSET_ISO_8859_2, CHARSET_ISO_8859_3,
                                            CHARSET_ISO_8859_4, CHARSET_ISO_8859_5, CHARSET_ISO_8859_6, CHARSET_ISO_8859_7,
                                              CHARSET_ISO_8859_8, CHARSET_ISO_8859_9};
     for (int i = 0; i < singleByteEncodings.length; i++) {
      // Comparison ignores case, so "ISO-8859-1" matches. utf-8 and iso-2022-jp are not in the
      // list and give false, and a null encoding throws NullPointerException.
      if (encoding.equalsIgnoreCase(singleByteEncodings[i])) { return(true); }
     }
     return(false);
    }
}
