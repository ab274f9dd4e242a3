/*
 * An AgoApiException subclass for refused access or failed authentication. AgoURLHelper.request
 * throws it when a server answers 401 or 403, with the URL and the status as its message. Each
 * constructor forwards its arguments to the superclass.
 */
package com.syrorio.rt.util;

/**
 * The caller lacks the rights for what it asked, or could not be authenticated.
 */
public class AgoSecurityException extends AgoApiException
{
    public AgoSecurityException()
    {
        super();
    }

    /**
     * This is the form AgoURLHelper uses, with a message such as url + ": " + status.
     */
    public AgoSecurityException(String message)
    {
        super(message);
    }

    public AgoSecurityException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoSecurityException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoSecurityException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoSecurityException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
