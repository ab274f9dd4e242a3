package com.syrorio.srv.busobj;

/**
 * Interface implemented by any object that wants to be notified upon Server Cluster Start/Stop.
 * 
 * @see AgoClusterServerStartEvent  - data about the particular Cluster start event
 * @see AgoClusterServerStopEvent   - data about the particular Cluster stop event
 */
public interface AgiClusterListener {
   /**
    * This method is called by the Rapid Accelerator server when the cluster has been started
    * @param e contains the server start event
    */
   public void clusterServerStarted(AgoClusterServerStartEvent e);
    
   /**
    * This method is called by the Rapid Accelerator server when the cluster has been stopped
    * @param e contains the server stop event
    */
   public void clusterServerStopped(AgoClusterServerStopEvent e);

}
