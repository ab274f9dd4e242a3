package com.syrorio.srv.resources;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An object whose state is a set of typed attributes, registered per class in the
 * AttributeRegistry. The values are kept by attribute index. pickle writes the class name and
 * each saved value by attribute name; unpickle makes an instance of that class and restores them,
 * so a stored holder can be read back after its class gained or lost attributes.
 */
public class AttributeHolder implements Cloneable
{
    protected Attribute[] attributes = null;
    protected Object[] values = null;

    public AttributeHolder()
    {
        attributes = AttributeRegistry.getClassAttributes(getClass());
    }

    public Attribute[] getAttributes()
    {
        return attributes;
    }

    /**
     * The index of the attribute with that name, or -1.
     */
    public int lookupAttribute(String name)
    {
        for (int i = 0; i < attributes.length; i++)
        {
            if (attributes[i].getName().equals(name))
                return i;
        }
        return -1;
    }

    /**
     * Takes values as the holder's values; attributes left null get their default.
     */
    public void initialize(Object[] values)
    {
        if (values == null || values.length != attributes.length)
        {
            Object[] v = new Object[attributes.length];
            if (values != null)
                System.arraycopy(values, 0, v, 0, Math.min(values.length, v.length));
            values = v;
        }
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == null)
                values[i] = attributes[i].getDefault();
        }
        this.values = values;
    }

    /**
     * Initializes from a table of values by attribute name; unknown names are ignored.
     */
    public void initialize(Hashtable defs)
    {
        Object[] v = new Object[attributes.length];
        if (defs != null)
        {
            // Definitions read from resource metadata carry its property names ("Content-Type"):
            // names match ignoring case.
            Hashtable named = new Hashtable();
            for (java.util.Enumeration e = defs.keys(); e.hasMoreElements();)
            {
                Object key = e.nextElement();
                named.put((key instanceof String) ? ((String) key).toLowerCase() : key, defs.get(key));
            }
            for (int i = 0; i < attributes.length; i++)
            {
                Object value = defs.get(attributes[i].getName());
                if (value == null)
                    value = named.get(attributes[i].getName().toLowerCase());
                if (value != null && attributes[i].checkValue(value))
                    v[i] = value;
            }
        }
        initialize(v);
    }

    public Object getValue(int idx, Object def)
    {
        if (idx < 0 || idx >= attributes.length)
            throw new IllegalAttributeAccess(this, String.valueOf(idx));
        Object value = (values == null) ? null : values[idx];
        return (value == null) ? def : value;
    }

    public Object getValue(String name, Object def)
    {
        int idx = lookupAttribute(name);
        return (idx < 0) ? def : getValue(idx, def);
    }

    public void setValue(int idx, Object value)
    {
        if (idx < 0 || idx >= attributes.length)
            throw new IllegalAttributeAccess(this, String.valueOf(idx));
        if (!attributes[idx].checkValue(value))
            throw new IllegalAttributeAccess(this, attributes[idx].getName());
        if (values == null)
            values = new Object[attributes.length];
        values[idx] = value;
    }

    public void setValue(String name, Object value)
    {
        int idx = lookupAttribute(name);
        if (idx < 0)
            throw new IllegalAttributeAccess(this, name);
        setValue(idx, value);
    }

    public String getString(int idx, String def)
    {
        return (String) getValue(idx, def);
    }

    public void setString(int idx, String value)
    {
        setValue(idx, value);
    }

    public boolean getBoolean(int idx, boolean def)
    {
        Object v = getValue(idx, null);
        return (v == null) ? def : ((Boolean) v).booleanValue();
    }

    public void setBoolean(int idx, boolean value)
    {
        setValue(idx, Boolean.valueOf(value));
    }

    public int getInt(int idx, int def)
    {
        Object v = getValue(idx, null);
        return (v == null) ? def : ((Number) v).intValue();
    }

    public void setInt(int idx, int value)
    {
        setValue(idx, new Integer(value));
    }

    public long getLong(int idx, long def)
    {
        Object v = getValue(idx, null);
        return (v == null) ? def : ((Number) v).longValue();
    }

    public void setLong(int idx, long value)
    {
        setValue(idx, new Long(value));
    }

    /**
     * A new holder of the same class, initialized with values.
     */
    public Object getClone(Object[] values)
    {
        try
        {
            AttributeHolder clone = (AttributeHolder) getClass().newInstance();
            clone.initialize(values);
            return clone;
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Unable to clone " + getClass().getName() + ": " + ex);
        }
    }

    /**
     * Writes the class name, then each value that is set and not flagged DONTSAVE, as its
     * attribute name, its length and its bytes.
     */
    public synchronized void pickle(DataOutputStream out) throws IOException
    {
        out.writeUTF(getClass().getName());
        int count = 0;
        for (int i = 0; i < attributes.length; i++)
        {
            if (values != null && values[i] != null && !attributes[i].checkFlag(Attribute.DONTSAVE))
                count++;
        }
        out.writeInt(count);
        for (int i = 0; count > 0 && i < attributes.length; i++)
        {
            if (values[i] == null || attributes[i].checkFlag(Attribute.DONTSAVE))
                continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bytes);
            attributes[i].pickle(dout, values[i]);
            dout.flush();
            out.writeUTF(attributes[i].getName());
            out.writeInt(bytes.size());
            bytes.writeTo(out);
        }
    }

    /**
     * Reads the values written by pickle (after the class name); values of defs take
     * precedence.
     */
    public AttributeHolder unpickleInstance(DataInputStream in, Hashtable defs) throws IOException
    {
        Object[] v = new Object[attributes.length];
        int count = in.readInt();
        for (int n = 0; n < count; n++)
        {
            String name = in.readUTF();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            int idx = lookupAttribute(name);
            if (idx >= 0)
            {
                v[idx] = attributes[idx].unpickle(
                    new DataInputStream(new java.io.ByteArrayInputStream(bytes)));
            }
        }
        if (defs != null)
        {
            for (int i = 0; i < attributes.length; i++)
            {
                Object value = defs.get(attributes[i].getName());
                if (value != null && attributes[i].checkValue(value))
                    v[i] = value;
            }
        }
        values = v;
        return this;
    }

    /**
     * Restores a holder written by pickle and initializes it.
     */
    public static AttributeHolder unpickle(DataInputStream in, Hashtable defs) throws IOException
    {
        String clsname = in.readUTF();
        AttributeHolder holder;
        try
        {
            holder = (AttributeHolder) Class.forName(clsname).newInstance();
        }
        catch (Exception ex)
        {
            throw new IOException("Unable to restore an instance of " + clsname + ": " + ex);
        }
        holder.unpickleInstance(in, defs);
        holder.initialize(holder.values);
        return holder;
    }
}
