/*
 * Presents the local transaction of one pooled connection as a one-phase XA resource. start,
 * commit and rollback each fetch the connection's local transaction handle and call
 * startTransaction, commitTransaction or abortTransaction on it. When no handle exists they throw
 * XAException, and SQL failures are rethrown as XAException. The Xid is never consulted, so each
 * mapper follows only the single transaction of its connection. Timeouts, recovery and end are not
 * acted on.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.jts.api.OnePhaseResource;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class AgJDBCXAResourceMapper implements OnePhaseResource 
{

    private AgPooledConnection m_conn;

    public AgJDBCXAResourceMapper ( AgPooledConnection conn )
    {
        if( null == conn ){
            throw new IllegalArgumentException();
        }
        m_conn = conn;
    }

    protected AgPooledConnection getConnection ()
    {
        return m_conn;
    }

    public void commit ( Xid xid, boolean onePhase )
    throws XAException 
    {
        try {
            // onePhase is not checked. Commit always commits the local transaction.
            AgConnection connHandle = m_conn.getLocalTransactionHandle();

            if( null == connHandle ){
                throw new XAException(
                        "Incorrect transaction demarcation" );
            }
            else {
                connHandle.commitTransaction();
            }
        }
        catch ( SQLException e ) {
            throw new XAException(
                    "Failed to commit transaction, reason: "
                    + e.getMessage() );
        }
    }

    /**
     * Does nothing, so the local transaction stays open until commit or rollback.
     */
    public void end ( Xid xid, int flags )
    throws XAException 
    {
    }

    public void forget ( Xid xid )
    throws XAException 
    {
        // Forgetting is handled as a rollback of the local transaction.
        rollback( xid );
    }

    public int getTransactionTimeout ()
    throws XAException 
    {
        // A return of 0 here, together with false from setTransactionTimeout, tells the
        // transaction manager that no timeout is set or supported.
        return 0;
    }

    public boolean isSameRM ( XAResource other )
    throws XAException 
    {

        if( null == other ){
            return false;
        }

        if( this == other ){
            return true;
        }

        // Two mappers count as the same resource manager only when they wrap equal pooled
        // connections.
        if( other instanceof AgJDBCXAResourceMapper ){
            AgJDBCXAResourceMapper otherObj = (AgJDBCXAResourceMapper)other;
            if( otherObj.getConnection().equals( m_conn ) ){
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    public Xid[] recover ( int flag )
    throws XAException 
    {
        /*
         * Because this is a simple (non XA) connection, we will never
         * have a record for it. return an empty array.
         */
        return new Xid[0];
    }

    public void rollback ( Xid xid )
    throws XAException 
    {
        try {
            AgConnection connHandle = m_conn.getLocalTransactionHandle();

            if( null == connHandle ){
                throw new XAException(
                        "Incorrect transaction demarcation" );
            }
            else {
                connHandle.abortTransaction();
            }
        }
        catch ( SQLException e ) {
            throw new XAException(
                    "Failed to commit transaction, reason: "
                    + e.getMessage() );
        }
    }

    public boolean setTransactionTimeout ( int seconds )
    throws XAException 
    {
        return false;
    }

    public void start ( Xid xid, int flags )
    throws XAException 
    {
        try {
            /*
             * Get the local transaction handle of the connection and start
             * a transaction on it.
             */
            AgConnection connHandle = m_conn.getLocalTransactionHandle();

            if( null == connHandle ){
                throw new XAException(
                        "Incorrect transaction demarcation" );
            }
            else {
                connHandle.startTransaction();
            }
        }
        catch ( SQLException e ) {
            throw new XAException(
                    "Transaction start failed, reason: "
                    + e.getMessage() );
        }
    }

    public int prepare ( Xid xid )
    throws XAException 
    {
        // Returns 0, the value of XAResource.XA_OK, so the mapper always votes to commit even
        // though nothing is prepared.
        return 0;
    }
}
