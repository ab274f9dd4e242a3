package com.syrorio.srv.http;

/**
 * This class implements a "shutdown" watchdog thread that will
 * close the server's listeners in the event that normal mechanisms
 * fail.
 */

class httpdShutdownThread extends java.lang.Thread {

    /**
     *
     * This is the time to wait before kicking in and closing our
     * listeners /after/ the user has requested a shutdown.
     *
     */

    private static final int g_sleepTime = 5000;

    /**
     * Pointer into our server.
     */

    private httpd m_server;

    /**
     *
     * These are the HTTP listeners and the RSA and DSA based
     * HTTPS listeners.
     *
     */

    private HttpListener m_listener_rt;
    private HttpListener m_listener_des;
    private HttpListener m_listener_admin;

    /**
     * Each listener may be null when that kind is not configured.
     */
    private HttpsListener m_listener_rsa_rt;
    private HttpsListener m_listener_rsa_des;
    private HttpsListener m_listener_rsa_admin;

    private HttpsListener m_listener_dsa_rt;
    private HttpsListener m_listener_dsa_des;
    private HttpsListener m_listener_dsa_admin;

    /**
     * Constructor
     */

    httpdShutdownThread(httpd server,
                        HttpListener listener_rt, 
                        HttpListener listener_des,
                        HttpListener listener_admin,
                        HttpsListener listener_rsa_rt,
                        HttpsListener listener_rsa_des,
                        HttpsListener listener_rsa_admin,
                        HttpsListener listener_dsa_rt,
                        HttpsListener listener_dsa_des,
                        HttpsListener listener_dsa_admin) {
        // The constructor only stores references. Nothing is closed until run() has slept.
        m_server            = server;
        m_listener_rt       = listener_rt;
        m_listener_des      = listener_des;
        m_listener_admin    = listener_admin;
        m_listener_rsa_rt   = listener_rsa_rt;
        m_listener_rsa_des  = listener_rsa_des;
        m_listener_rsa_admin= listener_rsa_admin;
        m_listener_dsa_rt   = listener_dsa_rt;
        m_listener_dsa_des  = listener_dsa_des;
        m_listener_dsa_admin= listener_dsa_admin;
    }

    /**
     * Run
     */

    public void run() {

        // Give users time to shutdown gracefully

        try {
            // 5000 ms is five seconds. An interrupt is swallowed, so interrupting this thread only
            // starts the forced close sooner.
            sleep(g_sleepTime);
        } catch (Exception e) {}

        // Close all the listeners

        if (m_listener_rsa_rt != null) {
            // HTTPS listeners are closed first, RSA then DSA, and the plain HTTP listeners after
            // them. Any listener passed as null is skipped, so a server may run without some of
            // them.
            m_listener_rsa_rt.shutdown();
        }

        if (m_listener_rsa_des != null) {
            m_listener_rsa_des.shutdown();
        }

        if (m_listener_rsa_admin != null) {
            m_listener_rsa_admin.shutdown();
        }

        if (m_listener_dsa_rt != null) {
            m_listener_dsa_rt.shutdown();
        }

        if (m_listener_dsa_des != null) {
            m_listener_dsa_des.shutdown();
        }

        if (m_listener_dsa_admin != null) {
            m_listener_dsa_admin.shutdown();
        }

        if (m_listener_rt != null) {
            m_listener_rt.shutdown();
        }

        if (m_listener_des != null) {
            m_listener_des.shutdown();
        }

        if (m_listener_admin != null) {
            m_listener_admin.shutdown();
        }
    }

    private void errlog(String str) {
        m_server.errlog(str);
    }
}
