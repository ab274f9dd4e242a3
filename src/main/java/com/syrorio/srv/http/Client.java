/*
 * Runs one pooled worker thread that waits until a listener hands it a socket through bind, then
 * reads requests, passes each to the server's perform and writes the reply, keeping the connection
 * open while both sides allow it. When the connection ends, the socket and session are cleared and
 * the factory is told the client is idle again. kill closes the socket from another thread and,
 * with destroy, also ends the loop, after which the factory is told the client is dead. The
 * socket, session and flags are shared between the worker thread and callers asking about the
 * current request.
 */
package com.syrorio.srv.http;

import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.daemon.ClientFactory;
import com.syrorio.srv.daemon.ServerClient;
import com.syrorio.srv.daemon.ServerHandler;
import com.syrorio.srv.security.AgUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Serves the requests of one connection after the other (keep-alive) on its own thread, then
 * waits idle for the next connection its listener binds to it.
 */
public class Client implements ServerClient
{
    private httpd m_server;
    private ClientFactory m_factory;
    private int m_id;
    private AmbryThread m_thread;
    private Socket m_socket = null;
    private InputStream m_in;
    private OutputStream m_out;
    private SilverSession m_session = null;
    private boolean m_sessionCookie = false;
    /**
     * Volatile because kill sets it from another thread while run and serveConnection read it.
     */
    private volatile boolean m_dead = false;
    /**
     * Set once a 100 Continue has gone out and cleared before each new request, so at most one is
     * sent per request.
     */
    private boolean m_continued = false;
    private String m_requestedSessionId = null;
    private boolean m_sessionParam = false;

    public void initialize(ServerHandler serverHandler, ClientFactory factory, int cid)
    {
        m_server = (httpd) serverHandler;
        m_factory = factory;
        m_id = cid;
        // The thread starts at once and waits in run until bind supplies a socket.
        m_thread = new AmbryThread(this, "HTTP-Client-" + cid);
        m_thread.setDaemon(true);
        m_thread.start();
    }

    public ServerHandler getServerHandler()
    {
        return m_server;
    }

    public httpd getServer()
    {
        return m_server;
    }

    public Thread getThread()
    {
        return m_thread;
    }

    public int getIdentifier()
    {
        return m_id;
    }

    public void error(String message)
    {
        m_server.errlog("[client " + m_id + "] " + message);
    }

    public void log(String message)
    {
        m_server.log("[client " + m_id + "] " + message);
    }

    public void trace(String message)
    {
        m_server.trace("[client " + m_id + "] " + message);
    }

    public synchronized void bind(Socket s)
    {
        m_socket = s;
        // Wakes run, which waits on this object while m_socket is null.
        notifyAll();
    }

    /**
     * Closes the connection; with destroy the client's thread ends as well.
     */
    public void kill(boolean destroy)
    {
        // Set before the socket is closed, so the failure the close causes in serveConnection is
        // not traced and run leaves its loop.
        if (destroy)
            m_dead = true;
        closeSocket();
        synchronized (this)
        {
            // Wakes a thread that is idle in wait, so it sees m_dead.
            notifyAll();
        }
    }

