package com.syrorio.srv.mail;

/**
 * This class collects the header field names, character constants and
 * character classification tests defined by RFC 822.
 */
public abstract class AgoRFC822
{
	/**
	 * This constant defines the text string used to recognize the "To" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	/*
	   Header fields
	*/
	static public final String FIELD_TO = "To";
	/**
	 * This constant defines the text string used to recognize the "Resent-To" field within
	 * a resent mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_RESENT_TO = "Resent-To";
	/**
	 * This constant defines the text string used to recognize the "cc" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_CC = "cc";
	/**
	 * This constant defines the text string used to recognize the "Resent-cc" field within
	 * a resent mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_RESENT_CC = "Resent-cc";
	/**
	 * This constant defines the text string used to recognize the "bcc" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_BCC = "bcc";
	/**
	 * This constant defines the text string used to recognize the "Resent-bcc" field within
	 * a resent mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_RESENT_BCC = "Resent-bcc";
	/**
	 * This constant defines the text string used to recognize the "Date" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_DATE = "Date";
	/**
	 * This constant defines the text string used to recognize the "Resent-Date" field within
	 * a resent mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_RESENT_DATE = "Resent-Date";
	/**
	 * This constant defines the text string used to recognize the "From" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_FROM = "From";
	/**
	 * This constant defines the text string used to recognize the "Resent-From" field within
	 * a resent mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_RESENT_FROM = "Resent-From";
	/**
	 * This constant defines the text string used to recognize the "Sender" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_SENDER = "Sender";
	/**
	 * This constant defines the text string used to recognize the "Resent-Sender" field within
	 * a resent mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_RESENT_SENDER = "Resent-Sender";
	/**
	 * This constant defines the text string used to recognize the "Reply-To" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_REPLY_TO = "Reply-To";
	/**
	 * This constant defines the text string used to recognize the "Resent-Reply-To" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_RESENT_REPLY_TO = "Resent-Reply-To";
	/**
	 * This constant defines the text string used to recognize the "Message-ID" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_MESSAGE_ID = "Message-ID";
	/**
	 * This constant defines the text string used to recognize the "Resent-Message-ID" field within
	 * a resent mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_RESENT_MESSAGE_ID = "Resent-Message-ID";
	/**
	 * This constant defines the text string used to recognize the "Subject" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_SUBJECT = "Subject";
	/**
	 * This constant defines the text string used to recognize the "Organization" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_ORGANIZATION = "Organization";
	/**
	 * This constant defines the text string used to recognize the "X-Mailer" field within
	 * a mail header.
	 * @see AgoMessage
	 */
	static public final String FIELD_X_MAILER = "X-Mailer";

	/**
	 * This constant defines the numeric value associated with CR (carriage return)
	 * characters within the character set.
	 * @see AgoMessage
	 */
	/*
	   These character values apply to the octet-to-character mapping mandated by
	   the Internet standards.  This mapping may differ from the native coded
	   character set mapping performed by specific operating systems.
	   Therefore, the references in this document refer to the Internet
	   standard ASCII (ANSI X3.4) character set, and the rules of this
	   standard are followed regardless of the native character set.
	*/
	// Hex: 0D
	public static final byte CR = 13;
	/**
	 * This constant defines the numeric value associated with LF (line feed)
	 * characters within the character set.
	 * @see AgoMessage
	 */
	// Hex: 0A
	public static final byte LF = 10;
	/**
	 * This constant defines the numeric value associated with SPACE (blank) characters
	 * within the character set.
	 * @see AgoMessage
	 */
	// Hex: 20
	public static final byte SPACE = 32;
	/**
	 * This constant defines a byte array within which is included the values
	 * CR and LF.
	 * @see AgoRFC822#CR
	 * @see AgoRFC822#LF
	 */
	public static final byte[] CRLF = { CR,LF };
	/**
	 * This constant defines the string value consisting of a comma followed by
	 * a space (", ").
	 * @see AgoRFC822
	 */
	public static final String COMMA_SEP = ", ";
	/**
	 * This constant defines the string value consisting of a space (" ").
	 * @see AgoRFC822
	 */
	public static final String SPACE_STRING = " ";
	public static final String OPEN_ANGLE_STRING = "<";
	public static final String CLOSE_ANGLE_STRING = ">";
	/**
	 * This constant defines the string value consisting of a open parenthesis ("<").
	 * @see AgoRFC822
	 */
	public static final String OPEN_PAREN_STRING = "<";
	/**
	 * This constant defines the string value consisting of a closing parenthesis (">").
	 * @see AgoRFC822
	 */
	public static final String CLOSE_PAREN_STRING = ">";
	public static final String QUOTE_STRING = "\"";

