/*
 * Tracks cluster members and dispatches start and stop notifications to registered cluster
 * listeners. Registrations live in the server's cluster object holder, which is fetched at
 * construction; addListener, removeListener and listAsMeta delegate to it. When
 * clusterServerStarted or clusterServerStoped is called, the server records the member change
 * first, and then each held listener gets a fresh event. For each listener, the event's data
 * stores are initialised, the listener runs under its entry's context class loader, and the
 * event's data stores are closed. Failures during initialisation or inside a listener are logged
 * through the session's server and do not stop the loop.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgiCluster;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.AgiClusterListener;
import com.syrorio.srv.busobj.AgiInitDatas;
import com.syrorio.srv.busobj.AgoClusterServerStartEvent;
import com.syrorio.srv.busobj.AgoClusterServerStopEvent;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.busobj.ObjectHolderEntry;
import com.syrorio.srv.http.httpd;

import java.util.Enumeration;

/**
 * AgoCluster Broker.Cluster implementation.
 *
 */
public
class AgoCluster
	implements AgiCluster
{

//-------------------------------------------------------------------------------------
// Instance Data
//-------------------------------------------------------------------------------------

	private ObjectHolder clusterListeners = null;
	/**
	 * Supplies cluster membership, tracing and the listener holder.
	 */
	private httpd m_server = null;
	/**
	 * Passed into every event; it is also the route to the error log through getAgiServer.
	 */
	private AgiSession m_session = null;
//-------------------------------------------------------------------------------------
// Public
//-------------------------------------------------------------------------------------

	public
		AgoCluster(httpd server, AgiSession session)
		{
			m_server = server;
			m_session = session;
			clusterListeners = m_server.getClusterObjectHolder();
		}

	private
		AgoCluster() {
		}


	public Enumeration getServerNames() {

		return m_server.getActiveClusterMembers();

	}

	public AgiServer getAgiServer(){

		return m_session.getAgiServer();

	}

	public void addListener(String name, String db, boolean persistent) {

		clusterListeners.add(name,db,persistent);

	}

	public boolean removeListener(String name, String db) {

		return clusterListeners.remove(name,db);

	}

	public AgMetaData listAsMeta(String dbname) {

		return clusterListeners.listAsMeta(dbname);

	}


	public void fireClusterServerStartListeners(String serverName) {

		if (m_server.isTrace()) m_server.trace("Firing ClusterServerStart listeners");
		Thread thr = Thread.currentThread();
		ClassLoader oldContextClassLoader = thr.getContextClassLoader();
		// The fire loop fetches the holder again from the server instead of using the cached
		// clusterListeners field.
		Enumeration listeners = m_server.getClusterObjectHolder().elements();
		while (listeners.hasMoreElements())
		{
			ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();
			if (m_server.isTrace()) m_server.trace("Firing " + ohe.getName());
			AgiClusterListener l = (AgiClusterListener)ohe.getObject();
			// Entries without a listener object are skipped, so no event is built for them.
			if (l == null)
				continue;
			String name = ohe.getName();
			String db = ohe.getDatabase();
			// A new event is built for each listener, and its data stores are closed after that
			// listener alone.
			AgoClusterServerStartEvent e = new AgoClusterServerStartEvent(this,db,m_session,serverName);
			e.initAgDatas(name);

			try
			{
				// Listeners that implement AgiInitDatas set up their own data stores, and the
				// others get automatic setup. A failure here is logged, and the listener is still
				// called.
				if (l instanceof AgiInitDatas)
					((AgiInitDatas)l).ag_initDataStores(e);
				else
					e.ag_initDataStoresAutomatically();
			}
			catch (Exception x)
			{
				getAgiServer().errlog("Exception initializing data stores in cluster server start listeners: " + x);
			}

			ClassLoader newContextClassLoader = ohe.getClassLoader();
			try
			{
				// Switches to the class loader recorded with the listener's entry; the finally
				// block restores the caller's loader even when the listener throws.
				thr.setContextClassLoader(newContextClassLoader);
	 			l.clusterServerStarted(e);
			}
			catch (Exception x)
			{
				getAgiServer().errlog("Exception running cluster server start listeners: " + x);
			}
			finally
			{
				thr.setContextClassLoader(oldContextClassLoader);
			}
			// This runs outside the try, so an exception from closing the data stores would escape
			// and end the loop.
			e.closeAllAgaDatas();

		}
		if (m_server.isTrace()) m_server.trace("Finished firing all ClusterServerStart listeners");
	}

	public void fireClusterServerStopListeners(String serverName) {

		if (m_server.isTrace()) m_server.trace("Firing ClusterServerStop listeners");
		Thread thr = Thread.currentThread();
		ClassLoader oldContextClassLoader = thr.getContextClassLoader();
		m_server.getSession();
		Enumeration listeners = m_server.getClusterObjectHolder().elements();
		while (listeners.hasMoreElements())
		{
			ObjectHolderEntry ohe = (ObjectHolderEntry)listeners.nextElement();
			if (m_server.isTrace()) m_server.trace("Firing " + ohe.getName());
			AgiClusterListener l = (AgiClusterListener)ohe.getObject();
			if (l == null)
				continue;
			String name = ohe.getName();
			String db = ohe.getDatabase();
			// Stop events follow the same per-listener steps as start events, but call
			// clusterServerStopped.
			AgoClusterServerStopEvent e_stop = new AgoClusterServerStopEvent(this,db,m_session,serverName);
			e_stop.initAgDatas(name);

			try
			{
				if (l instanceof AgiInitDatas)
					((AgiInitDatas)l).ag_initDataStores(e_stop);
				else
					e_stop.ag_initDataStoresAutomatically();
			}
			catch (Exception x)
			{
				getAgiServer().errlog("Exception initializing data stores in cluster server stop listeners: " + x);
			}

			ClassLoader newContextClassLoader = ohe.getClassLoader();
			try
			{
				thr.setContextClassLoader(newContextClassLoader);
	 			l.clusterServerStopped(e_stop);
			}
			catch (Exception x)
			{
				getAgiServer().errlog("Exception running cluster server stop listeners: " + x);
			}
			finally
			{
				thr.setContextClassLoader(oldContextClassLoader);
			}
			e_stop.closeAllAgaDatas();

		}
		if (m_server.isTrace()) m_server.trace("Finished firing all ClusterServerStop listeners");
	}

	public void clusterServerStarted(String serverName) {
		// The server records the new member before any start listener is notified.
		m_server.clusterMemberStarted(serverName);
		fireClusterServerStartListeners(serverName);
	}

	public void clusterServerStoped(String serverName) {
		// The server records the stopped member before any stop listener is notified.
		m_server.clusterMemberStoped(serverName);
		fireClusterServerStopListeners(serverName);
	}



}
