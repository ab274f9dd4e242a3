package com.syrorio.srv.jms;

import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.ResourcePoolException;
import com.syrorio.srv.resourcepool.trans.AgiTxResourceFactory;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

public class AgJMSQueueConnection extends AgJMSConnection implements QueueConnection
{
    /**
     * parentConnFactory must be non-null, because initialize reads its debug settings.
     */
    public AgJMSQueueConnection(XAQueueConnection xaQueueConn, AgJMSConnectionFactory parentConnFactory)
    {
        initialize(xaQueueConn, parentConnFactory);
    }

    
    /**
    *        createConnectionConsumer method for QueueConnection
    * 
    **/
    public ConnectionConsumer createConnectionConsumer(Queue queue,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
        throws JMSException {
        return getProvidersXAQueueConn().
            createConnectionConsumer(queue, 
                                     messageSelector,
                                     sessionPool,
                                     maxMessages);
    }
    
     
    public QueueSession createQueueSession (boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        QueueSession provSession = null;
        XAQueueSession provXASession = null;
        AgPooledResource pooledRes = null;
        AgJMSQueueSession sessionWrapper = null;
        AgiTxResourceFactory resFactory = null;
        m_parentCF.getPoolManager();        
        AgiJMSResourceAdapter resAdapter = m_parentCF.getResourceAdapter();
        

                // Any mode other than AUTO or DUPS_OK, such as CLIENT_ACKNOWLEDGE, becomes
                // AUTO_ACKNOWLEDGE. The descriptor records the adjusted mode.
                if ((acknowledgeMode != Session.AUTO_ACKNOWLEDGE) &&
            (acknowledgeMode != Session.DUPS_OK_ACKNOWLEDGE)) 
        {
            acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
        }

        // A closed connection is refused before any session is created or taken from the pool.
        if (m_closed == true)
        {
            throw new JMSException(JmsRsrc.getString(3));
        }

        // Create the JMS Session for this connection
        try
        {
            if (transacted == true) {
                // Transacted sessions are XA sessions, and the acknowledge mode is not passed to
                // them. Exactly one of provXASession and provSession is non-null after this block.
                provXASession = getProvidersXAQueueConn().createXAQueueSession();
            } else {
                provSession = getProvidersXAQueueConn().
                    createQueueSession(transacted, acknowledgeMode);
            }
        } catch (JMSException ex) 
        {
            if (m_debug) {
                System.out.println("JMSException " + ex + " occured at session creation time");
            }
            throw ex;
        }
        
        // Create a resource descriptor for a JMS session
        AgiJMSResourceDescriptor rsrcDesc = new AgJMSResourceDescriptor( transacted,
                                                                         acknowledgeMode,
                                                                         provXASession,
                                                                         provSession,
                                                                         this );
       
        if (transacted == true) {
            // The factory must match the session kind. Transacted descriptors go to the transacted
            // pool, all others to the non-transacted one.
            resFactory = m_parentCF.getTxResourceFactory();
        }
        else {
            resFactory = m_parentCF.getNonTxResourceFactory();
        }        
                                                                
        // Get a resource from the factory based on this descriptor
        try
        {
            pooledRes = resFactory.getResource(
                        rsrcDesc,
                        resAdapter,
                        true);
        }
        catch (ResourcePoolException ex)
        {
            if( m_deep_debug )
            ex.printStackTrace();
            // The provider session has no pooled owner, so it is closed here.
            try {
                if (provXASession != null) provXASession.close();
                if (provSession != null) provSession.close();
            } catch (JMSException closeEx) {
                // the pool exception below is the one reported
            }
            // The pool exception is linked to the JMSException, so callers see only JMSException
            // but keep the cause.
            JMSException jmse = new JMSException(ex.getMessage());
            jmse.setLinkedException(ex);
            throw jmse;
        }    
        
        // This assumes the pool yields an AgJMSQueueSession for a queue descriptor. Any other type
        // fails with ClassCastException.
        sessionWrapper = (AgJMSQueueSession)(pooledRes.getResource());
                                                                     
        // add this session to the parents connection
        addSessionToParent(sessionWrapper);

        return sessionWrapper;
    }
    
    protected XAQueueConnection getProvidersXAQueueConn()
    {
        return (XAQueueConnection)m_providersXAConn;
    }

    /**
     * AgJMSConnection calls this once close has been requested and no child sessions remain.
     */
    protected void delegateClose() throws JMSException
    {
        getProvidersXAQueueConn().close();
    }
    
    /**
    * wrapper method (as simple  delegator) to the QueueConnection interface
    * use and connection escape semantics are defined by the provider.
    * These methods are implemented for compatibility with JMS and may or
    * may not be implemented 
    **/    
    public String getClientID()
    throws JMSException 
    {               
        return getProvidersXAQueueConn().getClientID(); 
    }
    
    /**
    * wrapper method (as simple delegator) to the QueueConnection interface
    * use and connection escape semantics are defined by the provider.
    * These methods are implemented for compatibility with JMS and may or
    * may not be implemented.
    **/    
    public void setClientID(String clientID)
    throws JMSException 
    {
        getProvidersXAQueueConn().setClientID(clientID);
        
    }
    
    public ConnectionMetaData getMetaData()
    throws JMSException 
    {
        return getProvidersXAQueueConn().getMetaData();        
    }
    
    public ExceptionListener getExceptionListener()
    throws JMSException 
    {
        return getProvidersXAQueueConn().getExceptionListener();        
    }   
    
    public void setExceptionListener(ExceptionListener listener)
    throws JMSException 
    {
        // This goes straight to the provider. Child sessions are notified only if the listener
        // passed is an AgJMSExceptionListener for this connection.
        getProvidersXAQueueConn().setExceptionListener(listener);        
        
    }
    
    public void start() 
    throws JMSException 
    {
        getProvidersXAQueueConn().start();
    }
    
    public void stop() 
    throws JMSException 
    {
        getProvidersXAQueueConn().stop();         
    }

    // ---- JMS 1.1 members of Connection ----

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException {
        return createQueueSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
        String selector, javax.jms.ServerSessionPool pool, int maxMessages) throws JMSException {
        if (!(destination instanceof Queue))
            throw new javax.jms.InvalidDestinationException("a queue connection takes queues only");
        return createConnectionConsumer((Queue)destination, selector, pool, maxMessages);
    }

    public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String name,
        String selector, javax.jms.ServerSessionPool pool, int maxMessages) throws JMSException {
        throw new javax.jms.IllegalStateException("a queue connection has no topics");
    }
}
