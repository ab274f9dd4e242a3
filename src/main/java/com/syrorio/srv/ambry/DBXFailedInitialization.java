package com.syrorio.srv.ambry;

/**
 * A database was reached but could not be set up for use (its AgInfo entry, schema or pool).
 */
public class DBXFailedInitialization extends DBXception
{
    public DBXFailedInitialization(Exception parent, String msg)
    {
        super(parent, msg);
    }
}
