/*
 * Exercises an AgpPage loaded from an HTML byte stream plus a stream of serialized beans. For a
 * POST the page writes its HTML bytes and records the user agent, afterService clears the current
 * request, and a PUT throws. Requests and responses are dynamic proxies that answer a handful of
 * methods by name and return null for all the others.
 */
package com.syrorio.shr.page;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class AgpPageTest
{
    private static HttpServletRequest request(String method)
    {
        // getHeader answers "TestAgent" whatever header is asked for, and getDateHeader gives -1,
        // the servlet value for an absent date header.
        return (HttpServletRequest) Proxy.newProxyInstance(AgpPageTest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (p, m, a) ->
                m.getName().equals("getMethod") ? method
                : m.getName().equals("getHeader") ? "TestAgent"
                : m.getName().equals("getDateHeader") ? Long.valueOf(-1) : null);
    }

    private static HttpServletResponse response(ByteArrayOutputStream body)
    {
        // Every byte the page writes goes into body.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(AgpPageTest.class.getClassLoader(),
            new Class[] { HttpServletResponse.class }, (p, m, a) ->
                m.getName().equals("getOutputStream") ? out
                : m.getName().equals("containsHeader") ? Boolean.FALSE : null);
    }

    /** A loaded page answers GET and POST with its HTML and refuses the methods pages don't serve. */
    @Test
    void servesItsHtmlAndRefusesOtherMethods() throws Exception
    {
        byte[] html = "<html>Grüße</html>".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream beans = new ByteArrayOutputStream();
        // One serialized String forms the bean stream, and close flushes it into beans.
        ObjectOutputStream oout = new ObjectOutputStream(beans);
        oout.writeObject("bean");
        oout.close();
        AgpPage page = new AgpPage();
        // The last argument is the byte length: each of the two umlaut letters takes two bytes in
        // UTF-8.
        page.loadPage(null, new ByteArrayInputStream(html), new ObjectInputStream(new ByteArrayInputStream(beans.toByteArray())), html.length);
        // One bean was written, so one is expected to be read back.
        assertEquals(1, page.m_beans.size());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        page.service(request("POST"), response(body));
        assertEquals("<html>Grüße</html>", body.toString("UTF-8"));
        assertEquals("TestAgent", page.getUserAgent());
        page.afterService();
        // afterService drops the request that service stored.
        assertNull(page.getCurrentRequest());

        // The same body is reused, since a refused method is expected to throw before writing
        // anything.
        assertThrows(AgoMethodUnsupportedException.class, () -> page.service(request("PUT"), response(body)));
        // The database name and the page path are joined under a leading slash.
        assertEquals("/Sales/Pages/a.html", AgpPage.fullUrlForPage("Sales", "Pages/a.html"));
    }
}
