package com.syrorio.rts.rtsutil;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Small helpers for values written to the database.
 */
public class DBMisc
{
    /**
     * The date as a SQL timestamp; the current time when date is null.
     */
    public static Timestamp getTimeStamp(Date date)
    {
        return new Timestamp((null == date) ? System.currentTimeMillis() : date.getTime());
    }
}
