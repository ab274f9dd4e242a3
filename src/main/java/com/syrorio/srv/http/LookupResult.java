package com.syrorio.srv.http;

import com.syrorio.srv.resources.HTTPResource;

/**
 * The outcome of a resource lookup: the target resource, or a reply that answers the request
 * instead (a redirect or an error).
 */
public class LookupResult
{
    private HTTPResource m_target;
    private Reply m_reply = null;

    public LookupResult(HTTPResource root)
    {
        m_target = root;
    }

    public HTTPResource getTarget()
    {
        return m_target;
    }

    public void setTarget(HTTPResource target)
    {
        m_target = target;
    }

    public Reply getReply()
    {
        return m_reply;
    }

    public void setReply(Reply reply)
    {
        m_reply = reply;
    }
}
