/*
 * Parses one HTTP request from a client stream and exposes its parts to the resources that serve
 * it. read skips leading blank lines, splits the request line into method, path, query and
 * version, and folds the headers into a lower-case map while keeping the first spelling of each
 * name in arrival order. It then wraps the rest of the stream in a chunked or length-bounded body
 * stream. The header accessors parse on every call; only getURL caches its result, until
 * setURLPath clears it, and getServletRequest builds its servlet view lazily.
 */
package com.syrorio.srv.http;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.HeaderDescription;
import com.syrorio.shr.http.HeaderValue;
import com.syrorio.shr.http.HttpAcceptLanguage;
import com.syrorio.shr.http.HttpCookieList;
import com.syrorio.shr.http.HttpDate;
import com.syrorio.shr.http.HttpEntityTag;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.mime.MimeTypeFormatException;
import com.syrorio.srv.busobj.AgoDefaultServletContextFactory;
import com.syrorio.srv.busobj.AgoHttpRequestEvent;
import com.syrorio.srv.resources.HTTPResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One HTTP request read from a client: the request line, the headers and a stream over the
 * body (none when the request has neither a Content-Length nor a chunked body). Resources keep per-request state (setState) and attributes on it while it is served.
 */
public class Request
{
    private Client m_client;
    private String m_method;
    private String m_target;
    private String m_query = null;
    private String m_version;
    private URL m_url = null;
    /**
     * A repeated header adds nothing here; only its value grows in m_headers, so this list has one
     * entry per distinct name.
     */
    private Vector m_headerNames = new Vector();       // in arrival order, as sent
    private Hashtable m_headers = new Hashtable();      // lower-case name -> String
    /**
     * Stays null when the request has neither a chunked Transfer-Encoding nor a usable
     * Content-Length, and getInputStream then returns null.
     */
    private InputStream m_body = null;
    private HTTPResource m_targetResource = null;
    /**
     * setState stores only Strings here, although getState hands values back as Object.
     */
    private Hashtable m_state = new Hashtable();
    private Hashtable m_attributes = new Hashtable();

    /**
     * Thrown for a request that is not valid HTTP; the server answers it with 400.
     */
    public static class BadRequest extends IOException
    {
        public BadRequest(String msg)
        {
            super(msg);
        }
    }

    Request(Client client)
    {
        m_client = client;
    }

