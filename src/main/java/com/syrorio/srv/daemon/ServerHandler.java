package com.syrorio.srv.daemon;

import java.net.InetAddress;

/**
 * ServerHandlerManager creates a handler either from a class followed by initialize, or by clone
 * on a handler launched earlier. The identifier is the prefix of the handler's keys in
 * DaemonProperties.
 */
public interface ServerHandler
{
	/**
	 * Returns the identifiier of the server handler.
	 */
	public String getIdentifier();
	
	/**
	 * Display an error message.
	 */
	public void errlog(String message);

	/**
	 * Display a log message.
	 */
	public void log(String message);
	
	/**
	 * Display a trace message (if debug mode was set only).
	 */
	public void trace(String message);

	/**
	 * Use this method to retrieve allowed inet address.
	 */
	public InetAddress getInetAddress();
	
	/**
	 * Clone the current handler in order to spawn a new one.
	 */
	public ServerHandler clone(String id, DaemonProperties props) throws ServerHandlerInitException;
	
	/**
	 * Initialize the server handler.
	 */
	public void initialize(String identifier, DaemonProperties properties) throws ServerHandlerInitException;

	/**
	 * Shutsdown a daemon server.
	 */
	public void shutdown();
}
