package com.syrorio.rt.jndi;

import java.util.Vector;

import javax.naming.directory.BasicAttribute;

/**
 * An attribute of a naming context, such as "SubContext", the list of its bindings
 * (AgNameClassTuple values).
 */
public class AgBasicAttribute extends BasicAttribute
{
    public AgBasicAttribute(String id)
    {
        super(id);
    }

    public AgBasicAttribute(String id, Vector values)
    {
        super(id);
        for (int i = 0; i < values.size(); i++)
            add(values.elementAt(i));
    }
}
