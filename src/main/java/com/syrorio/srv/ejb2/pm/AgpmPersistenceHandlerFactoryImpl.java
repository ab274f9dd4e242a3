package com.syrorio.srv.ejb2.pm;

import com.syrorio.rt.util.AgMetaData;

import java.util.HashMap;

/**
 * Takes the container-managed persistence settings of an EJB jar (EJBPersistenceInfo) and the
 * homes of its entity beans ([local, remote] by bean name). It keeps them for the jar; no
 * persistence handler runs, as the container runs no bean instances.
 */
public class AgpmPersistenceHandlerFactoryImpl
{
    private static final HashMap g_jars = new HashMap();

    /** The built-in persistence manager's settings, as metadata. */
    public void initialize(AgMetaData info, HashMap homes, ClassLoader cl, String jarName)
    {
        register(jarName, new Object[] {info, homes, cl});
    }

    /** Another persistence manager's settings, as it stored them. */
    public void initialize(byte[] info, HashMap homes, ClassLoader cl, String jarName)
    {
        register(jarName, new Object[] {info, homes, cl});
    }

    private static void register(String jarName, Object[] settings)
    {
        synchronized (g_jars)
        {
            g_jars.put(jarName, settings);
        }
    }
}
