/*
 * Builds the reply to a Request and writes it to the client as an HTTP/1.1 status line, headers
 * and an optional body. Headers are stored in a table keyed by lower-cased name, next to a list of
 * names in the order they were first set; emitHeaders walks that list, so headers go out in that
 * order. A header that is added more than once holds a Vector of values. Every body setter first
 * calls clearContent, so one kind of body (text, ReplyContent, byte array or InputStream) is held
 * at a time. A servlet that writes its own body calls emitAllHeadersAndMark first; after that,
 * emit only flushes and reports the counted bytes.
 */
package com.syrorio.srv.http;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.HeaderDescription;
import com.syrorio.shr.http.HeaderValue;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpSetCookie;
import com.syrorio.shr.http.HttpSetCookieList;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.busobj.AgoHttpReplyEvent;
import com.syrorio.srv.html.HtmlGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The reply to a Request: status, headers and a body that is a ReplyContent (text), a byte
 * buffer or a stream. emit writes it to the client.
 */
public class Reply
{
    public static final int HTTP_CONTINUE = 100;
    public static final int HTTP_OK = 200;
    public static final int HTTP_CREATED = 201;
    public static final int HTTP_NO_CONTENT = 204;
    public static final int HTTP_MOVED_TEMPORARILY = 302;
    public static final int HTTP_NOT_MODIFIED = 304;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_NOT_ALLOWED = 405;
    public static final int HTTP_INTERNAL_ERROR = 500;
    public static final int HTTP_NOT_IMPLEMENTED = 501;

    // Header indexes, see g_headerNames.
    public static final int H_CACHE_CONTROL = 0;
    public static final int H_EXPIRES = 1;
    public static final int H_PRAGMA = 2;
    public static final int H_LAST_MODIFIED = 3;
    public static final int H_SET_COOKIE = 4;
    public static final int H_ETAG = 5;
    public static final int H_CONTENT_TYPE = 6;
    public static final int H_CONTENT_LENGTH = 7;
    public static final int H_LOCATION = 8;
    public static final int H_CONTENT_LANGUAGE = 9;
    public static final int H_CONTENT_LOCATION = 10;
    public static final int H_WWW_AUTHENTICATE = 11;
    public static final int H_ALLOW = 12;

    private static final String[] g_headerNames = {
        "Cache-Control", "Expires", "Pragma", "Last-Modified", "Set-Cookie", "ETag",
        "Content-Type", "Content-Length", "Location", "Content-Language", "Content-Location",
        "WWW-Authenticate", "Allow" };

    /**
     * May be null. Then getClient returns null, HEAD is not checked, and emitAllHeadersAndMark
     * treats the exchange as HTTP/1.1 keep-alive.
     */
    private Request m_request;
    private int m_status;
    private String m_reason = null;
    private Vector m_names = new Vector();          // as set, for the emitted order
    private Hashtable m_headers = new Hashtable();  // lower-case name -> HeaderValue or Vector
    private MimeType m_contentType = MimeType.TEXT_HTML;
    private ReplyContent m_content = null;
    private String m_text = null;          // a text body, encoded when it is sent
    private byte[] m_bytes = null;
    private InputStream m_stream = null;
    /**
     * -1 means the length is not known. When set by setContentLength or setStream(in, length), it
     * wins over every other source in getContentLength.
     */
    private int m_contentLength = -1;
    private boolean m_keepConnection = true;
    private boolean m_noBody = false;
    private AgiHttpServletResponse m_servletResponse = null;

    Reply(Request request, int status)
    {
        m_request = request;
        m_status = status;
    }

    public Client getClient()
    {
        return (m_request == null) ? null : m_request.getClient();
    }

    public int getStatus()
    {
        return m_status;
    }

    public void setStatus(int status)
    {
        m_status = status;
    }

    public void setReason(String reason)
    {
        m_reason = reason;
    }

