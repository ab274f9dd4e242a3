/*
 * A StringAttribute subtype whose constructor only forwards name, default value and flags.
 */
package com.syrorio.srv.resources;

public class LanguageAttribute extends StringAttribute
{
    public LanguageAttribute(String name, String def, int flags)
    {
        super(name, def, flags);
    }
}
