package com.syrorio.srv.resources;

/** The interface for a content cache holder, notified when its cache entry
 *  is removed.
 */
public interface AgContentCacheHolder {
   /**
    * Called after the entry has left its cache list, for evictions and flushes alike.
    */
   public abstract void notifyContentCacheEntryRemoved();
}
