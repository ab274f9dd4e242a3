package com.syrorio.srv.http;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Ends the processing of a request with the reply it carries.
 */
public class HTTPException extends AgoException
{
    protected Reply reply = null;

    public HTTPException(Reply reply)
    {
        super((reply == null) ? null : ("HTTP " + reply.getStatus()));
        this.reply = reply;
    }

    public HTTPException(String msg, Reply reply)
    {
        super(msg);
        this.reply = reply;
    }

    /**
     * A failure, told by message msg (with a1, a2), that ends the request with reply, or with a
     * 500 when reply is null.
     */
    public HTTPException(Throwable ex, AgoRsrcMgr rm, int msg, String a1, String a2, Reply reply)
    {
        super(ex, rm.buildMessage(msg, a1, a2));
        this.reply = reply;
    }

    public Reply getReply()
    {
        return reply;
    }
}
