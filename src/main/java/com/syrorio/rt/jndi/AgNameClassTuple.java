package com.syrorio.rt.jndi;

import javax.naming.NameClassPair;

/**
 * A binding of a naming context as its listing shows it: the name, the class of the bound object
 * and, for bindings kept in the context's metadata, the value. Two tuples are equal when their
 * names (in any case) and classes are.
 */
public class AgNameClassTuple extends NameClassPair
{
    private final Object m_value;

    public AgNameClassTuple(String name, String className)
    {
        this(name, className, null);
    }

    public AgNameClassTuple(String name, String className, Object value)
    {
        super(name, className);
        m_value = value;
    }

    public Object getValue()
    {
        return m_value;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof NameClassPair))
            return false;
        NameClassPair pair = (NameClassPair)other;
        return getName().equalsIgnoreCase(pair.getName())
            && (getClassName() == null ? pair.getClassName() == null : getClassName().equals(pair.getClassName()));
    }

    public int hashCode()
    {
        return getName().toLowerCase().hashCode();
    }
}
