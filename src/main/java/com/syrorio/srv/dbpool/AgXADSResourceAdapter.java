package com.syrorio.srv.dbpool;

import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgUPPairDescriptor;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.ResourceAdapterException;
import com.syrorio.srv.resourcepool.trans.AgTxResource;
import com.syrorio.srv.resourcepool.trans.AgXAResourceWrapper;
import com.syrorio.srv.rm.AgLogger;
import com.syrorio.srv.rm.AgiRMConnectionFactory;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * This class is a ResourceAdapter implementation for XADataSource based
 * connection pool support.
 */
public class AgXADSResourceAdapter
extends AgDriverResourceAdapter {

    /**
     * Passed to every AgXAResourceWrapper this adapter creates.
     */
    private AgiRMConnectionFactory    m_cf;

    /**
     * Constructs an AgXADSResourceAdapter object.
     * @param env The dbEnv configuration object.
     * @param cf The RM connection factory object.
     * @param logger The AgLogger object.
     */
    public AgXADSResourceAdapter(dbEnv env, AgiRMConnectionFactory cf,
        AgLogger logger)
        throws ResourceAdapterException {
        if (null == env || null == cf || null == logger) {
            throw new IllegalArgumentException();
        }
        m_dbEnv = env;
        m_cf = cf;

        // An XA data source is mandatory. Without one the adapter fails here instead of at the
        // first connection request.
        if (null == env.getXADataSource()) {
            throw new ResourceAdapterException
                (DbPoolRsrc.getString(3));
        }
        m_connSource = new AgUnifiedDataSource
            (env.getXADataSource(), logger);
        try {
            // Configuration errors surface as ResourceAdapterException, the only checked exception
            // this constructor declares.
            m_connSource.configure(env.getDataSourceProps());
        }
        catch (SQLException se) {
            throw new ResourceAdapterException(se);
        }
    }

    /**
     * Configures the data source based on the provided properties.
     * @param props The data source properties.
     * @throws SQLException if the data source cannot be configured.
     */
    protected void configureDataSource(Properties props)
        throws SQLException {
        if (null == props) {
            throw new IllegalArgumentException();
        }
        m_connSource.configure(props);
    }

    /**
     * Creates and returns a {@link AgPooledResource}.
     * @param descriptor The AgiResourceDescriptor object.
     * @param manager The AgiPoolManager object.
     * @return The physical connection wrapped as a AgPooledResource.
     * @throws ResourceAdapterException if the new physical connection
     * cannot be opened.
     */
    public AgPooledResource
        createResource(AgiResourceDescriptor descriptor,
        AgiPoolManager manager)
        throws ResourceAdapterException {
        AgUPPairDescriptor rd
            = null;
        if (null == descriptor || null == manager) {
            throw new IllegalArgumentException();
        }
        // Credentials come from a user and password pair, so other descriptor types are rejected.
        if (!(descriptor instanceof AgUPPairDescriptor)) {
            throw new IllegalArgumentException();
        }
        rd = (AgUPPairDescriptor) descriptor;
        AgTxResource conW = null;
        AgXAPooledConnection conn = null;
        XAConnection xaConn = null;
        try {
            xaConn =
                (XAConnection) m_connSource.getPooledConnection
                (rd.getName(), rd.getPassword());
            conn = new AgXAPooledConnection(m_dbEnv, xaConn);
        }
        catch (SQLException se) {
            closeQuietly(xaConn);
            throw new ResourceAdapterException(se);
	}
	catch (Throwable e) {
            closeQuietly(xaConn);
            throw new ResourceAdapterException
		(DbPoolRsrc.getIC().buildMessage
		(22, e.getMessage(), null), e);
	}
        if (null != conn) {
            XAResource xares = conn.getXAResource();
	    // A connection without an XAResource cannot be enlisted, so it is closed before failing.
	    // Close errors are ignored so that the reported cause stays the missing resource.
	    if (null == xares) {
		try {
		    conn.close();
		}
		catch (Throwable e) {
		    // ignore this one
		}
		throw new ResourceAdapterException
		    (DbPoolRsrc.getString(24));
	    }
            // The raw resource is wrapped with the RM connection factory before AgTxResource sees
            // it.
            xares = new AgXAResourceWrapper(xares, m_cf);
            conW = new AgTxResource(conn, xares,
                descriptor, this, manager);
        }
        return conW;
    }

    /**
     * Closes the given XA connection, ignoring any error.
     * @param c The XAConnection object, may be null.
     */
    private static void closeQuietly(XAConnection c) {
        if (null != c) {
            try {
                c.close();
            }
            catch (Throwable t) {
                // ignore this one
            }
        }
    }

}
