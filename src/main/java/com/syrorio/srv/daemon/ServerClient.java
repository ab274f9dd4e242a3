/*
 * Contract for a per-connection worker that runs as its own thread. It is initialized with its
 * server handler, the client factory and a numeric id, then bound to a socket, and it exposes that
 * socket's address and streams, logging and kill.
 */
package com.syrorio.srv.daemon;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public interface ServerClient extends Runnable
{
	/**
	 * Initialize a given server.
	 */
	public void initialize(ServerHandler serverHandler, ClientFactory factory, int cid);
	
	public ServerHandler getServerHandler();

	public Thread getThread();

	public int getIdentifier();
	
	public void error(String message);

	public void log(String message);

	public void trace(String message);
	
	public void kill(boolean destroy);

	public void bind(Socket s);
	
	public InetAddress getInetAddress();
	
	public InputStream getInputStream();

	public OutputStream getOutputStream();
}
