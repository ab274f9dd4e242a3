/*
 * Looks up a JMS provider's XA connection factory by JNDI name and builds pooled resources that
 * wrap provider sessions for a pool manager. A single InitialContext is shared by every instance:
 * it is created on the first lookup and closed and cleared by the no-argument cleanUp().
 * createResource reads the session, transaction mode and connection wrapper from the descriptor,
 * links a session wrapper with an AgTxResource both ways, and returns the AgTxResource.
 * destroyResource later closes the wrapped session through trueClose. Static flags, which
 * setJMSWrapperDebug can only switch on, control debug output.
 */
package com.syrorio.srv.jms;

import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.ResourceAdapterException;
import com.syrorio.srv.resourcepool.trans.AgTxResource;
import com.syrorio.srv.resourcepool.trans.AgXAResourceWrapper;
import com.syrorio.srv.rm.AgiRMConnectionFactory;

import java.io.PrintWriter;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.xa.XAResource;

public class AgJbrokerMQResourceAdapter implements AgiJMSResourceAdapter
{
    /**
     * Static, so one call to setJMSWrapperDebug turns debug output on for every adapter instance
     * at once.
     */
    private static boolean m_debug = false;
    private static boolean m_deep_debug = false;
    /**
     * Stays null until the first lookup; cleanUp() sets it back to null so that the next lookup
     * builds a new context.
     */
    private static InitialContext m_initCtx = null;

    public AgJbrokerMQResourceAdapter()
    {
    }

    /**
     * Returns an XAConnectionFactory for this provider.
     */
    public XAConnectionFactory getProvXAConnFactory(String jndiName, boolean isPTPModel) throws ResourceAdapterException
    {
        XAConnectionFactory connFac = null;
        
        try {
            if(m_debug)
                System.out.println("looking up provider's conn factory("+jndiName+")");
            if(m_initCtx == null)
                m_initCtx = new InitialContext();
            // If the object bound to the name is not an XAConnectionFactory, this cast throws the
            // ClassCastException handled below.
            connFac = (XAConnectionFactory) m_initCtx.lookup(jndiName);
        } catch(NamingException ne) {
            if(m_debug)
                System.out.println(JmsRsrc.getIC().buildMessage(JmsRsrc.CONN_FAC_NAME_NOT_FOUND_EXCEPTION, " "+jndiName, null));
            throw new ResourceAdapterException(ne);
        } catch (ClassCastException cce) {
        	// Unlike the other failures, this message is printed even when debugging is off.
        	System.out.println(JmsRsrc.getIC().buildMessage(JmsRsrc.NON_XA_CONN_FAC_NOT_SUPPORTED, " "+jndiName, null));
            throw new ResourceAdapterException(cce);
        } catch(Exception e) {
            if(m_debug)
                System.out.println(JmsRsrc.getIC().buildMessage(JmsRsrc.GET_PROV_CONN_FACTORY_EXCEPTION, " "+e, null));
            if(m_deep_debug)
                e.printStackTrace();
            throw new ResourceAdapterException(e);
        }
        return connFac;
    }
    
    public String getDefaultUserName() throws ResourceAdapterException
    {
    	return null;
    }
    
	public String getDefaultPassword() throws ResourceAdapterException
	{
		return null;
	}