    /**
     * Every CR is dropped, not only one before LF, and each byte maps to one char through
     * ISO-8859-1; null comes back only when the stream ends before any byte is kept, so a last
     * line without LF is still returned.
     */
    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) != -1 && c != '\n')
        {
            if (c != '\r')
                line.write(c);
            // The check follows the write, so the 16385th kept byte of a line throws.
            if (line.size() > 16384)
                throw new BadRequest("Line too long");
        }
        if (c == -1 && line.size() == 0)
            return null;
        return line.toString("ISO-8859-1");
    }

    /**
     * Reads the next request from in; null when the client closed the connection first.
     */
    static Request read(Client client, InputStream in) throws IOException
    {
        // Empty lines before the request line are skipped, such as a stray CRLF left after the
        // previous request's body.
        String line;
        do
        {
            line = readLine(in);
            if (line == null)
                return null;
        }
        while (line.length() == 0);

        Request req = new Request(client);
        // Splitting on single spaces makes a doubled space fatal: "GET  /x HTTP/1.1" gives four
        // parts, one of them empty, and throws.
        String[] parts = line.split(" ");
        if (parts.length < 2 || parts.length > 3)
            throw new BadRequest("Malformed request line: " + line);
        req.m_method = parts[0];
        // A two-part line such as "GET /a" is taken as HTTP/0.9, and no header lines are read for
        // it.
        req.m_version = (parts.length == 3) ? parts[2] : "HTTP/0.9";
        if (!req.m_version.startsWith("HTTP/") || req.m_method.length() == 0)
            throw new BadRequest("Malformed request line: " + line);
        // Only letters are accepted, so a method such as "M-SEARCH" is refused.
        for (int i = 0; i < req.m_method.length(); i++)
        {
            if (!Character.isLetter(req.m_method.charAt(i)))
                throw new BadRequest("Malformed request method: " + line);
        }
        String uri = parts[1];
        if (uri.startsWith("http://") || uri.startsWith("https://"))
        {
            int slash = uri.indexOf('/', uri.indexOf("//") + 2);
            uri = (slash < 0) ? "/" : uri.substring(slash);
        }
        // Any target that does not start with '/' after that step is refused, including "*".
        if (!uri.startsWith("/"))
            throw new BadRequest("Malformed request target: " + line);
        // The first '?' splits path from query; "/a?" leaves an empty query, so hasQueryString is
        // still true.
        int q = uri.indexOf('?');
        if (q >= 0)
        {
            req.m_query = uri.substring(q + 1);
            uri = uri.substring(0, q);
        }
        req.m_target = uri;

        if (parts.length == 3)
        {
            String last = null;
            while ((line = readLine(in)) != null && line.length() > 0)
            {
                // A line starting with a space or tab continues the previous header, joined to its
                // merged value with one space; with no previous header it falls through to the
                // colon check.
                if ((line.startsWith(" ") || line.startsWith("\t")) && last != null)
                {
                    req.m_headers.put(last, req.m_headers.get(last) + " " + line.trim());
                    continue;
                }
                int colon = line.indexOf(':');
                // A line with no colon, or one that starts with a colon, makes the whole request
                // bad.
                if (colon <= 0)
                    throw new BadRequest("Malformed header: " + line);
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                last = name.toLowerCase();
                String old = (String) req.m_headers.get(last);
                if (old == null)
                {
                    req.m_headerNames.addElement(name);
                    req.m_headers.put(last, value);
                }
                else
                    req.m_headers.put(last, old + (last.equals("cookie") ? "; " : ", ") + value);
            }
        }

        // Chunked wins when both headers are present, and a substring match also catches "gzip,
        // chunked". Both body streams read from the same in, so the next read on in starts
        // wherever the body reader stopped.
        String te = req.getValue("transfer-encoding");
        if (te != null && te.toLowerCase().indexOf("chunked") >= 0)
            req.m_body = new ChunkedInputStream(in);
        else if (req.getContentLength() >= 0)
            req.m_body = new BoundedInputStream(in, req.getContentLength());
        return req;
    }

    /**
     * The body of a request sent with a Content-Length: the stream ends after that many bytes.
     */
    static class BoundedInputStream extends InputStream
    {
        private InputStream m_in;
        /**
         * Once this reaches 0, reads return -1 without touching m_in, so the bytes that follow
         * stay on the connection.
         */
        private long m_left;

        BoundedInputStream(InputStream in, long length)
        {
            m_in = in;
            m_left = length;
        }

        public int read() throws IOException
        {
            if (m_left <= 0)
                return -1;
            int c = m_in.read();
            if (c >= 0)
                m_left--;
            return c;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (m_left <= 0)
                return -1;
            // The request is capped at the bytes left, so a buffer read never runs past the body:
            // len 8192 with 10 bytes left asks m_in for at most 10.
            int got = m_in.read(b, off, (int) Math.min(len, m_left));
            if (got > 0)
                m_left -= got;
            return got;
        }

        public int available() throws IOException
        {
            return (int) Math.min(m_in.available(), m_left);
        }
    }

    /**
     * The body of a request sent with Transfer-Encoding: chunked.
     */
    static class ChunkedInputStream extends InputStream
    {
        private InputStream m_in;
        /**
         * Bytes still to hand out from the current chunk; 0 means the next read must parse a size
         * line first.
         */
        private int m_left = 0;
        private boolean m_eof = false;

        ChunkedInputStream(InputStream in)
        {
            m_in = in;
        }

        /**
         * Only this one-byte read is overridden, so InputStream's array reads come through here
         * one byte at a time.
         */
        public int read() throws IOException
        {
            if (m_eof)
                return -1;
            if (m_left == 0)
            {
                // Before every chunk after the first, the CRLF ending the previous chunk's data
                // reads as an empty line and is skipped. For "5\r\nhello\r\n0\r\n\r\n" the second
                // size read first sees "" and then "0".
                String size = readLine(m_in);
                if (size != null && size.length() == 0)
                    size = readLine(m_in);
                if (size == null)
                    throw new BadRequest("Truncated chunked body");
                // Chunk extensions after ';' are ignored, and the size is hexadecimal: "1a;x=y"
                // gives 26.
                int semi = size.indexOf(';');
                try
                {
                    m_left = Integer.parseInt(((semi < 0) ? size : size.substring(0, semi)).trim(), 16);
                    // parseInt accepts a leading minus, so a negative size is caught here and
                    // reported as a bad chunk size.
                    if (m_left < 0)
                        throw new NumberFormatException(size);
                }
                catch (NumberFormatException ex)
                {
                    throw new BadRequest("Bad chunk size: " + size);
                }
                if (m_left == 0)
                {
                    // After the zero-size chunk, trailer lines are read and discarded up to the
                    // empty line, and every later read returns -1.
                    while ((size = readLine(m_in)) != null && size.length() > 0)
                        ;
                    m_eof = true;
                    return -1;
                }
            }
            int c = m_in.read();
            if (c >= 0)
                m_left--;
            return c;
        }
    }

    /**
     * Built on the first getServletRequest call and reused afterwards.
     */
    private AgoHttpRequestEvent m_servletRequest = null;

    /**
     * The servlet view of this request (the request event of the business objects), made for
     * the invoker source and database db; with fresh a new one follows the one made before.
     */
    public AgiHttpServletRequest getServletRequest(Object source, String db, boolean fresh)
    {
        // The first call reads m_client's server for the default context, so a client must be
        // attached by then. A fresh view is built from the previous one and gets no context set
        // here.
        if (m_servletRequest == null)
        {
            m_servletRequest = new AgoHttpRequestEvent(source, db, this);
            // The server's servlet context, until a web application sets its own.
            m_servletRequest.setRequestContext(
                AgoDefaultServletContextFactory.getDefaultServletContext(m_client.getServer()));
        }
        else if (fresh)
            m_servletRequest = new AgoHttpRequestEvent(source, db, this, m_servletRequest);
        return m_servletRequest;
    }

    public AgiHttpServletRequest getServletRequest(Object source, String db)
    {
        return getServletRequest(source, db, false);
    }

    public Client getClient()
    {
        return m_client;
    }

    /**
     * Cuts the request from its client connection.
     */
    public void detachClient()
    {
        m_client = null;
    }

    /**
     * Serves the request for client (a request passed on from another one).
     */
    public void attachClient(Client client)
    {
        m_client = client;
    }

    /**
     * True when the client keeps the connection open after the reply: HTTP/1.1 unless it sends
     * "Connection: close", HTTP/1.0 only with "Connection: keep-alive".
     */
    public boolean isKeepAlive()
    {
        // The version must equal "HTTP/1.1" exactly, and any other version follows the HTTP/1.0
        // rule; the whole Connection value is compared with case ignored, so a list such as
        // "close, x" is not matched.
        String conn = getValue("connection");
        if ("HTTP/1.1".equals(m_version))
            return conn == null || !conn.equalsIgnoreCase("close");
        return conn != null && conn.equalsIgnoreCase("keep-alive");
    }

    public Reply makeReply(int status)
    {
        return new Reply(this, status);
    }

    public String getMethod()
    {
        return m_method;
    }

    public boolean isHEAD()
    {
        return "HEAD".equals(m_method);
    }

    public String getVersion()
    {
        return m_version;
    }

    /**
     * The path of the request target, without the query.
     */
    public String getTarget()
    {
        return m_target;
    }

    public void setTarget(String target)
    {
        m_target = target;
    }

    public String getURLPath()
    {
        // Rebuilds the target as received, e.g. "/a" and "q=1" give "/a?q=1".
        return (m_query == null) ? m_target : (m_target + "?" + m_query);
    }

    /**
     * Points the request at another path (and query) of the server.
     */
    public void setURLPath(String path)
    {
        // m_url is cleared so that getURL rebuilds the URL from the new path.
        int q = path.indexOf('?');
        m_target = (q < 0) ? path : path.substring(0, q);
        m_query = (q < 0) ? null : path.substring(q + 1);
        m_url = null;
    }

    public boolean hasQueryString()
    {
        return m_query != null;
    }

    public String getQueryString()
    {
        return m_query;
    }

    /**
     * The full URL of the request, from the Host header or the server's host and port.
     */
    public URL getURL()
    {
        // The Host value is used as sent, port included; without it the server's host and this
        // connection's local port are used, e.g. "h:8080". A malformed result returns null without
        // caching, so the next call tries again.
        if (m_url == null)
        {
            String host = getHost();
            if (host == null && m_client != null)
                host = m_client.getServer().getHost() + ":" + m_client.getLocalPort();
            try
            {
                m_url = new URL("http://" + host + getURLPath());
            }
            catch (MalformedURLException ex)
            {
                return null;
            }
        }
        return m_url;
    }

    public void setURL(URL url)
    {
        m_url = url;
    }

    public HTTPResource getTargetResource()
    {
        return m_targetResource;
    }

    void setTargetResource(HTTPResource target)
    {
        m_targetResource = target;
    }

    public InputStream getInputStream() throws IOException
    {
        return m_body;
    }

    /**
     * The raw text of a header, or null.
     */
    public String getValue(String name)
    {
        // Names match case-insensitively because every key is stored lower-cased, and repeated
        // headers come back as their merged text.
        return (String) m_headers.get(name.toLowerCase());
    }

    public Enumeration enumerateHeaderDescriptions()
    {
        return enumerateHeaderDescriptions(true);
    }

    /**
     * The headers the request has, in the order they came; all asks for the same list.
     */
    public Enumeration enumerateHeaderDescriptions(boolean all)
    {
        // all has no effect, and a new HeaderDescription is made for each name on every call.
        Vector v = new Vector(m_headerNames.size());
        for (int i = 0; i < m_headerNames.size(); i++)
            v.addElement(new HeaderDescription((String) m_headerNames.elementAt(i)));
        return v.elements();
    }

    public HeaderValue getHeaderValue(HeaderDescription d)
    {
        return getHeaderValue(d.getName());
    }

    /**
     * A header as a typed value: dates give an HttpDate, Content-Length an HttpInteger, others
     * an HttpString.
     */
    public HeaderValue getHeaderValue(String name)
    {
        String text = getValue(name);
        if (text == null)
            return null;
        String lname = name.toLowerCase();
        if (lname.equals("if-modified-since") || lname.equals("if-unmodified-since")
            || lname.equals("date") || lname.equals("expires") || lname.equals("last-modified"))
        {
            // A date that does not parse, or a number that does not parse, falls through to a
            // plain string value.
            long date = HttpDate.parse(text);
            if (date != -1)
                return HttpFactory.makeDate(date);
        }
        else if (lname.equals("content-length") || lname.equals("max-forwards"))
        {
            try
            {
                return HttpFactory.makeInteger(Integer.parseInt(text.trim()));
            }
            catch (NumberFormatException ex)
            {
            }
        }
        return HttpFactory.makeString(text);
    }

    public boolean hasContentType()
    {
        return getContentType() != null;
    }

    /**
     * The Content-Type of the body, or null when there is none or it doesn't parse.
     */
    public MimeType getContentType()
    {
        String text = getValue("content-type");
        if (text == null)
            return null;
        try
        {
            return new MimeType(text);
        }
        catch (MimeTypeFormatException ex)
        {
            return null;
        }
    }

    /**
     * Changes the Content-Type the request body is read as.
     */
    public void setContentType(MimeType type)
    {
        // Removing drops the map entry and every spelling of the name from the order list. Setting
        // adds "Content-Type" to that list only when the header is absent, so a name already sent
        // keeps its spelling and place.
        if (type == null)
        {
            m_headers.remove("content-type");
            for (int i = m_headerNames.size() - 1; i >= 0; i--)
            {
                if (((String) m_headerNames.elementAt(i)).equalsIgnoreCase("content-type"))
                    m_headerNames.removeElementAt(i);
            }
        }
        else
        {
            if (m_headers.get("content-type") == null)
                m_headerNames.addElement("Content-Type");
            m_headers.put("content-type", type.toString());
        }
    }

    public int getContentLength()
    {
        String text = getValue("content-length");
        try
        {
            // Gives -1 when the header is missing or not an integer. A negative value such as "-5"
            // is returned as is, and read then gives the request no body.
            return (text == null) ? -1 : Integer.parseInt(text.trim());
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }

    public String getHost()
    {
        return getValue("host");
    }

    public String getUserAgent()
    {
        return getValue("user-agent");
    }

    private long getDate(String name)
    {
        String text = getValue(name);
        // Gives -1 when the header is absent; otherwise it returns what HttpDate.parse makes of
        // the text.
        return (text == null) ? -1 : HttpDate.parse(text);
    }

    public long getIfModifiedSince()
    {
        return getDate("if-modified-since");
    }

    public long getIfUnmodifiedSince()
    {
        return getDate("if-unmodified-since");
    }

    public HttpEntityTag[] getIfMatch()
    {
        String text = getValue("if-match");
        return (text == null) ? null : HttpEntityTag.parseList(text);
    }

    public HttpEntityTag[] getIfNoneMatch()
    {
        String text = getValue("if-none-match");
        return (text == null) ? null : HttpEntityTag.parseList(text);
    }

    public HttpAcceptLanguage[] getAcceptLanguage()
    {
        String text = getValue("accept-language");
        return (text == null) ? null : HttpAcceptLanguage.parseList(text);
    }

    public HttpCookieList getCookie()
    {
        String text = getValue("cookie");
        return (text == null) ? null : HttpFactory.makeCookieList(text);
    }

    public boolean hasState(String name)
    {
        return m_state.containsKey(name);
    }

    public Object getState(String name)
    {
        return m_state.get(name);
    }

    public void setState(String name, String value)
    {
        // Hashtable can't hold null values, so a null value removes the entry instead of storing
        // one.
        if (value == null)
            m_state.remove(name);
        else
            m_state.put(name, value);
    }

    public Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        // Same rule as setState: a null value removes the attribute, so getAttribute then returns
        // null.
        if (value == null)
            m_attributes.remove(name);
        else
            m_attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        m_attributes.remove(name);
    }

    public Enumeration getAttributeNames()
    {
        // The enumeration runs over the live table.
        return m_attributes.keys();
    }
}
