/*
 * Adapts a provider's queue session, which AgJMSSession holds either as an XA session or as a
 * plain one, to the QueueSession interface. Each queue operation resolves the provider's
 * QueueSession through one lookup and delegates to it. The browser, receiver, sender and queue
 * objects come back unwrapped. The topic operations inherited from the JMS 1.1 Session interface
 * are refused with IllegalStateException.
 */
package com.syrorio.srv.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.XAQueueSession;

public class AgJMSQueueSession extends AgJMSSession
    implements QueueSession
{
    /**
     * An XA session marks this wrapper as transacted; the plain-session constructor below marks it
     * as non-transacted.
     */
    public AgJMSQueueSession(XAQueueSession provSession, AgJMSConnection parentConn) {
        super.initTransacted(provSession, parentConn);
    }
    
    public AgJMSQueueSession(QueueSession provSess, AgJMSConnection parentConn) {
        super.initNonTransacted(provSess, parentConn);
    }

    /**
     * Transacted wrappers have m_provXASession set and m_provSession unset, and non-transacted
     * ones the reverse, so a non-null XA field decides the branch. In that case the XA session's
     * inner QueueSession does the work.
     */
    private QueueSession getProvidersQueueSession() throws JMSException {
        if (m_provXASession != null) {
            return ((XAQueueSession)m_provXASession).getQueueSession();
        } else {
            return (QueueSession)m_provSession;
        }
    }
    
    /**
     * AgJMSSession calls this for commit, message creation, close and the other shared operations,
     * so those reach the same provider session as the queue methods.
     */
    public Session getProvidersSession() throws JMSException {
        return getProvidersQueueSession();
    }

    public QueueBrowser createBrowser(Queue queue)
    throws javax.jms.JMSException {
        return getProvidersQueueSession().createBrowser(queue);
    }

    public QueueBrowser createBrowser(Queue queue, String selector)
    throws javax.jms.JMSException {
        return getProvidersQueueSession().createBrowser(queue, selector);
    }

    public Queue createQueue(String name)
    throws JMSException {
        return getProvidersQueueSession().createQueue(name);
    }

    /**
     * Creates a QueueReceiver.
     * 
     * @param queue the Queue to access.
     * @return the created QueueReceiver.
     */
    public QueueReceiver createReceiver(Queue queue)
    throws javax.jms.JMSException {
        return getProvidersQueueSession().createReceiver(queue);
    }

    /**
     * Creates a QueueReceiver which has a message selector.
     * 
     * @param queue the Queue to access.
     * @param selector only messages which have this value in a JMS header
     * or property are accepted.
     * @return the created QueueReceiver.
     */
    public QueueReceiver createReceiver(Queue queue, String selector)
    throws javax.jms.JMSException {
        return getProvidersQueueSession().createReceiver(queue, selector);
    }

    public QueueSender createSender(Queue queue)
    throws javax.jms.JMSException {
        // The sender is the provider's own object, not a wrapper, so closing this wrapper does not
        // track it.
        QueueSender sender = getProvidersQueueSession().createSender(queue);
        return sender;
    }

    public TemporaryQueue createTemporaryQueue()
    throws JMSException {
        return getProvidersQueueSession().createTemporaryQueue();
    }

    // ---- JMS 1.1 members of Session that a queue session refuses ----

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name)
    throws JMSException {
        // A queue session cannot create topics or durable subscriptions, so each topic member
        // throws before the provider is reached.
        throw new javax.jms.IllegalStateException("a queue session has no topics");
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
        String selector, boolean noLocal) throws JMSException {
        throw new javax.jms.IllegalStateException("a queue session has no topics");
    }

    public javax.jms.Topic createTopic(String name) throws JMSException {
        throw new javax.jms.IllegalStateException("a queue session has no topics");
    }

    public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException {
        throw new javax.jms.IllegalStateException("a queue session has no topics");
    }

    public void unsubscribe(String name) throws JMSException {
        throw new javax.jms.IllegalStateException("a queue session has no topics");
    }
}
