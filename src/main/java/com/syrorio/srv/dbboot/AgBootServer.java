/*
 * Minimal ServerHandler that only carries a server ID, so AgBootEnv can hand one to its inherited
 * property lookups.
 */
package com.syrorio.srv.dbboot;

import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.daemon.ServerHandler;
import com.syrorio.srv.daemon.ServerHandlerInitException;

import java.net.InetAddress;

class AgBootServer implements ServerHandler {
	String m_server;

	AgBootServer(String svrID) {
		m_server = svrID;
	}

	/**
	 * The only member with behavior; every other method does nothing or returns null.
	 */
	public String getIdentifier() {
		return m_server;
	}

	public void errlog(String msg) {
	}

	public void log(String msg) {
	}

	public void trace(String msg) {
	}

	public InetAddress getInetAddress() {
		return null;
	}

	public ServerHandler clone(String identifier, DaemonProperties props) throws ServerHandlerInitException {
		return null;
	}

	public void initialize(String id, DaemonProperties props) throws ServerHandlerInitException {
	}

	public void shutdown() {
	}
}
