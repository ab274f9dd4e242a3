/*
 * Statistics of the single session whose id is this element's name. The session manager comes from
 * the HTTP server at construction and again in setAgiServer. setStatistics looks the session up on
 * every call, and setStatDescriptor sets the AgoSessionStats descriptor once.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoSessionStats;
import com.syrorio.srv.http.SilverSession;
import com.syrorio.srv.http.SilverSessionManager;
import com.syrorio.srv.http.httpd;

class PvSrvStatSession extends PvSrvStatElement implements AgiAdmStatElement
{
	private SilverSessionManager 	m_sessMgr         = null;

	/************   Constructor  ***********/
	public PvSrvStatSession( String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
		httpd httpSrv  = m_server.getHttpServer();		
		// The manager is cached so setStatistics can look up the session without going through the
		// server each time.
		m_sessMgr      = httpSrv.getSessionManager();
	}   

	/************   Protected Constructor  ***********/
	// Default constructor
	protected PvSrvStatSession()  {  }

	public boolean equals(Object obj)
	{
		boolean eq = false;
		if(( obj != null) && (obj instanceof PvSrvStatSession) )
		{
			PvSrvStatSession info = (PvSrvStatSession)obj;
			if( getUniqueName().equals( info.getUniqueName()))
				eq = true;
		}
		return eq;
	}
	
	public String toString()
	{
		// Text is class name, hash in hex, then message 130 built from the name, label 148 and the
		// path.
		String str = this.getClass().getName() + "@" +Integer.toHexString( this.hashCode() ) + ": " ;
		String summary[] = new String[3];
		summary[0] = m_name;
		summary[1] = m_IC.getString(148);
		summary[2] = m_path;
		str += m_IC.buildMessage( 130, summary);
		
		return str;
	}

	public void setAgiServer( AgiServer server)
	{
		super.setAgiServer(server);
		httpd httpSrv  = m_server.getHttpServer();
		// The cached manager must follow the new server, or lookups would go to the old one.
		m_sessMgr      = httpSrv.getSessionManager();
	}

 	protected synchronized void setStatDescriptor() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		if ( null != m_statDescriptor )
			return;

		m_statDescriptor = AgoSessionStats.getDescriptor();
		setStatInfos();
	}

	//Get the statistics of the session named by this object
	protected synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// No early return, so each call looks the session up again by name; if it is gone,
		// m_statistics keeps whatever it held before.
		SilverSession  sess = (SilverSession)m_sessMgr.getSession( m_name );
		if ( null != sess )
		{
			m_statistics = sess.getSessionStatistics();
		}
	}

	
}
