package com.syrorio.shr.aghttp;

import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgiUserLogin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The URL stream handler factory that the tools install: an http URL opens an
 * AgoHttpURLConnection, which asks the user login for a login when the server wants one. Other
 * protocols keep the platform's handlers.
 */
public class AgoURLStreamHandlerFactory implements AgiURLStreamHandlerFactory
{
    /**
     * Made when this class loads, before the factory is installed, so it holds the platform's
     * http handler; URLs made in its context carry that handler and do the transfers.
     */
    static final URL g_plainHttp;
    static {
        try {
            g_plainHttp = new URL("http://localhost/");
        }
        catch (MalformedURLException x) {
            throw new ExceptionInInitializerError(x);
        }
    }

    private AgiUserLogin m_userLogin;

    public void setUserLogin(AgiUserLogin userLogin)
    {
        m_userLogin = userLogin;
    }

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        if (!"http".equalsIgnoreCase(protocol))
            return null;
        return new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException
            {
                return new AgoHttpURLConnection(u, m_userLogin);
            }

            protected int getDefaultPort()
            {
                return 80;
            }
        };
    }
}