	/**
	 * An atom character is any 7-bit ASCII value that is not a special, a space or a control; for
	 * example 'a' (0x61) qualifies, while '@' (64) and TAB (9) do not.
	 */
	static public final boolean isATOM(int value)
	{
		return isCHAR(value) && !isSPECIALS(value) && !isSPACE(value) && !isCTL(value);
	}

	/**
	 * Only the ASCII letters A-Z (0x41-0x5A) and a-z (0x61-0x7A) count, so any letter above 127
	 * returns false.
	 */
	static public final boolean isALPHA(int value)
	{
		return (value >= 0x41 && value <= 0x5a) || (value >= 0x61 && value <= 0x7a);
	}

	/**
	 * Accepts 0 through 127, the 7-bit ASCII range; negative values such as -1 from an exhausted
	 * stream are rejected, as is anything above 127.
	 */
	static public final boolean isCHAR(int value)
	{
		return value >= 0 && value <= 127;
	}

	static public final boolean isCOLON(int value)
	{
		return value == ':';
	}

	static public final boolean isCR(int value)
	{
		return value == CR;
	}

	/**
	 * Comment text is any ASCII value except CR (13), the two parentheses (40, 41) and the
	 * backslash (92).
	 */
	static public final boolean isCTEXT(int value)
	{
		if( !isCHAR(value) )
			return false;
		switch( value )
		{
		case 13:
		case 40:
		case 41:
		case 92:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Controls are 0-31 plus DEL (127); TAB, CR and LF are controls too, which is why isATOM
	 * rejects them.
	 */
	static public final boolean isCTL(int value)
	{
		return value >= 0 && value <= 31 || value == 127;
	}

	/**
	 * Only the ASCII digits '0'-'9' (48-57) match.
	 */
	static public final boolean isDIGIT(int value)
	{
		return value >= 48 && value <= 57;
	}

	/**
	 * An empty string returns false, so "" never passes as a number; "123" returns true and "12a"
	 * returns false, and a null argument throws NullPointerException.
	 */
	static public final boolean isDIGITS(String value)
	{
		int length;
		if( (length = value.length()) == 0 )
			return false;
		for( int i = 0; i < length; i++ )
			if( !isDIGIT(value.charAt(i)) )
				return false;
		return true;
	}

	/**
	 * Domain-literal text excludes CR (13), "[" (91), backslash (92) and "]" (93).
	 */
	static public final boolean isDTEXT(int value)
	{
		if( !isCHAR(value) )
			return false;
		switch( value )
		{
		case 13:
		case 91:
		case 92:
		case 93:
			return false;
		default:
			return true;
		}
	}

	static public final boolean isHTAB(int value)
	{
		return value == 9;
	}

	static public final boolean isLF(int value)
	{
		return value == 10;
	}

	/**
	 * Linear white space here means only SPACE and HTAB; CR and LF are not included.
	 */
	static public final boolean isLWSPCHAR(int value)
	{
		return isSPACE(value) || isHTAB(value);
	}

	/**
	 * Quoted-string text excludes CR (13), the double quote (34) and the backslash (92).
	 */
	static public final boolean isQTEXT(int value)
	{
		if( !isCHAR(value) )
			return false;
		switch( value )
		{
		case 13:
		case 34:
		case 92:
			return false;
		default:
			return true;
		}
	}

	static public final boolean isSPACE(int value)
	{
		return value == 32;
	}

	/**
	 * The thirteen specials are " ( ) , . : ; < > @ [ \ ]; a value outside ASCII is never a
	 * special.
	 */
	static public final boolean isSPECIALS(int value)
	{
		switch( value )
		{
		case 34:
		case 40:
		case 41:
		case 44:
		case 46:
		case 58:
		case 59:
		case 60:
		case 62:
		case 64:
		case 91:
		case 92:
		case 93:
			return true;
		default:
			return false;
		}
	}
}
