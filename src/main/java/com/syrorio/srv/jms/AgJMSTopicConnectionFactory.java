/*
 * Wraps a provider's XA topic connection factory so that each topic connection it hands out is an
 * AgJMSTopicConnection tied to this factory, with an AgJMSExceptionListener installed. Both
 * constructors call initialize with false; the queue factory passes true there. Whether the
 * resource reference asked for container sign-on decides which credentials each create call uses
 * and whether explicit credentials are refused. setSessionForRecovery uses these create calls to
 * open a transacted AUTO_ACKNOWLEDGE topic session, which it keeps in m_session.
 */
package com.syrorio.srv.jms;

import com.syrorio.srv.compctx.AgoResourceRefInfo;
import com.syrorio.srv.rm.ConnectionFactoryException;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

public class AgJMSTopicConnectionFactory extends AgJMSConnectionFactory
    implements TopicConnectionFactory, Serializable
{
    private boolean m_isContainerManagedSignOn;
    /**
     * False for the JNDI-name constructor, where sign-on mode is never consulted.
     */
    private boolean m_checkSignOn = false;

    public AgJMSTopicConnectionFactory(String jndi_name)
    throws JMSWrapperException {
        if (m_deep_debug)
            System.out.println("Constructing TopicConnectionFactory wrapper for ConnFactory ["
                               + jndi_name + "]");
        initialize(jndi_name, false);
    }

    public AgJMSTopicConnectionFactory(AgoResourceRefInfo resRef)
    throws JMSWrapperException {
        // The reference's info object must be the JNDI name as a String, or the cast throws
        // ClassCastException before any field is set.
        String jndi_name = (String)resRef.getInfo();

        m_isContainerManagedSignOn = resRef.isContainerManaged();
        m_checkSignOn = true;

        if (m_deep_debug)
            System.out.println("Constructing TopicConnectionFactory wrapper for ConnFactory ["
                               + jndi_name + "]");
        initialize(jndi_name, false);

    }
    

    /**
     * Creates a connection with the default user identity. The connection 
     * is created in stopped mode. No message will be delivered until the 
     * start method is called.
     *
     * @return the created topic connection 
     */
    public TopicConnection createTopicConnection()
    throws JMSException {
        AgJMSTopicConnection connWrapper;
        XATopicConnection connection = null;             

        try {
            // With container sign-on the default user and password are used; otherwise the
            // provider's no-argument create applies its own default identity.
            if (m_checkSignOn && m_isContainerManagedSignOn) {
                if (m_debug)
                    System.out.println ("Using container authorization for Topic connection factory " + m_connFacJNDIName);
                connection = getProvidersXATopicCF().createXATopicConnection(getDefaultUserName(), getDefaultPassword());
            } else {
                if (m_debug)
                    System.out.println ("calling createTopicConnection when it is application managed authorization must call createTopicConnection(username, password)");
                connection = getProvidersXATopicCF().createXATopicConnection();
            }
        } catch (ConnectionFactoryException cfe) {
            // ConnectionFactoryException maps to message entry 10 and JMSWrapperException to entry
            // 9, each linked as the cause.
            JMSException jmse = new JMSException(JmsRsrc.getString(10));
            if (m_deep_debug)
                cfe.printStackTrace();
            jmse.setLinkedException(cfe);
            throw jmse;
        } catch  (JMSWrapperException jwe) {
            JMSException jmse = new JMSException(JmsRsrc.getString(9));
            if (m_deep_debug)
                jwe.printStackTrace();
            jmse.setLinkedException(jwe);
            throw jmse;
        }

        connWrapper = new AgJMSTopicConnection(connection, this);
        // The listener is installed before the connection is returned and holds the wrapper, so
        // provider errors reach it from the first use.
        connWrapper.setExceptionListener(new AgJMSExceptionListener(connWrapper));
        return connWrapper;
    }

    /** 
     * Creates a topic connection with the specified user identity. This
     * connection is created in stopped mode. No message will be received
     * until the start method is called.
     *
     * @param name name of user
     * @param password user's password
     */
    public TopicConnection createTopicConnection(String name, String password) 
    throws JMSException {
        AgJMSTopicConnection connWrapper;
        XATopicConnection connection = null;

        try {
            // Explicit credentials are refused in container sign-on mode with message entry 0. The
            // catch below does not handle this JMSException, so it reaches the caller as is.
            if (m_checkSignOn && m_isContainerManagedSignOn) {
                String errorMsg = JmsRsrc.getString(0);
                if (m_debug)
                    System.out.println(errorMsg);
                throw new JMSException(errorMsg);
            }

            connection = getProvidersXATopicCF().createXATopicConnection(name, password);
            connWrapper = new AgJMSTopicConnection(connection, this);
            connWrapper.setExceptionListener(new AgJMSExceptionListener(connWrapper));
            return connWrapper;
        } catch (ConnectionFactoryException cfe) {
            // Only ConnectionFactoryException is translated; provider JMSExceptions pass through
            // unchanged.
            if (m_deep_debug)
                cfe.printStackTrace();
            JMSException jmse = new JMSException(JmsRsrc.getString(10));
            jmse.setLinkedException(cfe);
            throw jmse;
        }
    }
    
    
    /**
     * m_provXACF must hold an XATopicConnectionFactory, since it is cast on every call.
     */
    public XATopicConnectionFactory getProvidersXATopicCF() {
        return (XATopicConnectionFactory)m_provXACF;
    }

    /**
     * Names the JMS interface this factory serves.
     */
    public String getType() {
        return "javax.jms.TopicConnectionFactory";
    }

    public void setSessionForRecovery()
    throws JMSException {
        try
        {
            // Both branches use the default identity. Container mode gets it through the
            // no-argument create; otherwise the defaults are passed explicitly, which the refusal
            // check allows because container mode is off there.
            TopicConnection topicConn = (m_checkSignOn && m_isContainerManagedSignOn)
                ? createTopicConnection()
                : createTopicConnection(getDefaultUserName(), getDefaultPassword());
            // The connection stays open only if the session was created. Otherwise it is closed,
            // and any close failure is dropped so the original error propagates.
            boolean sessionCreated = false;
            try {
                // For recovery, create transacted TopicSession with AUTO_ACK
                m_session = (AgJMSTopicSession )topicConn.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
                sessionCreated = true;
            } finally {
                if (!sessionCreated) {
                    try {
                        topicConn.close();
                    } catch (JMSException closeEx) {
                        if (m_deep_debug)
                            closeEx.printStackTrace();
                    }
                }
            }
        }
        catch(JMSWrapperException jmsWE)
        {
            // Wrap the JMSWrapperException in javax.jms.JMSException
            JMSException jmse = new JMSException("");
            // Any JMSWrapperException from this method becomes the linked cause of a JMSException
            // with an empty message.
            jmse.setLinkedException(jmsWE);
            throw jmse;
        }
    }

    // ---- JMS 1.1 members of ConnectionFactory ----

    public javax.jms.Connection createConnection() throws JMSException {
        // The JMS 1.1 generic entry points apply the same sign-on rules as the topic-specific
        // ones.
        return createTopicConnection();
    }

    public javax.jms.Connection createConnection(String name, String password) throws JMSException {
        return createTopicConnection(name, password);
    }
}
