/*
 * Root of the server statistics tree, with five fixed child nodes addressed by name under its own
 * path. getChildren resolves them through the server once and then reuses the list. The node's own
 * statistics come once from the HTTP server and are described by the AgoHttpdStats descriptor.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoHttpdStats;
import com.syrorio.srv.http.httpd;

import java.util.Enumeration;

class PvSrvStatServer extends PvSrvStatContainer implements AgiAdmStatContainer
{
	/************   Constructor  ***********/
	public PvSrvStatServer( String name, String type, String path, AgiServer server)
	{
		super(name, type, path, server);
	}   

	/************   Protected Constructor  ***********/
	// Default constructor
	protected PvSrvStatServer()   {  }

	/************   getChildren  ***********/
	public Enumeration getChildren( int flags) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		AgiAdmStatElement	child		= null;
		String				path		= null;

		// Once filled, the child list is returned as is, so the five child elements are resolved
		// only once.
		if ( m_children.size() > 0 )
			return m_children.elements();
		try
		{			
			//Add child for databases
			path = getChildPath( getPath(), "Databases" );
			child =  m_server.getStatElement( path );
			m_children.addElement( child );

			//Add child for jdbcconpools
			path = getChildPath( getPath(), "JDBCConnectionPools" );
			child =  m_server.getStatElement( path );
			m_children.addElement( child );

			//Add child for connectorconpools
			path = getChildPath( getPath(), "ConnectorConnectionPools" );
			child =  m_server.getStatElement( path );
			m_children.addElement( child );

			//Add child for sessions
			path = getChildPath( getPath(), "Sessions" );
			child =  m_server.getStatElement( path );
			m_children.addElement( child );

			//Add child for threads
			path = getChildPath( getPath(), "Threads" );
			child =  m_server.getStatElement( path );
			m_children.addElement( child );
		}
		catch (AgoUnrecoverableSystemException ex)	{ throw ex;	}	
		catch (Exception ex) { throw new AgoUnrecoverableSystemException( ex, m_IC, 56 ); }

		return m_children.elements();
	}

	protected synchronized void setStatDescriptor() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		if ( null != m_statDescriptor )
			return;

		// The descriptor is assigned only while null, so setStatInfos runs once per object.
		m_statDescriptor = AgoHttpdStats.getDescriptor();
		setStatInfos(); 			  // Call superclass method to initialize StatInfos in stat descriptor
	}

	//Get the AgiStatistics object of the HTTP server
	public synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// The HTTP server's statistics object is fetched once and kept for later reads.
		if ( null != m_statistics )
			return;

		httpd  server  = m_server.getHttpServer();
		m_statistics = server.getStatistics();
	}

		public boolean equals(Object obj)
	{
		boolean eq = false;
		if(( obj != null) && (obj instanceof PvSrvStatServer) )
		{
			PvSrvStatServer info = (PvSrvStatServer)obj;
			// Two server nodes are equal when their unique names match.
			if( getUniqueName().equals( info.getUniqueName()))
				eq = true;
		}
		return eq;
	}
	
	public String toString()
	{
		// Text is class name, hash in hex, then message 130 built from the name, label 142 and the
		// path.
		String str = this.getClass().getName() + "@" +Integer.toHexString( this.hashCode() ) + ": " ;
		String summary[] = new String[3];
		summary[0] = m_name;
		summary[1] = m_IC.getString(142);
		summary[2] = m_path;
		str += m_IC.buildMessage( 130, summary);
		
		return str;
	}

}
