package com.syrorio.srv.daemon;

import java.net.Socket;

/**
 * Keeps clients in idle, working and dead lists. Clients call the notify methods themselves to
 * move between lists, so each call must match the list the client is in now.
 */
public interface ClientFactory
{
	public void handleConnection(Socket s);

	/**
	 * This method is used by the clients to mark themselves as idle. It search for the client
	 * inside the manager then remove it from the working list and add it inside the idle list.
	 *
	 * \param client \b ServerClient: a non null ServerClient object,
	 * already within the working list.
	 */
	public void notifyIdle(ServerClient client);

	/**
	 * This method is used by the clients to mark themselves as working. It search for the client
	 * inside the manager then remove it from the idle list and add it inside the working list.
	 *
	 * \param client \b ServerClient: a non null ServerClient object,
	 * already within the idle list.
	 */
	public void notifyUse(ServerClient client);

	/**
	 * This method is used by the clients to mark themselves as dead. It search for the client
	 * inside the manager then remove it from the idle list and add it inside the dead list.
	 *
	 * \param client \b ServerClient: a non null ServerClient object,
	 * already within the idle list.
	 */
	public void notifyDead(ServerClient client);
}
