/*
 * Manages floating JDBC connection pools as a single instance built on
 * AgRMConnectionFactoryManager. getJDBCPoolSystemManager lazily creates that instance around the
 * shared data source factory. startFactory builds and creates a pool by name through
 * AgoJDBCConnectionPool, and startAllFactories does this for every name listed under the floating
 * pool marker. The notify methods keep the registered factories in step with pools being added,
 * removed or updated, and they print failures instead of propagating them.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.admin.AgoConnectionPool;
import com.syrorio.srv.admin.AgoJDBCConnectionPool;
import com.syrorio.srv.rm.AgRMConnectionFactoriesStatistics;
import com.syrorio.srv.rm.AgRMConnectionFactoryManager;
import com.syrorio.srv.rm.AgiRMCFFactory;
import com.syrorio.srv.rm.FactoryManagerException;

import java.util.Enumeration;
import java.util.Hashtable;

public class AgJDBCPoolSystemManager extends AgRMConnectionFactoryManager
{
    /**
     * Volatile so that the unlocked null check in getJDBCPoolSystemManager sees the instance only
     * after it is fully constructed.
     */
    private static volatile AgJDBCPoolSystemManager m_manager;
    
    private AgJDBCPoolSystemManager ( AgiRMCFFactory cff )
    {
        super( cff );
    }

    public static AgJDBCPoolSystemManager getJDBCPoolSystemManager() {

        if( null == m_manager ) {
            Class c;

            // The lock is this class's Class object, resolved by name once and cached in
            // managerClass.
            if (managerClass == null) {
                c = classForName("com.syrorio.srv.dbpool.AgJDBCPoolSystemManager");
                managerClass = c;
            } else {
                c = managerClass;
            }

            synchronized( c ) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating a manager.
                if( null == m_manager ) {
                    AgiRMCFFactory cff = AgoDataSourceFactory.getDataSourceFactory();
                    m_manager = new AgJDBCPoolSystemManager( cff );
                }
            }
        }
        
        return m_manager;
    }

    /**
     * Any failure while creating the pool is wrapped with catalog message 45, together with the
     * pool name and the original message.
     */
    public void startFactory( String name )
    throws FactoryManagerException 
    {
        try {
            AgoJDBCConnectionPool pool = new AgoJDBCConnectionPool(
                    name, "FloatingConnectionPool", null );
            pool.createPool();
        }
        catch( Exception e ){
            throw new FactoryManagerException(
                e, DbPoolRsrc.getIC(),
                45,
                name, 
                e.getMessage() );
        }
    }

    public void startAllFactories()
    throws FactoryManagerException
    {
         Enumeration names = null;
        try {
            names = AgoConnectionPool.getPoolNames( "**FLOATING_CP**" );
        }
        catch( Exception e ){
            throw new FactoryManagerException(
                e, DbPoolRsrc.getIC(),
                55,
                e.getMessage(),
                null );
        }

        // A pool that throws is skipped so the remaining names still start. Only a failure to list
        // the names aborts the whole call, with message 55.
        if( null != names ){
            while( names.hasMoreElements() ){
                try {
                    startFactory( (String)names.nextElement() );
                }
                catch( Exception e ){
                    // a pool that fails to start is skipped
                }
            }
        }
    }

    /**
     * Synchronized so concurrent first requests build only one statistics object.
     */
    public synchronized AgiStatistics getStatistics()
    {
        if( null == m_stats ){
            // created lazily on first request
            m_stats = new AgRMConnectionFactoriesStatistics( 
                    "JDBC connection pools statistics",
                    "Statistics for JDBC connection pool subsystem",
                    this );
        }
        return m_stats;
    }

    public void notifyConnectionPoolAdded (String name)
    {
        // Starts a pool only when no factory is registered under that name, so a repeated add
        // notification does not create a second one.
        if(null == lookupFactory( name ) ){
            try {
                startFactory( name );
            }
            catch( Exception e ){
                e.printStackTrace();
            }
        }
    }

    public void notifyConnectionPoolRemoved( String name )
    {
        try {
            if( null != lookupFactory( name ) ){
                removeFactory( name );
            }
        }
        catch( Exception e ){
            e.printStackTrace();
        }
    }

    public void notifyConnectionPoolUpdated( String name )
    {
        // Re-reads the pool's unfiltered properties and passes them to the shared data source
        // factory's update. No factory is stopped or restarted here.
        AgoConnectionPool pool = new AgoJDBCConnectionPool(
                            name,
                            "FloatingConnectionPool",
                            null );
        try {
            Hashtable props = pool.getUnfilteredProperties();
            AgiRMCFFactory cff = AgoDataSourceFactory.getDataSourceFactory();
            cff.update( name, props );
        }
        catch( Exception e ){
            e.printStackTrace();
        }
    }

    static Class managerClass;
    
    static Class classForName (String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