    public static String getStandardReason(int status)
    {
        // Codes without an entry fall to the default, e.g. 418 gives "Status 418".
        switch (status)
        {
        case 100: return "Continue";
        case 200: return "OK";
        case 201: return "Created";
        case 204: return "No Content";
        case 301: return "Moved Permanently";
        case 302: return "Moved Temporarily";
        case 304: return "Not Modified";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 406: return "Not Acceptable";
        case 409: return "Conflict";
        case 412: return "Precondition Failed";
        case 500: return "Internal Server Error";
        case 501: return "Not Implemented";
        case 503: return "Service Unavailable";
        default: return "Status " + status;
        }
    }

    // ---- headers -----------------------------------------------------------------------

    public void setHeaderValue(String name, HeaderValue value)
    {
        // The key is lower-cased, so "content-type" and "Content-Type" name the same header, while
        // m_names keeps the spelling first given. A null value removes the header.
        String key = name.toLowerCase();
        if (value == null)
        {
            removeHeader(name);
            return;
        }
        // The name is listed only on first set, so replacing a value keeps the header's place in
        // the emitted order.
        if (!m_headers.containsKey(key))
            m_names.addElement(name);
        m_headers.put(key, value);
    }

    public void setHeaderValue(int idx, HeaderValue value)
    {
        // idx must index g_headerNames (0 to 12); any other value throws
        // ArrayIndexOutOfBoundsException.
        setHeaderValue(g_headerNames[idx], value);
    }

    /**
     * Adds a value to a header that may be sent more than once.
     */
    public void addHeaderValue(String name, HeaderValue value)
    {
        String key = name.toLowerCase();
        Object old = m_headers.get(key);
        if (old == null)
        {
            setHeaderValue(name, value);
            return;
        }
        Vector v;
        // The first repeat turns the single value into a Vector. For example, two addValue("Vary",
        // ...) calls store [a, b], and emitHeaders writes two Vary lines.
        if (old instanceof Vector)
            v = (Vector) old;
        else
        {
            v = new Vector(2);
            v.addElement(old);
            m_headers.put(key, v);
        }
        v.addElement(value);
    }

    public HeaderValue getHeaderValue(String name)
    {
        Object v = m_headers.get(name.toLowerCase());
        // For a repeated header only the first value is returned.
        return (v instanceof Vector) ? (HeaderValue) ((Vector) v).elementAt(0) : (HeaderValue) v;
    }

    public HeaderValue getHeaderValue(int idx)
    {
        return getHeaderValue(g_headerNames[idx]);
    }

    public void setValue(String name, String value)
    {
        setHeaderValue(name, (value == null) ? null : HttpFactory.makeString(value));
    }

    public void addValue(String name, String value)
    {
        addHeaderValue(name, HttpFactory.makeString(value));
    }

    public void removeHeader(String name)
    {
        String key = name.toLowerCase();
        // m_names holds each header once, ignoring case, so removing the first name that matches
        // is enough.
        if (m_headers.remove(key) != null)
        {
            for (int i = 0; i < m_names.size(); i++)
            {
                if (((String) m_names.elementAt(i)).equalsIgnoreCase(name))
                {
                    m_names.removeElementAt(i);
                    break;
                }
            }
        }
    }

    public Enumeration enumerateHeaderDescriptions()
    {
        Vector v = new Vector(m_names.size());
        for (int i = 0; i < m_names.size(); i++)
            v.addElement(new HeaderDescription((String) m_names.elementAt(i)));
        return v.elements();
    }

    public void setLocation(String location)
    {
        setValue("Location", location);
    }

    public void setContentLocation(String location)
    {
        setValue("Content-Location", location);
    }

    public void setLastModified(long date)
    {
        // A date of zero or less is ignored, and any earlier Last-Modified stays.
        if (date > 0)
            setHeaderValue(H_LAST_MODIFIED, HttpFactory.makeDate(date));
    }

    public void setExpires(long date)
    {
        setHeaderValue(H_EXPIRES, HttpFactory.makeDate(date));
    }

    public void setPragma(String[] pragmas)
    {
        setHeaderValue(H_PRAGMA, HttpFactory.makeStringList(pragmas));
    }

    public void addPragma(String pragma)
    {
        HeaderValue old = getHeaderValue(H_PRAGMA);
        if (old == null)
            setPragma(new String[] {pragma});
        else
            setValue("Pragma", old.toExternalForm() + ", " + pragma);
    }

