package com.syrorio.srv.http;

/**
 * The session the server's own threads run under (start up, timers); it is never handed to a
 * client.
 */
public class ServerSession extends SilverSession
{
    public ServerSession(httpd server)
    {
        super(server, "server-" + AgSessionID.generate());
        setMaxInactiveInterval(0);
    }
}
