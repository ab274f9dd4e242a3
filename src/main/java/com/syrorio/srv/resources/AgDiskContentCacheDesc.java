/*
 * Disk-backed cache descriptor. Each new entry is an AgDiskContentCacheEntry whose contents live
 * in a file under m_tempDirectory. The descriptor is also the filename filter that picks out those
 * entry files. clearCache and setDirectory delete the prefixed files. When the directory is
 * missing, clearCache tries to create it, and if that fails it sets m_cacheMax to 0.
 */
package com.syrorio.srv.resources;

public class AgDiskContentCacheDesc extends AgContentCacheDesc implements java.io.FilenameFilter
{
    /**
     * Shared with AgDiskContentCacheEntry, which names its files as this prefix plus a number plus
     * ".dat". accept matches on this prefix.
     */
    static final String g_cacheEntryPrefix = "CacheEnt";
    private static final long g_cacheMax = 10000000L;
    private static final long g_cacheContentMax = 4000000L;

    private java.io.File m_tempDirectory;

    public AgDiskContentCacheDesc(java.io.File tempDir, int cacheContentMax, int cacheMax, AgContentCache owner)
    {
        super(cacheContentMax, cacheMax, owner);
        m_tempDirectory = tempDir;
    }


    public AgContentCacheEntry createNewEntry(AgContentCacheHolder holder, long contentSize)
    {
        AgContentCacheEntry ent = new AgDiskContentCacheEntry(this, holder, contentSize, m_tempDirectory);
        // The new entry goes to the head of the descriptor's list, and its declared size is added
        // to the running total before any bytes are written.
        toHead(ent);
        bumpSize(contentSize);
        return ent;
    }

    public synchronized void clearCache()
    {
        freeContentsToSpace(m_cacheMax);
        // File.list returns null when the path is not a directory or cannot be read, so null leads
        // to the mkdirs attempt rather than the deletion loop.
        String cacheFiles[] = m_tempDirectory.list(this);
        if (cacheFiles == null)
        {
            if (!m_tempDirectory.mkdirs())
            {
                System.out.println("Warning: disk content cache directory " + m_tempDirectory + " not found and can't create; cache disabled by setting cacheMax to 0.");
                m_cacheMax = 0;
            }
        }
        else
        {
            for (int i = 0; i < cacheFiles.length; i++)
            {
                java.io.File cf = new java.io.File(m_tempDirectory, cacheFiles[i]);
                cf.delete();
            }
        }
    }

    public void setDirectory(String diskLoc)
    {
        clearCache();
        // File.delete removes only an empty directory, so the old directory stays in place if it
        // still holds files that do not carry the prefix.
        m_tempDirectory.delete();
        m_tempDirectory = new java.io.File(diskLoc);
        clearCache();
    }

    public boolean accept(java.io.File dir, String name)
    {
        // Both tests must pass: the listing must come from the current directory and the name must
        // begin with the prefix, so other files there are never deleted.
        return (dir.equals(m_tempDirectory) && name.startsWith(g_cacheEntryPrefix));
    }
}
