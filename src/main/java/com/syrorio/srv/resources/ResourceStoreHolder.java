package com.syrorio.srv.resources;

/**
 * Notified by a ResourceStore at unload, shutdown and stabilize. Unload and stabilize can be
 * refused by returning false, but shutdown cannot.
 */
public interface ResourceStoreHolder
{
    /**
     * called before the store unloads.
     * @return false if the unload is refused, true if it is accepted.
     * @param store the ResourceStore which will unload.
     */
    public boolean notifyStoreUnload(ResourceStore store);

   /**
     * Called when the store shuts down.
     * @param store the ResourceStore which should shutdown
     */
    public void notifyStoreShutdown(ResourceStore store);

    /**
     * Called to bring the store into a stable state.
     * @param store the ResourceStore which should stabilize
     * @return false if the stabilize is refused, true if it is accepted.
     */
    public boolean notifyStoreStabilize(ResourceStore store);

};
