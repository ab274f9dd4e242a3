/*
 * Reads the header block of one MIME part from a multipart stream into a MimeHeaders object made
 * by the factory. parse must run first: it consumes lines up to the blank line, which leaves the
 * shared stream at the body that getInputStream returns.
 */
package com.syrorio.shr.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the headers at the start of the current part of a multipart stream; getInputStream()
 * then gives the part's body.
 */
public class MimeParser
{
    private InputStream m_in;
    private MimeHeadersFactory m_factory;

    public MimeParser(MultipartInputStream in, MimeHeadersFactory factory)
    {
        m_in = in;
        m_factory = factory;
    }

    public Object parse() throws IOException
    {
        MimeHeaders headers = m_factory.createHeaders();
        String line;
        // Stops at the first empty line or at end of stream. Lines without a colon, or starting
        // with one, are skipped, and a repeated header name keeps its last value.
        while ((line = readLine()) != null && line.length() > 0)
        {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.setValue(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private String readLine() throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = m_in.read()) != -1 && c != '\n')
        {
            if (c != '\r')
                line.write(c);
        }
        // Every carriage return is dropped, and each byte maps to one character. Null comes only
        // when the stream ended before any byte of a line was read.
        return (c == -1 && line.size() == 0) ? null : line.toString("ISO-8859-1");
    }

    public InputStream getInputStream()
    {
        return m_in;
    }
}
