/*
 * Cluster invalidation message for an adapter resource; it carries DELETE (1) or CREATE (2) for
 * AgRARResource.invalidateResource.
 */
package com.syrorio.srv.resources;

import com.syrorio.srv.api.AgiResourceInvalidator;

class AgRARResourceInvalidator implements AgiResourceInvalidator {
    public static int DELETE = 1;
    public static int CREATE = 2;
    private int m_action = -1;
    
    AgRARResourceInvalidator(int action) {
        // The constructor rejects any other action value.
        if ((action != DELETE) && (action != CREATE)) {
            throw new IllegalArgumentException();
        }
        m_action = action;
    }
    
    public int getAction() {
        return m_action;
    }

    public boolean useCachedLookup() {
        return false;
    }
}
