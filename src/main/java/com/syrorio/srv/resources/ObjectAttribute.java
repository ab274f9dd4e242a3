/*
 * Checks and saves values of a class that is known only by name. checkValue loads that class
 * lazily and keeps it in cls, pickle writes a value's toString text, and unpickle rebuilds the
 * value by passing that text to the class's one-String constructor.
 */
package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An <CODE>ObjectAttribute</CODE> holds an instance of the named class. Saved values are written
 * as their text form and read back through the class's String constructor.
 */
public class ObjectAttribute extends Attribute
{
    protected String clsname = null;
    protected Class cls = null;

    public boolean checkValue(Object value)
    {
        if (value == null)
            return true;
        try
        {
            // The class is resolved on the first non-null check, and later checks reuse cls.
            if (cls == null)
                cls = Class.forName(clsname);
        }
        catch (ClassNotFoundException ex)
        {
            // If the class name cannot be loaded, every non-null value is rejected.
            return false;
        }
        return cls.isInstance(value);
    }

    public void pickle(DataOutputStream out, Object value) throws IOException
    {
        out.writeUTF(value.toString());
    }

    public Object unpickle(DataInputStream in) throws IOException
    {
        String text = in.readUTF();
        try
        {
            // The class is looked up by name again here, so unpickle does not depend on an earlier
            // checkValue call.
            return Class.forName(clsname).getConstructor(new Class[] {String.class})
                .newInstance(new Object[] {text});
        }
        catch (Exception ex)
        {
            // Any reflection failure, including an exception thrown inside the String constructor,
            // becomes an IOException that names the attribute and the class.
            throw new IOException("Can't restore " + name + " as " + clsname + ": " + ex);
        }
    }

    public ObjectAttribute(String name, String clsname, Object def, int flags)
    {
        super(name, def, flags);
        this.clsname = clsname;
    }
}
