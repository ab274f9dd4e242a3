package com.syrorio.lb.api;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * The administration of a load balancer: the dispatchers listed in its properties file, and
 * shutting it down.
 */
public interface AgiLBAdmin
{
    public void shutdown() throws RemoteException;

    /** Starts the properties file again, for at most that many dispatcher connections. */
    public void initPropFile(int maxDispatcherConnections) throws RemoteException, IOException;

    public void addDispatcherToPropFile(String dispatcherName) throws RemoteException, IOException;
}
