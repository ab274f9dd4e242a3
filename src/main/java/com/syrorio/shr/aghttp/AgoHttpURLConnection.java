/*
 * Headers and body are buffered locally and sent through a new platform connection the first time
 * any part of the reply is asked for. setContentType and setHeaderField route through
 * setRequestProperty, which records each header so every resend can replay it. getOutputStream
 * hands out the body buffer only until then. connect loops on 401 replies, asking the login for a
 * user and closing each refused attempt before resending; the reply accessors all call connect
 * first, so whichever runs first sends the request.
 */
package com.syrorio.shr.aghttp;

import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoURLConnectionEx;
import com.syrorio.rt.util.AgoUserLoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request to a server of this program. The body written to getOutputStream is kept until
 * the reply is asked for; the request is then sent through the platform's HTTP connection. When
 * the server answers 401, the user login gives a user and password (forceDialog set once a login
 * was refused) and the request is sent again with them (Basic).
 */
public class AgoHttpURLConnection extends AgoURLConnectionEx
{
    private final AgiUserLogin m_userLogin;
    /**
     * Each header as {name, value} in the order set; a name set twice appears twice, and send
     * applies both, so the later value is the one the platform connection keeps.
     */
    private final List<String[]> m_headers = new ArrayList<String[]>();
    private ByteArrayOutputStream m_body;
    private HttpURLConnection m_conn;
    private String m_password;

    public AgoHttpURLConnection(URL url, AgiUserLogin userLogin)
    {
        super(url);
        m_userLogin = userLogin;
    }

    /** The method of a request that sends a body (PUT, POST, DELETE). */
    public void setOutputMethod(String method) throws ProtocolException
    {
        setRequestMethod(method);
        setDoOutput(true);
    }

    public void setContentType(String type)
    {
        setHeaderField("Content-Type", type);
    }

    public void setHeaderField(String name, String value)
    {
        setRequestProperty(name, value);
    }

    public void setRequestProperty(String name, String value)
    {
        super.setRequestProperty(name, value);
        m_headers.add(new String[] { name, value });
    }

    public OutputStream getOutputStream() throws IOException
    {
        if (null != m_conn)
            throw new ProtocolException("the request was sent already");
        setDoOutput(true);
        // One buffer serves every call, so bytes written through several calls form a single body.
        if (null == m_body)
            m_body = new ByteArrayOutputStream();
        return m_body;
    }

    public void connect() throws IOException
    {
        // After a reply was taken, later calls return at once; a send that threw leaves connected
        // false, so the next call tries again.
        if (connected)
            return;
        String user = null;
        boolean refused = false;
        // The loop ends on any reply but 401, on 401 with no login object, or when the login gives
        // no user; e.g. a first 401 prompts with user null and refused false, a second with the
        // typed user and refused true.
        while (true) {
            m_conn = send(user);
            if (m_conn.getResponseCode() != HTTP_UNAUTHORIZED || null == m_userLogin)
                break;
            String realm = m_conn.getHeaderField("WWW-Authenticate");
            AgoUserLoginInfo login = m_userLogin.prompt(url.getHost(), realm, user, refused);
            if (null == login || null == login.getUsername())
                break;
            user = login.getUsername();
            m_password = login.getPassword();
            refused = true;
            // The refused attempt is closed before the next send; the stored m_password goes out
            // with the new user.
            m_conn.disconnect();
        }
        connected = true;
        // The last reply's code and message fill the inherited fields that getResponseCode and
        // getResponseMessage return; a 401 the login did not answer is reported as it is.
        responseCode = m_conn.getResponseCode();
        responseMessage = m_conn.getResponseMessage();
    }

    private HttpURLConnection send(String user) throws IOException
    {
        // Resolving against g_plainHttp gives the URL the platform's http handler, so this send
        // does not open another AgoHttpURLConnection through the installed factory.
        HttpURLConnection c = (HttpURLConnection) new URL(AgoURLStreamHandlerFactory.g_plainHttp, url.toString()).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(getInstanceFollowRedirects());
        c.setUseCaches(false);
        for (String[] h : m_headers)
            c.setRequestProperty(h[0], h[1]);
        if (null != user) {
            // A user with no password sends "user:"; e.g. user "u" with password "p" encodes the
            // UTF-8 bytes of "u:p".
            String up = user + ":" + (null == m_password ? "" : m_password);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(up.getBytes("UTF-8")));
        }
        if (null != m_body) {
            c.setDoOutput(true);
            // Fixed-length mode sends the buffered size as the body length, and the buffer stays
            // intact for a later resend.
            c.setFixedLengthStreamingMode(m_body.size());
            OutputStream out = c.getOutputStream();
            m_body.writeTo(out);
            out.close();
        }
        return c;
    }

    public InputStream getInputStream() throws IOException
    {
        connect();
        return m_conn.getInputStream();
    }

    public InputStream getErrorStream()
    {
        // Null before a send; unlike the other reply accessors, this one never sends the request.
        return (null == m_conn) ? null : m_conn.getErrorStream();
    }

    public int getResponseCode() throws IOException
    {
        connect();
        return responseCode;
    }

    public String getResponseMessage() throws IOException
    {
        connect();
        return responseMessage;
    }

    /** The sent connection, or null when the request could not be sent. */
    private HttpURLConnection sent()
    {
        // A failed send becomes null, so the header accessors, which cannot throw IOException,
        // answer null or an empty map.
        try {
            connect();
            return m_conn;
        }
        catch (IOException x) {
            return null;
        }
    }

    public String getHeaderField(String name)
    {
        return (null == sent()) ? null : m_conn.getHeaderField(name);
    }

    public String getHeaderField(int n)
    {
        return (null == sent()) ? null : m_conn.getHeaderField(n);
    }

    public String getHeaderFieldKey(int n)
    {
        return (null == sent()) ? null : m_conn.getHeaderFieldKey(n);
    }

    public Map<String, List<String>> getHeaderFields()
    {
        return (null == sent()) ? java.util.Collections.<String, List<String>>emptyMap() : m_conn.getHeaderFields();
    }

    public void disconnect()
    {
        if (null != m_conn)
            m_conn.disconnect();
    }

    public boolean usingProxy()
    {
        // False before a send, and this does not send.
        return (null != m_conn) && m_conn.usingProxy();
    }
}
