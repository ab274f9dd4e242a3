package com.syrorio.srv.resources;

/**
 * Thrown when an attribute is set to a value of the wrong type, or an unknown attribute is used.
 */
public class IllegalAttributeAccess extends RuntimeException
{
    public IllegalAttributeAccess(AttributeHolder holder, String attribute)
    {
        super("Illegal access to attribute " + attribute + " of " + holder.getClass().getName());
    }
}
