package com.syrorio.srv.connector;

import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.trans.AgTxResource;
import com.syrorio.srv.resourcepool.trans.AgXAResourceWrapper;
import com.syrorio.srv.rm.AgiRMConnectionFactory;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.xa.XAResource;

/**
        The <code>AgXAConnectorResourceAdapter</code> class provides a
        subclass to the {@link AgNonTxConnectorResourceAdapter} which is used
        when the connector <code>ManagedConnection</code> returned from the
        adapter is an XA capable connection.
*/
public class AgXAConnectorResourceAdapter extends AgNonTxConnectorResourceAdapter 
{
    /**
     * Passed to each AgXAResourceWrapper so XA calls can be tied to this pool's connection
     * factory.
     */
    private AgiRMConnectionFactory      m_cf;
    
    
    /**
            Constructor.
            @param  mcf The <code>ManagedConnectionFactory</code> for this connector
            required by the JConnector specification in order to instatiate
            a <code>ManagedConnection</code> object.
            @param  cf The <code>AgiRMConnectionFactory</code> for this connector
            required by the RM connection pool.
    */
    public AgXAConnectorResourceAdapter(ManagedConnectionFactory mcf, AgiRMConnectionFactory cf)
    {
        // super rejects a null mcf first, so a null mcf is reported before a null cf.
        super(mcf);
        
        if (null == cf)
        {
            throw new IllegalArgumentException();
        }
        m_cf = cf;
    }
  

    /**
            Template method invoked by {@link #createResource(AgiResourceDescriptor, 
            com.syrorio.srv.resourcepool.AgiPoolManager)} responsible for creating
            the actual {@link com.syrorio.srv.resourcepool.AgPooledResource
            AgPooledResource}.  Subclasses of this class should override this 
            method for a particular type of <code>ManagedConnection</code>.  This 
            method overrides the super implementation to construct an 
            <code>AgPooledResource</code> of the correct type.  
                
            @return The <code>AgPooledResource</code>.
            @param  mc The connector's <code>ManagedConnection</code>.
            @param  descriptor The <code>AgConnectorResourceDescriptor</code>.
            @param  manager The pool manager.
            @exception ResourceException Thrown if there is an error.
    */
    protected AgPooledResource createResourceWrapper(ManagedConnection mc, AgiResourceDescriptor descriptor, 
                                                               AgiPoolManager manager) 
        throws ResourceException
    {
        // With a null mc this returns null rather than throwing. createResource only calls it with
        // a non-null connection.
        AgTxResource rsrc = null;
        XAResource xares;
        
        if (null != mc)
        {
            xares = mc.getXAResource();
            if (null == xares)
            {
                // Thrown as ResourceException so that createResource destroys the connection and
                // rethrows it wrapped.
                throw new ResourceException(ConnectorRsrc.getString(ConnectorRsrc.NO_XA_RESOURCE));                 
            }
            // The connector's XAResource is never handed to the pool directly, only through this
            // wrapper.
            xares = new AgXAResourceWrapper(xares, m_cf);
            rsrc = new AgTxResource(mc, xares, descriptor, this, manager);
        }
        
        return rsrc;
    }
}
