package com.syrorio.rt.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Makes the initial context of the server's name space (java.naming.factory.initial).
 */
public class AgInitCtxFactory implements InitialContextFactory
{
    public Context getInitialContext(Hashtable env) throws NamingException
    {
        return new AgInitCtx(env);
    }
}
