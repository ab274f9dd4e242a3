/*
 * Attribute type for Boolean values: checkValue admits a Boolean or null, and pickle writes one
 * byte with writeBoolean that unpickle reads back in the same order.
 */
package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A <CODE>BooleanAttribute</CODE> holds a Boolean. */
public class BooleanAttribute extends Attribute
{
    public boolean checkValue(Object value)
    {
        return (value instanceof Boolean) || (value == null);
    }

    public void pickle(DataOutputStream out, Object value) throws IOException
    {
        out.writeBoolean(((Boolean) value).booleanValue());
    }

    public Object unpickle(DataInputStream in) throws IOException
    {
        // Boolean.valueOf hands back the shared TRUE or FALSE instance.
        return Boolean.valueOf(in.readBoolean());
    }

    public BooleanAttribute(String name, Boolean def, int flags)
    {
        super(name, def, flags);
    }
}
