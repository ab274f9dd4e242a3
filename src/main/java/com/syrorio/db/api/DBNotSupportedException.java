/*
 * Exception for an unsupported database platform or driver, as the platform manager throws for
 * unknown driver keys. It carries either plain text or a resource message number with two tokens,
 * optionally wrapping a nested cause.
 */
package com.syrorio.db.api;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

public class DBNotSupportedException extends AgoException
{

    public DBNotSupportedException()
    {
        super();
    }

    public DBNotSupportedException(String text)
    {
        // Delegates with no nested cause, keeping just the text.
        this((Throwable)null,text);
    }

    public DBNotSupportedException(Throwable nested, String text)
    {
        super(nested,text);
    }

    public DBNotSupportedException(AgoRsrcMgr rsrcmgr,int msgnum)
    {
        this(null,rsrcmgr,msgnum,null,null);
    }

    public DBNotSupportedException(Throwable nested,AgoRsrcMgr rsrcmgr,int msgnum,
              String token1,String token2)
    {
        super(nested,rsrcmgr,msgnum,token1,token2);
    }
}
