package com.syrorio.srv.connector;

import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceAdapter;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.ResourceAdapterException;
import com.syrorio.srv.resourcepool.trans.AgTxResource;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
        The <code>AgNonTxConnectorResourceAdapter</code> class implements
        the {@link com.syrorio.srv.resourcepool.AgiResourceAdapter AgiResourceAdapter}
        interface to administer a pool for the connections managed by
        the EIS provided connector module.  It is instantiated with the
        <code>ManagedConnectionFactory</code> instance returned from the
        resource adapter for Ag to use in order to administer the resource.
*/
public class AgNonTxConnectorResourceAdapter implements AgiResourceAdapter 
{
    /**
     * Never null after construction, so the methods below call it without a null check.
     */
    private ManagedConnectionFactory            m_mcf;

    
    /**
            Constructor.
            @param  mcf The <code>ManagedConnectionFactory</code> for this connector
            required by the JConnector specification in order to instatiate
            a <code>ManagedConnection</code> object.
    */
    public AgNonTxConnectorResourceAdapter(ManagedConnectionFactory mcf)
    {
        // Rejecting null here means a bad factory fails at construction rather than on first pool
        // use.
        if (null == mcf)
        {
            throw new IllegalArgumentException();
        }
        
        m_mcf = mcf;
    }
    
    
    /**
            Template method invoked by {@link #createResource(AgiResourceDescriptor, 
            com.syrorio.srv.resourcepool.AgiPoolManager)} responsible for creating
            the actual {@link com.syrorio.srv.resourcepool.AgPooledResource
            AgPooledResource}.  Subclasses of this class should override this 
            method for a particular type of <code>ManagedConnection</code>.  Override to 
            construct an AgPooledResource of the correct type.  By default a non-transactional
            resource instance is created.
                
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
        // The non-transactional wrapper is an AgTxResource whose XAResource is null; subclasses
        // supply a real one.
        if (null == mc || null == descriptor || null == manager)
        {
            throw new IllegalArgumentException();
        }
        
        AgTxResource rsrc = new AgTxResource(mc, null, descriptor, this, manager);
        return rsrc;
    }

    
    /**
            Creates a <code>AgPooledResource</code> for the <code>AgiResourceDescriptor</code>
            provided, which describes the resource to be pooled.  The pool manager
            is also provided, in case it is required for the resource that is being
            placed into the pool.
            @return The <code>AgPooledResource</code>
            @param  descriptor The <code>AgiResourceDescriptor</code> describing the resource.
            @param  manager The pool manager that is creating this resource.
            @exception ResourceAdapterException Thrown when there is a problem creating the
            resource.
    */
    public AgPooledResource createResource(AgiResourceDescriptor descriptor, AgiPoolManager manager)
        throws ResourceAdapterException
    {
        // The descriptor must be an AgConnectorResourceDescriptor, since the subject and request
        // info are read from it below.
        if (null == descriptor || null == manager || ! (descriptor instanceof AgConnectorResourceDescriptor))
        {
            throw new IllegalArgumentException();
        }
        
        AgConnectorResourceDescriptor   rsrcDescriptor = (AgConnectorResourceDescriptor)descriptor;
        ManagedConnection               mc = null;
        Subject                         subject = rsrcDescriptor.getSubject();
        ConnectionRequestInfo           reqInfo = rsrcDescriptor.getConnectionRequestInfo();
        
        //Create a ManagedConnection for the connector
        try
        {
            mc = m_mcf.createManagedConnection(subject, reqInfo);
        }
        catch (ResourceException re)
        {
            Exception c;
            // Stays empty when the ResourceException carries no linked exception.
            String linkedDescription = "";
            
            c = re.getLinkedException();
            if (null != c)
            {
                linkedDescription = c.getMessage();
            }
            throw new ResourceAdapterException(ConnectorRsrc.getIC().buildMessage(ConnectorRsrc.CM_CANT_CREATE_CONNECTION, re.getMessage(), linkedDescription), re);
        }
        catch (Throwable t)
        {
            // Catches runtime exceptions and errors from the connector too, so callers see only
            // ResourceAdapterException with the original as cause.
            throw new ResourceAdapterException(ConnectorRsrc.getIC().buildMessage(ConnectorRsrc.UNEXPECTED_EXCEPTION_CREATING_CONNECTON, t.getMessage(), null), t);
        }
        
        AgPooledResource rsrc = null;
        // A factory that returns null without throwing is reported as a failure with no known
        // reason.
        if (null != mc)
        {
            //Create the AgPooledResource
            try
            {
                rsrc = createResourceWrapper(mc, rsrcDescriptor, manager);                                   
            }
            catch (Throwable t)
            {
                //If there is a failure, destroy the ManagedConnection
                try
                {
                    // Destroys the new connection, which no wrapper holds, so it is not left open.
                    // Errors from destroy are swallowed so the wrapper failure is what gets
                    // thrown.
                    mc.destroy();
                }
                catch (Throwable tt) {}
                throw new ResourceAdapterException(t);
            }
        }
        else
        {
            throw new ResourceAdapterException(ConnectorRsrc.getString(ConnectorRsrc.CM_CANT_CREATE_CONNECTION_UNKNOWN_REASON));
        }    
        
        return rsrc;
    }
    

