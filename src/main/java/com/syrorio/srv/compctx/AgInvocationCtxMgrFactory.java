package com.syrorio.srv.compctx;

/**
 * This factory class creates the Invocation context manager object
 * by having a synchronized method <code>AgiInvocationContextMgr
 * getInvocationContextMgr(). </code>
 *
 * This is because we want to ensure that this invocation context
 * manager is created as a singleton.
 */
public class AgInvocationCtxMgrFactory
{
    /**
     *                Invocation Context Manager
     */
    private static AgiInvocationContextMgr ICM = null;

    private static boolean m_debug= false;
    private static boolean m_deep_debug= false;

    /**
     *  method used to get the InvocationContext Manager
     *  @return AgiInvocationContextMgr the manager implementation
     *  @see AgiInvocationContextMgr
     */
    public static synchronized AgiInvocationContextMgr getInvocationContextMgr()
    {
        // The lock makes concurrent first calls share one manager.
        if(ICM==null)
        ICM = new AgInvocationContextMgr();
        return ICM;
    }


    /**
     *  sets the debug level of the InvocationContext Manager:
     *  1 enables debug output, higher values also enable deep debug output.
     *  @see AgiInvocationContextMgr
     */
    public static void setInvCtxDebug(int level)
    {
        // Levels of 0 or below change nothing, and flags are only switched on here. Managers and
        // contexts read them when constructed, so existing ones keep their old values.
        if(level == 1)
          m_debug = true;
        else if(level > 1)
        {
          m_debug = true;
          m_deep_debug = true;
        }
    }

    /**
     *  tells if debug output of the InvocationContext Manager is enabled.
     *  @see AgiInvocationContextMgr
     */

    public static boolean getDebug()
    {
       return m_debug;
    }

    public static boolean getDeepDebug()
    {
       return m_deep_debug;
    }
}
