/*
 * Represents one cached piece of content in a tier's LRU list, holding its tier, the holder that
 * owns the content, and its size. useEntry records a hit and moves the entry to the head, so tail
 * eviction removes the least recently used entries first. Removing an entry counts it as an
 * eviction or a flush, takes it off its tier, and tells the holder it is gone.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.shr.util.LRUNode;
import com.syrorio.srv.api.AgoContentCacheStats;

import java.io.IOException;
import java.io.InputStream;

/** Abstract class representing a file in the cache.
 */
public abstract class AgContentCacheEntry extends LRUNode {
   protected AgContentCacheDesc m_descriptor;
   protected AgContentCacheHolder m_holder;
   /**
    * Fixed at creation; the tier subtracts this value from its total when the entry is removed.
    */
   protected long m_contentSize;

   /** Constructor
    *
    * @param desc - the cache descriptor which holds this node
    * @param holder - the holder of the content for which this node created
    * @param contentSize - the size of the content file in this node
    */
   protected AgContentCacheEntry(
         AgContentCacheDesc desc, 
         AgContentCacheHolder holder,
         long contentSize)
   {
      m_descriptor = desc;
      m_holder = holder;
      m_contentSize = contentSize;
   }

   //------------------------------------------------------
   public void useEntry() {
      m_descriptor.m_stats.inc(AgoContentCacheStats.CACHE_HIT);
      m_descriptor.m_owner.m_stats.inc(AgoContentCacheStats.CACHE_HIT);
      m_descriptor.toHead(this);
   }

   //------------------------------------------------------
   public void removeEntry() { removeEntry(false); }

   public void removeEntry(boolean force) {
      // force is passed as true by the tail eviction in freeContentsToSpace and counted as
      // CACHE_LRU; other removals count as CACHE_FLUSH.
      if (force) {
         m_descriptor.m_stats.inc(AgoContentCacheStats.CACHE_LRU);
         m_descriptor.m_owner.m_stats.inc(
            AgoContentCacheStats.CACHE_LRU);
      } else {
         m_descriptor.m_stats.inc(AgoContentCacheStats.CACHE_FLUSH);
         m_descriptor.m_owner.m_stats.inc(
            AgoContentCacheStats.CACHE_FLUSH);
      }

      m_descriptor.remove(this);
      // The holder is notified only after the entry has left the list and the tier size has been
      // reduced.
      m_holder.notifyContentCacheEntryRemoved();
   }

   //------------------------------------------------------
   public long getSize() {
      return m_contentSize;
   }

   //------------------------------------------------------
   public abstract void setContents(AgByteBuffer contents) throws IOException;

   //------------------------------------------------------
   public abstract void setContents(InputStream contents) throws IOException;

   //------------------------------------------------------
   public abstract InputStream getContents() throws IOException;

}
