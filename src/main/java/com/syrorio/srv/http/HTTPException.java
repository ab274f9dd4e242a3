package com.syrorio.srv.http;

/**
 * Ends the processing of a request with the reply it carries.
 */
public class HTTPException extends Exception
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

    public Reply getReply()
    {
        return reply;
    }
}
