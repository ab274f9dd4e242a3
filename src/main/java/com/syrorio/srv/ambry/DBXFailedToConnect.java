package com.syrorio.srv.ambry;

/**
 * A connection to a database could not be opened.
 */
public class DBXFailedToConnect extends DBXception
{
    public DBXFailedToConnect(String msg)
    {
        super(msg);
    }
}
