/*
 * Decides where a piece of resource content is cached, using one memory tier and one disk tier
 * stored at MEMORY_CACHE and DISK_CACHE. newEntry offers the content to the tiers in index order,
 * so memory is preferred. The first tier whose per-entry limit accepts the size evicts old entries
 * to make room and then creates the entry. Aggregate statistics live in m_stats here, each tier
 * keeps its own, and entries update both.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgoContentCacheStats;

import java.io.File;
import java.io.IOException;

/** Maintains the content caches for content file data associated with resources.
 */
public class AgContentCache {
   private static final int MEMORY_CACHE = 0;
   private static final int DISK_CACHE = 1;
   private static final int NUM_CACHES = 2;  


   AgiStatistics m_stats;
   private AgContentCacheDesc[] m_cacheDescs;
   private boolean m_enabled = true;

   private void dp(String s) {
      System.out.println("ContCache: " + s);
   }

   public AgContentCache(int memContentSize, int memSize,
         int diskContentSize, int diskSize, String diskLoc ) {
      m_stats = new AgoStatistics(
            "ContentCacheTotal", 
            "Aggregate Content Cache Statistics", 
            AgoContentCacheStats.getDescriptor());
      m_cacheDescs = new AgContentCacheDesc[NUM_CACHES];
      m_cacheDescs[MEMORY_CACHE] = new AgMemoryContentCacheDesc(memContentSize, memSize, this);
      m_cacheDescs[DISK_CACHE] = new AgDiskContentCacheDesc(new File(diskLoc), diskContentSize, diskSize, this);

      // Both tiers are cleared at construction, so each cache starts empty.
      for (int i = 0; i < m_cacheDescs.length; i++) {
         m_cacheDescs[i].clearCache();
      }
   }

   public synchronized AgContentCacheEntry newEntry(AgContentCacheHolder holder, long contentSize) throws IOException {
      // A disabled cache returns null, as it does when no tier accepts the size, so callers must
      // handle a null entry.
      if (!m_enabled)
         return null;

      for (int i = 0; i < NUM_CACHES; i++) {
         AgContentCacheDesc desc = m_cacheDescs[i];
         // Example: with a memory entry limit of 1000, content of 5000 bytes skips memory and goes
         // to disk if the disk entry limit allows that size.
         if (desc.contentSizeOK(contentSize)) {
            desc.freeContentsToSpace(contentSize);
            desc.m_stats.inc(AgoContentCacheStats.CACHE_NEW);
            m_stats.inc(AgoContentCacheStats.CACHE_NEW);
            return desc.createNewEntry(holder, contentSize);
         }
      }
      return null;
   }

   public synchronized void enableCache(boolean doEnable) {
      m_enabled = doEnable;
   }

   public boolean isEnabled() {
      return m_enabled;
   }

   public synchronized void setMemoryMaxEntrySize(long maxEntrySize) {
      m_cacheDescs[MEMORY_CACHE].setMaxEntrySize(maxEntrySize);
   }

   public synchronized void setMemoryMaxTotalSize(long maxTotalSize) {
      m_cacheDescs[MEMORY_CACHE].setMaxTotalSize(maxTotalSize);
   }

   public synchronized void setDiskMaxEntrySize(long maxEntrySize) {
      m_cacheDescs[DISK_CACHE].setMaxEntrySize(maxEntrySize);
   }

   public synchronized void setDiskMaxTotalSize(long maxTotalSize) {
      m_cacheDescs[DISK_CACHE].setMaxTotalSize(maxTotalSize);
   }

   public synchronized void setDiskDirectory(String dirLoc) {
      ((AgDiskContentCacheDesc)m_cacheDescs[DISK_CACHE]).setDirectory(dirLoc);
   }

   /**
    * Statistics getters hand out a clone rather than the live statistics object.
    */
   public AgiStatistics getStatistics() {
      return (AgiStatistics)m_stats.clone();
   }

   public AgiStatistics getMemoryCacheStatistics() {
      return (AgiStatistics)m_cacheDescs[MEMORY_CACHE].m_stats.clone();
   }

   public AgiStatistics getDiskCacheStatistics() {
      return (AgiStatistics)m_cacheDescs[DISK_CACHE].m_stats.clone();
   }

}
