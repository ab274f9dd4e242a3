package com.syrorio.srv.resources;

public class AgMemoryContentCacheDesc extends AgContentCacheDesc 
{
  /**
   * Construct a new <code>AgMemoryContentCacheDesc</code> instance.
   *
   * @param cacheContentMax the maximum size of the cache measured in usage/size of contents.
   * @param cacheMax the maximum number of entries in the cache.
   */
  public AgMemoryContentCacheDesc(int cacheContentMax, int cacheMax,
								  AgContentCache owner){
	super(cacheContentMax, cacheMax, owner);
  }

  /**
   * Called by AgContentCache.addEntry() to create a new cache entry
   *
   * @param holder the holders of the object to which this entry is connected
   * @param contentSize the size of the object to which the content is connected.
   * @return the new cache entry
   */
  public AgContentCacheEntry createNewEntry(AgContentCacheHolder holder, long contentSize){
	// A new entry goes to the head of the list and its size is added to the total. The same
	// contentSize must later match the stored bytes, or setContents throws.
	AgContentCacheEntry ent = new AgMemoryContentCacheEntry(this, holder, contentSize);
	toHead(ent);
	bumpSize(contentSize);
	return ent;
  }

  /**
   * This routine is called when the content cache is being passivated, normally
   * just prior to shutdown.  This implementation just frees all cached
   * contents.
   */
  public void clearCache(){
	// default - just free all the contents
	freeContentsToSpace(0);
  }

}
