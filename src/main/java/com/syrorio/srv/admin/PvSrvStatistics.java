package com.syrorio.srv.admin;

import com.syrorio.rts.adminapi.AgiAdmStatistics;
import com.syrorio.srv.ambry.AmbryGCCount;
import com.syrorio.srv.http.httpd;

import java.net.URL;

/**
 * Exposes the HTTP server's statistics, plus JVM memory figures and a GC count, through
 * AgiAdmStatistics.
 */
public class PvSrvStatistics implements AgiAdmStatistics
{
	/**
	 * Package-private constructor
     *
	 * @param   server				http server supplying the statistics
	 */

	 PvSrvStatistics ( httpd server )
	 {
	 	super ();
	 	
	 	// Must not be null: every getter that reads server statistics dereferences it.
	 	m_server = server;
     }
    
    /**
     * Return getStatistics 
     *
     * @return	int				the current value of the specified statistic
     */

    public int           getServerLoad ( ) 
    {
    	// Each getter reads the server's statistics afresh. Values taken by separate calls may
    	// come from different moments, not from one snapshot.
    	return (m_server.getStatistics().getServerLoad());
    }

    /**
     * Return getStatistics 
     *
     * @return	int				the current value of the specified statistic
     */

    public int           getFreeThreadCount ( )
    {
    	return (m_server.getStatistics().getFreeThreadCount());
    }

    /**
     * Return getStatistics 
     *
     * @return	int				the current value of the specified statistic
     */

    public int           getIdleThreadCount ( )
    {
    	return (m_server.getStatistics().getIdleThreadCount());
    }

    /**
     * Return getStatistics 
     *
     * @return	int				the current value of the specified statistic
     */

    public int           getTotalThreadCount ( )
    {
    	return (m_server.getStatistics().getTotalThreadCount());
    }

    /**
     * Return getStatistics 
     *
     * @return	long			the current value of the specified statistic
     */

    public long          getHitCount ( )
    {
    	return (m_server.getStatistics().getHitCount());
    }

    /**
     * Return getStatistics 
     *
     * @return	long			the current value of the specified statistic
     */

    public long          getMeanRequestTime ( )
    {
    	return (m_server.getStatistics().getMeanRequestTime());
    }

    /**
     * Return getStatistics 
     *
     * @return	long			the current value of the specified statistic
     */

    public long          getMaxRequestTime ( )
    {
    	return (m_server.getStatistics().getMaxRequestTime());
    }

    /**
     * Return getStatistics 
     *
     * @return	URL				the current value of the specified statistic
     */

    public URL           getMaxRequestURL ( )
    {
    	return (m_server.getStatistics().getMaxRequestURL());
    }

    /**
     * Return getStatistics 
     *
     * @return	long			the current value of the specified statistic
     */

    public long          getMinRequestTime ( )
    {
    	return (m_server.getStatistics().getMinRequestTime());
    }

    /**
     * Return getStatistics 
     *
     * @return	URL				the current value of the specified statistic
     */

    public URL           getMinRequestURL ( )
    {
    	return (m_server.getStatistics().getMinRequestURL());
    }

    /**
     * Return getStatistics 
     *
     * @return	long			the current value of the specified statistic
     */

    public long          getEmittedBytes ( )
    {
    	return (m_server.getStatistics().getEmittedBytes());
    }

    /**
     * Return getStatistics 
     *
     * @return	long			the current value of the specified statistic
     */

    public long          getStartTime ( )
    {
    	return (m_server.getStatistics().getStartTime());
    }

    /**
     * Return getStatistics 
     *
     * @return	long			the current value of the specified statistic
     */

    public long          getFreeMemory ( )
    {
    	// Comes from the JVM, not from m_server, and is measured in bytes.
    	return (Runtime.getRuntime().freeMemory());
    }

    /**
     * Return getStatistics 
     *
     * @return	long			the current value of the specified statistic
     */

    public long          getTotalMemory ( )
    {
    	// Heap currently reserved, in bytes. Used memory is total minus free, e.g. 64 MB total
    	// with 20 MB free gives 44 MB in use.
    	return (Runtime.getRuntime().totalMemory());
    }

    /**
     * Return getStatistics 
     *
     * @return	int				the current value of the specified statistic
     */

    public int           getGcCount ( )
    {
    	// A process-wide static count, the same for every server instance.
    	return (AmbryGCCount.getGcCount());
    }

    private httpd m_server = null;
}
