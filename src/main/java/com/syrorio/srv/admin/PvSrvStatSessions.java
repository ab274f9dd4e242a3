/*
 * Lists each current session of the HTTP server as a child stat element and exposes the session
 * manager's own statistics. The manager is cached at construction and replaced in setAgiServer.
 * getChildren builds one child path per session id, optionally sorted, and the server resolves
 * each path to an element. The manager statistics are fetched once, and the descriptor is
 * AgoSessionsStats.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringSort;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoSessionsStats;
import com.syrorio.srv.http.SilverSessionManager;
import com.syrorio.srv.http.httpd;

import java.util.Enumeration;

class PvSrvStatSessions extends PvSrvStatContainer implements AgiAdmStatContainer
{
	private SilverSessionManager 	m_sessMgr         = null;

	/**
	 * Constructor
	 * @param name Name of this object
	 * @param type Type of this object
	 * @param path Full path of the object, includes name
	 * @param server The Agi implementation
	 */   
	public PvSrvStatSessions( String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
		httpd httpSrv  = m_server.getHttpServer();		
		// Cached so getChildren and setStatistics can reach the session ids and manager statistics
		// directly.
		m_sessMgr      = httpSrv.getSessionManager();
	}   

	/************   Protected Constructor  ***********/
	// Default constructor
	protected PvSrvStatSessions()  {  }

	public Enumeration   getChildren( int flags) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		AgiAdmStatElement	child		= null;
		String				path		= null;

		// Rebuilt on every call, unlike the server node's list, so sessions that have ended drop
		// out.
		m_children.clear();
		try
		{			
			//Add child for each session
			Enumeration sessionIds = m_sessMgr.getIds();
			String key             = null;
			// Bit 1 of flags sorts the ids in the HTTP server session's locale; other bits have no
			// effect.
			if ( (flags & 1) > 0)
        	{
          		StringSort sorter = new StringSort( m_server.getHttpServer().getSession().getLocale() );
          		sessionIds = sorter.sort( sessionIds, false );
        	}
			while ( sessionIds.hasMoreElements() )
			{
				key    = (String)sessionIds.nextElement();
				// The session id is the child name, which PvSrvStatSession then uses to find its
				// session.
				path     =  getChildPath( getPath(), key );
				child  =  m_server.getStatElement( path );
				m_children.addElement( child );
			}
		}
		catch (AgoUnrecoverableSystemException ex)	{ throw ex;	}	
		catch (Exception ex) {	throw new AgoUnrecoverableSystemException( ex, m_IC, 56 ); }

		return m_children.elements();
	}

	public void setAgiServer(AgiServer server)
	{
		super.setAgiServer( server );
		httpd httpSrv  = m_server.getHttpServer();		
		// The manager is refreshed so children and statistics come from the new server's sessions.
		m_sessMgr      = httpSrv.getSessionManager();
	}

	public boolean equals(Object obj)
	{
		boolean eq = false;
		if(( obj != null) && (obj instanceof PvSrvStatSessions) )
		{
			PvSrvStatSessions info = (PvSrvStatSessions)obj;
			if( getUniqueName().equals( info.getUniqueName()))
				eq = true;
		}
		return eq;
	}
	
	public String toString()
	{
		// Text is class name, hash in hex, then message 130 built from the name, label 143 and the
		// path.
		String str = this.getClass().getName() + "@" +Integer.toHexString( this.hashCode() ) + ": " ;
		String summary[] = new String[3];
		summary[0] = m_name;
		summary[1] = m_IC.getString(143);
		summary[2] = m_path;
		str += m_IC.buildMessage( 130, summary);
		
		return str;
	}

	protected synchronized void setStatDescriptor() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		if ( null != m_statDescriptor )
			return;

		m_statDescriptor = AgoSessionsStats.getDescriptor();
		setStatInfos();
	}
 
	//Get the session manager statistics
	protected synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// The manager statistics are fetched once and reused; a server change does not reset them
		// here.
		if ( null != m_statistics )
			return;

		m_statistics = m_sessMgr.getSessionMgrStatistics();
	}
}
