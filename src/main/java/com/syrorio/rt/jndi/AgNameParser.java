package com.syrorio.rt.jndi;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses the names of the server's naming contexts: composite names, "/" separating the
 * components, a backslash escaping the next character.
 */
public class AgNameParser implements NameParser
{
    public Name parse(String name) throws NamingException
    {
        return new CompositeName(name);
    }
}
