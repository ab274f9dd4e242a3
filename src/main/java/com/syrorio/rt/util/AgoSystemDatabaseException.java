package com.syrorio.rt.util;

/**
 * A failure of the system database. It notes the database's error code, the command that failed
 * ('S' select, 'I' insert, 'U' update, 'D' delete) and the key of the row it failed on.
 */
public class AgoSystemDatabaseException extends AgoUnrecoverableSystemException
{
    private int m_errorCode;
    private char m_commandCode;
    private String m_rowKey;

    public AgoSystemDatabaseException(Throwable parent, String message)
    {
        super(parent, message);
    }

    public AgoSystemDatabaseException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId)
    {
        super(parent, rsrcMgr, msgId);
    }

    public AgoSystemDatabaseException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgId, String arg1, String arg2)
    {
        super(parent, rsrcMgr, msgId, arg1, arg2);
    }

    public void setErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
    }

    public void setCommandCode(char commandCode)
    {
        m_commandCode = commandCode;
    }

    public void setRowKey(String rowKey)
    {
        m_rowKey = rowKey;
    }
}
