/*
 * Stand-in for the JDK's corbaname URL context, which Java 11 dropped with CORBA. JNDI looks for it
 * in its default URL package (com.sun.jndi.url) when a name such as
 * corbaname:iiop:host:port#RMI/name is looked up; each operation on such a name is handed on to
 * GlassFish's CosNaming context (org.glassfish.jndi.cosnaming.CNCtx) of the URL's name service,
 * with the rest of the name, over the process's ORB unless the environment names one
 * (java.naming.corba.orb).
 */
package com.sun.jndi.url.corbaname;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.ResolveResult;

import com.syrorio.orb.util.AgoOrbSingleton;

import org.glassfish.jndi.cosnaming.CNCtx;

public class corbanameURLContextFactory implements ObjectFactory
{
    /** A context of corbaname URLs; given a URL, the object it names. */
    public Object getObjectInstance(Object url, Name name, Context nameCtx, Hashtable env) throws NamingException
    {
        Context ctx = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> invoke(proxy, method, args, env));
        return (url instanceof String) ? ctx.lookup((String) url) : ctx;
    }

    private static Object invoke(Object proxy, Method method, Object[] args, Hashtable env) throws Throwable
    {
        String op = method.getName();
        if (method.getDeclaringClass() == Object.class)
            return op.equals("equals") ? (Object) (proxy == args[0]) : op.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "corbaname URL context";
        if (op.equals("getEnvironment"))
            return (env == null) ? new Hashtable() : (Hashtable) env.clone();
        if (op.equals("close"))
            return null;
        if (args == null || !(args[0] instanceof String || args[0] instanceof Name))
            throw new OperationNotSupportedException(op);
        Hashtable orbEnv = (env == null) ? new Hashtable() : (Hashtable) env.clone();
        if (!orbEnv.containsKey("java.naming.corba.orb"))
            orbEnv.put("java.naming.corba.orb", AgoOrbSingleton.getOrbSingleton().getOrb());
        ResolveResult res = CNCtx.createUsingURL(args[0].toString(), orbEnv);
        Object[] rest = args.clone();
        rest[0] = (args[0] instanceof String) ? res.getRemainingName().toString() : res.getRemainingName();
        try
        {
            return method.invoke(res.getResolvedObj(), rest);
        }
        catch (InvocationTargetException ex)
        {
            throw ex.getCause();
        }
    }
}
