package com.syrorio.srv.dispatchermgr;

import java.util.Hashtable;

/**
 * STAND-IN for the dispatcher, the separate program that spreads requests over a cluster's
 * servers; it is not rebuilt here. A dispatcher manager looks the dispatcher up at its host and
 * registry port and hands it the ports for its properties file (registry, then HTTP, HTTPS and
 * HTTPSD for runtime, design and administration). This stand-in is found for any host and port,
 * keeps the last ports it was given, and dispatches nothing.
 */
class AgoRemoteDispatcher
{
    private static final Hashtable g_dispatchers = new Hashtable();

    private int[] m_ports;

    static synchronized AgoRemoteDispatcher lookup(String host, int registryPort)
    {
        String key = host.toLowerCase() + ":" + registryPort;
        AgoRemoteDispatcher dispatcher = (AgoRemoteDispatcher)g_dispatchers.get(key);
        if (null == dispatcher) {
            dispatcher = new AgoRemoteDispatcher();
            g_dispatchers.put(key, dispatcher);
        }
        return dispatcher;
    }

    synchronized void initPropFile(int[] ports)
    {
        m_ports = ports.clone();
    }
}