    /**
            Destroys the resource provided.
            @param  rsrc The <code>AgPooledResource</code> to destroy
    */
    public void destroyResource(AgPooledResource rsrc)
        throws ResourceAdapterException
    {
        // The cast and the rsrc access sit outside the try. A null rsrc or a resource that is not
        // a ManagedConnection surfaces as a runtime exception, not ResourceAdapterException.
        ManagedConnection mc = (ManagedConnection)rsrc.getResource();
        try
        {
            mc.destroy();
        }
        catch (ResourceException re)
        {
            throw new ResourceAdapterException(re);
        }
        catch (Throwable t)
        {
            throw new ResourceAdapterException(ConnectorRsrc.getIC().buildMessage(ConnectorRsrc.UNEXPECTED_EXCEPTION_DESTROYING_CONNECTON, t.getMessage(), null), t);                
        }
    
    }
    
    
    /**
            Validates the resource represented by the <code>AgPooledResource</code>
            passed to the method.  This implementation does nothing.
            @param rsrc The <code>AgPooledResource</code>
    */
    public void validateResource(AgPooledResource rsrc)
    {
        //NO-OP
    }

    
    /**
            Returns the <code>AgPooledResource</code> from the set of resources that
            matches the descriptor provided as an argument.  If there is no match,
            the method shall return Null.  This provides the opportunity for the ResourceAdapter
            to enforce any matching criteria that it may have in place for connection sharing,
            or connection reuse characteristics.
            @return The <code>AgPooledResource</code>
            @param  descriptor The <code>AgiResourceDescriptor</code> to match against.
            @param  rsrcs The <code>Set</code> of <code>AgPooledResource</code>s from which to match.
    */
    public AgPooledResource matchResource(AgiResourceDescriptor descriptor, 
                                                  Set rsrcs)
        throws ResourceAdapterException
    {
        // Same descriptor type rule as createResource; an empty set is accepted and passed to the
        // connector.
        if (null == rsrcs || null == descriptor || ! (descriptor instanceof AgConnectorResourceDescriptor))
        {
            throw new IllegalArgumentException();
        }
        
        AgConnectorResourceDescriptor   ctDescriptor = (AgConnectorResourceDescriptor)descriptor;
        Subject                         subject = ctDescriptor.getSubject();
        ConnectionRequestInfo           cxRequestInfo = ctDescriptor.getConnectionRequestInfo();
        // rsrc serves as both loop variable and result. It is reset to null after the loop so a
        // failed match never returns the last wrapper iterated.
        AgPooledResource                rsrc = null;                 
        // Keys are ManagedConnections and values their wrappers. The connector matches on
        // connections and the result is mapped back through this map.
        HashMap                         cxMap = new HashMap();
        
        //Need to map each of the connections in the set back to their wrapper objects
        Iterator iter = rsrcs.iterator();
        Object obj;        
        while (iter.hasNext())
        {
            // Every element must be an AgPooledResource; otherwise the cast throws
            // ClassCastException, unwrapped. Two wrappers holding equal connections leave only the
            // later one in the map.
            rsrc = (AgPooledResource)iter.next();            
            obj = rsrc.getResource();
            cxMap.put(obj, rsrc);
        }
        
        /**
                Get the connector to determine if one of the connections
                can be matched, based upon the ConnectionRequestInfo parameters
                as defined by the connector, for reuse.
        */
        ManagedConnection cxMatch = null;
        try
        {
            // The connector sees only the key set of connections; the wrappers stay hidden from
            // it.
            cxMatch = m_mcf.matchManagedConnections(cxMap.keySet(), subject, cxRequestInfo);
        }
        catch (NotSupportedException ne)
        {
            // matching not supported by the connector; no match
        }
        catch (ResourceException re)
        {
            throw new ResourceAdapterException(re);
        }
        catch (Throwable t)
        {
            throw new ResourceAdapterException(ConnectorRsrc.getIC().buildMessage(ConnectorRsrc.UNEXPECTED_EXCEPTION_MATCHING_CONNECTON, t.getMessage(), null), t);                
        }

        //Find the corresponding rsrc for the matched connection        
        rsrc = null;
        // A match that is not one of the offered connections finds no map entry and yields null.
        if (null != cxMatch)
        {
            rsrc = (AgPooledResource)cxMap.get(cxMatch);
        }                                     

        return rsrc;
    }

    
    /**
            Performs clean up on the resource provided prior to returning it back
            to the pool.  This method can be used to release any exclusive and/or
            update locks associated with this resource.
            @param  rsrc The <code>AgPooledResource</code>
    */
    public void cleanUp(AgPooledResource rsrc)
        throws ResourceAdapterException
    {
        // As in destroyResource, the cast is outside the try.
        ManagedConnection mc = (ManagedConnection)rsrc.getResource();  
        try
        {
            mc.cleanup();
        }
        catch (ResourceException re)
        {
            throw new ResourceAdapterException(re);
        }
        catch (Throwable t)
        {
            throw new ResourceAdapterException(ConnectorRsrc.getIC().buildMessage(ConnectorRsrc.UNEXPECTED_EXCEPTION_CLEANING_UP_CONNECTON, t.getMessage(), null), t);                
        }
    }

    
    /**
            Sets the log for the RM connection factory.
            @param out The log printwriter
    */
    public void setLogWriter(PrintWriter out)
        throws ResourceAdapterException
    {
        try
        {
            // Logging is delegated entirely to the ManagedConnectionFactory; this adapter keeps no
            // writer of its own.
            m_mcf.setLogWriter(out);
        }
        catch (ResourceException resourceException)
        {
            throw new ResourceAdapterException(resourceException);
        }
        catch (Throwable t)
        {
            throw new ResourceAdapterException(ConnectorRsrc.getIC().buildMessage(ConnectorRsrc.UNEXPECTED_EXCEPTION_SETTING_LOG_WRITER, t.getMessage(), null), t);                
        }
    }

    
    /**
            Gets the log printwriter for the RM connection factory
            @return The log printwriter
    */
    public PrintWriter getLogWriter()
        throws ResourceAdapterException
    {
        PrintWriter   writer = null;
       
        try
        {
            // May return null if the factory has no writer set.
            writer = m_mcf.getLogWriter();
        }
        catch (ResourceException resourceException)
        {
            throw new ResourceAdapterException(resourceException);
        }
        catch (Throwable t)
        {
            throw new ResourceAdapterException(ConnectorRsrc.getIC().buildMessage(ConnectorRsrc.UNEXPECTED_EXCEPTION_GETTING_LOG_WRITER, t.getMessage(), null), t);                
        }
    
        return writer;
    }

    
    /**
            Not implemented.
            @param seconds The timeout
    */
    public void setLoginTimeout(int seconds)
    {
    }

    
    /**
            Not implemented.
            @return The timeout
    */
    public int getLoginTimeout()
    {
        // Login timeout is ignored; this always reports 0 whatever was set.
        return 0;
    }    
}
