/*
 * Exercises the HTTP header value types. Dates are formatted and parsed in RFC 1123 form. A Cookie
 * header is parsed with its $Version and $Path attributes. Entity tags and Accept-Language lists
 * are read, and a Set-Cookie is written back as text.
 */
package com.syrorio.shr.http;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HeaderValuesTest
{
    @Test
    void datesAreWrittenAndReadInRfc1123Form()
    {
        // 784111777000 milliseconds is a whole second, so formatting and parsing give back the
        // same value.
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", HttpFactory.makeDate(784111777000L).toExternalForm());
        assertEquals(784111777000L, HttpDate.parse("Sun, 06 Nov 1994 08:49:37 GMT"));
        // An unreadable date parses to -1 rather than throwing.
        assertEquals(-1, HttpDate.parse("yesterday"), "a date the server can't read");
    }

    @Test
    void cookiesKeepTheirPathAndVersion()
    {
        // Parts starting with "$" are attributes rather than cookies, so only JSESSIONID and other
        // are counted.
        HttpCookieList list = HttpFactory.makeCookieList("$Version=1; JSESSIONID=\"abc\"; $Path=/; other=2");
        assertEquals(2, list.cookieCount());
        HttpCookie c = list.getCookie("JSESSIONID");
        assertEquals("abc", c.getValue());
        assertEquals("/", c.getPath());
        assertEquals(1, c.getVersion());
        // $Path attaches to the cookie before it, so "other", which has none after it, gets a null
        // path.
        assertNull(list.getCookie("other").getPath());
        // A non-numeric $Version still lets the cookie after it parse.
        assertEquals("abc", HttpFactory.makeCookieList("$Version=x; JSESSIONID=abc").getCookie("JSESSIONID").getValue());
    }

    @Test
    void entityTagsAndLanguagesAreParsed()
    {
        // The W/ prefix marks a tag as weak, and the colon inside the quotes stays part of the
        // tag.
        HttpEntityTag[] tags = HttpEntityTag.parseList("W/\"1:2\", \"x\"");
        assertTrue(tags[0].isWeak());
        assertEquals("1:2", tags[0].getTag());
        // getTag strips the quotes, but toExternalForm writes them back.
        assertEquals("\"x\"", tags[1].toExternalForm());
        HttpAcceptLanguage[] langs = HttpAcceptLanguage.parseList("da, en-gb;q=0.8, en;q=x");
        assertEquals(0.8, langs[1].getQuality());
        // An unparsable q value counts as 1.0, the same as no q at all.
        assertEquals(1.0, langs[2].getQuality(), "a malformed quality counts as 1");
    }

    @Test
    void setCookiesCarryTheirAttributes()
    {
        // The list starts empty, and addSetCookie returns the new cookie so its attributes can be
        // set on it.
        HttpSetCookie c = HttpFactory.makeSetCookieList(new HttpSetCookie[0]).addSetCookie("JSESSIONID", "<log-out>");
        c.setPath("/");
        c.setMaxAge(0);
        // The value is written unquoted, and Max-Age comes before Path even though Path was set
        // first.
        assertEquals("JSESSIONID=<log-out>; Max-Age=0; Path=/", c.toExternalForm());
    }
}
