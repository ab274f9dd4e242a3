package com.syrorio.rt.jndi;

/**
 * What the server's naming contexts share: the JNDI trace level (0 off; 1 traces lookups, binds
 * and unbinds), which the command shell's trace command sets.
 */
public abstract class AgBaseCtx
{
    private static int s_debug = 0;

    public static void setDebug(int level)
    {
        s_debug = level;
    }

    protected static void trace(String operation, Object name)
    {
        if (s_debug > 0)
            System.out.println("JNDI " + operation + " " + name);
    }
}
