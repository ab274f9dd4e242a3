package com.syrorio.srv.admin;

import java.util.Hashtable;

/**
 * This class stores a description of a change made to the attributes
 * of different server objects during it's lifetime.
 */

class PvSrvObjAttrChange {

    private PiSrvAllowsAttributeChanges m_target;
    private int m_type;
    private Hashtable m_change;
    private Object[] m_params;

    /**
     * One queued change. The table and parameter array are kept as passed, not copied, so changes
     * the caller makes to them before fireChanges are what gets applied.
     */
    PvSrvObjAttrChange(PiSrvAllowsAttributeChanges target, int type, Hashtable change, Object[] params) {
        m_target = target;
        m_type = type;
        m_change = change;
        m_params = params;
    }

    PiSrvAllowsAttributeChanges getTarget() {
        return(m_target);
    }

    int getType() {
        return(m_type);
    }

    Hashtable getChange() {
        return(m_change);
    }

    Object[] getExtraParameters() {
        return(m_params);
    }
}
