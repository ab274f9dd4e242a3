/*
 * Stand-in for the ORB that the server runs (the maker's ORB is not rebuilt here): GlassFish's
 * CORBA ORB (glassfish-corba-orb), which this subclass hands every CORBA call on to. It adds what
 * the maker's ORB offered this program: its "RootPOA" reference is of the maker's POA type, and,
 * as that ORB does, it hears when a class loader is released.
 */
package com.syrorio.orb.util;

import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.jbroker.orb.ClassLoaderListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.omg.CORBA.ORBPackage.InvalidName;

public class AgoOrbStandIn extends com.sun.corba.ee.impl.orb.ORBImpl implements ClassLoaderListener
{
    /** GlassFish's ORB holds the classes it describes weakly, so a released loader leaves nothing behind. */
    public void releaseClassLoader(ClassLoader loader)
    {
    }

    private static final StackWalker g_stack = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * "RootPOA" comes to this program as the maker's POA type over GlassFish's root POA (GlassFish's
     * own classes get the root POA itself); the other services as GlassFish has them.
     */
    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName
    {
        final org.omg.CORBA.Object ref = super.resolve_initial_references(name);
        if (!"RootPOA".equals(name) || g_stack.getCallerClass().getName().startsWith("com.sun.corba."))
            return ref;
        return (org.omg.CORBA.Object) Proxy.newProxyInstance(POA.class.getClassLoader(), new Class[] {POA.class},
            (proxy, method, args) -> {
                try
                {
                    return method.invoke(ref, args);
                }
                catch (InvocationTargetException ex)
                {
                    throw ex.getCause();
                }
            });
    }
}
