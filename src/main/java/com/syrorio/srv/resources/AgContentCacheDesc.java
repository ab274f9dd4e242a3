/*
 * Tracks the entries of one cache tier in least-recently-used order and keeps a running byte total
 * checked against two limits: one per entry and one for the whole tier. Subclasses create entries
 * and clear the tier. Entries report their removal back through remove, which subtracts their
 * size. That subtraction is what lets freeContentsToSpace make progress.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.shr.util.AsyncLRUList;
import com.syrorio.shr.util.LRUAble;
import com.syrorio.srv.api.AgoContentCacheStats;

/** A cache descriptor is the abstract LRUlist which maintains the order of cached files for a cache
 */
public abstract class AgContentCacheDesc extends AsyncLRUList {
   AgiStatistics m_stats;
   /**
    * Current sum of entry sizes in this tier; bumpSize adds to it and remove subtracts from it.
    */
   protected long m_cacheSize;
   protected long m_cacheMax;
   protected long m_cacheContentMax;
   AgContentCache m_owner;

   protected AgContentCacheDesc() {
      m_cacheSize = 0; }

   protected AgContentCacheDesc(long contentMax, long cacheMax, AgContentCache owner) { 
      m_stats = new AgoStatistics(
            "ContentCache", 
            "Content Cache Statistics",
            AgoContentCacheStats.getDescriptor());
      m_cacheSize = 0;
      m_cacheMax = cacheMax;
      m_cacheContentMax = contentMax;
      m_owner = owner;
   }

   //------------------------------------------------------
   protected void bumpSize( long sz ) {
      m_cacheSize += sz;
      m_stats.set(AgoContentCacheStats.CACHE_SIZE, m_cacheSize);
   }

   //------------------------------------------------------
   public boolean contentSizeOK(long contentSize) { 
      // A total limit of 0 or less turns the tier off, whatever the per-entry limit is.
      return contentSize <= m_cacheContentMax && m_cacheMax > 0; 
   }

   //------------------------------------------------------
   // flush the tail of the list until there's enough space
   public void freeContentsToSpace(long contentSize) {
      // Evicts from the tail until the new content fits; for example, with 800 used, a limit of
      // 1000 and 300 incoming, entries go until at most 700 is used. The loop stops at 0 used even
      // when the content alone exceeds the limit.
      while (m_cacheSize > 0 && (m_cacheSize + contentSize) > m_cacheMax) {
         AgContentCacheEntry ent = (AgContentCacheEntry)getTail();
         ent.removeEntry(true);
         m_stats.set(AgoContentCacheStats.CACHE_SIZE, m_cacheSize);
      }
   }

   //------------------------------------------------------
   public abstract AgContentCacheEntry createNewEntry(AgContentCacheHolder holder, long contentSize);

   //------------------------------------------------------
   public synchronized LRUAble remove(AgContentCacheEntry node) {
      long size = node.getSize();
      m_cacheSize -= size;
      m_stats.set(AgoContentCacheStats.CACHE_SIZE, m_cacheSize);
      return super.remove(node);
   }

   //------------------------------------------------------
   public abstract void clearCache();

   //------------------------------------------------------
   public void setMaxEntrySize(long maxEntrySize) {
      m_cacheContentMax = maxEntrySize;
   }

   //------------------------------------------------------
   public void setMaxTotalSize(long maxTotalSize) {
      // Shrinking the limit evicts first: going from 1000 to 600 gives a delta of -400, and
      // freeing 400 leaves at most 600 used before the new limit is stored.
      long delta = maxTotalSize - m_cacheMax;
      if (delta < 0)
         freeContentsToSpace(-delta);
      m_cacheMax = maxTotalSize;
   }

   //------------------------------------------------------
   public boolean isEnabled() {
      return m_owner.isEnabled();
   }

}
