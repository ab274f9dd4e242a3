/*
 * Supplies JDBC connections to the generic resource pool. The constructor wraps an
 * AgConnectionPoolDataSource built from the dbEnv in an AgUnifiedDataSource. createResource asks
 * that source for a physical connection using the descriptor's name and password, then wraps the
 * connection, with an AgJDBCXAResourceMapper as its XAResource, in an AgTxResource. cleanUp,
 * destroyResource and validateResource reach the AgPooledConnection again through getResource().
 * The log writer and login timeout methods forward to the unified data source and turn each
 * failure into ResourceAdapterException.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgUPPairDescriptor;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceAdapter;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.InvalidResourceException;
import com.syrorio.srv.resourcepool.ResourceAdapterException;
import com.syrorio.srv.resourcepool.trans.AgTxResource;
import com.syrorio.srv.rm.AgLogger;
import com.syrorio.srv.sql.AgConnection;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Set;

import javax.sql.ConnectionPoolDataSource;
import javax.transaction.xa.XAResource;

public class AgDriverResourceAdapter implements AgiResourceAdapter
{

    protected AgUnifiedDataSource m_connSource;
    protected dbEnv               m_dbEnv;
    
    /**
     * Leaves both fields null, so a subclass using this constructor must set m_connSource before
     * createResource or any forwarding method is called.
     */
    protected AgDriverResourceAdapter () {}

    public AgDriverResourceAdapter ( dbEnv env, AgLogger logger )
    throws ResourceAdapterException 
    {
        m_dbEnv = env;
        ConnectionPoolDataSource connSource = null;
        // Any failure while building the pooled data source aborts construction, so an instance
        // never holds a null m_connSource from this path.
        try {
            connSource = new AgConnectionPoolDataSource( env, logger );
        }
        catch( Exception e ) {
            throw new ResourceAdapterException( e );
        }
        m_connSource = new AgUnifiedDataSource( connSource,
                                                logger );
    }

    public AgPooledResource createResource (
                                    AgiResourceDescriptor descriptor,
                                    AgiPoolManager manager )
    throws ResourceAdapterException 
    {
        AgUPPairDescriptor             passwordDescriptor = null;
        AgTxResource                   resource = null;
        AgPooledConnection             conn = null;
        
        if ( null == descriptor || null == manager ) {
            throw new IllegalArgumentException();
        }

        // Only AgUPPairDescriptor is accepted, because its name and password are the credentials
        // passed to getPooledConnection.
        if ( ! ( descriptor instanceof AgUPPairDescriptor ) ) {
            throw new IllegalArgumentException();
        }
        else {
            passwordDescriptor = ( AgUPPairDescriptor ) descriptor;
        }

        try {
            /*
             * Wrap a AgPooledConnection into a AgTxResource
             */
            conn = (AgPooledConnection) m_connSource.getPooledConnection(
                                    passwordDescriptor.getName(),
                                    passwordDescriptor.getPassword() );
        }
        catch( SQLException e ){
            throw new ResourceAdapterException( e );
        }
        catch( Throwable e ){
            // Catches every non-SQL failure, including a ClassCastException from the
            // AgPooledConnection cast, and wraps it with catalog message 22 while keeping the
            // original as the cause.
            throw new ResourceAdapterException( 
                    DbPoolRsrc.getIC().buildMessage( 22, e.getMessage(), null ), e);
        }

        // If the data source returns null, no AgTxResource is built and null is returned to the
        // pool manager.
        if ( null != conn ) {
            XAResource xares = new AgJDBCXAResourceMapper( conn );
            resource = new AgTxResource( conn, xares, descriptor, this,
                    manager );
        }

        return resource;
    }

    /**
     * The resource must be non-null and must wrap an AgPooledConnection, as built by
     * createResource.
     */
    public void cleanUp ( AgPooledResource resource )
    {

        /*
         * Extract wrapped AgPooledConnection from AgTxResource and call
         * cleanUp on this connection
         */

        AgPooledConnection conn = (AgPooledConnection) resource.getResource();
        conn.cleanUp();
    }

    public void destroyResource ( AgPooledResource resource )
    throws ResourceAdapterException 
    {
        if ( null == resource ) {
            throw new IllegalArgumentException();
        }

        /*
         * Extract wrapped AgPooledConnection from AgTxResource and close the
         * connection
         */
        AgPooledConnection conn = (AgPooledConnection) resource.getResource();
        try {
            // Closes the physical connection. An SQLException is wrapped directly, and other
            // exceptions use message 21.
            conn.close( );
        }
        catch ( SQLException e ) {
            throw new ResourceAdapterException( e );
        }
        catch( Exception e ){
            throw new ResourceAdapterException( 
                    DbPoolRsrc.getIC().buildMessage( 21, e.getMessage(), null ), e);
        }

    }

    public void validateResource ( AgPooledResource resource )
    throws InvalidResourceException 
    {
        if ( null == resource ) {
            throw new IllegalArgumentException();
        }

        boolean isValid = true;
        AgConnection con = null;
        AgPooledConnection pooledConn = null;
        AgConnectionValidationListener validationListener = null;

        try {
            /*
             * Extract wrapped AgPooledConnection from AgTxResource and test
             * the connection for validity
             */
            pooledConn = (AgPooledConnection) resource.getResource();

            // The listener is registered before the logical connection is opened, so a connection
            // error event raised during the ping is recorded and can be checked in the catch
            // block.
            validationListener = new AgConnectionValidationListener();

            pooledConn.addConnectionEventListener (validationListener);

            con = (AgConnection) pooledConn.getConnection();

            if ( null == con ) {
                throw new InvalidResourceException(
                        DbPoolRsrc.getString( 23 ) );
            }
            // The ping statement comes from the platform metadata's INFORMATION child under
            // PingDatabaseSyntax, with "insert pingConnection" used when that key is absent or no
            // metadata exists.
            String pingSQLSyntax = null;
            AgiDBPlatform dbms_platform = con.getDBMSPlatform();
            AgMetaData dbms = dbms_platform.getMeta();
            if(null != dbms ) {
                AgMetaData informationChild = dbms.findChild( "INFORMATION",
                                                             null,
                                                             null);
                pingSQLSyntax = informationChild.getStringValue(
                                                "PingDatabaseSyntax",
                                                "insert pingConnection" );
            }
            else {
                pingSQLSyntax = "insert pingConnection";
            }
            // The update count is ignored. Only whether the statement throws matters.
            con.executeUpdate(pingSQLSyntax);
        }
        catch ( SQLException x ) {
            // An SQLException alone does not invalidate the resource. The resource is rejected
            // only when the listener saw a connection error, or when no logical connection could
            // be opened (message 23). A failing ping on a healthy connection therefore still
            // passes.
            InvalidResourceException e = null;
            if (null != con) {
                isValid = validationListener.isValid();

                if (!isValid) {
                    e = new InvalidResourceException(validationListener.
                            getSQLException());
                }
            } else {
                e = new InvalidResourceException(DbPoolRsrc.getString(
                        23));
            }
            if (null != e) {
                throw e;
            }
        }
        catch (Throwable t2) {
            // treat as validation success
        }
        finally {
            // The logical handle is always closed with close errors ignored, and the listener is
            // removed so listeners do not pile up on a connection that is validated repeatedly.
            if (null != con) {
                try {
                    con.close();
                }
                catch( SQLException e ){ }
                con = null;
            }
            pooledConn.removeConnectionEventListener (validationListener);
        }
    }

    public AgPooledResource matchResource (
                                    AgiResourceDescriptor descriptor,
                                    Set resources )
    throws ResourceAdapterException 
    {
        throw new ResourceAdapterException( "Not implemented" );
    }

    /**
     * An SQLException is wrapped as the cause. Any other Throwable gets a message built from
     * catalog entry 17. getLogWriter, setLoginTimeout and getLoginTimeout follow the same pattern
     * with entries 18, 19 and 20.
     */
    public void setLogWriter ( PrintWriter out )
    throws ResourceAdapterException 
    {
        try {
            m_connSource.setLogWriter( out );
        }
        catch( SQLException e ){
            throw new ResourceAdapterException( e );
        }
        catch( Throwable e ){
            throw new ResourceAdapterException( 
                    DbPoolRsrc.getIC().buildMessage( 17, e.getMessage(), null ), e);
        }
    }

    public PrintWriter getLogWriter ()
    throws ResourceAdapterException 
    {
        try {
            return m_connSource.getLogWriter();
        }
        catch( SQLException e ){
            throw new ResourceAdapterException( e );
        }
        catch( Throwable e ){
            throw new ResourceAdapterException( 
                    DbPoolRsrc.getIC().buildMessage( 18, e.getMessage(), null ), e);
        }
    }

    public void setLoginTimeout ( int timeout )
    throws ResourceAdapterException 
    {
        try {
            m_connSource.setLoginTimeout( timeout );
        }
        catch( SQLException e ){
            throw new ResourceAdapterException( e );
        }
        catch( Throwable e ){
            throw new ResourceAdapterException( 
                    DbPoolRsrc.getIC().buildMessage( 19, e.getMessage(), null ), e);
        }
    }

    public int getLoginTimeout ()
    throws ResourceAdapterException 
    {
        try {
            return m_connSource.getLoginTimeout();
        }
        catch( SQLException e ){
            throw new ResourceAdapterException( e );
        }
        catch( Throwable e ){
            throw new ResourceAdapterException( 
                    DbPoolRsrc.getIC().buildMessage( 20, e.getMessage(), null ), e);
        }
    }
}
