/*
 * Calls computeUsers on the AgExternalGroup given at construction, on a separate thread once
 * started.
 */
package com.syrorio.srv.security;

class ComputeUsersThread extends Thread {
    AgExternalGroup m_group;

    public ComputeUsersThread(AgExternalGroup group) {
        super();
        m_group = group;
    }

    public void run() {
        m_group.computeUsers();
    }
}
