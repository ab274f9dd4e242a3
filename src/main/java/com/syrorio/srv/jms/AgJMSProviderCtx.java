package com.syrorio.srv.jms;

import com.syrorio.rt.jndi.AgCtx;

import java.util.Hashtable;

import javax.jms.Session;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

/**
 * The JMS provider in the server's name space (the binding "JMS" of namespace.meta), where
 * AgJbrokerMQResourceAdapter looks up the provider's connection factories. The provider is an
 * Apache ActiveMQ 5 broker, which stands in for the maker's message server: "JMS/ConnectionFactory",
 * "JMS/QueueConnectionFactory" and "JMS/TopicConnectionFactory" are its XA connection factories,
 * "JMS/dynamicQueues/name" and "JMS/dynamicTopics/name" its destinations. The server names the
 * broker by its URL (setting com.syrorio.srv.jms.broker) and, when com.syrorio.srv.jms.embeddedBroker
 * is on, starts it itself, listening at that URL and keeping no messages across a restart.
 */
public class AgJMSProviderCtx extends AgCtx
{
    private static String s_brokerURL;
    private static BrokerService s_broker;
    private static Context s_provider;

    /**
     * Names the broker the server's JMS connections go to; with embedded, starts it.
     */
    public static synchronized void startProvider(String brokerURL, boolean embedded) throws Exception
    {
        s_brokerURL = brokerURL;
        s_provider = null;
        if (embedded && null != brokerURL)
        {
            BrokerService broker = new BrokerService();
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.addConnector(brokerURL);
            broker.start();
            s_broker = broker;
        }
    }

    /**
     * Stops an embedded broker; the provider is no longer named.
     */
    public static synchronized void stopProvider()
    {
        s_brokerURL = null;
        s_provider = null;
        if (null != s_broker)
        {
            try
            {
                s_broker.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            s_broker = null;
        }
    }

    private static synchronized Context provider(String name) throws NamingException
    {
        if (null == s_brokerURL)
            throw new NameNotFoundException(JmsRsrc.getIC().buildMessage(JmsRsrc.CONN_FAC_NAME_NOT_FOUND_EXCEPTION, " " + name, null));
        if (null == s_provider)
        {
            Hashtable env = new Hashtable();
            env.put(Context.PROVIDER_URL, s_brokerURL);
            env.put("xa", "true");
            // the non-transacted sessions of its XA connections acknowledge automatically
            env.put("xaAckMode", String.valueOf(Session.AUTO_ACKNOWLEDGE));
            s_provider = new ActiveMQInitialContextFactory().getInitialContext(env);
        }
        return s_provider;
    }

    /**
     * The whole name goes to the provider's own context, which makes the destinations it names.
     */
    public Object lookup(Name name) throws NamingException
    {
        return provider(name.toString()).lookup(name.toString());
    }
}
