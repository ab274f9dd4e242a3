package com.syrorio.srv.cluster;

import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.jndi.AppEnvMetaDataConverter;

import java.rmi.RemoteException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The cluster the server belongs to.
 */
public class AgClusterMgr
{
    /**
     * The corbaname URL of the name space that the cluster's remote objects are bound in. A server
     * outside a cluster has its own: the name service of the server that the server's initial
     * context knows.
     */
    public static String getClusterNamespaceURL() throws RemoteException
    {
        try
        {
            Context root = (Context) new InitialContext().lookup("");
            AgiHttpd server = (AgiHttpd) root.getEnvironment().get("SilverStream Server");
            return AppEnvMetaDataConverter.convertToCorbanameUrl(null, server);
        }
        catch (NamingException ex)
        {
            throw new RemoteException(ex.getMessage(), ex);
        }
    }
}
