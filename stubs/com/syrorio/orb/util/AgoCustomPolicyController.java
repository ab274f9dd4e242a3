/*
 * Stand-in for the ORB's custom policy controller (the ORB is not rebuilt here): associates a
 * session's policy state with the thread serving the request, and gives it back afterwards.
 */
package com.syrorio.orb.util;

public class AgoCustomPolicyController
{
    private final ThreadLocal m_state = new ThreadLocal();

    public void setCustomPolicyStateHolder(AgoCustomPolicyStateHolder holder)
    {
        m_state.set(holder);
    }

    /** The thread's state (or the given one when the thread has none); the thread is cleared. */
    public AgoCustomPolicyStateHolder getCustomPolicyStateHolder(AgoCustomPolicyStateHolder holder)
    {
        AgoCustomPolicyStateHolder current = (AgoCustomPolicyStateHolder)m_state.get();
        m_state.set(null);
        return null != current ? current : holder;
    }
}
