package com.syrorio.shr.ejb2.util;

/**
 * The EJB 2 container's debug switches, set by the shell's "trace ejb2 bitmask [bean]": 1
 * persistence manager, 2 transactions, 4 exceptions, 8 security, 16 persistence metadata.
 */
public class AgoEJB2Debug
{
    private static int g_debug = 0;
    private static String g_debugName = null;

    public static void setDebug(int level)
    {
        g_debug = level;
    }

    /** The bean the tracing is for; null for all beans. */
    public static void setDebugName(String beanName)
    {
        g_debugName = beanName;
    }

    /** Whether any of the bits of flag are on. */
    public static boolean isDebug(int flag)
    {
        return (g_debug & flag) != 0;
    }
}
