/*
 * Base wrapper for a provider's JMS session as the pooling layer hands it out. It holds either an
 * XA session (transacted) or a plain session, plus the AgJMSConnection that created it. Subclasses
 * supply getProvidersSession, and every message, listener, transaction and consumer operation here
 * delegates to the session it returns. close only releases the wrapper to the transaction resource
 * listener and leaves a transacted provider session open, while trueClose always closes the
 * provider session and tells the parent connection. setTxResource must run before either close
 * method, because both dereference m_pooledRes.
 */
package com.syrorio.srv.jms;

import com.syrorio.srv.resourcepool.trans.AgTxResource;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.XASession;

public abstract class AgJMSSession implements Session {
    protected boolean m_closed;
    protected Session m_provSession;
    protected boolean m_isTransacted;
    protected XASession m_provXASession;
    protected AgJMSConnection m_parentConn;
    protected AgTxResource m_pooledRes;
    /**
     * The debug flags are static, so all sessions share them, and each new session overwrites them
     * with its parent connection's settings.
     */
    protected static boolean m_debug = false;
    protected static boolean m_deep_debug = false;
    
    //Used for transacted Sessions
    protected void initTransacted(XASession provXASession, AgJMSConnection parentConn) {
        // Only the XA session is stored here; m_provSession keeps its default null, which the
        // subclasses' provider lookup relies on.
        m_isTransacted = true;
        m_provXASession = provXASession;
        
        initialize(parentConn);
    }
    
    //Used for non-transacted Sessions
    protected void initNonTransacted(Session provSess, AgJMSConnection parentConn) {
        // Clearing the XA field makes the subclasses' lookup fall through to the plain session.
        m_provXASession = null;
        m_isTransacted = false;
        m_provSession = provSess;

        initialize(parentConn);
    }

    private void initialize(AgJMSConnection parentConn) {
        m_closed = false;
        m_parentConn = parentConn;
        // parentConn must be non-null, since its debug settings are read at once.
        m_debug = parentConn.getDebug();
        m_deep_debug = parentConn.getDeepDebug();
    }

    public void close()
    throws javax.jms.JMSException {
        // The check and the set run under the lock, so only the first of several concurrent or
        // repeated close calls goes on; later calls return at once.
        synchronized(this) {
            if( m_closed )
                return;
            m_closed = true;
        }
        // The pool is told first. A transacted wrapper stops after this, leaving its provider
        // session open and registered with the parent until trueClose.
        m_pooledRes.getTxResourceListener().resourceClosed();
        //If it is a transacted session don't close the actual ones unless trueClose is called
        if( m_isTransacted )
            return;
        JMSException exception = null;
        // A provider close failure is held so that sessionClosed still runs on the parent
        // connection, and it is rethrown afterwards.
        try {
            getProvidersSession().close();
        } catch (JMSException ex) {
            exception = ex;
        }
        m_parentConn.sessionClosed(this);
        if (exception != null) {
            if (m_debug)
                exception.printStackTrace();
            throw exception;
        }
    }
    
    /**
     * Closes the provider's session, even if this wrapper has already been closed.
     */
    public void trueClose()
    throws javax.jms.JMSException {
        JMSException exception = null;
        // The listener is notified only if close has not already done so, so close followed by
        // trueClose notifies once. The provider close and the parent notice below run on every
        // call.
        synchronized(this) {
            if( !m_closed ) {
                m_pooledRes.getTxResourceListener().resourceClosed();
                m_closed = true;
            }
        }
        try {
            getProvidersSession().close();
        } catch (JMSException ex) {
            exception = ex;
        }
        m_parentConn.sessionClosed(this);
        if (exception != null) {
            if (m_debug)
                exception.printStackTrace();
            throw exception;
        }
    }

    /**
     * Commit any messages received by this session
     * 
     * @throws JMSException
     */
    public void commit()
    throws javax.jms.JMSException {
        // Transaction and acknowledgement calls go straight to the provider session; for a
        // transacted wrapper that is the XA session's inner session.
        getProvidersSession().commit();
    }

    public BytesMessage createBytesMessage()
    throws javax.jms.JMSException {
        return getProvidersSession().createBytesMessage();
    }

    public MapMessage createMapMessage()
    throws javax.jms.JMSException {
        return getProvidersSession().createMapMessage();
    }

    public Message createMessage()
    throws javax.jms.JMSException {
        return getProvidersSession().createMessage();
    }

    public ObjectMessage createObjectMessage()
    throws javax.jms.JMSException {
        return getProvidersSession().createObjectMessage();
    }

