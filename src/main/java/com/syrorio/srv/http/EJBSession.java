package com.syrorio.srv.http;

/**
 * A session the server makes for work that runs without a client (scheduled business objects,
 * EJB calls); it is removed when the work ends.
 */
public class EJBSession extends SilverSession
{
    EJBSession(httpd server, String id)
    {
        super(server, id);
    }

    public void removeEJBSession()
    {
        invalidate();
    }
}
