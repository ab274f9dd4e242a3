package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoThreadStats;

/**
 * Stat element for a single thread. Its statistics come from the live thread whose name matches
 * this element's name.
 */
class PvSrvStatThread extends PvSrvStatElement implements AgiAdmStatElement
{
    //
    // Ctor
    //

    public
    			PvSrvStatThread ( String name, String type, String path,
			AgiServer server )
    {
    	super (name, type, path, server);
    }


    //
    // Public
    //

    
    /**
     * Implementation of interface for the PvSrvStatThread class
     * Two PvSrvStatThread are considered equal if they have same unique name.
     *  
     * @param   obj 		an Object, should be PvSrvStatThread
     * @return	boolean		true for success otherwise false
     */

    public boolean 
    			equals ( Object obj )
    {
        boolean eq = false;
    	
        if (obj != null && obj instanceof PvSrvStatThread)
        {
            PvSrvStatThread info = (PvSrvStatThread)obj;

            // Equality rests only on the unique name, so two elements with the same unique name
            // are equal whatever else differs.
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
        summary [1] = m_IC.getString ( 149 );
       	summary [2] = m_path;
 
        str += m_IC.buildMessage ( 130, summary );
        
        return (str); 
    }

    
    //
    //
    // Protected
    //
    //

    //
    // Ctor
    //
    
    protected
    			PvSrvStatThread ( )
    {
    	super ();
    }

    /**
     * Method set stat descriptor for this class.
     * 
     * @exception  	AgoUnrecoverableSystemException 
	 * @exception  	AgoSecurityException 
     */
    protected synchronized void
    			setStatDescriptor ( ) throws
					AgoUnrecoverableSystemException, AgoSecurityException
    {
		// Set at most once. Later calls keep the first descriptor and do not run setStatInfos
		// again.
		if (null != m_statDescriptor)
		return;
		
		m_statDescriptor = AgoThreadStats.getDescriptor();
		setStatInfos();
    }
        
   
   /**
    * Method set getStatistics object of established object type for this class
    * You should assign your getStatistics object to m_statistics  within this
    * method.
    * 
    * @exception  AgoUnrecoverableSystemException  
	* @exception  AgoSecurityException  
    */
    protected synchronized void
    			setStatistics ( ) throws
					AgoUnrecoverableSystemException, AgoSecurityException
    {
		if (null != m_statistics)
		return;

		AmbryThread athread = null;
		
		// The array is sized from an estimate. Threads started after this count are left out, and
		// slots left unfilled stay null.
		int tcount = Thread.activeCount ();
		Thread [] tarray = new Thread [tcount];
		Thread.enumerate ( tarray );
		
		Thread thr = null;

		for (int i=0; i<tcount; ++i)
		{
			thr = tarray[i];

			// enumerate may fill fewer slots than activeCount reported
			if (thr == null || !(thr.getName().equals(getName())))
				continue;

			// The first thread with a matching name ends the search. If it is not an AmbryThread,
			// m_statistics stays null and a later call searches again.
			if (thr instanceof AmbryThread)
				athread = (AmbryThread) thr;

			break;
		}
		
		if (null != athread)
			m_statistics = athread.getAgiStatistics();
    }
}
