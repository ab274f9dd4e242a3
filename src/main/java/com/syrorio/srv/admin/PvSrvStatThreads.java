package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoThreadsStats;
import com.syrorio.srv.http.httpd;

import java.util.Enumeration;

/**
 * Stat container whose children are the stat elements of AmbryThreads alive at the time of the
 * call.
 */
class PvSrvStatThreads extends PvSrvStatContainer implements AgiAdmStatContainer
{
    	//
	// Ctor
	//

	public
	PvSrvStatThreads ( String name, String type, String path, 
			AgiServer server )
	{
		super (name, type, path, server);
	}

	//
	// Protected
	//
	
    /**
     * Default ctor
     */
	protected
	PvSrvStatThreads ( )
	{
		super ();
	}

    /**
     * Method returns statistics container's child, the stat element of the
     * AmbryThread with the given name, or null if there is none.
     * @param   type		        type of the child
     * @param   childname		    name of the child
     * @exception  AgoUnrecoverableSystemException  
	 * @exception  AgoSecurityException  
	 * @return AgiAdmStatElement    returns AgiAdmStatElement 
     */
	
    public AgiAdmStatElement 
				getChild ( String type, String childname ) throws
					AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Takes a snapshot of the live threads. Threads started after the count are not seen, and
		// unfilled slots are null.
		int tcount = Thread.activeCount ();
		Thread [] tarray = new Thread [tcount];
		Thread.enumerate ( tarray );

		PvSrvStatThread child = null;
		String path = null;
		
		// Returns null when no live AmbryThread has this name. If several share the name, the
		// first one enumerated wins.
		for (int i=0; i<tcount; ++i)
		{
			Thread  thr = tarray[i];

			if (thr == null)
				continue;

			if (!(thr instanceof AmbryThread))
				continue;

			if (!(thr.getName().equals(childname)))
				continue;

			path = getChildPath(getPath(), thr.getName());
			// Expects the server to hold a PvSrvStatThread at this path. Any other element type
			// throws ClassCastException.
			child = (PvSrvStatThread) m_server.getStatElement(path);
			break;
		}

		return (child);
	}

	/**
     * Rebuilds the vector of children from the currently active
     * AmbryThreads and returns it in enumeration form.
     * The flags argument is ignored.
     * 
     * @return Enumeration of children
     * @see PvSrvStatContainer 
	 *
     * @exception  AgoUnrecoverableSystemException  
	 * @exception  AgoSecurityException  
     */
	
	public Enumeration 
				getChildren ( int flags ) throws
					AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Cleared first so the result lists only threads alive now, not those from earlier calls.
		m_children.clear();
		
		int tcount = Thread.activeCount ();
		Thread [] tarray = new Thread [tcount];
		Thread.enumerate ( tarray );

		PvSrvStatThread child = null;
		String path = null;
		
		for (int i=0; i<tcount; ++i)
		{
			Thread  thr = tarray[i];

			if (thr == null)
				continue;

			if (!(thr instanceof AmbryThread))
				continue;

			path = getChildPath(getPath(), thr.getName());
			// Whatever the server returns for the path, null included, is added as is.
			child = (PvSrvStatThread) m_server.getStatElement(path);
			
			m_children.addElement(child);
		}

		return (m_children.elements());
	}

	/**
     * Implementation of interface comparison method for this particular class
     * StatThreads are considered equal if they have same unique name.
     *  
     * @param   obj 		an Object, should be PvSrvStatThreads
     * @return	boolean		true for success otherwise false
     */
    
	public boolean 
				equals ( Object obj )
	{
		boolean eq = false;

		if (obj != null && obj instanceof PvSrvStatThreads)
		{
			PvSrvStatThreads info = (PvSrvStatThreads) obj;
			
			if (getUniqueName().equals(info.getUniqueName()))
			eq = true;
		}
		
		return (eq);
	}

	/**
     * String representation
     *  
     * @return	String		identifying object
     */
     
    public String 
    			toString ( )
    {
        String str = getClass().getName() + "@" + 
        	Integer.toHexString(hashCode()) + ": ";

        String summary [] = new String [3];
       	summary [0] = m_name;
        summary [1] = m_IC.getString ( 144 );
       	summary [2] = m_path;
 
        str += m_IC.buildMessage ( 130, summary );
        
        return (str); 
    }
	
    //
    // Protected
    //
	
	/**
     * Method set stat descriptor for this class.
     * 
     * @exception  AgoUnrecoverableSystemException  
	 * @exception  AgoSecurityException  
     */
	
	protected synchronized void
	 			setStatDescriptor ( ) throws
					AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Set at most once. Later calls keep the first descriptor.
		if (null != m_statDescriptor)
		return;
		
		m_statDescriptor = AgoThreadsStats.getDescriptor();
		setStatInfos();
	}
    
    
    /**
     * Method set getStatistics object of established object type for this class.
     * You should assign your getStatistics object to m_statistics  within this method.
     * 
     * @exception  AgoUnrecoverableSystemException  
	 * @exception  AgoSecurityException  
     */
    
    protected synchronized void
    			setStatistics ( ) throws
					AgoUnrecoverableSystemException, AgoSecurityException
    {
    	// The statistics are the HTTP server's client pool statistics. They are fetched once and
    	// then reused.
    	if (null != m_statistics)
			return;

		httpd server = m_server.getHttpServer();
		
		m_statistics = server.getClientPoolStatistics();
    }
}