    public AgPooledResource createResource(AgiResourceDescriptor resDesc, AgiPoolManager poolMgr) throws ResourceAdapterException
    {
        if((null == resDesc) || (null == poolMgr))
            throw new IllegalArgumentException();

        XAResource xaRes = null;
        Session provSession = null;
        XASession provXASession = null;
        AgTxResource pooledRes = null;
        AgJMSConnection connWrapper = null;
        AgJMSSession sessionWrapper = null;
        // The descriptor must be a JMS descriptor, or this cast throws ClassCastException before
        // any session is touched.
        AgiJMSResourceDescriptor jmsResDesc = (AgiJMSResourceDescriptor)resDesc;
        AgiRMConnectionFactory connFactory = null;

        provSession = jmsResDesc.getSession();
        provXASession = jmsResDesc.getXASession();
        
        boolean transacted = jmsResDesc.getTxMode();
        jmsResDesc.getAckMode();
        
        connWrapper = jmsResDesc.getConnectionWrapper();
        
        // This factory is passed into the XAResource wrapper in transacted mode and is not used
        // otherwise.
        connFactory = connWrapper.getParentConnectionFactory();

        // There are 2 different modes for a session (transacted and non-transacted)
        if(transacted)
        {
        	if(m_deep_debug)
        		System.out.println(" Creating an XASession wrapper for transacted session ");

			// In transacted mode the descriptor's XASession must be non-null; a null XAResource
			// from it is reported as a ResourceAdapterException.
			xaRes = provXASession.getXAResource();
			if(null == xaRes)
			  throw new ResourceAdapterException(JmsRsrc.getString(JmsRsrc.NO_XARESOURCE));

			xaRes = new AgXAResourceWrapper(xaRes, connFactory);

			// Any XASession that is not an XAQueueSession is cast to XATopicSession, so a session
			// of another kind fails here with ClassCastException.
			if (provXASession instanceof XAQueueSession)
				sessionWrapper = new AgJMSQueueSession((XAQueueSession)provXASession,connWrapper);
			else
				sessionWrapper = new AgJMSTopicSession((XATopicSession)provXASession,connWrapper);
        }
        else
        {
        	if(m_deep_debug)
        		System.out.println(" Creating a Session wrapper for non-transacted session ");

        	// Non-transacted resources have no XAResource; the AgTxResource receives null for it.
        	xaRes = null;
        	if (provSession instanceof QueueSession)
        		sessionWrapper = new AgJMSQueueSession((QueueSession)provSession,connWrapper);
        	else
        		sessionWrapper = new AgJMSTopicSession((TopicSession)provSession,connWrapper);
        }

	  pooledRes = new AgTxResource(sessionWrapper, xaRes, resDesc, this, poolMgr);
	  // This runs after the AgTxResource exists, because the session wrapper needs a
	  // back-reference to the pooled resource that holds it.
	  sessionWrapper.setTxResource(pooledRes);

        return pooledRes;
    }

    /**
     * Closes the pooled session for good.
     */
    public void destroyResource(AgPooledResource pooledRes) throws ResourceAdapterException
    {
        if(pooledRes == null)
            throw new IllegalArgumentException();
        // createResource puts an AgJMSSession into each resource it builds; any other resource
        // type fails this cast.
        AgJMSSession session = (AgJMSSession)pooledRes.getResource();
		try
		{
			session.trueClose();
    }
		catch (JMSException e)
		{
			// The JMSException is always rethrown wrapped; its stack trace is printed only when
			// debugging is on.
			if(m_debug)
				e.printStackTrace();
			throw new ResourceAdapterException(e);
		}
    }

    public void cleanUp(AgPooledResource pooledRes) throws ResourceAdapterException
    {
    }
    
    // connection factory shouldn't need to call any of the follow methods
    public PrintWriter getLogWriter() throws ResourceAdapterException
    {
        if(m_debug)
            System.out.println(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
        throw new RuntimeException(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
    }

    public int getLoginTimeout() throws ResourceAdapterException
    {
        if(m_debug)
            System.out.println(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
        throw new RuntimeException(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
    }

    public void validateResource(AgPooledResource pooledRes)
    {
    }

    public AgPooledResource matchResource(AgiResourceDescriptor resDesc, Set set) throws ResourceAdapterException
    {
        if(m_debug)
            System.out.println(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
        throw new RuntimeException(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
    }

    public void setLogWriter(PrintWriter writer) throws ResourceAdapterException
    {
        if(m_debug)
            System.out.println(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
        throw new RuntimeException(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
    }

    public void setLoginTimeout(int x) throws ResourceAdapterException
    {
        if(m_debug)
            System.out.println(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
        throw new RuntimeException(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
    }

    // closes the cached initial context
    public void cleanUp()
    {
        try
        {
            if(m_initCtx != null)
            {
                // The field is cleared before close, so a failed close still leaves the next
                // lookup to build a new context.
                InitialContext ctx = m_initCtx;
                m_initCtx = null;
                ctx.close();
            }
        }
        catch(NamingException ne)
        {
            // A NamingException from close is swallowed, so this method never throws it.
            if(m_debug)
                System.out.println(JmsRsrc.getString(JmsRsrc.INITIAL_CTX_CLOSE_EXCEPTION));
            if(m_deep_debug)
                ne.printStackTrace();
        }
    }

    public static void setJMSWrapperDebug(int level)
    {
        // Level 1 turns on basic output, 2 or more also turns on stack traces, and 0 or a negative
        // level changes nothing, so a flag that is on stays on.
        if(level == 1)
            m_debug = true;
        if(level > 1)
        {
            m_debug = true;
            m_deep_debug = true;
        }
    }

    /**
     * An instance method that returns the class-wide flag, so every adapter gives the same answer.
     */
    public boolean getDebug()
    {
        return m_debug;
    }

    public boolean getDeepDebug()
    {
        return m_deep_debug;
    }

}
