/*
 * Stand-in for the ORB's CSIv2 API (the ORB is not rebuilt here): makes tokens and keeps, per
 * thread, the stack of security contexts that outgoing calls would carry. Its calls may fail with
 * a SecurityException, as the ORB's do.
 */
package com.syrorio.jbroker.api.security.CSIv2;

import com.syrorio.jbroker.api.security.SecurityException;

import java.util.Stack;

public class SecurityCurrent
{
    private final ThreadLocal m_contexts = new ThreadLocal() {
        protected Object initialValue()
        {
            return new Stack();
        }
    };
    private Authenticator m_authenticator;

    public SecurityContext newContext() throws SecurityException
    {
        return new SecurityContext();
    }

    public InitialContextToken createInitialContextToken(String user, String password, String realm) throws SecurityException
    {
        return new InitialContextToken(user, password, realm);
    }

    /** An anonymous identity. */
    public IdentityToken createIdentityToken() throws SecurityException
    {
        return new IdentityToken(1, null, null, null);
    }

    /** A principal name of a realm. */
    public IdentityToken createIdentityToken(String user, String realm) throws SecurityException
    {
        return new IdentityToken(2, user, realm, null);
    }

    /** An encoded identity of the given type (4 certificate chain, 8 distinguished name). */
    public IdentityToken createIdentityToken(int type, byte[] bytes) throws SecurityException
    {
        return new IdentityToken(type, null, null, bytes);
    }

    public void stackThreadContext(SecurityContext ctx) throws SecurityException
    {
        ((Stack)m_contexts.get()).push(ctx);
    }

    /** Removes the thread's current context, which must be the one given. */
    public void unstackThreadContext(SecurityContext ctx) throws SecurityException
    {
        Stack stack = (Stack)m_contexts.get();
        if (stack.isEmpty() || stack.peek() != ctx)
            throw new SecurityException("not the thread's current security context");
        stack.pop();
    }

    /** The thread's current context, null when none is stacked. */
    public SecurityContext getSecurityContext()
    {
        Stack stack = (Stack)m_contexts.get();
        return stack.isEmpty() ? null : (SecurityContext)stack.peek();
    }

    public void setAuthenticator(Authenticator authenticator) throws SecurityException
    {
        m_authenticator = authenticator;
    }
}
