/*
 * Holds, per thread, the login context produced by CSIv2 authentication and the one produced by
 * identity assertion; AgoCsiv2Authenticator fills these slots through getSecurityContextForThread.
 */
package com.syrorio.srv.security;

public class AgoCsiv2SecurityContext {
    private static final ThreadCsiv2SecurityContext g_threadSecurityContext =
        new ThreadCsiv2SecurityContext();    
 
    private AgLoginContext  m_authenticatedLoginContext;
    private AgLoginContext  m_assertedLoginContext;
 
    public void setAuthenticatedLoginContext(AgLoginContext ctxt) {
    	m_authenticatedLoginContext = ctxt;
    }
     
    public AgLoginContext getAuthenticatedLoginContext() {
    	return m_authenticatedLoginContext;
    }
   
    public void setAssertedLoginContext(AgLoginContext ctxt) {
    	m_assertedLoginContext = ctxt;
    }
     
    public AgLoginContext getAssertedLoginContext() {
    	return m_assertedLoginContext;
    }
    
    public static AgoCsiv2SecurityContext getSecurityContextForThread() {
    	return (AgoCsiv2SecurityContext)g_threadSecurityContext.get();
    }
    
    /**
     * A thread's first lookup creates a fresh, empty context rather than returning null, and each
     * thread gets its own.
     */
    static class ThreadCsiv2SecurityContext extends ThreadLocal {
    	public Object initialValue() {
    		return new AgoCsiv2SecurityContext();
    	}
    }
}
