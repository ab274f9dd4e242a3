/*
 * Keeps cached resource holders by name in a HashMap, with every access guarded by one read-write
 * lock. Put and remove take the write lock, and get takes the read lock, so lookups can run
 * together. The content cache given to the constructor is only held here and returned by
 * getContentCache.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.ReadWriteLock;

import java.util.HashMap;
import java.util.Map;

public class AgWarResourceCache
{	
	private Map m_cache = null;
    private ReadWriteLock m_lock = null;
    private Resource m_resource = null;
    private AgContentCache m_contentCache = null;
    
	public AgWarResourceCache(
		Resource resource
    ,	AgContentCache contentCache ) 
	{		
		// The HashMap is not synchronized by itself, so m_lock does all coordination.
		m_cache = new HashMap();
        m_lock = new ReadWriteLock();
        m_resource = resource;
        m_contentCache = contentCache;
        
  } // end of non-default constructor
    
    
    public void put(String name, AgCachedResourceHolder value)
    {
        try
        {
            m_lock.lockForWrite();
            m_cache.put(name, value);
        }
        finally
        {
            m_lock.unlockWrite();
        }
    }
    
    public AgCachedResourceHolder get(String name)
    {
        try
        {
            m_lock.lockForRead();
            // A name that was never put, or was removed, yields null.
            return (AgCachedResourceHolder)m_cache.get(name);
        }
        finally
        {
            m_lock.unlockRead();
        }
    }
    
    public void remove(String name)
    {
        try
        {
            m_lock.lockForWrite();
            m_cache.remove(name);
        }
        finally
        {
            m_lock.unlockWrite();
        }
    }

    public AgContentCache getContentCache()
    {
        return m_contentCache;
    }
}
