package com.phaos.https;

import com.phaos.SSL.SSLParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * STAND-IN for the SSL toolkit's https URL handler (com.phaos.https.HttpsURLStreamHandler): each
 * connection is one request and reply of the JDK's HTTP client, over SSL as the SSLParams set it
 * up, through the proxy host:port when one is given.
 */
public class HttpsURLStreamHandler extends URLStreamHandler
{
    /** Headers the JDK's HTTP client sets itself. */
    private static final List RESTRICTED = Arrays.asList("connection", "content-length", "expect", "host", "upgrade");

    private final SSLParams m_params;
    private final String m_proxyHost;
    private final int m_proxyPort;

    public HttpsURLStreamHandler(SSLParams params, String proxyHost, int proxyPort)
    {
        m_params = params;
        m_proxyHost = proxyHost;
        m_proxyPort = proxyPort;
    }

    protected int getDefaultPort()
    {
        return 443;
    }

    protected URLConnection openConnection(URL url) throws IOException
    {
        return new Connection(url);
    }

    private class Connection extends HttpsURLConnection
    {
        private ByteArrayOutputStream m_body;
        private HttpResponse<InputStream> m_reply;

        Connection(URL url)
        {
            super(url);
        }

        public void connect() throws IOException
        {
            if (m_reply != null)
                return;
            HttpClient.Builder client = HttpClient.newBuilder().sslContext(m_params.getContext())
                .sslParameters(m_params.getSSLParameters()).followRedirects(getInstanceFollowRedirects()
                    ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
            if (m_proxyHost != null)
                client.proxy(ProxySelector.of(new InetSocketAddress(m_proxyHost, m_proxyPort)));
            if (getConnectTimeout() > 0)
                client.connectTimeout(Duration.ofMillis(getConnectTimeout()));
            try {
                HttpRequest.Builder request = HttpRequest.newBuilder(url.toURI()).method(method,
                    (m_body == null) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(m_body.toByteArray()));
                for (Iterator i = getRequestProperties().entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry)i.next();
                    if (e.getKey() != null && !RESTRICTED.contains(((String)e.getKey()).toLowerCase()))
                        for (Iterator v = ((List)e.getValue()).iterator(); v.hasNext();)
                            request.header((String)e.getKey(), (String)v.next());
                }
                // The read timeout becomes the request's timeout, which bounds only the wait for
                // the reply's headers; with HttpURLConnection it bounds each read of the body as
                // well.
                if (getReadTimeout() > 0)
                    request.timeout(Duration.ofMillis(getReadTimeout()));
                m_reply = client.build().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            } catch (URISyntaxException | IllegalArgumentException x) {
                throw new IOException(x.getMessage());
            } catch (InterruptedException x) {
                throw new IOException("Interrupted");
            }
            connected = true;
        }

        public OutputStream getOutputStream() throws IOException
        {
            if (!getDoOutput())
                throw new ProtocolException("Output is not enabled for this connection");
            if (method.equals("GET"))
                method = "POST";
            if (m_body == null)
                m_body = new ByteArrayOutputStream();
            return m_body;
        }

        public int getResponseCode() throws IOException
        {
            connect();
            return m_reply.statusCode();
        }

        public InputStream getInputStream() throws IOException
        {
            // Any code from 400 up gives a plain IOException here, whereas HttpURLConnection
            // throws FileNotFoundException for 404 and 410.
            if (getResponseCode() >= 400)
                throw new IOException("Server returned HTTP response code: " + m_reply.statusCode() + " for URL: " + url);
            return m_reply.body();
        }

        public InputStream getErrorStream()
        {
            return (m_reply != null && m_reply.statusCode() >= 400) ? m_reply.body() : null;
        }

        public Map getHeaderFields()
        {
            try {
                connect();
                // This map holds only the reply's headers, with no null key for the status line
                // that HttpURLConnection includes.
                return m_reply.headers().map();
            } catch (IOException x) {
                return java.util.Collections.emptyMap();
            }
        }

        public String getHeaderField(String name)
        {
            List values = (List)getHeaderFields().get(name);
            return (values == null || values.isEmpty()) ? null : (String)values.get(values.size() - 1);
        }

        public void disconnect()
        {
            if (m_reply != null) {
                try {
                    m_reply.body().close();
                } catch (IOException x) {
                }
            }
        }

        public boolean usingProxy()
        {
            return m_proxyHost != null;
        }

        private SSLSession session()
        {
            if (m_reply == null || m_reply.sslSession().isEmpty())
                throw new IllegalStateException("Not connected");
            return m_reply.sslSession().get();
        }

        public String getCipherSuite()
        {
            return session().getCipherSuite();
        }

        public Certificate[] getLocalCertificates()
        {
            return session().getLocalCertificates();
        }

        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException
        {
            return session().getPeerCertificates();
        }
    }
}