    /**
     * Marks the reply as not to be cached; the argument names the headers it concerns and may be
     * null.
     */
    public void setNoCache(String[] headers)
    {
        HttpTokenList nocache = HttpFactory.makeStringList(new String[] {"no-cache"});
        setHeaderValue(H_CACHE_CONTROL, nocache);
        setHeaderValue(H_PRAGMA, nocache);
        setHeaderValue(H_EXPIRES, HttpFactory.makeString("0"));
    }

    public void setContentLanguage(String[] languages)
    {
        if (languages == null)
            removeHeader("Content-Language");
        else
            setHeaderValue(H_CONTENT_LANGUAGE, HttpFactory.makeStringList(languages));
    }

    public HttpSetCookieList getSetCookie()
    {
        return (HttpSetCookieList) getHeaderValue(H_SET_COOKIE);
    }

    public void setSetCookie(HttpSetCookieList cookies)
    {
        setHeaderValue(H_SET_COOKIE, cookies);
    }

    public void setKeepConnection(boolean keep)
    {
        m_keepConnection = keep;
    }

    public boolean getKeepConnection()
    {
        return m_keepConnection;
    }

    // ---- content -----------------------------------------------------------------------

    public MimeType getContentType()
    {
        return m_contentType;
    }

    public void setContentType(MimeType type)
    {
        m_contentType = type;
        if (m_text != null)
            m_content = null;   // the text is encoded in the new type's charset
    }

    public int getContentLength()
    {
        // Precedence: explicit length, then the byte array, then the length the content reports;
        // -1 when none is known. getReplyContent may build the text content here.
        if (m_contentLength >= 0)
            return m_contentLength;
        if (m_bytes != null)
            return m_bytes.length;
        ReplyContent content = getReplyContent();
        if (content != null && content.hasContentLength())
            return content.getContentLength();
        return -1;
    }

    public void setContentLength(int length)
    {
        m_contentLength = length;
    }

    private void clearContent()
    {
        try
        {
            // Closing the old stream releases it; the length is reset as well so a stale value
            // never applies to the next body.
            closeStream();
        }
        catch (IOException ex)
        {
            // the old body is dropped either way
        }
        m_content = null;
        m_text = null;
        m_bytes = null;
        m_contentLength = -1;
    }

    /**
     * A text body, sent in the encoding of the content type's charset (ISO-8859-1 by default).
     */
    public void setContent(String text)
    {
        clearContent();
        // A null text becomes an empty one, so getReplyContent still builds a content from it.
        m_text = (text == null) ? "" : text;
    }

    public void setContent(AgByteBuffer buffer)
    {
        clearContent();
        m_bytes = buffer.toByteArray();
    }

    public ReplyContent getReplyContent()
    {
        if (m_content == null && m_text != null)
        {
            // The charset parameter of the content type picks the encoding. The built content is
            // cached until setContentType or a body setter drops it.
            String charset = (m_contentType == null) ? null : m_contentType.getParameterValue("charset");
            m_content = new StringReplyContent(m_text, (charset == null) ? "ISO8859_1" : charset);
        }
        return m_content;
    }

    public void setContent(ReplyContent content)
    {
        clearContent();
        m_content = content;
    }

    public void setStream(InputStream in)
    {
        clearContent();
        m_stream = in;
    }

    public void setStream(InputStream in, int length)
    {
        setStream(in);
        // Must come after setStream, since setStream clears m_contentLength through clearContent.
        m_contentLength = length;
    }

    public void setStream(ByteArrayInputStream in, int length)
    {
        setStream((InputStream) in, length);
    }

    public void setStream(HtmlGenerator g)
    {
        // The generator supplies both the type and the byte length, so the reply can send
        // Content-Length.
        setContentType(g.getMimeType());
        setStream(g.getInputStream(), g.length());
    }

    public void closeStream() throws IOException
    {
        if (m_stream != null)
        {
            InputStream in = m_stream;
            // The field is cleared before close(), so a later closeStream (e.g. from emit's
            // finally) does nothing even if this close throws.
            m_stream = null;
            in.close();
        }
    }

