/*
 * Gives each message of the HTTP server package an int key, and lazily builds one shared
 * AgoRsrcMgr on first use that turns a key into its text.
 */
package com.syrorio.srv.http;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The int keys of this package's message texts and the AgoRsrcMgr that reads them from
 * HttpdRsrc.properties.
 */
public class HttpdRsrc
{
    public static final int SERVER_STARTING = 0;
    public static final int SERVER_LISTENING = 1;
    public static final int SERVER_STOPPING = 2;
    public static final int SERVER_STOPPED = 3;
    public static final int SERVER_INIT_FAILED = 4;
    public static final int LISTENER_FAILED = 5;
    public static final int BAD_REQUEST = 6;
    public static final int NOT_FOUND = 7;
    public static final int AUTHORIZATION_REQUIRED = 8;
    public static final int INTERNAL_ERROR = 9;
    public static final int REQUEST_FAILED = 11;
    public static final int ADMIN_PORT_ONLY = 12;
    public static final int DESIGN_PORT_ONLY = 13;
    public static final int RESOURCE_MOVED = 51;
    public static final int HTTPS_LISTENING = 60;
    public static final int HTTPS_LISTENER_FAILED = 61;

    private static AgoRsrcMgr m_IC;

    public static String getString(int id)
    {
        // getIC() builds the manager on the first call and hands back the same instance on every
        // later call.
        return getIC().getString(id);
    }

    public static AgoRsrcMgr getIC()
    {
        // The manager is built on demand rather than at class load, so it only exists once a
        // message is needed.
        if (null == m_IC)
            m_IC = new AgoRsrcMgr("com/syrorio/srv/http/", "HttpdRsrc%1.123");
        return m_IC;
    }
}
