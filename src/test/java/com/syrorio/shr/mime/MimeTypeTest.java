/*
 * Exercises MimeType: parsing the type, subtype and parameters; the score that match returns; the
 * package-type check; and rejection of malformed strings.
 */
package com.syrorio.shr.mime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MimeTypeTest
{
    @Test
    void typesParseWithTheirParameters()
    {
        MimeType t = new MimeType("Text/Plain; resource-class=com.x.Y; charset=\"UTF-8\"");
        assertEquals("com.x.Y", t.getParameterValue("resource-class"));
        // Parameter names are compared without regard to case, and the quotes around a value are
        // removed.
        assertEquals("UTF-8", t.getParameterValue("CHARSET"));
        assertTrue(t.hasParameter("charset"));
        assertEquals(4, t.match(MimeType.TEXT_PLAIN), "type and subtype ignore case");
        // toString lower-cases the type and subtype but keeps the case of parameter values, the
        // order of the parameters, and drops spaces and quotes.
        assertEquals("text/plain;resource-class=com.x.Y;charset=UTF-8", t.toString());
        // This constructor copies t with the named parameter replaced.
        assertEquals("ISO-8859-1", new MimeType(t, "charset", "ISO-8859-1").getParameterValue("charset"));
    }

    @Test
    void matchTellsExactFromWildcardFromNone()
    {
        assertEquals(-1, MimeType.TEXT_HTML.match(MimeType.TEXT_PLAIN));
        assertEquals(2, new MimeType("text/*").match(MimeType.TEXT_HTML));
        assertEquals(1, new MimeType("*/*").match(MimeType.APPLICATION_OCTET_STREAM));
        assertTrue(MimeType.isPackage(MimeType.SILVERSTREAM_PACKAGE.toString()));
        assertFalse(MimeType.isPackage("text/plain"));
    }

    @Test
    void malformedTypesAreRefused()
    {
        // A missing slash, an empty subtype, and a parameter without "=" each throw
        // MimeTypeFormatException.
        assertThrows(MimeTypeFormatException.class, () -> new MimeType("textplain"));
        assertThrows(MimeTypeFormatException.class, () -> new MimeType("text/"));
        assertThrows(MimeTypeFormatException.class, () -> new MimeType("text/plain; charset"));
    }
}
