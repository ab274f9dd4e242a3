package com.syrorio.srv.jms;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.resourcepool.AgPseudoPoolManager;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.ResourceAdapterException;
import com.syrorio.srv.resourcepool.trans.AgNonTxResourceFactory;
import com.syrorio.srv.resourcepool.trans.AgTxResource;
import com.syrorio.srv.resourcepool.trans.AgTxResourceFactory;
import com.syrorio.srv.resourcepool.trans.AgiTxResourceFactory;
import com.syrorio.srv.rm.AgRMConnectionFactory;
import com.syrorio.srv.rm.ConnectionFactoryException;

import java.io.Serializable;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.transaction.xa.XAResource;

public  abstract class AgJMSConnectionFactory extends AgRMConnectionFactory
                                       implements ConnectionFactory, 
                                                  Serializable
{
    /**
     * Used only for recovery: setSessionForRecovery fills it and releaseXAResource clears it.
     */
    protected AgJMSSession m_session;
    protected AgiPoolManager m_poolMgr;    
    // the JNDI name of the connection factory as passed in to initialize
    protected String m_connFacJNDIName;    
    protected XAConnectionFactory m_provXACF;
    protected AgiJMSResourceAdapter m_resAdapter;   
    protected AgiTxResourceFactory m_txRsrcFactory;
    protected AgiTxResourceFactory m_nonTxRsrcFactory;

	/**
	 * These flags are static, shared by all factories and by every connection that copies them.
	 * The latest initialize wins.
	 */
	protected static boolean m_debug = false;	
	protected static boolean m_deep_debug = false;
		

    // This method should be invoked by the derived classes
    protected void initialize(String jndiName, boolean isPTPModel)
        throws JMSWrapperException
    {
        // since descendents can be deserialized, but the deserialization can't call
        // any constructors, and as such these objects will be null
        initializeTxObjects();
    
        m_connFacJNDIName = jndiName;
        // This must come before reading the debug flags. getResourceAdapter supplies a default
        // adapter when none is set.
        m_resAdapter = getResourceAdapter();    
        // debug settings come from the resource adapter
        m_debug = m_resAdapter.getDebug();
     	m_deep_debug = m_resAdapter.getDeepDebug();     		       
        try
        {
            // Obtain the provider's XAConnectionFactory from JNDI to JMS adapter
            m_provXACF = m_resAdapter.getProvXAConnFactory(jndiName, isPTPModel);
        } 
        catch (ResourceAdapterException rex)
        {
            if (m_debug) {
              rex.printStackTrace();
            }
            // The adapter's exception is kept as the cause, and m_provXACF keeps its previous
            // value.
            throw new JMSWrapperException(rex, rex.getMessage());
        }
    }
    
      
    // Get the default user name registered with this connection factory
    protected String getDefaultUserName()
        throws JMSWrapperException
    {
        try
        {
            return m_resAdapter.getDefaultUserName();
        } 
        catch (ResourceAdapterException rae)
        {
            // replace the name pool identity with connection factory identity
            throw new JMSWrapperException(rae, JmsRsrc.getString(9));
        }    
    }


    // Get the default password registered with this connection factory
    protected String getDefaultPassword()
        throws JMSWrapperException
    {
        try
        {
            return m_resAdapter.getDefaultPassword();
        } 
        catch (ResourceAdapterException rae)
        {
            // replace the name pool identity with connection factory identity
            throw new JMSWrapperException(rae, JmsRsrc.getString(9));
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

    /**
    * Ensures that all pooling configuration objects are not null
    */
    protected void initializeTxObjects()
    {
        // Each object is created only when null, so values already set by a subclass are kept.
        // Both resource factories share the one pool manager.
        if (m_poolMgr == null)
        {
            m_poolMgr = new AgPseudoPoolManager();
        }
        
        if (m_txRsrcFactory == null)
        {
            m_txRsrcFactory = new AgTxResourceFactory(m_poolMgr);
        }
        
        if (m_nonTxRsrcFactory == null)
        {
            m_nonTxRsrcFactory = new AgNonTxResourceFactory(m_poolMgr);
        }
    }
            
    /**
    * Returns the factory for transacted session resources
    *
    **/
    public AgiTxResourceFactory getTxResourceFactory()
    {
        return m_txRsrcFactory;     
    }
    
    /**
    * Returns the factory for non-transacted session resources
    *
    **/
    public AgiTxResourceFactory getNonTxResourceFactory()
    {
        return m_nonTxRsrcFactory;     
    }
    
    public AgiPoolManager getPoolManager()
    {
        return m_poolMgr;
    }
    
    public AgiJMSResourceAdapter getResourceAdapter()
    {    
      
        if (m_resAdapter == null)
        {            
             // This is the default adapter whenever no other adapter has been assigned.
             m_resAdapter = new AgJbrokerMQResourceAdapter();
	    
        }
        return m_resAdapter;
    }
     
    public String getName()
    {
        return m_connFacJNDIName;
    }
    
    public abstract String getType();
    
    // needed for recovery purposes
    // get the underlying XAResource for a ConnectionFactory; to be be used
    // exclusively for recovery purposes; may also be used for other purposes
    // as well
    public XAResource getXAResource()
    {
        XAResource xaRes = null;

        try
        {
            // The recovery session is created once and reused until releaseXAResource clears it.
            if (m_session == null)
            {
                setSessionForRecovery();
            }    
        }
        catch (JMSException jmse)
        {
            if (m_debug) {
                System.out.println("JMSException " + jmse + "occured when creating session for recovery purpose");
            }
            // Callers must handle null here, which means no recovery session could be created.
            return null;
        }        
        
        // Relies on setSessionForRecovery having assigned m_session.
        AgTxResource pooledRes = m_session.getTxResource();
        
        xaRes = pooledRes.getXAResource();
        
        return xaRes;
    }
    
    protected abstract void setSessionForRecovery()
    throws JMSException;

    
    // for recovery purposes only. releases all the pool objects obtained.
    public void releaseXAResource()
    {
        if (m_session != null) {
            try
            {
                // Closing the parent connection also closes its child sessions, this one among
                // them.
                m_session.getParentConnection().close();
            }
            catch (JMSException jmse)
            {
                if (m_debug) {
                    jmse.printStackTrace();
                }
            }
            // This is cleared even when the close failed, so the next getXAResource builds a fresh
            // session.
            m_session = null;
        }
    }
    
    
    // Release any references to the underlying pools, such that the underlying
    // pool managers can shutdown their respective pools as necessary
    // Called as a result of finalize()
    public void shutDown()
    {
        // Requires initializeTxObjects to have run. When called from finalize, any exception is
        // caught there.
        m_txRsrcFactory.shutDown(false);
        m_nonTxRsrcFactory.shutDown(false);
        
		if( m_deep_debug )
        System.out.println(" Connection Factory Shutdown ");
    }

    // Has the shutdown method been called
    public boolean isShutDown()
    {
        throw new RuntimeException("Not implemented");
    }

    // Restart the pool (being double sure)
    /**
    * Until further discussion of this method, it doesn't make much sense
    * to be implemented
    **/
    public void restart()
        throws ConnectionFactoryException
    {
        throw new RuntimeException("Not implemented");
    }
   
    // obtain statistics about the factory; not implemented
    public AgiStatistics getStatistics()
    {
        throw new RuntimeException("Not implemented");
    }

    /******************************************
    *   finalize
    *
    * Called presumably by the GC.   Release hard-pointers to the
    * underlying pooling mechanisms so that they can all be
    * GC's properly.  Otherwise, we'd have no way of telling the
    * ConnectionPool to get rid of itself, if the application
    * didn't do it.
    ******************************************/
    protected void finalize()
    {
    try{
     	if(m_deep_debug)
    	  System.out.println(" finalize called Connection Factory wrapper for the conn factory [ " 
                + m_connFacJNDIName  + " ]");
                
        // super.finalize runs only if shutDown did not throw, and nothing thrown here ever leaves
        // finalize.
        shutDown();
        super.finalize();
        }catch(Throwable e){
     	if(m_debug)
        System.out.println(" Exception [ "+ e +
        " ] occured while trying to shutdown JMS Connection Factory Wrapper ");
        // Only the message depends on m_debug; the stack trace is always printed.
        e.printStackTrace();
        }
    }

    // ---- JMS 2.0 members of ConnectionFactory: the simplified API (JMSContext) is not served ----

    public javax.jms.JMSContext createContext() {
        throw new javax.jms.JMSRuntimeException(JmsRsrc.getString(JmsRsrc.NOT_IMPLEMENTED));
    }

    public javax.jms.JMSContext createContext(int sessionMode) {
        return createContext();
    }

    public javax.jms.JMSContext createContext(String userName, String password) {
        return createContext();
    }

    public javax.jms.JMSContext createContext(String userName, String password, int sessionMode) {
        return createContext();
    }
}
