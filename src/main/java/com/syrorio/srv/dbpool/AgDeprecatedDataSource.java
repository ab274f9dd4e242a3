/*
 * Maps the older sub-pool style of configuration onto AgDataSource. The constructor records a
 * minimum connection count, a maximum for the default descriptor and sub-pool limits, then pushes
 * them into the inherited pool manager for the default descriptor.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.srv.dbutil.dbEnv;

import java.sql.SQLException;
import java.util.HashMap;

public class AgDeprecatedDataSource extends AgDataSource
{

    private int                     m_minCon;
    private int                     m_maxCon;
    private int                     m_maxSubpoolsCount;
    private int                     m_maxSubpoolSize;

    public AgDeprecatedDataSource ( dbEnv env,
                                    int minCon,
                                    int maxCon,
                                    int maxSubpoolsCount,
                                    int maxSubpoolSize)
    throws SQLException 
    {
        super( env, 0, false );
        m_minCon = minCon;
        m_maxCon = maxCon;
        // Negative sub-pool limits are raised to 0, so a count of -2 behaves like 0.
        if (maxSubpoolsCount < 0) {
            maxSubpoolsCount = 0;
        }
        if (maxSubpoolSize < 0) {
            maxSubpoolSize = 0;
        }
        m_maxSubpoolsCount = maxSubpoolsCount;
        m_maxSubpoolSize = maxSubpoolSize;
        // Runs only after all four fields are set, because configurePoolManager reads them.
        configurePoolManager();
    }

    protected void configurePoolManager ()
    {

        /*
         * set up sub-pool limits and minimal number of connections to open
         */
        m_poolMgr.setMaxSubpoolSize( m_maxSubpoolSize );
        HashMap defaultSize = new HashMap(1);
        defaultSize.put( m_defaultDescriptor,
                         new Integer ( m_maxCon ) );

        m_poolMgr.setMaxSubpoolSizes( defaultSize );
        // The default sub-pool is counted on top of the additional ones, so a maxSubpoolsCount of
        // 3 allows 4 sub-pools.
        m_poolMgr.setMaxSubpoolsNumber( m_maxSubpoolsCount + 1 );
        m_poolMgr.setMinPoolSize( m_minCon,
                                  m_defaultDescriptor,
                                  m_resourceAdapter );

    }
}
