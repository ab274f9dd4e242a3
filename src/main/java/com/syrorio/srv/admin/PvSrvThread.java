package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgParse;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.adminapi.AgiAdmThread;
import com.syrorio.srv.api.SrvAdmResources;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
* Implementation of AgiAdmThread
* Implements the accessors defined by the AgiAdmThread interface and provides
* informational utilities. Data is held internally and requests are satisfied
* from it.
* 
*/

public class PvSrvThread implements AgiAdmThread
{
	/**
	 * Initialize object from metadata properties.
     *
	* 
	 * @param   meta 							Metadata 
	 * @exception java.text.ParseException  	for metadata 
	 *
	 */
	void
				initFromMetaData ( AgMetaData meta ) throws ParseException
	{
		// A missing Name or State property leaves the field null. StartDate is optional.
		m_name = (String) meta.getProperty("Name");
		m_state = (String) meta.getProperty("State");
		String str = (String) meta.getProperty("StartDate");
		if (str != null)
		{
			// The pattern matches the text of Date.toString() and is parsed with Locale.US, so day
			// and month names must be English.
			m_startDate = (Date) AgParse.parse (
				84, str, "EEE MMM dd HH:mm:ss zzz yyyy",
				-1, -1, Locale.US, null);
		}
		m_busyTime = AgConvert.toPrimitiveLong (meta.getProperty("BusyTime"));
		
		//
		// Load only the first child, if it is a session.
		//
		
		AgMetaData child = meta.getFirstChild();
		
		// Only the first child is looked at. A session in any later child is ignored.
		if  ( (child != null) && ("Session".equals(child.getType())) )
		{
			m_assocSession = new PvSrvSession();
			m_assocSession.initFromMetaData(child);
		}
	}

    /**
	 * Return the name of the thread.
	 * 
	 * @return	String			thread name
	 *     
	 */
	 
	public String				getName ( )
	{
		return (m_name);
	}

    /**
	 * Return the state of the thread 
	 * 
	 * @return	String			thread state
	 *     
	 */
	 
	public String				getState ( )
	{
		return (m_state);
	}

    /**
	 * returns date-time when the thread was started. 
 	 * 
 	 *  @return	Date			start date and time
	 */
	 
	public Date				getStartDate ( )
	{
		return (m_startDate);
	}

    /**
    * Return thread busy time
           * 
           *  @return long		busy time
           *
           */
	 
	public long				getBusyTime ( )
	{
		return (m_busyTime);
	}
	
    /**
    * Set name of the thread
    * 
    *  @param name         name
    *
    */
    
	public void				setName ( String name )
	{
	        m_name = name;
	}

    /**
    * Set thread state
    * 
    *  @param state        stete
    *
    */
    
	public void				setState ( String state )
	{
	        m_state = state;
	}

    /**
    * Set start date 
    * 
    *  @param  startdate start date
    *
    */
    
	public void				setStartDate ( Date startdate )
	{
	    m_startDate = startdate;
	}

    /**
    * Set busy time
    * 
    *  @param  busytime    bussy time
    *
    */
    
	public void				setBusyTime ( long busytime )
	{
	    m_busyTime = busytime;
	}

    /**
	* Returns true if there is an associated session. 
    *
	* @return boolean		true if session is present false otherwise
	*/
	 
	public boolean				hasAssociatedSession ( )
	{
		return (m_assocSession != null);
	}
	
	 /**
	 * If there is associated session then retruns the AgiAdmSession associated 
     * with the thread. If there is no associated session returns null.
	 * 
	 *  @return	AgiAdmSession	associated session.
	 */
	 
	public AgiAdmSession		getAssociatedSession ( )
	{
		return (m_assocSession);
	}
	
	/**
	 * Set AgiAdmSession as current owner.
	 * 
	 *  @param sess sessios to set as owner. Null if there is no associated session 
	 */
	 
	public void				setAssociatedSession ( AgiAdmSession sess )
	{
		// Accepts only a PvSrvSession or null. Any other AgiAdmSession implementation throws
		// ClassCastException.
		m_assocSession = (PvSrvSession) sess;
	}

   /**
    * Hash code derived from the unique name.
    * 
    *  @return    hash code of the unique name
    */
    
    public int				hashCode ( )
    {
        // Hash and equality both come from the unique name, which includes state, busy time and
        // session. Changing any of them through a setter changes the hash, so do not mutate an
        // instance while it sits in a hashed collection.
        return (getUniqueName().hashCode());
    }
    
	/**
	 * Overriden from Object
	 * Implementation of interface comparison method for this particular class
	 * Two PvSrvThread are considered equal if they have same named, state, 
	 * start date, busy time and session.
     *  
	 * 	 
	 * @param   obj 		an Object, should be PvSrvThread
	 * @return	boolean		true for success otherwise false
	 *  
	 * @see	PvSrvThread#hashCode
	 */
	public boolean 
				equals ( Object obj )
	{
		boolean eq = false;

		if (obj != null && obj instanceof PvSrvThread)
		{
			PvSrvThread info = (PvSrvThread) obj;
			
			// Because the unique name holds every field, this compares name, state, start date,
			// busy time and session text all at once.
			if (getUniqueName().equals(info.getUniqueName()))
			eq = true;
		}
		
		return (eq);
	}

    /**
	 * Overriden from Object
	 * Returns String representation of the object using this class name, 
	 * its hash code and its values.  
	 * 
	 * @return	String		identifying object 
     * 
	 * @see	PvSrvThread#hashCode
	 */
     
    public String 
	  			toString ( )
    {
        String str = getClass().getName() + "@" + 
        		Integer.toHexString(hashCode()) + ": ";

        String summary [] = new String [5];
       	summary [0] = m_name;
       	summary [1] = m_state;
       	// An unset start date is shown as an empty string.
       	// getUniqueName, hashCode and equals also accept an unset start date.
       	summary [2] = (m_startDate != null) ? m_startDate.toString() : "";
       	summary [3] = (new Long(m_busyTime)).toString();
       	summary [4] = (m_assocSession != null) ?
       		m_assocSession.toString() : "";
 
        str += (SrvAdmResources.getIC()).
					buildMessage ( 151, summary );
        
        return (str); 
    }
	
    /**
	 * Returns unique string representation of the object using this class name, 
	 * all its values.  
	 * 
     *  @return	String		unique identifying object 
	 */

	public String 
				getUniqueName ( )
	{
        String un = getClass().getName() + ": ";        

        un += m_name + ":" + m_state + ":" + String.valueOf(m_startDate) + ":";
        un += (new Long(m_busyTime)).toString() + ":";
        // An absent session adds an empty string, so the name still ends with the colon separator.
        un += (m_assocSession != null) ?
        	m_assocSession.toString() : ""; 
       	
		return (un);		
	}
	
	private String					m_name;
	private String					m_state;
	private Date					m_startDate;
	private long					m_busyTime;
	private PvSrvSession			m_assocSession;
}
