/*
 * Cache entry that keeps its bytes in its own file in the descriptor's temp directory. The file is
 * named from the shared prefix plus a number taken from a process-wide counter. setContents
 * overwrites the file from a buffer or a stream. getContents opens the file for reading only while
 * the descriptor is enabled. removeEntry deletes the file and then does the base removal.
 */
package com.syrorio.srv.resources;

public class AgDiskContentCacheEntry extends AgContentCacheEntry
{
    /**
     * Process-wide counter for file numbers. It is pre-incremented, so the first file gets number
     * 2.
     */
    private static volatile int g_fileNo = 1;

    private java.io.File m_diskFile;


    public AgDiskContentCacheEntry(AgContentCacheDesc desc, AgContentCacheHolder holder, long contentSize,
                                   java.io.File tempDirectory)
    {
        super(desc, holder, contentSize);
        m_diskFile = getTempDiskFile(tempDirectory);
    }

    /**
     * Static and synchronized, so concurrent entries never read the same counter value. For
     * example, with g_fileNo at 1 the file is tempDirectory/CacheEnt2.dat.
     */
    private static synchronized java.io.File getTempDiskFile(java.io.File tempDirectory)
    {
        int fileNo = ++g_fileNo;
        java.io.File retVal = new java.io.File(tempDirectory, AgDiskContentCacheDesc.g_cacheEntryPrefix + fileNo + ".dat");
        return retVal;
    }


    public void setContents(com.syrorio.rt.util.AgByteBuffer contents)throws java.io.IOException
    {
        // FileOutputStream truncates any earlier contents, so each call replaces the whole file.
        java.io.OutputStream out = new java.io.FileOutputStream(m_diskFile);
        try
        {
            contents.writeTo(out);
        }
        finally
        {
            // Closed in finally so the file handle is released even when the write fails. The
            // IOException still reaches the caller.
            out.close();
        }
    }

    public void setContents(java.io.InputStream contents)throws java.io.IOException
    {
        java.io.OutputStream out = new java.io.FileOutputStream(m_diskFile);
        try
        {
            com.syrorio.rt.util.StreamHelper.copyOut(contents, out);
        }
        finally
        {
            out.close();
        }
    }

    public java.io.InputStream getContents()throws java.io.IOException
    {
        if (m_descriptor.isEnabled())
        {
            // The caller owns the returned stream and must close it.
            return new java.io.FileInputStream(m_diskFile);
        }
        else
        {
            // A disabled descriptor yields null rather than an exception, so callers must check
            // for null.
            return null;
        }
    }

    public void removeEntry()
    {
        // The file is deleted first. A failed delete is ignored, and the base removal still runs.
        m_diskFile.delete();
        super.removeEntry();
    }
}
