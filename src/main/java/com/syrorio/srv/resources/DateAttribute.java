/*
 * Attribute type for millisecond times held as Long: checkValue admits a Long or null, and pickle
 * writes eight bytes with writeLong that unpickle reads back.
 */
package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A <CODE>DateAttribute</CODE> holds a time in milliseconds as a Long. */
public class DateAttribute extends Attribute
{
    public boolean checkValue(Object value)
    {
        return (value instanceof Long) || (value == null);
    }

    public void pickle(DataOutputStream out, Object value) throws IOException
    {
        out.writeLong(((Long) value).longValue());
    }

    public Object unpickle(DataInputStream in) throws IOException
    {
        // Each call makes a new Long, so compare results with equals, not ==.
        return new Long(in.readLong());
    }

    public DateAttribute(String name, Long def, int flags)
    {
        super(name, def, flags);
    }
}
