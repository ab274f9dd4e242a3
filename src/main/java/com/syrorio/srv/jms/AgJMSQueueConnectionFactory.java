/*
 * Wraps a provider's XA queue connection factory so that each queue connection it hands out is an
 * AgJMSQueueConnection bound to this factory, with an AgJMSExceptionListener installed on it. Both
 * constructors call initialize with true; the topic factory passes false there. The two sign-on
 * fields decide which credentials each create call uses and whether explicit credentials are
 * refused. setSessionForRecovery uses those same create calls to open a transacted session, which
 * it stores in m_session. Failures during connection creation are rethrown as JMSException with
 * the cause linked.
 */
package com.syrorio.srv.jms;

import com.syrorio.srv.compctx.AgoResourceRefInfo;
import com.syrorio.srv.rm.ConnectionFactoryException;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

public class AgJMSQueueConnectionFactory extends AgJMSConnectionFactory
    implements QueueConnectionFactory, Serializable
{
    /**
     * True when the resource reference says the container signs on; it is read only while
     * m_checkSignOn is true.
     */
    private boolean m_isContainerManagedSignOn;
    /**
     * Stays false for the JNDI-name constructor, so that factory ignores sign-on mode: the
     * no-argument create uses the provider's default identity and the two-argument create accepts
     * any credentials.
     */
    private boolean m_checkSignOn = false;

    public AgJMSQueueConnectionFactory(String jndi_name)
    throws JMSWrapperException {
        if (m_deep_debug)
            System.out.println("Constructing QueueConnectionFactory wrapper for ConnFactory ["
                               + jndi_name + "]");
        initialize(jndi_name, true);
    }

    public AgJMSQueueConnectionFactory(AgoResourceRefInfo resRef)
    throws JMSWrapperException {
        // The reference's info object must be the JNDI name as a String; anything else fails the
        // cast with ClassCastException before any field is set.
        String jndi_name = (String)resRef.getInfo();

        m_isContainerManagedSignOn = resRef.isContainerManaged();
        m_checkSignOn = true;

        if (m_deep_debug)
            System.out.println("Constructing QueueConnectionFactory wrapper for ConnFactory ["
                               + jndi_name + "]");
        initialize(jndi_name, true);

    }
    
    
    /**
     * Creates a queue connection with the default user identity. The connection is created in stopped mode.
     * It must be started before message can be delivered to listeners.
     *
     * @return connection wrapper a queue connection with the default user identity
     */
    public QueueConnection createQueueConnection()
    throws JMSException {
        AgJMSQueueConnection connWrapper;
        XAQueueConnection connection = null;

        try {
            // With container sign-on, the factory's default user and password are passed to the
            // provider; otherwise the provider's no-argument create applies its own default
            // identity.
            if (m_checkSignOn && m_isContainerManagedSignOn) {
                if (m_debug)
                    System.out.println ("creating queueConnection using container managed authorization for Queue connection factory " + m_connFacJNDIName);
                connection = getProvidersXAQueueCF().createXAQueueConnection(getDefaultUserName(), getDefaultPassword());
            } else {
                if (m_debug)
                    System.out.println ("calling createQueueConnection() when it is application managed authorization should call createQueueConnection(username,password)");
                connection = getProvidersXAQueueCF().createXAQueueConnection();
            }
        } catch (ConnectionFactoryException cfe) {
            if (m_debug)
                System.out.println(JmsRsrc.getString(10));
            if (m_deep_debug)
	        cfe.printStackTrace();
            // Message entry 10 of JmsRsrc is the text for this failure, and the original exception
            // stays reachable through getLinkedException.
            JMSException jmse = new JMSException(JmsRsrc.getString(10));
            jmse.setLinkedException(cfe);
            throw jmse;
        } catch (JMSWrapperException jwe) {
            if (m_debug)
                System.out.println(JmsRsrc.getString(9));
            if (m_deep_debug)
                jwe.printStackTrace();
            JMSException jmse = new JMSException(JmsRsrc.getString(9));
            jmse.setLinkedException(jwe);
            throw jmse;
        }
 
        // The wrapper is built only after the provider connection exists, so a failed create
        // leaves nothing to close.
        connWrapper = new AgJMSQueueConnection(connection, this);
        connWrapper.setExceptionListener(new AgJMSExceptionListener(connWrapper));
        return connWrapper;
    }

    /**
     * Creates a queue connection with a specified user identity. The connection is created in stopped mode.
     * It must be started before message can be delivered to listeners.
     *
     * @param name name of user
     * @param password user's password
     * @return connection wrapper a queue connection with the specified user identity
     */
    public QueueConnection createQueueConnection( String name, String password )
    throws JMSException {
        AgJMSQueueConnection connWrapper;
        XAQueueConnection connection = null;

        try {
            // Explicit credentials are refused when the container signs on; callers in that mode
            // must use the no-argument form.
            if (m_checkSignOn && m_isContainerManagedSignOn) {
                String errorMsg = JmsRsrc.getString(0);
                if (m_debug)
                    System.out.println(errorMsg);
                throw new JMSException(errorMsg);
            }

            connection = getProvidersXAQueueCF().createXAQueueConnection(name, password);
            connWrapper = new AgJMSQueueConnection(connection, this);
            connWrapper.setExceptionListener(new AgJMSExceptionListener(connWrapper));
            return connWrapper;
        } catch (ConnectionFactoryException cfe) {
            JMSException jmse = new JMSException(JmsRsrc.getString(10));
            if (m_deep_debug)
                cfe.printStackTrace();
            jmse.setLinkedException(cfe);
            throw jmse;
        }
    }
    
    /**
     * m_provXACF is cast on every call, so it must hold an XAQueueConnectionFactory or
     * ClassCastException follows.
     */
    public XAQueueConnectionFactory getProvidersXAQueueCF() {
        return (XAQueueConnectionFactory)m_provXACF;
    }

    public String getType() {
        return "javax.jms.QueueConnectionFactory";
    }

    protected void setSessionForRecovery()
    throws JMSException {
        try
        {
            // Both branches end up on the default user and password. Container sign-on gets them
            // through the no-argument create; otherwise they are passed explicitly, and the
            // refusal check lets them through because container mode is off there.
            QueueConnection queueConn = (m_checkSignOn && m_isContainerManagedSignOn)
                ? createQueueConnection()
                : createQueueConnection(getDefaultUserName(), getDefaultPassword());
            // On success the connection stays open for the recovery session. It is closed here
            // only when session creation fails, and a close failure is swallowed so the original
            // exception propagates.
            boolean sessionCreated = false;
            try {
                // For recovery, create transacted QueueSession with AUTO_ACK
                m_session = (AgJMSQueueSession)queueConn.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
                sessionCreated = true;
            } finally {
                if (!sessionCreated) {
                    try {
                        queueConn.close();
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
            // Any JMSWrapperException raised by the steps above becomes the linked cause of a
            // JMSException with an empty message.
            jmse.setLinkedException(jmsWE);
            throw jmse;
        }
    }

    // ---- JMS 1.1 members of ConnectionFactory ----

    public javax.jms.Connection createConnection() throws JMSException {
        // The JMS 1.1 generic entry points reuse the queue-specific sign-on and creation rules
        // unchanged.
        return createQueueConnection();
    }

    public javax.jms.Connection createConnection(String name, String password) throws JMSException {
        return createQueueConnection(name, password);
    }
}