    /**
     * No body is sent (as for a HEAD request).
     */
    public void setNoBody()
    {
        m_noBody = true;
    }

    public boolean shouldEmitBody()
    {
        // Statuses below 200 (e.g. 100), 204, 304, HEAD requests and setNoBody all suppress the
        // body.
        return !m_noBody && m_status >= HTTP_OK && m_status != HTTP_NO_CONTENT && m_status != HTTP_NOT_MODIFIED
            && (m_request == null || !m_request.isHEAD());
    }

    /**
     * Drops the body, keeping status and headers.
     */
    public void resetBuffer()
    {
        clearContent();
    }

    /**
     * Drops body and headers.
     */
    public void reset()
    {
        // Status, reason, content type and the keep-connection flag survive a reset.
        clearContent();
        m_headers.clear();
        m_names.removeAllElements();
    }

    // ---- servlet view ------------------------------------------------------------------

    public void setServletResponse(AgiHttpServletResponse response)
    {
        m_servletResponse = response;
    }

    /**
     * The servlet view of this reply: the reply event of the business objects.
     */
    public AgiHttpServletResponse getServletResponse(Request request)
    {
        // Created on first request and reused afterwards, so every caller sees the same response
        // object.
        if (m_servletResponse == null)
            m_servletResponse = new AgoHttpReplyEvent(request, this);
        return m_servletResponse;
    }

    // ---- emitting ----------------------------------------------------------------------

    private boolean m_emitted = false;

