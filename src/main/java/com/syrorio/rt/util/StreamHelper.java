/*
 * Moves all remaining data from an input to an output, either in fixed-size chunks or gathered
 * into a byte array or string; streams passed in stay open for the caller to close.
 */
package com.syrorio.rt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Copies and reads whole streams. No stream is closed here.
 */
public class StreamHelper
{
    public static void copyOut(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 only at end of stream, so the loop drains the input.
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        // Flush because the output stays open.
        out.flush();
    }

    public static void copyOut(Reader in, Writer out) throws IOException
    {
        char[] buf = new char[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        out.flush();
    }

    public static byte[] readFully(InputStream in) throws IOException
    {
        return new AgByteBuffer(in).toByteArray();
    }

    public static byte[] readFully(File f) throws IOException
    {
        try (InputStream in = new FileInputStream(f)) {
            // The file length is passed as a size hint.
            return new AgByteBuffer(in, (int)f.length()).toByteArray();
        }
    }

    /** What is left of in, its bytes taken as ISO 8859-1 chars. */
    public static String getString(InputStream in) throws IOException
    {
        // ISO 8859-1 maps each byte to one char of the same value, so no byte is lost.
        return new String(readFully(in), StandardCharsets.ISO_8859_1);
    }
}
