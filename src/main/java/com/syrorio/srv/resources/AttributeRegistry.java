package com.syrorio.srv.resources;

import java.util.Hashtable;

/**
 * Keeps the attributes of each holder class. A class's attributes are its superclass's followed
 * by its own, so an attribute keeps the same index in every subclass. The first call to
 * getClassAttributes fixes a class's list.
 */
public class AttributeRegistry
{
    private static Hashtable registry = new Hashtable();

    private static synchronized ClassAttributes lookup(Class c)
    {
        ClassAttributes ca = (ClassAttributes) registry.get(c);
        if (ca != null)
            return ca;
        Class sup = c.getSuperclass();
        if (sup == null || !AttributeHolder.class.isAssignableFrom(sup))
            ca = new ClassAttributes(0);
        else
        {
            // The superclass's static block registers its attributes.
            try
            {
                Class.forName(sup.getName(), true, sup.getClassLoader());
            }
            catch (ClassNotFoundException ex)
            {
            }
            ClassAttributes sca = lookup(sup);
            sca.fix();
            ca = new ClassAttributes(sca);
        }
        registry.put(c, ca);
        return ca;
    }

    /**
     * Registers attr for class c and returns its index.
     */
    public static synchronized int registerAttribute(Class c, Attribute attr)
    {
        return lookup(c).add(attr);
    }

    public static synchronized Attribute[] getClassAttributes(Class c)
    {
        try
        {
            Class.forName(c.getName(), true, c.getClassLoader());
        }
        catch (ClassNotFoundException ex)
        {
        }
        ClassAttributes ca = lookup(c);
        ca.fix();
        return ca.fixed;
    }
}
