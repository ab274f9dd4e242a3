/*
 * Carries the settings of one session request to a resource factory that pools sessions: the
 * transaction flag, the acknowledge mode, the provider's XA or plain session, and the owning
 * connection wrapper.
 */
package com.syrorio.srv.jms;

import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.ResourcePoolException;

import java.util.Collection;

import javax.jms.Session;
import javax.jms.XASession;

public class AgJMSResourceDescriptor implements AgiJMSResourceDescriptor {
    private int m_ackMode;
    private Session m_session; 
    private XASession m_xaSession; 
    private boolean m_isTransacted;
    private AgJMSConnection m_connWrapper;

    /**
     * Callers pass the XA session for transacted requests and the plain session otherwise, leaving
     * the other argument null.
     */
    public AgJMSResourceDescriptor(boolean trans, int ack, XASession xaSession, Session session, AgJMSConnection connWrapper) {
        m_isTransacted = trans;
        m_ackMode = ack;
        m_xaSession = xaSession;
        m_session = session;
        m_connWrapper = connWrapper;
    }

    public boolean getTxMode() {
        return m_isTransacted;
    }
    
    public int getAckMode() {
        return m_ackMode;
    }
    
    public Session getSession() {
        return m_session;
    }
    
    public XASession getXASession() {
        return m_xaSession;
    }
    
    public AgJMSConnection getConnectionWrapper() {
        return m_connWrapper;
    }

    /**
     * The pool-selection members are unsupported for JMS descriptors; each throws a
     * RuntimeException carrying message entry 1.
     */
    public Collection getCollection() {
        throw new RuntimeException( JmsRsrc.getString(1));
    }

    public AgPooledResource select(Collection list) throws ResourcePoolException
    {
        throw new RuntimeException( JmsRsrc.getString(1));
    }

    /**
     * Equality and hashing stay identity-based, so two descriptors with identical settings still
     * count as different.
     */
    public boolean equals( Object object )
    {
        return( super.equals(object));
    }

    public int hashCode()
    {
        return( super.hashCode());
    }
}
