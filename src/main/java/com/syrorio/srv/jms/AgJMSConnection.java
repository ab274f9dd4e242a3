package com.syrorio.srv.jms;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.XAConnection;

/**
*
*   abstract wrapper class around a JMS provider's XAConnection
* which keeps track of the child sessions created on it
*
**/

public abstract class AgJMSConnection 
{ 
    /**
     * Stays null until initialize runs. Until then getChildSessions returns null and
     * addSessionToParent throws.
     */
    private  Vector m_sessions;
    
    // false when connection is created; it is set to true when close is called,
    // before its child sessions are closed
    protected volatile boolean m_closed;
              
    // XAQueueConnection or XATopicConnection from the JMS provider
    protected XAConnection m_providersXAConn;
    
    // the parent of this connection object
    protected AgJMSConnectionFactory m_parentCF;
    
    // false when connection is created; it is set to true when close is called.
    // Once set, the provider's connection is closed as soon as the last
    // child session has been closed
    protected boolean m_closeCalled;

	/**
	 * These flags are static, so every initialize overwrites them for all connections with its
	 * factory's settings.
	 */
	protected static boolean m_debug = false;
    protected static boolean m_deep_debug = false;


    protected void initialize(XAConnection xaConn,
                              AgJMSConnectionFactory parentCF)
    {
        m_closed = false;
        m_parentCF = parentCF;
        m_providersXAConn = xaConn;
        m_sessions = new Vector();
        m_debug = parentCF.getDebug();
        m_deep_debug = parentCF.getDeepDebug();
    }

    /**
    *        close method for the wrapped connection interface (abstract)
    *  closes all child sessions that are still open, then closes itself
    *
    **/
    public void close()
        throws JMSException
    {
        synchronized(this) {
            // transition to closing state and return
            m_closeCalled = true;  
            // m_closeCalled is set before this early return, so repeated close calls are harmless
            // and never close the sessions twice.
            if (m_closed == true) {
                return;
            }
            m_closed = true;
            // The loop runs from last to first. If a session's close removes it through
            // sessionClosed, the lower indices still point at sessions not yet visited.
            try {
                // close all child sessions
                for (int i = m_sessions.size() - 1 ; i >= 0  ; i--) {
                    ((AgJMSSession)m_sessions.get(i)).close();
                }
            }
            catch(JMSException ex)
            {
                if (m_debug) {
                    ex.printStackTrace();
                }
                // When a session fails to close, the rest stay open and the provider connection is
                // not closed here. m_closed is already true, so a later close() returns at once.
                throw ex;
            }
            // If any child remains, the provider connection is closed later, by sessionClosed for
            // the last child.
            if (0 == m_sessions.size()) {
                delegateClose();
            }
        }
    }

    // perform the close operation on the corresponding provider's Connection
    protected abstract void delegateClose() throws JMSException;

    /**
    *  remove method for AgJMSSession to remove a child session from the
    *  connection wrapper's connection
    *
    **/
    public void sessionClosed(AgJMSSession session)
        throws JMSException
    {
        // remove the session wrapper from the vector of sessions
        boolean removed = m_sessions.remove(session);
        
        // in debug, report a session that was not found, since it does not belong
        // to this connection
        if (m_debug && !removed)
        {
            System.out.println("REMOVE failed, session " + session + " does not belong to " + this);
        }

        // delegate close to the provider's connection if this connection has
        // no children
        if (m_closeCalled && (0 == m_sessions.size()))
        {
            // This fires only after close() was requested, when the last child session goes away.
            delegateClose();
        }
    }


    /**
    *        <p>getParentConnectionFactory</p>
    * returns the connection factory that created this connection;  does not reflect the 
    * state of the connection factory (if it has been recreated after a server crash)
    *
    **/
    public AgJMSConnectionFactory getParentConnectionFactory()
    {
        return m_parentCF;
    }
    
    public Iterator getChildSessions()
    {
        // returns an iterator over all the sessions under the connection,
        // or null if the connection has not been initialized
        
        if (m_sessions != null) 
        {
            return m_sessions.iterator();        
        }
        else return null;  
   }
   

    /**
    * adds an open AgJMSSession to the child sessions of this connection
    * 
    **/
    protected void addSessionToParent(AgJMSSession sessionWrapper)  
    throws JMSException
    {
        if (m_sessions != null) 
        {
            m_sessions.add(sessionWrapper);               
        }
        else
        {
            if (m_debug) {
                System.out.println("Could not add child session to the connection");
            }
            // Adding a session before initialize is reported as an error instead of being dropped.
            throw new JMSException(JmsRsrc.getString(3));
        }        
    }

    
    public boolean getDebug()
    {
    	return m_debug;
    }
 
    
  public boolean getDeepDebug()
  {
  	return m_deep_debug;
  }

    // ---- JMS 2.0 members of Connection ----

    public abstract javax.jms.Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException;

    public javax.jms.Session createSession(int sessionMode) throws JMSException {
        return createSession(sessionMode == javax.jms.Session.SESSION_TRANSACTED, sessionMode);
    }

    public javax.jms.Session createSession() throws JMSException {
        return createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
    }

    public javax.jms.ConnectionConsumer createSharedConnectionConsumer(javax.jms.Topic topic, String name,
        String selector, javax.jms.ServerSessionPool pool, int maxMessages) throws JMSException {
        return m_providersXAConn.createSharedConnectionConsumer(topic, name, selector, pool, maxMessages);
    }

    public javax.jms.ConnectionConsumer createSharedDurableConnectionConsumer(javax.jms.Topic topic, String name,
        String selector, javax.jms.ServerSessionPool pool, int maxMessages) throws JMSException {
        return m_providersXAConn.createSharedDurableConnectionConsumer(topic, name, selector, pool, maxMessages);
    }
}
