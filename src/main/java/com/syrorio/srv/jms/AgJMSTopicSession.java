package com.syrorio.srv.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicSession;

/**
 * Topic-specific session wrapper. Subscribers, publishers, topics and temporary topics come
 * straight from the provider session and are not wrapped.
 */
public class AgJMSTopicSession extends AgJMSSession
    implements TopicSession
{
    /**
     * The XA constructor makes the wrapper transacted and the plain one non-transacted. That
     * choice decides whether close() releases the provider session.
     */
    public AgJMSTopicSession(XATopicSession provSession, AgJMSConnection parentConn) {
        super.initTransacted(provSession, parentConn);
    }
    
    public AgJMSTopicSession(TopicSession provSess, AgJMSConnection parentConn) {
        super.initNonTransacted(provSess, parentConn);
    }

    /**
     * For a transacted wrapper, the topic session is fetched from the XA session on every call
     * instead of being cached.
     */
    private TopicSession getProvidersTopicSession() throws JMSException {
        if (m_provXASession != null) {
            return ((XATopicSession)m_provXASession).getTopicSession();
        } else {
            return (TopicSession)m_provSession;
        }
    }
    
    public Session getProvidersSession() throws JMSException {
        return getProvidersTopicSession();
    }

    /**
     * The name identifies the durable subscription on the provider. Passing the same name to
     * unsubscribe removes it.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException {
        return getProvidersTopicSession().createDurableSubscriber(topic, name);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal)
    throws JMSException {
        return getProvidersTopicSession().createDurableSubscriber(topic, name, selector, noLocal);
    }

    public Topic createTopic(String name)
    throws JMSException {
        return getProvidersTopicSession().createTopic(name);
    }

    /**
     * Creates a TopicSubscriber.
     *
     * @param topic  the Topic to access.
     * 
     * @return the created TopicSubscriber.
     */
    public TopicSubscriber createSubscriber(Topic topic)
    throws JMSException {
        return getProvidersTopicSession().createSubscriber(topic);
    }
    
    /**
     * Creates a TopicSubscriber which has a message selector.
     *
     * @param topic  the Topic to access.
     * @param selector only messages which have this value in a JMS header or
     * property are receieved.
     * @param noLocal if true inhibits the delivery of messages published
     * by its own connection.
     *
     * @return the created TopicSubscriber.
     */
    public TopicSubscriber createSubscriber(Topic topic, String selector,
                                            boolean noLocal)
    throws JMSException {
        return getProvidersTopicSession().createSubscriber(topic, selector, noLocal);
    }
    
    /**
     * Creates a publisher to use with a topic.
     * @param topic the Topic to publish to.
     * 
     * @return the new TopicPublisher
     */
    public TopicPublisher createPublisher(Topic topic)
    throws JMSException {
        return getProvidersTopicSession().createPublisher(topic);
    }

    public TemporaryTopic createTemporaryTopic()
    throws JMSException {
        return getProvidersTopicSession().createTemporaryTopic();
    }

    public void unsubscribe(String name)
    throws JMSException {
        getProvidersTopicSession().unsubscribe(name);
    }

    // ---- JMS 1.1 members of Session that a topic session refuses ----

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue) throws JMSException {
        throw new javax.jms.IllegalStateException("a topic session has no queues");
    }

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String selector)
    throws JMSException {
        throw new javax.jms.IllegalStateException("a topic session has no queues");
    }

    public javax.jms.Queue createQueue(String name) throws JMSException {
        throw new javax.jms.IllegalStateException("a topic session has no queues");
    }

    public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new javax.jms.IllegalStateException("a topic session has no queues");
    }
}