    /**
     * Writes the status line and the headers. A body of unknown length is sent chunked (on a
     * connection that stays open) or up to the close of the connection.
     */
    private void emitHeaders(OutputStream out, int length, boolean chunked, boolean keepAlive)
        throws IOException
    {
        StringBuffer head = new StringBuffer(256);
        // The status line always says HTTP/1.1, whatever version the request used.
        head.append("HTTP/1.1 ").append(m_status).append(' ')
            .append((m_reason == null) ? getStandardReason(m_status) : m_reason).append("\r\n");
        head.append("Date: ").append(HttpFactory.makeDate(System.currentTimeMillis()).toExternalForm()).append("\r\n");
        head.append("Server: ").append(httpd.getSoftware()).append("\r\n");
        for (int i = 0; i < m_names.size(); i++)
        {
            String name = (String) m_names.elementAt(i);
            Object v = m_headers.get(name.toLowerCase());
            Vector all = (v instanceof Vector) ? (Vector) v : null;
            for (int j = 0; j < ((all == null) ? 1 : all.size()); j++)
            {
                HeaderValue hv = (HeaderValue) ((all == null) ? v : all.elementAt(j));
                // Each cookie gets its own Set-Cookie line, because cookies cannot be joined on
                // one line.
                if (hv instanceof HttpSetCookieList)
                {
                    HttpSetCookie[] cookies = ((HttpSetCookieList) hv).getSetCookies();
                    for (int k = 0; k < cookies.length; k++)
                        head.append("Set-Cookie: ").append(cookies[k].toExternalForm()).append("\r\n");
                }
                else
                    head.append(name).append(": ").append(hv.toExternalForm()).append("\r\n");
            }
        }
        // Content-Type follows the status rules of shouldEmitBody but not the HEAD or setNoBody
        // ones, so a HEAD reply still carries it.
        if (m_contentType != null && (m_status >= HTTP_OK && m_status != HTTP_NO_CONTENT && m_status != HTTP_NOT_MODIFIED))
            head.append("Content-Type: ").append(m_contentType.toString()).append("\r\n");
        // Content-Length is sent only when not chunked and the length is known; a length of 0
        // yields "Content-Length: 0".
        if (chunked)
            head.append("Transfer-Encoding: chunked\r\n");
        else if (length >= 0 && m_status != HTTP_NOT_MODIFIED && m_status != HTTP_NO_CONTENT)
            head.append("Content-Length: ").append(length).append("\r\n");
        head.append(keepAlive ? "Connection: keep-alive\r\n" : "Connection: close\r\n");
        head.append("\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        // Marks the headers as sent, so a later emit does not write them again.
        m_emitted = true;
    }

    /**
     * For a servlet that writes the body itself: writes the headers now (with Content-Length
     * when length is known) and returns true when the body must be sent chunked. The reply's
     * content then counts the bytes the servlet writes.
     */
    public boolean emitAllHeadersAndMark(OutputStream out, int length) throws IOException
    {
        boolean http11 = (m_request == null) || "HTTP/1.1".equals(m_request.getVersion());
        boolean keep = m_keepConnection && (m_request == null || m_request.isKeepAlive());
        // Chunking needs an unknown length, HTTP/1.1, a kept connection and a body. Otherwise an
        // unknown length forces the connection closed, since the body then ends at the close.
        // Example: an HTTP/1.0 request with length -1 gives "Connection: close" and no chunking.
        boolean chunked = length < 0 && http11 && keep && shouldEmitBody();
        if (length < 0 && !chunked)
            keep = false;
        m_keepConnection = keep;
        emitHeaders(out, length, chunked, m_keepConnection);
        out.flush();
        // The counter starts at zero and is raised as the servlet writes, via addToBytesWritten;
        // the other body forms are dropped.
        m_content = new EmittedReplyContent(0);
        m_text = null;
        m_bytes = null;
        m_stream = null;
        return chunked;
    }

    /**
     * Writes the reply (the headers unless a servlet already wrote them) and, unless
     * shouldEmitBody says no, the body. Returns the number of body bytes written.
     */
    int emit(OutputStream out, boolean keepAlive) throws IOException
    {
        // The servlet path has already written headers and body, so only flushing and the count
        // are left.
        if (m_emitted)
        {
            out.flush();
            return (m_content == null) ? 0 : m_content.getContentLength();
        }
        byte[] body = null;
        InputStream stream = null;
        boolean emitBody = shouldEmitBody();
        ReplyContent content = getReplyContent();
        int length = getContentLength();
        // Content of unknown length is rendered into memory first so its byte count can go into
        // Content-Length. It is rendered even when no body will be sent.
        if (content != null && length < 0)
        {
            // Render text of unknown byte length, so the length can be sent.
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            content.emit(bos);
            body = bos.toByteArray();
            length = body.length;
        }
        else if (m_bytes != null)
            body = m_bytes;
        else if (m_stream != null)
            stream = m_stream;
        else if (content == null)
            length = 0;

        // Only a stream of unknown length is chunked, and only on a kept connection. Without
        // keepAlive it goes with no length header and ends when the connection closes.
        boolean chunked = emitBody && stream != null && length < 0 && keepAlive;
        emitHeaders(out, length, chunked, keepAlive);

        int written = 0;
        try
        {
        if (emitBody)
        {
            // body is checked first, so content that was rendered into it above is not emitted a
            // second time.
            if (body != null)
            {
                out.write(body);
                written = body.length;
            }
            else if (content != null)
                written = content.emit(out);
            else if (stream != null)
            {
                byte[] buf = new byte[8192];
                int got;
                // With a known length, each read asks for at most what remains, e.g. length 10000
                // reads up to 8192 and then up to 1808. The loop ends at the length or when read
                // returns 0 or -1.
                while ((length < 0 || written < length) && (got = stream.read(buf, 0,
                    (length < 0) ? buf.length : Math.min(buf.length, length - written))) > 0)
                {
                    if (chunked)
                        out.write((Integer.toHexString(got) + "\r\n").getBytes("ISO-8859-1"));
                    out.write(buf, 0, got);
                    if (chunked)
                        out.write("\r\n".getBytes("ISO-8859-1"));
                    written += got;
                }
                // A zero-size chunk followed by an empty line ends the chunked body.
                if (chunked)
                    out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
            }
        }
        out.flush();
        }
        finally
        {
            // Runs even when writing fails, so the stream and the content are always closed.
            closeStream();
            if (content != null)
                content.close();
        }
        // Counts body bytes only, not chunk framing or headers, and stays 0 when no body is sent.
        return written;
    }
}
