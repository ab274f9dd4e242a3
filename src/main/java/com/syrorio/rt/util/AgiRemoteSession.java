package com.syrorio.rt.util;

import java.rmi.Remote;

/**
 * A client's session on the server, opened over the ORB by AgiRemoteServer.
 */
public interface AgiRemoteSession extends Remote
{
}