    private void closeSocket()
    {
        // Reads the field once because run clears m_socket while kill may call this from another
        // thread.
        Socket s = m_socket;
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    public InetAddress getInetAddress()
    {
        Socket s = m_socket;
        return (s == null) ? null : s.getInetAddress();
    }

    /** The server's port the client connected to (CGI SERVER_PORT). */
    public int getPort()
    {
        return getLocalPort();
    }

    int getLocalPort()
    {
        Socket s = m_socket;
        // Without a socket, answers the server's configured port.
        return (s == null) ? m_server.getPort() : s.getLocalPort();
    }

    public InputStream getInputStream()
    {
        return m_in;
    }

    public OutputStream getOutputStream()
    {
        return m_out;
    }

    public OutputStream getNetworkOutputStream()
    {
        return m_out;
    }

    /** True on a connection of an HTTPS listener. */
    public boolean isSSL()
    {
        return m_socket instanceof SSLSocket;
    }

    public String getCipherSuiteName()
    {
        Socket s = m_socket;
        return (s instanceof SSLSocket) ? ((SSLSocket) s).getSession().getCipherSuite() : null;
    }

    /** The key size of the suite's cipher in bits (from its name); -1 when unknown or not SSL. */
    public int getCipherSuiteEncLevel()
    {
        String suite = getCipherSuiteName();
        if (suite == null)
            return -1;
        // Takes the number after the cipher name: "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" gives
        // 256.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("_WITH_[A-Z]+_(\\d+)_").matcher(suite);
        if (m.find())
            return Integer.parseInt(m.group(1));
        // For names without such a number, "TLS_RSA_WITH_3DES_EDE_CBC_SHA" gives 168, a CHACHA20
        // suite gives 256, any other -1.
        return suite.contains("_3DES_") ? 168 : suite.contains("CHACHA20") ? 256 : -1;
    }

    /** The certificates the client presented, its own first; null when it presented none. */
    public X509Certificate[] getUserCertX509Chain()
    {
        Socket s = m_socket;
        if (!(s instanceof SSLSocket))
            return null;
        try
        {
            return (X509Certificate[]) ((SSLSocket) s).getSession().getPeerCertificates();
        }
        catch (SSLPeerUnverifiedException ex)
        {
            // The peer's identity was not established, which is reported as no certificate.
            return null;
        }
    }

    public SilverSession getSession()
    {
        return m_session;
    }

    void setSession(SilverSession session, boolean fromCookie)
    {
        m_session = session;
        m_sessionCookie = fromCookie;
    }

    public boolean hasSessionCookie()
    {
        return m_sessionCookie;
    }

    public AgUser getUser()
    {
        // Without a session, the user manager's anonymous user.
        return (m_session == null) ? m_server.getUserManager().getAnonymous() : m_session.getUser();
    }

    public boolean isUserLoggedIn()
    {
        return m_session != null && m_session.isUserLoggedIn();
    }

    /**
     * Logs the session's user out.
     */
    public void logout()
    {
        if (m_session != null)
            m_session.internalLogout();
    }

    /**
     * Tells a client that sent "Expect: 100-continue" with request to send the body.
     */
    public void sendContinue(Request request) throws IOException
    {
        String expect = request.getValue("expect");
        // Sent only when asked for and once per request; flushed at once so the client is not kept
        // waiting before it sends the body.
        if (expect != null && expect.equalsIgnoreCase("100-continue") && !m_continued)
        {
            m_continued = true;
            m_out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
            m_out.flush();
        }
    }

    /** The scheme of the connection: "http" or "https". */
    public String getProtocol()
    {
        return isSSL() ? "https" : "http";
    }

    /** The session id the request asked for (cookie or path parameter), or null. */
    public String getRequestedSessionId()
    {
        return m_requestedSessionId;
    }

    /** True when the session id came as the ";jsessionid=" path parameter. */
    public boolean hasSessionParam()
    {
        return m_sessionParam;
    }

    void setRequestedSession(String id, boolean fromParam)
    {
        m_requestedSessionId = id;
        m_sessionParam = fromParam;
    }

    /** Client certificates come with HTTPS only. */
    public boolean haveUserCertificate()
    {
        return getUserCertX509Chain() != null;
    }

    /** The DER form of the client's certificate; null when it presented none. */
    public byte[] getUserCertificateBytes() throws IOException
    {
        return getCertificateBytes(false);
    }

    /** The DER form of the last certificate of the client's chain (its CA's, or its own when alone). */
    public byte[] getUserCACertificateBytes() throws IOException
    {
        return getCertificateBytes(true);
    }

    private byte[] getCertificateBytes(boolean ca) throws IOException
    {
        X509Certificate[] chain = getUserCertX509Chain();
        if (chain == null)
            return null;
        try
        {
            // Index 0 is the client's own certificate and the last index the end of the chain; a
            // one-element chain gives the same bytes for both.
            return chain[ca ? chain.length - 1 : 0].getEncoded();
        }
        catch (java.security.cert.CertificateEncodingException ex)
        {
            // Encoding failures surface as an IOException with the same message.
            throw new IOException(ex.getMessage());
        }
    }

    public void run()
    {
        while (!m_dead)
        {
            synchronized (this)
            {
                // Waits while no socket is bound; an interrupt or spurious wake-up only re-checks
                // the condition.
                while (m_socket == null && !m_dead)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
            if (m_dead)
                break;
            try
            {
                serveConnection();
            }
            catch (Throwable t)
            {
                // Any failure ends only this connection and the thread goes on; a failure after
                // kill(true) is not traced.
                if (!m_dead)
                    trace("connection ended: " + t);
            }
            closeSocket();
            synchronized (this)
            {
                // Cleared under the same lock that bind and the wait use.
                m_socket = null;
            }
            m_session = null;
            // A killed client does not go back to the idle pool; it leaves the loop and reports
            // notifyDead instead.
            if (!m_dead)
                m_factory.notifyIdle(this);
        }
        m_factory.notifyDead(this);
    }

    private void serveConnection() throws IOException
    {
        // An idle read longer than the keep-alive timeout throws SocketTimeoutException, caught
        // below to end the connection.
        m_socket.setSoTimeout(m_server.getKeepAliveTimeout());
        // New buffered streams for each connection, so nothing buffered from an earlier socket
        // carries over.
        m_in = new BufferedInputStream(m_socket.getInputStream());
        m_out = new BufferedOutputStream(m_socket.getOutputStream());
        boolean keep = true;
        while (keep && !m_dead)
        {
            Request request;
            try
            {
                request = Request.read(this, m_in);
            }
            catch (Request.BadRequest ex)
            {
                trace(ex.getMessage());
                // An unparsable request gets a 400 with a fixed HTML text, and the connection then
                // ends.
                Reply reply = new Reply(null, Reply.HTTP_BAD_REQUEST);
                reply.setContentType(com.syrorio.shr.mime.MimeType.TEXT_HTML);
                reply.setContent(HttpdRsrc.getString(HttpdRsrc.BAD_REQUEST));
                reply.emit(m_out, false);
                return;
            }
            catch (SocketTimeoutException ex)
            {
                return;
            }
            // A null request ends the connection without a reply.
            if (request == null)
                return;
            // Per-request state is reset before perform, so nothing of the previous request on
            // this connection is seen.
            m_session = null;
            m_continued = false;
            long start = System.currentTimeMillis();
            m_thread.markBusy(request.getMethod() + " " + request.getTarget());
            Reply reply = m_server.perform(request);
            // The connection stays open only if the reply allows it, the request asked for
            // keep-alive and the server is not shutting down; emit gets the same decision.
            keep = reply.getKeepConnection() && request.isKeepAlive() && !m_server.isShutdown();
            int bytes = reply.emit(m_out, keep);
            // Records the request with its duration in milliseconds and the byte count emit
            // returned.
            m_server.countRequest(request, reply, System.currentTimeMillis() - start, bytes);
            m_thread.markIdle("Waiting for a request");
            if (keep)
            {
                // Skip what the resource left unread of the body.
                InputStream body = request.getInputStream();
                byte[] skip = new byte[4096];
                // The next request is read from the same stream, so body bytes the resource left
                // would otherwise be taken for the start of that request.
                while (body != null && body.read(skip) > 0)
                    ;
            }
        }
    }
}
