/*
 * Sums, per owner database, the statistics of the object holders behind one trigger type, named by
 * m_name, and exposes them as one admin stat container. getObjectHolders maps the trigger name to
 * holders from the HTTP server, or for table triggers to one holder per table of the owner
 * webbase. setStatistics keeps each holder's AgiStatistics for the owner database in m_statsArray.
 * isAlive calls it first, so every read fills the list before summing. getValue and getValues add
 * values across the list; getChildrenNames lists holder entry names, which getChildren resolves to
 * stat elements. setPath empties the list so the next read collects again.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.api.AgoBusObjHolderStats;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.busobj.ObjectHolderEntry;
import com.syrorio.srv.http.httpd;

import java.util.Enumeration;
import java.util.Vector;

class PvSrvStatObjectHolder extends PvSrvStatContainer implements AgiAdmStatContainer
{	
	/**
	 * Statistics of each collected object holder. Once this is non-empty it is not refilled until
	 * the path changes, so holders that appear later are not picked up.
	 */
	private Vector m_statsArray = null;

	/************   Constructor  ***********/
	public PvSrvStatObjectHolder( String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);		
		// getParentFromPath with level 2 gives the owner database name; setStatistics and the
		// TableTrigger lookup both depend on it.
		m_ownerDBName = getParentFromPath( path, 2 );
		m_statsArray = new Vector();
	}   

	// Default constructor
	protected PvSrvStatObjectHolder()
	{
		m_statsArray = new Vector();
	}
	  
	/************   getChildren  ***********/
	public Enumeration   getChildren( int flags) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		PvSrvStatObject child         = null;
		String path       = null;

		// isAlive also collects statistics, so a failed collection or a dead owner object yields
		// null here rather than an exception.
		if ( false == isAlive() )
			return null;

		// The shared m_children vector is emptied first so repeated calls do not accumulate
		// duplicate children.
		m_children.clear();

		//Get the names of all children
		Enumeration children =  getChildrenNames(flags);		
		while( children.hasMoreElements())
		{
			String childName = (String)children.nextElement();
			path =  getChildPath(getPath(), childName);
			// The server decides which stat element sits at each child path; this class only
			// builds the path from its own path and the entry name.
			child = (PvSrvStatObject)m_server.getStatElement(path);
			m_children.addElement( child);
		}
		return m_children.elements();
	}

	/************   getChildrenNames  ***********/
	public Enumeration getChildrenNames( int flags) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		Vector objectHolders = null;

		if ( false == isAlive() )
			return null;

		objectHolders = new Vector();
		// Holders are looked up again on each call, so names reflect current entries even though
		// m_statsArray is not refreshed.
		getObjectHolders( m_name, objectHolders);

		Vector childNameVector = new Vector();
		Enumeration e = objectHolders.elements();
		while ( e.hasMoreElements() )
		{
			ObjectHolder holder = (ObjectHolder)e.nextElement();
			Enumeration eholder = holder.elements();
			while ( eholder.hasMoreElements() ) 
			{
				String childName = ((ObjectHolderEntry)eholder.nextElement()).getName();
				childNameVector.addElement( childName );
			}
		}
		return childNameVector.elements();
	}

	public void setPath(String path)
	{
		super.setPath( path );
		// The owner database must follow the path, because setStatistics passes it to every
		// holder.
		m_ownerDBName = getParentFromPath( path, 2 );
		// Clearing forces setStatistics to collect again on the next isAlive; the null check
		// covers a call made before the constructor has assigned the list.
		if ( null != m_statsArray )
			m_statsArray.clear();
	}

	/************   getValues  ***********/
	public long[]   getValues() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try
		{
			// Checked exceptions pass through unchanged; any other exception is wrapped as
			// unrecoverable with message 96.
			if ( false == isAlive() )
				return null;
		} 
		catch (Exception ex)
		{
			if ( ex instanceof AgoUnrecoverableSystemException )
				throw (AgoUnrecoverableSystemException)ex;
			else if ( ex instanceof AgoSecurityException )
				throw (AgoSecurityException)ex;
			else
				throw new AgoUnrecoverableSystemException( ex, m_IC, 96);
		}

		long[]  values = null;
		try
		{
			if ( m_statsArray.size() == 1 )
			{
				Enumeration e = m_statsArray.elements();			
				AgiStatistics stats = (AgiStatistics)e.nextElement();
				values = stats.getArrayofValues();
			}

			// Sum each statistic over all ObjectHolder stats objects
			int count = AgoBusObjHolderStats.getDescriptor().getStatisticsCount();
			values = new long[count];
			for ( int i=0; i < count; i++ )
			{
				values[i] = 0;
				Enumeration e = m_statsArray.elements();
				while (e.hasMoreElements())
				{
					AgiStatistics stats = (AgiStatistics)e.nextElement();
					values[i] += stats.getValue(i);				
				}
			}
	
			return values;
		} 
		catch (Exception ex)
		{
			if ( ex instanceof AgoUnrecoverableSystemException )
				throw (AgoUnrecoverableSystemException)ex;
			else if ( ex instanceof AgoSecurityException )
				throw (AgoSecurityException)ex;
			else	throw new AgoUnrecoverableSystemException( ex, m_IC, 97 );
		}
	}

	/************   getValue  ***********/
	public long   getValue( int index) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try
		{
			// A dead or unreadable owner gives the fixed value -99999999 instead of a sum.
			if ( false == isAlive() )
				return -(99999999);
		} 
		catch (Exception ex)
		{
			if ( ex instanceof AgoUnrecoverableSystemException )
				throw (AgoUnrecoverableSystemException)ex;
			else if ( ex instanceof AgoSecurityException )
				throw (AgoSecurityException)ex;
			else
				throw new AgoUnrecoverableSystemException( ex, m_IC, 96);
		}

		// The sum starts at 0, so an empty list returns 0; an exception from a holder's getValue,
		// such as a bad index, is wrapped with message 97.
		long  value = 0;
		try
		{
			Enumeration e = m_statsArray.elements();
			while (e.hasMoreElements())
			{
				AgiStatistics stats = (AgiStatistics)e.nextElement();
				value += stats.getValue(index);				
			}
			return value;
		} 
		catch (Exception ex)
		{
			if ( ex instanceof AgoUnrecoverableSystemException )
				throw (AgoUnrecoverableSystemException)ex;
			else if ( ex instanceof AgoSecurityException )
				throw (AgoSecurityException)ex;
			else	throw new AgoUnrecoverableSystemException( ex, m_IC, 97 );
		}
	}


	/**
	 * Returns false when collection throws or any collected statistics report their owner object
	 * not alive; an empty list counts as alive.
	 */
	public boolean isAlive()
	{
		try 
		{
			setStatistics();		
		}
		catch (Exception ex)
		{
			return false;
		}
		if ( m_statsArray.size() > 0 )
		{
			Enumeration e = m_statsArray.elements();
			while (e.hasMoreElements())
			{
				AgiStatistics stats = (AgiStatistics)e.nextElement();
				if ( false == stats.isOwnerObjectAlive() )
					return false;
			}
		}
		return true;
	}
 
	/**
	 * The descriptor is set once; synchronization keeps concurrent first calls from both
	 * initialising it.
	 */
	protected synchronized void setStatDescriptor() throws AgoUnrecoverableSystemException, AgoSecurityException 
	{	
		if ( null != m_statDescriptor )
			return;

		try
		{
			m_statDescriptor = AgoBusObjHolderStats.getDescriptor();
			setStatInfos();  // Call superclass method to initialize StatInfos in the StatDescriptor
		}
		catch (AgoUnrecoverableSystemException ex)
		{
			throw ex;
		}
		catch (AgoSecurityException ex)
		{
			throw ex;
		}	
	}

	//Collect the AgiStatistics objects of the object holders
	protected synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		AgiStatistics stats;
		Vector objectHolders = new Vector();
		
		// Collection happens only while the list is empty, so an empty result is retried on every
		// call.
		if ( m_statsArray.size() > 0 )
			return;

		getObjectHolders( m_name, objectHolders);

		if ( null == objectHolders )
			return;

		 Enumeration e = objectHolders.elements();
		 while (e.hasMoreElements())
		 {
			ObjectHolder holder = (ObjectHolder)e.nextElement();
			// Holders with no statistics for this owner database are skipped, so the list can be
			// shorter than the holder list.
			stats = holder.getAgiStatistics( m_ownerDBName );
			if ( null != stats )
			{
				m_statsArray.addElement( stats );
			}
		 }
	}

	/**
	 * Fills objectHolders for the trigger name; HTTPTrigger and ServletTrigger share the servlet
	 * holder, and a name no branch matches adds nothing.
	 */
	private void getObjectHolders( String name, Vector objectHolders )
	{
		httpd server = m_server.getHttpServer();

		if ( name.equals( "ServerTrigger" ))
		{
			objectHolders.addElement( server.getServerObjectHolder() );
		}
		else if ( name.equals( "ClusterTrigger"  ))
		{
			objectHolders.addElement( server.getClusterObjectHolder() );
		}
		else if ( name.equals( "DataSourceTrigger" ) )
		{
			objectHolders.addElement( server.getDataSourceObjectHolder() );
		}
		else if ( name.equals( "ScheduleTrigger" ) )
		{
			objectHolders.addElement( server.getScheduledObjectHolder() );
		}
		else if ( name.equals( "InvokedTrigger" ) )
		{
			objectHolders.addElement( server.getInvokedObjectHolder() );
		}
		else if ( name.equals( "MailTrigger" ) )
		{
		}
		else if ( name.equals( "HTTPTrigger" ) || name.equals( "ServletTrigger" ) )
		{
			objectHolders.addElement( server.getServletObjectHolder() );
		}
		else if ( name.equals( "TableTrigger" ) )
		{
			// Table holders come only from a webbase registered under the owner database name, one
			// per table whose webbase returns a non-null holder.
			AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase( m_ownerDBName );
			if ( null != webbase )
			{				
				AgiDatabase db =  m_server.getDatabase( m_ownerDBName );

				// Get all tables within this DB, call getObjectHolder() on the webbase
				// and pass a table name to the API to retrieve the ObjectHolder for
				// that table.
				Enumeration edb = db.getTables();
				while ( edb.hasMoreElements() )
				{
					AgiTable table = (AgiTable) edb.nextElement();
					ObjectHolder holder = webbase.getObjectHolder(table.getName());					 
					if ( null != holder )
					{
						objectHolders.addElement( holder );
					}					
				}
			}
		}
	}

}