    public ObjectMessage createObjectMessage(Serializable object)
    throws javax.jms.JMSException {
        return getProvidersSession().createObjectMessage(object);
    }

    public StreamMessage createStreamMessage()
    throws javax.jms.JMSException {
        return getProvidersSession().createStreamMessage();
    }

    public TextMessage createTextMessage()
    throws javax.jms.JMSException {
        return getProvidersSession().createTextMessage();
    }

    public TextMessage createTextMessage(String text)
    throws javax.jms.JMSException {
        return getProvidersSession().createTextMessage(text);
    }

    public MessageListener getMessageListener()
    throws javax.jms.JMSException {
        return getProvidersSession().getMessageListener();
    }

    /**
     * Asks the provider session rather than reading m_isTransacted.
     */
    public boolean getTransacted()
    throws javax.jms.JMSException {
        return getProvidersSession().getTransacted();
    }

    public void recover()
    throws javax.jms.JMSException {      
        getProvidersSession().recover();
    }

    public void rollback()
    throws javax.jms.JMSException {      
        getProvidersSession().rollback();
    }

    public void run() {
        // run cannot throw a checked exception, so a provider failure is printed with message
        // entry 2 and then dropped.
        try {
            getProvidersSession().run();
        } catch (javax.jms.JMSException ex) {
            System.out.println( JmsRsrc.getIC().buildMessage(
				2,
				"" + ex,
				null));
        }
    }

    public void setMessageListener(MessageListener listener)
    throws javax.jms.JMSException {
        getProvidersSession().setMessageListener(listener);
    }
    
    //Implemented by the queue and topic sessions to return the provider's session
    
    protected abstract javax.jms.Session getProvidersSession() throws JMSException;
    
    /**
     * Set by whoever obtains this session from the pool; both close paths call
     * getTxResourceListener on this value.
     */
    public void setTxResource(AgTxResource pooledRes) {
        m_pooledRes = pooledRes;
    }
    
    public AgTxResource getTxResource() {
        return m_pooledRes;
    }
    
    public AgJMSConnection getParentConnection() {
        return m_parentConn;
    }

    /**
     * A session that was never closed still runs close when it is garbage-collected, so the pool
     * listener hears of it. Any exception is ignored, and super.finalize is skipped when close
     * throws.
     */
    protected void finalize() {
	try {
            close();
            super.finalize();
	} catch (Throwable ex) {}
    }

    // ---- JMS 1.1 members of Session, served by the provider's session ----

    public int getAcknowledgeMode() throws JMSException {
        // The JMS 1.1 and 2.0 members return the provider's producers and consumers unwrapped.
        return getProvidersSession().getAcknowledgeMode();
    }

    public javax.jms.MessageProducer createProducer(javax.jms.Destination destination)
    throws JMSException {
        return getProvidersSession().createProducer(destination);
    }

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination)
    throws JMSException {
        return getProvidersSession().createConsumer(destination);
    }

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String selector)
    throws JMSException {
        return getProvidersSession().createConsumer(destination, selector);
    }

    public javax.jms.MessageConsumer createConsumer(javax.jms.Destination destination, String selector,
        boolean noLocal) throws JMSException {
        return getProvidersSession().createConsumer(destination, selector, noLocal);
    }

    // ---- JMS 2.0 members of Session, served by the provider's session ----

    public javax.jms.MessageConsumer createSharedConsumer(javax.jms.Topic topic, String name)
    throws JMSException {
        return getProvidersSession().createSharedConsumer(topic, name);
    }

    public javax.jms.MessageConsumer createSharedConsumer(javax.jms.Topic topic, String name, String selector)
    throws JMSException {
        return getProvidersSession().createSharedConsumer(topic, name, selector);
    }

    public javax.jms.MessageConsumer createDurableConsumer(javax.jms.Topic topic, String name)
    throws JMSException {
        return getProvidersSession().createDurableConsumer(topic, name);
    }

    public javax.jms.MessageConsumer createDurableConsumer(javax.jms.Topic topic, String name, String selector,
        boolean noLocal) throws JMSException {
        return getProvidersSession().createDurableConsumer(topic, name, selector, noLocal);
    }

    public javax.jms.MessageConsumer createSharedDurableConsumer(javax.jms.Topic topic, String name)
    throws JMSException {
        return getProvidersSession().createSharedDurableConsumer(topic, name);
    }

    public javax.jms.MessageConsumer createSharedDurableConsumer(javax.jms.Topic topic, String name, String selector)
    throws JMSException {
        return getProvidersSession().createSharedDurableConsumer(topic, name, selector);
    }
}
