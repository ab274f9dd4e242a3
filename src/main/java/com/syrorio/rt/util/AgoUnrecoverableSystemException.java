/*
 * An AgoSystemException subclass for failures that retrying won't cure; AgoSystemDatabaseException
 * builds on it, and each constructor here forwards its arguments unchanged.
 */
package com.syrorio.rt.util;

/**
 * A failure of the system (database, file, server state) that retrying does not cure.
 */
public class AgoUnrecoverableSystemException extends AgoSystemException
{
    /**
     * m_status stays 0 with these constructors, so AgoSystemException.getStatus gives the status
     * of an exception further down the parent chain, or 0.
     */
    public AgoUnrecoverableSystemException()
    {
        super();
    }

    public AgoUnrecoverableSystemException(String message)
    {
        super(message);
    }

    public AgoUnrecoverableSystemException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoUnrecoverableSystemException(AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(rsrcMgr, msgId);
    }

    public AgoUnrecoverableSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoUnrecoverableSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }
}
