package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;

import java.io.IOException;

/**
 * Holds one resource's content in the content cache when the cache accepts it.
 */
public class AgCachedResourceHolder implements AgContentCacheHolder {

  private  AgContentCacheEntry 	m_cacheEntry = null;
  private int 			m_contentLength = -1;
  private long 			m_modifiedTime = 0;
  
  public AgCachedResourceHolder(AgContentCache cacheMgr, AgByteBuffer byteBuffer, long modifiedTime) 
 		throws IOException {
		// Add entry to cache if the cache manager accepts it
		 
		AgContentCacheEntry cacheEntry = cacheMgr.newEntry(this, byteBuffer.size());
		// A null entry means the cache refused the content. The length then stays -1 and isCached
		// returns false, but the modified time is still kept.
		if( cacheEntry != null ) {			
			cacheEntry.setContents(byteBuffer);
			m_cacheEntry = cacheEntry;		
			m_contentLength = byteBuffer.size();
		}
		m_modifiedTime = modifiedTime;
  }
	
  public  AgContentCacheEntry getCacheEntry() {
	  return m_cacheEntry;
  }



 public boolean isCached() {
   return (m_cacheEntry != null);
  }
  
  
  
  /**
   * Returns -1 if the content was never cached, and keeps its value after the cache drops the
   * entry.
   */
  public  int getContentLength() {
	  return m_contentLength;
  } // getContentLength

	
  public long getModifiedTime() {
	return m_modifiedTime;
  }
  
	
	
  // Called when the cache drops the entry; only the reference
  // to the entry is cleared.
  public synchronized void notifyContentCacheEntryRemoved() {
	  
	  m_cacheEntry = null;
	  
	 
  }
  
  
  
}
