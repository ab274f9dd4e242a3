/*
 * Maps a MIME charset name to a character conversion reader or writer. Names are matched
 * case-insensitively, after stripping surrounding quotes, against iso-2022-jp, us-ascii and
 * iso-8859-1 to iso-8859-9. iso-2022-jp gets its own JIS reader and writer classes, while the
 * others share one class with a per-charset static converter. Unknown names fall back to US-ASCII.
 * An instance only holds a name for its non-static methods to pass on.
 */
package com.syrorio.srv.mail;

import java.io.InputStream;
import java.io.OutputStream;

public class AgoCharSetIdentifier
{
	public AgoCharSetIdentifier( String identifier )
	{
		m_identifier = identifier;
	}

	public String getIdentifier()
	{
		return m_identifier;
	}
	public void setIdentifier( String identifier )
	{
		m_identifier = identifier;
	}
	public AgCharConversionReader getCharConversionReader( InputStream in )
	{
		return getCharConversionReader( in, m_identifier );
	}
	/**
	 * ident must not be null, since indexOf is called on it.
	 */
	public static AgCharConversionReader getCharConversionReader( InputStream in, String ident )
	{
        String ident_w = null;
        // Okay, strip off the quotes (sometimes, they come with, sometimes they come without)
        if( ident.indexOf("\"") > -1 ) {
            ident_w = ident.substring(1, ident.length()-1);
        }
        else {
            ident_w = ident;
        }
		// The branches are tested in order and the first match wins; each builds a new reader over
		// the same input stream.
		if( ident_w.equalsIgnoreCase( "iso-2022-jp" ))
			return new AgCharConversionReader_JIS( in );
		else if( ident_w.equalsIgnoreCase( "us-ascii" ))
			return new AgCharConversionReader( in, AgCharConverter_US_ASCII.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-1" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_1.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-2" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_2.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-3" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_3.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-4" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_4.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-5" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_5.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-6" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_6.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-7" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_7.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-8" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_8.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-9" ))
			return new AgCharConversionReader( in, AgCharConverter_ISO_8859_9.staticConverter );

		  // Any other name, such as utf-8, gets a US-ASCII reader.
		  return new AgCharConversionReader( in, AgCharConverter_US_ASCII.staticConverter );
	}
	public AgCharConversionWriter getCharConversionWriter( OutputStream out )
	{
		return getCharConversionWriter( out, m_identifier );
	}
	/**
	 * A null result from getCharConversionWriterNull means the name is unknown, and it is replaced
	 * here by a US-ASCII writer, so this method never returns null.
	 */
	public static AgCharConversionWriter getCharConversionWriter( OutputStream out, String ident )
	{
		AgCharConversionWriter out_w = getCharConversionWriterNull( out, ident );
		if( out_w == null )
			return new AgCharConversionWriter( out, AgCharConverter_US_ASCII.staticConverter );
		return out_w;
	}
	/**
	 * Returns null instead of a fallback when the name matches none of the eleven names, so a
	 * caller in the package or a subclass can tell an unsupported charset apart.
	 */
	protected static AgCharConversionWriter getCharConversionWriterNull( OutputStream out, String ident )
	{
        String ident_w = null;
        // Okay, strip off the quotes (sometimes, they come with, sometimes they come without)
        if( ident.indexOf("\"") > -1 ) {
            ident_w = ident.substring(1, ident.length()-1);
        }
        else {
            ident_w = ident;
        }
		if( ident_w.equalsIgnoreCase( "iso-2022-jp" ))
			return new AgCharConversionWriter_JIS( out );
		else if( ident_w.equalsIgnoreCase( "us-ascii" ))
			return new AgCharConversionWriter( out, AgCharConverter_US_ASCII.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-1" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_1.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-2" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_2.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-3" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_3.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-4" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_4.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-5" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_5.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-6" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_6.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-7" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_7.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-8" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_8.staticConverter );
		else if( ident_w.equalsIgnoreCase( "iso-8859-9" ))
			return new AgCharConversionWriter( out, AgCharConverter_ISO_8859_9.staticConverter );
		else
		  return null;
	}

	/**
	 * Charset name used by the instance methods, kept exactly as given, quotes included.
	 */
	private String m_identifier;
}
