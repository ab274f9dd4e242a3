/*
 * Checks and saves Integer attribute values: checkValue accepts an Integer or null, pickle writes
 * the value as a four-byte int, and unpickle reads those four bytes back as a new Integer.
 */
package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An <CODE>IntegerAttribute</CODE> holds an Integer. */
public class IntegerAttribute extends Attribute
{
    public boolean checkValue(Object value)
    {
        return (value instanceof Integer) || (value == null);
    }

    public void pickle(DataOutputStream out, Object value) throws IOException
    {
        out.writeInt(((Integer) value).intValue());
    }

    public Object unpickle(DataInputStream in) throws IOException
    {
        // Reads exactly the four bytes that pickle wrote, in the big-endian order DataInputStream
        // uses.
        return new Integer(in.readInt());
    }

    public IntegerAttribute(String name, Integer def, int flags)
    {
        super(name, def, flags);
    }
}
