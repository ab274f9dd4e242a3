package com.phaos.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * STAND-IN for the SSL toolkit's client SSL socket (com.phaos.SSL.SSLSocket): a TCP connection
 * whose streams are those of a JSSE client socket over it, set up by the SSLParams.
 */
public class SSLSocket extends Socket
{
    private final javax.net.ssl.SSLSocket m_ssl;

    public SSLSocket(String host, int port, SSLParams params) throws IOException
    {
        super(host, port);
        m_ssl = params.layer(this, host, port);
    }

    public SSLSocket(String host, int port, InetAddress localAddress, int localPort, SSLParams params) throws IOException
    {
        super(host, port, localAddress, localPort);
        m_ssl = params.layer(this, host, port);
    }

    public SSLSocket(InetAddress address, int port, SSLParams params) throws IOException
    {
        super(address, port);
        m_ssl = params.layer(this, address.getHostName(), port);
    }

    public SSLSocket(InetAddress address, int port, InetAddress localAddress, int localPort, SSLParams params) throws IOException
    {
        super(address, port, localAddress, localPort);
        m_ssl = params.layer(this, address.getHostName(), port);
    }

    /** The plain stream while the JSSE socket is being laid over this one (it reads through it). */
    public InputStream getInputStream() throws IOException
    {
        return (m_ssl == null) ? super.getInputStream() : m_ssl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return (m_ssl == null) ? super.getOutputStream() : m_ssl.getOutputStream();
    }

    /** Sends the SSL close and closes the connection. */
    public synchronized void close() throws IOException
    {
        try {
            if (m_ssl != null)
                m_ssl.close();
        } finally {
            super.close();
        }
    }
}
