package com.syrorio.srv.http;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgoThreadsStats;
import com.syrorio.srv.daemon.ClientFactory;
import com.syrorio.srv.daemon.ServerClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Accepts the connections on one port and hands each to a Client, which serves it on its own
 * thread. Idle clients are kept for the next connections.
 */
public class HttpListener implements Runnable, ClientFactory
{
    private httpd m_server;
    private ServerSocket m_socket;
    private Thread m_thread;
    private volatile boolean m_shutdown = false;
    private Vector m_idle = new Vector();
    private Vector m_working = new Vector();
    private int m_nextId = 0;
    private int m_maxIdle;

    HttpListener(httpd server, int port, InetAddress bindAddress, int maxIdle) throws IOException
    {
        this(server, new ServerSocket(port, 50, bindAddress), maxIdle);
    }

    /** Accepts on the given bound socket (HttpsListener's SSL socket). */
    HttpListener(httpd server, ServerSocket socket, int maxIdle)
    {
        m_server = server;
        m_maxIdle = maxIdle;
        m_socket = socket;
        m_thread = new Thread(this, "HTTP-Listener-" + getPort());
        m_thread.start();
    }

    int getPort()
    {
        return m_socket.getLocalPort();
    }

    public void run()
    {
        while (!m_shutdown)
        {
            try
            {
                handleConnection(m_socket.accept());
            }
            catch (IOException ex)
            {
                if (!m_shutdown)
                    m_server.errlog("HTTP listener on port " + getPort() + ": " + ex.getMessage());
            }
        }
    }

    public synchronized void handleConnection(Socket s)
    {
        Client client;
        if (!m_idle.isEmpty())
        {
            client = (Client) m_idle.remove(m_idle.size() - 1);
        }
        else
        {
            client = new Client();
            client.initialize(m_server, this, ++m_nextId);
            m_server.m_clientStats.inc(AgoThreadsStats.THREADS_ACTIVE);
        }
        m_working.addElement(client);
        client.bind(s);
    }

    public synchronized void notifyIdle(ServerClient client)
    {
        m_working.removeElement(client);
        notifyAll();
        if (!m_shutdown && m_idle.size() < m_maxIdle)
            m_idle.addElement(client);
        else
            client.kill(true);
    }

    public synchronized void notifyUse(ServerClient client)
    {
        m_idle.removeElement(client);
        if (!m_working.contains(client))
            m_working.addElement(client);
    }

    public synchronized void notifyDead(ServerClient client)
    {
        m_server.m_clientStats.dec(AgoThreadsStats.THREADS_ACTIVE);
        m_idle.removeElement(client);
        m_working.removeElement(client);
        notifyAll();
    }

    /**
     * The clients as metadata: one child per client with its id, state and peer.
     */
    public synchronized AgMetaData snapshot()
    {
        AgMetaData meta = new AgMetaData();
        Vector[] lists = {m_working, m_idle};
        for (int l = 0; l < lists.length; l++)
        {
            for (int i = 0; i < lists[l].size(); i++)
            {
                Client c = (Client) lists[l].elementAt(i);
                AgMetaData child = meta.addChild();
                child.setValue("Name", String.valueOf(c.getIdentifier()));
                child.setValue("State", (l == 0) ? "Busy" : "Idle");
                InetAddress addr = c.getInetAddress();
                child.setValue("Host", (addr == null) ? "" : addr.getHostAddress());
            }
        }
        return meta;
    }

    /** Adds the idle and the busy clients to counts[0] and counts[1]. */
    synchronized void addThreadCounts(int[] counts)
    {
        counts[0] += m_idle.size();
        counts[1] += m_working.size();
    }

    /**
     * The first call stops accepting (the port is free on return) and closes the idle
     * connections; the clients at work end after their request. A second call (the shutdown
     * watchdog's) closes those too.
     */
    void shutdown()
    {
        Vector close;
        synchronized (this)
        {
            if (!m_shutdown)
            {
                m_shutdown = true;
                close = new Vector(m_idle);
            }
            else
                close = new Vector(m_working);
            m_idle.removeAllElements();
        }
        try
        {
            m_socket.close();
            m_thread.join();
        }
        catch (IOException | InterruptedException ex)
        {
        }
        for (int i = 0; i < close.size(); i++)
            ((Client) close.elementAt(i)).kill(true);
    }

    /**
     * Waits up to timeout ms for the clients at work to finish; true when they did.
     */
    synchronized boolean awaitIdle(long timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        while (!m_working.isEmpty())
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            try
            {
                wait(Math.min(left, 100));
            }
            catch (InterruptedException ex)
            {
                return false;
            }
        }
        return true;
    }
}
