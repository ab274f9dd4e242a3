/*
 * Static helpers for mail handling: temporary file names, choosing a decoding stream for a
 * transfer encoding, date strings, message identifiers, reading a Reader fully, and RFC 2047 style
 * encoding of header phrases. encodePhrase picks a bare, quoted or encoded form and hands
 * non-ASCII text to encodeString, which chains a character-set writer into a base64 stream.
 * getTimeDateString relies on formatNumericTimeZone and the millisecond conversions below it.
 * g_filenumber is the only shared state.
 */
package com.syrorio.srv.mail;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.StringMisc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Util {
	private static int g_filenumber = 0;


	/**
	 * Tries ssswmail0.tmp, ssswmail1.tmp and so on in the temp directory and returns the first
	 * name not on disk without creating it. The counter keeps rising across calls and is advanced
	 * only here under the class lock, so two callers never get the same number.
	 */
	public static synchronized File newTempFile () throws IOException
	{
		String tempdir = AGC.getTempDirectory();
		String tempfilename;
		File tempfile;

		do {
			tempfilename = tempdir + File.separator + "ssswmail" + (g_filenumber++) + ".tmp";
			tempfile = new File(tempfilename);
		} while (tempfile.exists());

		// do not create the file yet!

		return tempfile;
	}


	public final static InputStream getDecodedInputStream (AgoBufferingReader reader,
														   String mechanism) throws IOException
	{
		InputStream retval = null;
		InputStream uis = new AgoReaderInputStream(reader);
	
		// The names are matched ignoring case (RFC 2045 and 2047). An unknown mechanism returns
		// the raw, undecoded stream, and a null mechanism throws.
		if (mechanism.equalsIgnoreCase("7bit"))
			retval = new AgDecodedInputStream7bit(uis);
		else if (mechanism.equalsIgnoreCase("quoted-printable"))
	    	retval = new AgDecodedInputStreamQuotedPrintable(uis);
		else if (mechanism.equalsIgnoreCase("base64"))
	    	retval = new AgDecodedInputStreamBase64(uis);
		else if (mechanism.equalsIgnoreCase("8bit"))
	    	retval = new AgDecodedInputStream8bit(uis);
		else if (mechanism.equalsIgnoreCase("binary"))
	    	retval = new AgDecodedInputStreamBinary(uis);
		else if (mechanism.equalsIgnoreCase("Q"))
	    	retval = new AgDecodedInputStreamQ(uis);
		else if (mechanism.equalsIgnoreCase("B"))
	    	retval = new AgDecodedInputStreamB(uis);
		else
	    	retval = uis;
	
		return retval;
    }


	/**
	 * Formats the current local time as day name, day, month name, four-digit year and 24-hour
	 * time plus a trailing space, then appends the numeric zone. Locale.US keeps the names in
	 * English whatever the default locale.
	 */
	public static String getTimeDateString ()
    {
		Date now = new Date();
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(now);
		gcal.setTimeZone(TimeZone.getDefault());
	
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
	
	
		// ZONE_OFFSET plus DST_OFFSET gives the zone in effect now, so +0100 standard time with
		// one hour of summer time prints +0200.
		String tzdate = Util.formatNumericTimeZone(gcal.get (Calendar.ZONE_OFFSET), 
							gcal.get (Calendar.DST_OFFSET));

		String retval = sdf.format(now) + tzdate;
	
		return retval;
    }


	/**
	 * Builds <left.right@host> from two random longs in hexadecimal and the local host name; if
	 * the host lookup throws, the domain becomes localhost.
	 */
	public static String makeMessageID ()
    {
		Random random = new Random();
		StringBuffer retval = new StringBuffer();

		retval.append("<");
		retval.append(Long.toHexString(Math.abs(random.nextLong()))); // left part
		retval.append(".");
		retval.append(Long.toHexString(Math.abs(random.nextLong()))); // right part
		retval.append("@");
		// now the domain portion
		try {
        	retval.append(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
	    	retval.append("localhost");
		}
		retval.append(">");

		return retval.toString();
    }

	
	/**
	 * Reads in chunks of up to 2048 chars until read returns -1; the Reader is left open.
	 */
	public static StringBuffer stringBufferFromReader (Reader r) throws IOException
	{
		char[] buffer = new char [2048];
		StringBuffer sb = new StringBuffer();
		int l;
			
		while ((l = r.read(buffer, 0, buffer.length)) != -1) {
	    	sb.append(buffer, 0, l);
		}

		return sb;
	}


	public static String encodePhrase (String originalpart)
	{
		return encodePhrase(originalpart, null);	
	}

		
		
	/**
	 * Text already wrapped in double quotes is returned as is. All-ASCII text stays bare when
	 * every char is an atom char or linear white space, and is quoted otherwise. Any char above
	 * 127 sends the whole phrase to encodeString. If encoding throws, the stack trace is printed
	 * and the original text is returned.
	 */
	public static String encodePhrase (String originalpart, String characterset)
	{
		int l = originalpart.length();
		boolean allgood = true;
		boolean allascii = true;
	
		if (originalpart.charAt(0) == '"' && originalpart.charAt(l-1) == '"')
		    return originalpart;
		
		for (int i = 0; i < l; i++) {
        	char c = originalpart.charAt(i);
			if (c > 127) allascii = false;
			if (allgood && !AgoRFC822.isATOM(c) && !AgoRFC822.isLWSPCHAR(c))
			    allgood = false;
		}
	
		/*
		** as per rfc 822, we need to either quote these, or use
		** RFC 2047 style encoding 
		*/
		if (allascii)
			return allgood ? originalpart : "\"" + originalpart + "\"";
	
			/* it's time to encode it into something non-ascii */
		try {
        	String encodedstring = encodeString(originalpart, characterset, false);
			
        	if (encodedstring.length() <= 75) {
				/* fits on a single line */
				return encodedstring;
			}
			else {
				/* longer than one line; returned unfolded */
				return encodedstring;
	    	}
		} catch (UnsupportedEncodingException uee) {
	    	uee.printStackTrace();
		} catch (IOException ioe) {
	    	ioe.printStackTrace();
		}
	
			return originalpart; /* we tried */
    }


	/**
	 * With testAscii set, text whose chars are all 127 or below comes back unchanged. Otherwise
	 * the text is written as charset bytes into base64 and returned as =?charset?B?data?= on one
	 * line. A null charset takes the MailEncoding ini value, defaulting to utf-8.
	 */
	public static String encodeString (String originalpart, String charset, boolean testAscii)
	throws UnsupportedEncodingException, IOException
	{
		if (testAscii) {
			int l = originalpart.length();
			boolean allgood = true;
	
			for (int i = 0; i < l; i++) {
		    	if (originalpart.charAt(i) > 127) allgood = false;
			}
	
			if (allgood) return originalpart;
		}
	
		/*
		** as per rfc 822, we need to either quote these, or use
		** RFC 2047 style encoding 
		*/
	
		if (charset == null) charset = AGC.getStringFromIni("com.syrorio.srv.international.MailEncoding",
							"utf-8");
	
		/* it's time to encode it into something non-ascii */
		ByteBufferOutputStream bbos = new ByteBufferOutputStream();
		AgoEncodingIdentifier b64enc = new AgoEncodingIdentifier("base64");
		OutputStream os = b64enc.getEncodedOutputStream(bbos);
		Writer w = AgoCharSetIdentifier.getCharConversionWriterNull(os, charset);
	
			/*
			** if it's not an internally supported character set, then, let's
			** use whatever the JDK puts out 
			*/
		if (w == null) {
	    	String jcharset = StringMisc.getEncodingName(charset);
	    	w = new OutputStreamWriter(os, jcharset);
		}

		w.write(originalpart);
		w.flush();
	
		String base64string = bbos.toString();
	
		/* keep the encoded word on one line */
	
		base64string = removeCRLF(base64string);
		return ("=?" + charset + "?B?" + base64string + "?=");
    }


	 private static String removeCRLF (String src)
	{
		int l = src.length();
		StringBuffer sb = new StringBuffer(l);
		for (int i = 0; i < l; i++) {
	    	char c = src.charAt(i);
	    	if (c == '\n' || c == '\r')
				continue;
	    	else
				sb.append(c);
		}
	
		return sb.toString();
    }


	/**
	 * Prints encodeString of args[0] with testAscii on, using args[1] as the charset when given;
	 * with no arguments the exception is caught and printed.
	 */
	public static void main(String[] args) // tester
    {
		try {
	    	String charset = null;
	    	if (args.length > 1) charset = args[1];
	    	String s = encodeString(args[0], charset, true);
	    	System.out.println(s);
		} catch (Exception e) {
	    	e.printStackTrace();
		}
    }


	/**
	 * Strips matching outer double quotes repeatedly, so ""x"" gives x and "" gives an empty
	 * string; a lone double quote, unquoted text and null come back unchanged.
	 */
	public final static String dequote (String source)
    {
		if (source != null && source.length() > 1 && source.startsWith("\"") && source.endsWith("\""))
			return dequote(source.substring(1, source.length()-1) );

		return source;
    }


	/**
	 * Encodes the text as iso-2022-jp, then base64, and reads the bytes as ISO-8859-1 so each byte
	 * becomes one char; an IOException leaves the result null.
	 */
	public static String stringToBase64JIS (String buff)
	{
		ByteArrayOutputStream barray = new ByteArrayOutputStream();
		String retval = null;
		AgoEncodingIdentifier encodingIdentifier = null;
		OutputStream ostream = null;
		AgoCharSetIdentifier charSetIdentifier = null;
		AgCharConversionWriter writer = null;
	
		encodingIdentifier = new AgoEncodingIdentifier("base64");
		ostream = encodingIdentifier.getEncodedOutputStream(barray);
		
		charSetIdentifier = new AgoCharSetIdentifier("iso-2022-jp");
		writer = charSetIdentifier.getCharConversionWriter(ostream);
	
		try {
        	writer.write(buff.toCharArray(), 0, buff.length());
        	writer.flush();
        	retval = new String(barray.toByteArray(), "8859_1");
		} catch (IOException e) {
		}
	
		return retval;
    }


	/**
	 * Sums the standard and summer offsets and prints sign, two-digit hours and two-digit minutes.
	 * For example -18000000 plus 3600000 is -14400000, giving -0400, and 19800000 gives 5 hours
	 * and 30 minutes, +0530. A zero sum returns +0000 at once.
	 */
	private static String formatNumericTimeZone (int offset, int dstoffset)
	{
		boolean isneg;
		int hours, minutes;

		if ((offset = offset + dstoffset) == 0)
			return "+0000";
		else if (offset < 0) {
			isneg = true;
			offset = Math.abs(offset);
		}
		else 
			isneg = false;

		hours = millisecToHours(offset);
		minutes = millisecToMinutes(offset - hoursToMillisec(hours));

		StringBuffer sb = new StringBuffer();
		sb.append(isneg ? "-" : "+");
		sb.append(hours < 10 ? "0" : "").append(hours);
		sb.append(minutes < 10 ? "0" : "").append(minutes);

		return sb.toString();
    }


	/**
	 * Integer division truncates, so 19800000 ms gives 5 hours, and the leftover 1800000 ms become
	 * 30 minutes.
	 */
	private static final int millisecToHours (int millisec)
	{
		return millisec / 60 / 60 / 1000;
	}


	private static final int hoursToMillisec (int hours)
	{
		return hours * 60 * 60 * 1000;
	}


	private static final int millisecToMinutes (int millisec)
	{
		return millisec / 60 / 1000;
	}

}
