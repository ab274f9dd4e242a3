package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * This abstract class provides a set of static methods to compare the
 * content of specific objects.
 */
public abstract class Comparison
{
    /**
     * Perform a comparison between the content of the two provided byte
     * stores, breaking on the first point of difference.  This content
     * in this context is the binary content obtained from the associated streams.
     * @param store1 The first byte store to be compared.
     * @param store2 The second byte store to be compared.
     * @return A flag indicating whether the content of the two byte stores
     * is identical
     * @throws IOException Thrown by the overriding method to indication
     * that some error has occurred when reading from the either of the
     * byte stores.
     */
	public static boolean compare(AgoByteStore store1, AgoByteStore store2)throws IOException
	{
		int value1, value2;

		// Stores of different length fail at once, without opening any stream.
		if( store1.length() != store2.length() )
			return false;
		InputStream stream1 = store1.getInputStream();
		InputStream stream2 = store2.getInputStream();
		// Both streams are read in lockstep, and equal lengths make both reach -1 together, which
		// ends the loop. On the first difference both streams are closed before returning.
		do
		{
			value1 = stream1.read();
			value2 = stream2.read();
			if( value1 != value2 )
			{
				stream1.close();
				stream2.close();
				return false;
			}
		}
		while( value1 != -1 );

		stream1.close();
		stream2.close();
		return true;
	}

    /**
     * Perform a comparison between the content of the byte store and string,
     * breaking on the first point of difference.  This content
     * in this context is the binary content obtained from the associated stream
     * and the string content.  It is important to note that the string value
     * is assumed to represent the ANSI binary equivalent of the actual stored
     * value for the byte stream, ie: no unicode.
     * @param store The byte store to be compared.
     * @param string The string to be compared to the byte store.
     * @return A flag indicating whether the content of the byte store and
     * the string store
     * is identical
     * @throws IOException Thrown by the overriding method to indication
     * that some error has occurred when reading from the either of the
     * byte store or the string.
     */
    public static boolean compare(AgoByteStore store, String string)throws IOException
	{
		int value1, value2;

		// The string's char count is compared with the store's byte count, so a match needs one
		// char per byte; "abc" equals a 3-byte store holding 0x61 0x62 0x63.
		if( store.length() != string.length() )
			return false;
		InputStream stream1 = store.getInputStream();
		StringReader stream2 = new StringReader(string);
		do
		{
			value1 = stream1.read();
			// A char is compared with a byte value in the range 0-255, so any char above 255 never
			// matches.
			value2 = stream2.read();
			if( value1 != value2 )
			{
				stream1.close();
				stream2.close();
				return false;
			}
		}
		while( value1 != -1 );

		stream1.close();
		stream2.close();
		return true;
	}

    /**
     * Perform a comparison between the content of the two provided character
     * stores, breaking on the first point of difference.  This content
     * in this context is the character data content, presumably in unicode
     * format obtained from the associated reader stores.
     * @param store1 The first character store to be compared.
     * @param store2 The second character store to be compared.
     * @return A flag indicating whether the content of the two character stores
     * is identical
     * @throws IOException Thrown by the overriding method to indication
     * that some error has occurred when reading from the either of the
     * character store.
     */
	public static boolean compare(AgoCharStore store1, AgoCharStore store2)throws IOException
	{
		int value1, value2;

		// This uses the same lockstep comparison as the byte version, but over chars from the two
		// readers.
		if( store1.length() != store2.length() )
			return false;
		Reader stream1 = store1.getReader();
		Reader stream2 = store2.getReader();
		do
		{
			value1 = stream1.read();
			value2 = stream2.read();
			if( value1 != value2 )
			{
				stream1.close();
				stream2.close();
				return false;
			}
		}
		while( value1 != -1 );

		stream1.close();
		stream2.close();
		return true;
	}
}
