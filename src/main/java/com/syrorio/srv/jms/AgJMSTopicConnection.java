/*
 * Wraps a provider's XA topic connection so that topic sessions come from the parent factory's
 * resource pools rather than directly from the provider. createTopicSession normalizes the
 * acknowledge mode, then creates an XA session for transacted requests or a plain one otherwise.
 * It describes that session in an AgJMSResourceDescriptor, obtains a pooled resource from the
 * transacted or non-transacted resource factory, and registers the resulting AgJMSTopicSession
 * with this connection. Start, stop, client ID and exception listener go straight to the
 * provider's connection, and the generic JMS 1.1 methods reuse the topic ones.
 */
package com.syrorio.srv.jms;

import com.syrorio.srv.resourcepool.ResourcePoolException;
import com.syrorio.srv.resourcepool.trans.AgTxResource;
import com.syrorio.srv.resourcepool.trans.AgiTxResourceFactory;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class AgJMSTopicConnection extends AgJMSConnection
    implements TopicConnection
{
    public AgJMSTopicConnection(XATopicConnection xaTopicConn,
				AgJMSConnectionFactory parentConnFactory)

    {
        initialize(xaTopicConn, parentConnFactory);
    }

     public ConnectionConsumer createConnectionConsumer(Topic topic,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
    throws JMSException
    {
        // Connection consumers come from the provider directly and are neither pooled nor
        // registered with this wrapper.
        return getProvidersXATopicConn().createConnectionConsumer(topic,
								  messageSelector,
								  sessionPool,
								  maxMessages);
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
							      String subscriptionName,
							      String messageSelector,
							      ServerSessionPool sessionPool,
							      int maxMessages)
    throws JMSException
    {
        return getProvidersXATopicConn().createDurableConnectionConsumer(topic,
									 subscriptionName,
									 messageSelector,
									 sessionPool,
									 maxMessages);
    }

    /**
     * Creates a session that can access Topics.
     *
     * @param transacted true to make the session transacted
     * @param acknowledgeMode AUTO_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE;
     *     any other mode is replaced by AUTO_ACKNOWLEDGE.
     *
     * @return the created session
     *
     */
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException {
        TopicSession provSession = null;
        XATopicSession provXASession = null;
        AgJMSTopicSession sessionWrapper;
	AgiTxResourceFactory resFactory = null;
	AgTxResource pooledRes=null;

	m_parentCF.getPoolManager();
	// The resource adapter is handed to the resource factory along with the descriptor below.
	AgiJMSResourceAdapter resAdapter = m_parentCF.getResourceAdapter();
	
        // Unsupported ack modes fall back to autoAck
        if (acknowledgeMode != Session.AUTO_ACKNOWLEDGE && acknowledgeMode != Session.DUPS_OK_ACKNOWLEDGE)
            acknowledgeMode = Session.AUTO_ACKNOWLEDGE;

	// The closed check comes before any provider session exists, so refusing here leaves nothing
	// to clean up.
	if (m_closed)
	    throw new JMSException(JmsRsrc.getString(3));

	try {
            // A transacted request gets an XA session, which takes no acknowledge mode; otherwise
            // a plain session is created with transacted false. Afterwards exactly one of the two
            // variables is non-null.
            if(transacted)
                provXASession = getProvidersXATopicConn().createXATopicSession();
            else
                provSession = getProvidersXATopicConn().createTopicSession(transacted, acknowledgeMode);
        } catch (JMSException ex) {
            if (m_debug)
                System.out.println("JMSException " + ex + " occured at session creation time");
            if (m_deep_debug)
                ex.printStackTrace();
            throw ex;
        }
        // Create a resource descriptor so the XASession/Session can be wrapped and pooled
	AgiJMSResourceDescriptor rsrcDesc = new AgJMSResourceDescriptor(transacted, acknowledgeMode,
                                                                        provXASession, provSession, this);

	// The transaction flag selects which of the parent factory's two resource factories pools this
	// session.
	if( transacted )
	    resFactory = m_parentCF.getTxResourceFactory();
	else
	    resFactory = m_parentCF.getNonTxResourceFactory();

	try {
	    pooledRes = resFactory.getResource(rsrcDesc, resAdapter, true);
	} catch (ResourcePoolException ex) {
            if (m_deep_debug)
                ex.printStackTrace();
            // When the pool refuses, no wrapper owns the provider session just created, so it is
            // closed here. A close failure is swallowed so the caller sees the
            // ResourcePoolException, linked to a JMSException that carries its message.
            try {
                if (provXASession != null)
                    provXASession.close();
                if (provSession != null)
                    provSession.close();
            } catch (JMSException closeEx) {
                if (m_deep_debug)
                    closeEx.printStackTrace();
            }
            JMSException jmse = new JMSException(ex.getMessage());
            jmse.setLinkedException(ex);
            throw jmse;
	}

	//get the JMSSession from the pooled resource
        sessionWrapper = (AgJMSTopicSession)pooledRes.getResource();
        
        // The closed check is made before any session is created, so the pooled session
        // obtained here is registered with the parent.
        addSessionToParent(sessionWrapper);
        return sessionWrapper;
    }
    
    /**
     * m_providersXAConn must hold an XATopicConnection, since every delegating method below casts
     * it.
     */
    public XATopicConnection getProvidersXATopicConn() {
        return (XATopicConnection)m_providersXAConn;
    }

    /**
     * Closes the provider's XA connection itself.
     */
    protected void delegateClose() throws javax.jms.JMSException {
        getProvidersXATopicConn().close();
    }

    public String getClientID()
    throws JMSException {
        return getProvidersXATopicConn().getClientID();
    }

    public void setClientID(String clientID)
    throws JMSException {
        getProvidersXATopicConn().setClientID(clientID);
    }

   public ConnectionMetaData getMetaData()
    throws JMSException {
        return getProvidersXATopicConn().getMetaData();
    }

   public ExceptionListener getExceptionListener()
    throws JMSException {
        return getProvidersXATopicConn().getExceptionListener();
    }

    /**
     * The listener is installed on the provider connection, so getExceptionListener returns
     * whatever the provider holds, such as the AgJMSExceptionListener set by the factory.
     */
    public void setExceptionListener(ExceptionListener listener)
    throws JMSException {
        getProvidersXATopicConn().setExceptionListener(listener);
    }

    public void start()
    throws javax.jms.JMSException {
        getProvidersXATopicConn().start();
    }

    public void stop()
    throws javax.jms.JMSException {
        getProvidersXATopicConn().stop();
    }

    // ---- JMS 1.1 members of Connection ----

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException {
        // Applies the same acknowledge-mode fallback, pooling and registration as
        // createTopicSession.
        return createTopicSession(transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
        String selector, javax.jms.ServerSessionPool pool, int maxMessages) throws JMSException {
        // A queue or a null destination fails the instanceof test and is rejected with
        // InvalidDestinationException before the provider is reached.
        if (!(destination instanceof Topic))
            throw new javax.jms.InvalidDestinationException("a topic connection takes topics only");
        return createConnectionConsumer((Topic)destination, selector, pool, maxMessages);
    }
}
