/*
 * Groups the per-trigger-type object holder containers of one owner database under one admin node.
 * createStatObjHolders builds a PvSrvStatObjectHolder for each type from
 * StatHelper.getTriggerTypes, keyed by type and sharing this node's path and server. getChildren
 * merges the entry names of every holder, or of one requested subtype, into stat elements under
 * this path. The node's own statistics come once from the owner webbase's trigger statistics. The
 * holder map is rebuilt when the server changes, or when statistics arrive while the map is empty.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringSort;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.rtsutil.StatHelper;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoBusObjsStats;

import java.util.Enumeration;
import java.util.Hashtable;

class PvSrvStatObjects extends PvSrvStatContainer implements AgiAdmStatContainer
{	
	private Hashtable 			m_statObjHolders;
	private Hashtable 			m_selectedSubTypes;

	// Default Constructor
	protected PvSrvStatObjects() { }

	/************   Constructor  ***********/
	public PvSrvStatObjects( String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
		// Owner database name derived from the path the same way each holder derives it.
		m_ownerDBName = getParentFromPath( path, 2 );
		// Holders are built after super so getPath and m_server are already set for them.
		createStatObjHolders();

	}   
	  
	/************   getChildren  ***********/
	public Enumeration getChildren( int flags) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		PvSrvStatObject child         = null;
		String path       = null;
		String childName  = null;

		if ( false == isAlive() )
			return null;

		m_children.clear();

		// Unrecoverable exceptions pass through; any other exception, including a security one, is
		// wrapped with message 56.
		try
		{
			//Get all the statobjectholders
			Enumeration holders = m_statObjHolders.elements();
			while( holders.hasMoreElements())
			{
				// Holders come in Hashtable enumeration order, not in trigger type order.
				PvSrvStatObjectHolder holder = (PvSrvStatObjectHolder)holders.nextElement();
						
				//Add statobjects for each holder
				Enumeration e =  holder.getChildrenNames(0);
				while (e.hasMoreElements())
				{
					childName = (String)e.nextElement();
					path = getChildPath(getPath(), childName);
					child = (PvSrvStatObject)m_server.getStatElement( path );
					m_children.addElement( child);
				}
			}
		}
		catch (Exception ex)
		{
			if ( ex instanceof AgoUnrecoverableSystemException )
				throw (AgoUnrecoverableSystemException)ex;
			else
				throw new AgoUnrecoverableSystemException( ex, m_IC, 56 );
		}
		return m_children.elements();
	}

	public Enumeration getChildren( int flags, String subtype) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		//Get children for requested type only
		PvSrvStatObject     child   = null;
		String	path    = null;
		String 	childName = null;

		if ( false == isAlive() )
			return null;

		m_children.clear();

		//Get the statobjectholder for this type
		PvSrvStatObjectHolder holder = (PvSrvStatObjectHolder)m_statObjHolders.get( subtype );
		// An unknown subtype raises an unrecoverable exception wrapping an
		// IllegalArgumentException that carries the subtype.
		if ( null == holder )
			throw new AgoUnrecoverableSystemException( new IllegalArgumentException( subtype ), m_IC, 56 );
		Enumeration children = holder.getChildrenNames( 0 );
		// Bit 1 of flags asks for names sorted in the HTTP server session's locale; other bits
		// have no effect here.
		if ( (flags & 1) > 0)
		{
      		StringSort sorter = new StringSort( m_server.getHttpServer().getSession().getLocale() );
			children = sorter.sort( children, false );
		}
		while( children.hasMoreElements())
		{
			childName = (String)children.nextElement();
			path = getChildPath(getPath(), childName);
			child =  ( PvSrvStatObject ) m_server.getStatElement( path );
			m_children.addElement( child );
		}
		return m_children.elements();
	}

	public String[] getChildSubtypes()  throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		return StatHelper.getTriggerTypes();
	}

	// Keep the owner database name in step with the path
	public void setPath(String path)
	{
		super.setPath( path );
		m_ownerDBName = getParentFromPath( path, 2 );
	}

	// Rebuild the stat object holders for the new server
	public void setAgiServer(AgiServer server)
	{
		super.setAgiServer( server );
		// Rebuilding also replaces m_selectedSubTypes with an empty table, dropping earlier
		// selections.
		createStatObjHolders();
	}

	public void setSubTypeForStatistics(String subtype)
	{
		// The subtype is both key and value, so selecting it again changes nothing.
		m_selectedSubTypes.put( subtype, subtype );
	}

	public void setSubTypeForStatistics(String[] subtypes)
	{
		for ( int i=0; i < subtypes.length; i++ )
			m_selectedSubTypes.put( subtypes[i], subtypes[i] );
	}

	public boolean equals(Object obj)
	{
		boolean eq = false;
		if(( obj != null) && (obj instanceof PvSrvStatObjects) )
		{
			PvSrvStatObjects info = (PvSrvStatObjects)obj;
			// Equality rests only on the unique name, not on path or server.
			if( getUniqueName().equals( info.getUniqueName()))
				eq = true;
		}
		return eq;
	}
	
	public String toString()
	{
		// Text is class name, hash in hex, then message 130 built from the name, label 141 and the
		// path.
		String str = this.getClass().getName() + "@" +Integer.toHexString( this.hashCode() ) + ": " ;
		String summary[] = new String[3];
		summary[0] = m_name;
		summary[1] = m_IC.getString(141);
		summary[2] = m_path;
		str += m_IC.buildMessage( 130, summary);
		
		return str;
	}

 	protected synchronized void setStatDescriptor() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		if ( null != m_statDescriptor )
			return;

		try
		{
			m_statDescriptor = AgoBusObjsStats.getDescriptor();
			setStatInfos();  // Call superclass method to initialize StatInfos appropriately in the StatDescriptor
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

	//Get the trigger statistics of the owner webbase
	protected synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Statistics are fetched once; while no webbase exists for the owner database they stay
		// null and each call tries again.
		if ( null != m_statistics )
			return;

		AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase( m_ownerDBName );
		if ( null != webbase )
		{
			m_statistics = webbase.getTriggerStatistics();
		}

		// Rebuilds the holders when statistics exist but the map is empty, as when
		// getChildSubtypes failed at construction.
		if ( null != m_statistics && m_statObjHolders.size() == 0 )
		{
			createStatObjHolders();
		}
	}

	private void createStatObjHolders()
	{
		// Both tables are replaced before the try, so a failure leaves them empty rather than
		// null.
		m_statObjHolders = new Hashtable();
		m_selectedSubTypes = new Hashtable();

		try
		{
			//Get the children names
			String[] triggerTypes = getChildSubtypes();
			
			//Create and save the statobjectholders
			PvSrvStatObjectHolder holder = null;
			for (int i=0; i<triggerTypes.length; i++ )
			{
				holder = new PvSrvStatObjectHolder( triggerTypes[i],"Objects", getPath(), m_server );
				m_statObjHolders.put( triggerTypes[i], holder );
			}
		}
		catch (Exception ex) { }
	}
}
