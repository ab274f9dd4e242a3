/*
 * Checks the form decoders on three inputs: a URL-encoded query string with repeats and odd keys,
 * broken percent escapes, and a multipart/form-data body whose second part is a file.
 */
package com.syrorio.srv.forms;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.shr.mime.MimeType;

import java.io.ByteArrayInputStream;
import java.io.StringBufferInputStream;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ParameterHolderTest
{
    @Test
    void queryStringsAreDecoded() throws Exception
    {
        // Covers a plus as a space, percent escapes, a repeated key, an empty value and a key with
        // no '='.
        AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream("a=1+2&b=%41%42&a=3&empty=&flag"));
        Hashtable values = d.parse();
        assertEquals("1 2", d.getValue("a"), "the first of several values");
        assertEquals("AB", values.get("b"));
        assertEquals("", d.getValue("empty"));
        assertEquals("", d.getValue("flag"));

        // Built with false, the holder's getValues maps a repeated key to a String array of all
        // its values in order.
        ParameterHolder all = new ParameterHolder(false);
        all.parseURLEncodedString("a=1&a=3");
        assertArrayEquals(new String[] {"1", "3"}, (String[]) all.getValues().get("a"));
        // getValueFromQueryString picks one key's value straight from a string, with no holder.
        assertEquals("b", ParameterHolder.getValueFromQueryString("CN=a&O=b", "O"));
    }

    @Test
    void brokenEscapesAreRefused()
    {
        // '%4' ends before its second hex digit and '%zz' has no hex digits; each must throw
        // rather than yield text.
        assertThrows(URLDecoderException.class,
            () -> new AgoURLDecoder(new StringBufferInputStream("a=%4")).parse());
        assertThrows(URLDecoderException.class,
            () -> new AgoURLDecoder(new StringBufferInputStream("a=%zz")).parse());
    }

    @Test
    void multipartFormsGiveFieldsAndFiles() throws Exception
    {
        // The preamble before the first delimiter must be skipped, and the closing '--XyZ--' ends
        // the body.
        String body = "preamble\r\n--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\nline1 --XyZ\r\n-line2\r\n--XyZ--\r\n";
        ParameterHolder h = new ParameterHolder(true);
        h.parseStream(new MimeType("multipart/form-data; boundary=XyZ"),
                      new ByteArrayInputStream(body.getBytes("ISO-8859-1")));
        assertEquals("Hello", h.getValue("title"));
        // For a file part, getValue yields the file name the client sent, while getFileContent
        // yields its bytes.
        assertEquals("a.txt", h.getValue("upload"));
        assertEquals("line1 --XyZ\r\n-line2", new String(h.getFileContent("upload"), "ISO-8859-1"),
                     "a boundary not at a line start is content");
        assertEquals("text/plain", h.getFileContentType("upload"));
    }
}
