package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoObjectStats;
import com.syrorio.srv.busobj.ObjectHolder;

import java.util.Enumeration;
import java.util.Hashtable;

/**
  * A representation of an object that has statistics.
  * This class is used for the following PvSrvStatElement types:
  *
  * Object
  */
class PvSrvStatObject extends PvSrvStatElement implements AgiAdmStatElement   {

        //
        // Hashtable of AgiStatistics 
        //
        private Hashtable m_hashStats = new Hashtable();


	  /**
	  * The constructor for the PvSrvStatObject object
	  */
	public PvSrvStatObject(String name, String type, String path, AgiServer server) {
                super(name, type, path, server);
		// The owning database name is the segment three levels up from the end of the path. For
		// example, "/a/b/c/d" gives "b".
		m_ownerDBName = PvSrvStatElement.getParentFromPath(path,3);
	}

	  /**
	  * The constructor for the PvSrvStatObject object
	  */
	protected PvSrvStatObject() {
                super();
	}

	  /**
	  * Returns an array of values that corresponds to the values
          * of this statistic's elements.
	  *
	  * @return                 long[]  An array of the values of all known statistics
	  *
          * @exception AgoUnrecoverableSystemException If some unexpcted error occurs.
          *
          * @exception AgoSecurityException If the caller doesn't have the right to
	  *            acquire the statistics information.
	  */
	public long[] getValues()
	throws AgoUnrecoverableSystemException, AgoSecurityException {
		long array[] = null;

		//
		// Update the statistic's value in case they went away
		//
		try {
			if (! isAlive() ) {
				return null;
			}
		}  catch ( Exception e ) {

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   96);
		}


		try {

                        if (m_hashStats.size() == 1) {
			    Enumeration   e = m_hashStats.elements();
			    AgiStatistics stats= (AgiStatistics)e.nextElement();
                            array = stats.getArrayofValues();
                        }

                        // Each slot is the sum of that statistic across every entry in
                        // m_hashStats. For example, entries holding 3 and 4 at index 0 give 7. The
                        // length comes from the shared AgoObjectStats descriptor, so each entry
                        // must supply at least that many values.
                        int count = (AgoObjectStats.getDescriptor()).getStatisticsCount();
                        array = new long[count];

                        for (int i=0; i<count; i++) {
                            array[i] = 0;
			    Enumeration   e = m_hashStats.elements();

			    while (e.hasMoreElements()) {
			     	AgiStatistics stats= (AgiStatistics)e.nextElement();
                                array[i] += stats.getValue(i);
			    }

			} // EndFor

		} catch( Exception e ){

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   97);
		}
	
		return ( array ); 
	}

	  /**
	  * Returns a value that corresponds to a specific Statistic.
	  *
	  * @param index   the index of the desired value.
	  *
	  * @return                 long  value of specified statistic
	  *
          * @exception AgoUnrecoverableSystemException If some unexpcted error occurs.
          *
          * @exception AgoSecurityException If the caller doesn't have the right to
	  *            acquire the statistics information.
	  */
	public long getValue(int index) 
	throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		
		// The sum starts at zero. An index past an entry's range throws, and the exception is
		// wrapped as 97.
		long value = 0;

		//
		// Update the statistic's value in case they went away
		//
		try {

			if (! isAlive() )
				return -99999999;

		}  catch ( Exception e ) {

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   96);
		}

		try {

			    Enumeration   e = m_hashStats.elements();

			    while (e.hasMoreElements()) {
			     	AgiStatistics stats= (AgiStatistics)e.nextElement();
                                value += stats.getValue(index);
			    }

		} catch( Exception e ){
			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   97);
		}
	
		return value; 

	}


	  /**
          * Used to determine if 'this' is still alive
	  *
	  * All statistics structures must be live.
          */
        public boolean isAlive()
	{
		boolean alive = false;

		//
		// Update the statistic's value in case they went away
		//
		try {
			setStatistics();
		}  catch ( Exception e ) {
			return false;
		}

		// An empty table means the lookup found nothing, so the object counts as dead.
		if (m_hashStats.size() == 0) return false;

		Enumeration   e = m_hashStats.elements();
		while (e.hasMoreElements()) {
		    AgiStatistics sta = (AgiStatistics)e.nextElement();
		    // One dead owner is enough to mark the whole element dead.
		    if (!sta.isOwnerObjectAlive()) return false;
		}

		return true;
        }

         /**
         * To set the path
         */
	public void setPath(String path)
	{
		super.setPath(path);
		// The database name is recomputed whenever the path changes, so statistics looked up later
		// use the new owner.
		m_ownerDBName = PvSrvStatElement.getParentFromPath(path,3);
		m_hashStats.clear();

	}

	  /**
          * Used to determine if 2 PvSrvStatObject objects reference
	  * the same thing.
          * @return boolean - true if they are rererencing the same object
          */
	public boolean equals( Object obj ){
  
		boolean eq = false;

		// This matches only PvSrvStatObject instances. Because the unique name carries the class
		// name, it stays consistent with the inherited hashCode.
		if ( (obj != null) && ( obj instanceof PvSrvStatObject) ) {
                        PvSrvStatObject info = (PvSrvStatObject) obj;

			if ( this.getUniqueName().equals(info.getUniqueName() ) )
				eq = true;
                }
		
		return(eq);
	}
	
	  /**
          * Displays a String representation of this object,
	  * using globalization.  
	  *
          * @return String - the description of this object
	  */
	public String toString(){

	        String str =  this.getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
		String summary[] = new String[3];

		summary[0] = m_name;
		summary[1] = m_IC.getString(147);
		summary[2] = m_path;

		str = str + m_IC.buildMessage(130, summary);
		return(str);
	}

	  /**
	  * Sets the AgiStatisticsDescriptor object in this object
	  */
	protected synchronized void setStatDescriptor() 
	throws AgoUnrecoverableSystemException, AgoSecurityException 
	{ 
		// Callers test m_statDescriptor without the lock, so this check is repeated under it. That
		// way two threads cannot both build the infos.
		if ( null != m_statDescriptor )
			return;

		//
		// Call the internal method on the statistics
		// object itself to obtain the descriptor
		//
		m_statDescriptor = AgoObjectStats.getDescriptor();
		
		//
		// Set the AgoAdmStatInfos...
		//
		setStatInfos();

	}


	  /**
	  * Sets the AgiStatistics object in this object
	  */
	protected synchronized void setStatistics() 
	throws AgoUnrecoverableSystemException, AgoSecurityException 
	{ 

		// Once the table holds any entry, it is reused as is and the lookup is not repeated. If
		// the lookup adds nothing, the next call tries again.
		if (m_hashStats.size() > 0) {
			return;
		}

                // The lookup fills m_hashStats in place, keyed on the element name and the
                // database name taken from the path.
                ObjectHolder.getObjectAgiStatistics( m_name, m_ownerDBName, m_hashStats);

	}
}
