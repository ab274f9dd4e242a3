/*
 * Calls computeGroups on the AgExternalUser given at construction, on a separate thread once
 * started.
 */
package com.syrorio.srv.security;

class ComputeGroupsThread extends Thread {
    AgExternalUser m_user;

    public ComputeGroupsThread(AgExternalUser user) {
        super();
        m_user = user;
    }

    public void run() {
        m_user.computeGroups();
    }
}
