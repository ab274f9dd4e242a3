package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ReadWriteLock;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgFileResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.resources.ResourceLocker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class loader that loads classes and resources from a jar file.
 */
public class AgoJarClassLoader
  extends AgoBaseClassLoader
  implements ResourceLocker
{
  /** The jar file. */
  private AgFileResource m_jar;

  /** Set of resource names that are in the jar file. */
  private HashSet m_jarIndex;

  /** Set of resource names that are directories. */
  private HashSet m_dirIndex;

  /** The name of the jar file. */
  private String m_name;

  /** Used to cache jar entry contents for resources only (not classes). */
  private HashMap m_resourceCache = null;

  /** Used to serialize access to m_resourceCache. */
  private ReadWriteLock m_resourceCacheLock = null;

  /**
   * Constructor.
   * 
   * @param server The server instance.
   * @param jarurl The webbase url of the jar file.
   */
  public AgoJarClassLoader( AgiHttpd server, String jarurl )
  {
    // The key is the jar's webbase url. The jar itself is looked up lazily by getJarResource, so a
    // missing jar is not an error here.
    super( server );
    setKey( jarurl );
  }

  /**
   * Implement the notifyResourceLockBreak method from the ResourceLocker
   * interface. This is called when the jar file, which has been locked by
   * this classloader, is the target of an unlock or remove operation. We
   * deal with this by setting m_jar, m_jarIndex and the resource cache
   * to null.
   * 
   * @param resource The locked resource.
   */
  public void notifyResourceLockBreak( Resource resource )
  {
    // Dropping the jar and its index makes the next lookup find the jar again by key and rescan
    // it. The cache and its lock are recreated together by findResourceAsStream.
    m_jar = null;
    m_jarIndex = null;
    m_resourceCache = null;
    m_resourceCacheLock = null;
  }

  /*
   * @see AgoBaseClassLoader#releaseClassLoader()
   * 
   * Unlocks the jar file and cleans up the internal caches.
   */
  public void releaseClassLoader()
  {
    // Only a jar that was found is unlocked.
    if( m_jar != null )
      m_jar.unlock( this );

    m_jar = null;
    m_jarIndex = null;
    m_resourceCache = null;
    m_resourceCacheLock = null;
  }

  /**
   * Determines if the jar file is present and discovers it if it isnt.
   * 
   * @return A AgFileResource if the jar is found, null otherwise
   */
  private AgFileResource getJarResource()
  {
    // A failed lookup is retried on every call while m_jar stays null.
    if( m_jar == null )
    {
      try
      {
        HTTPResource root = (HTTPResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
        // Lookup failures are swallowed, so callers see null and treat the jar as absent.
        Resource r = HTTPResource.lookupResource( root, getKey() );

        // Only a file resource counts as the jar. A directory or any other resource leaves m_jar
        // null.
        if( r instanceof AgFileResource )
        {
          m_jar = (AgFileResource)r;
          // The lock makes the jar report an unlock or remove through notifyResourceLockBreak.
          m_jar.lock( this );
        }
      }
      catch( AmbryException ex ){}
    }

    return m_jar;
  }

  /*
   * @see java.lang.ClassLoader#findClass(java.lang.String)
   */
  protected Class findClass( String name )
    throws ClassNotFoundException
  {
    Class cl = null;

    try
    {
      String entryname = getClassEntryName( name );
      // Null means the entry is absent, and no class is defined then.
      byte[] data      = getContents( entryname );

      if( data != null)
      {
        int length = data.length;
        cl = defineClass( name, data, 0, length );
      }

    }
    catch( IOException ex )
    {
      // I/O failures are logged, not rethrown, so the caller gets null.
      ex.printStackTrace();
      if( m_server.getLoaderDebug() > 0 )
        dp( this + " Unable to load " + name );
    }

    return cl;
  }

  /**
   * Transforms a class name into the name of its corresponding entry in the
   * jar file, appending ".class" to the end.
   * 
   * @param name Class name to transform.
   * @return The name of the corresponding entry in the jar file.
   */
  private String getClassEntryName( String name )
  {
    // For example "com.foo.Bar" becomes "com/foo/Bar.class", and "a.B$C" becomes "a/B$C.class".
    return name.replace( '.', '/' ) + ".class";
  }

  /**
   * Returns an URL referring to the resource, i.e.,
   * "webbase:/agstar/docroot/detailmap.jar!/images/pushpin.gif".
   * 
   * @param name Resource name.
   * @return An URL referring to the resource.
   */
  public URL findResource( String name )
  {
    if( name == null )
      return null;

    // This builds the index on first use. Names not in the jar return null before any URL is made.
    if( !jarResourceExists( name ) )
      return null;

    AgFileResource resource = getJarResource();
    URL            url      = null;
    try
    {
      // For example, jar url "/x/map.jar" and name "img/p.gif" give
      // "webbase:/x/map.jar!/img/p.gif". URL rejects a protocol with no registered handler, which
      // ends up as null below.
      url = new URL( "webbase:" + resource.getURL() + "!/" + name );
    }
    catch( MalformedURLException ex )
    {
      return null;
    }

    return url;
  }

  /**
   * Returns an input stream for reading the specified resource.
   * 
   * @param name The resource name.
   * @return An input stream for reading the resource, or null if the
   *         resource could not be found.
   */
  public InputStream findResourceAsStream( String name )
  {
    boolean doDebug  = (m_server.getLoaderDebug() > 0);
    long    t0   = -1;
    byte[]  contents = null;

    if( doDebug )
      t0 = System.currentTimeMillis();

    // Creation under this. The map and its lock are always assigned together, and this call
    // keeps its own references to both.
    HashMap       cache;
    ReadWriteLock cacheLock;
    synchronized( this )
    {
      if( m_resourceCache == null || m_resourceCacheLock == null )
      {
        m_resourceCache     = new HashMap();
        m_resourceCacheLock = new ReadWriteLock();
      }
      cache     = m_resourceCache;
      cacheLock = m_resourceCacheLock;
    }

    try // to get a READ lock as quickly as possible
    {
      // Each caller gets its own stream over the shared cached array.
      cacheLock.lockForRead();
      contents = (byte[])cache.get( name );
      if( contents != null )
        return new ByteArrayInputStream( contents );
    }
    finally
    {
      cacheLock.unlockRead();
    }

    // The entry was not present, try to get a WRITE lock

    try
    {
      // The read lock was released first, so another thread may have filled the entry meanwhile.
      // That is why the entry is looked up again.
      cacheLock.lockForWrite();  // may block

      contents = (byte[])cache.get( name ); // got lock, or other user got
                                             // lock first
      if( contents == null ) // the resource was still not in the cache
      {
        contents = this.getContents( name );
        // A miss stores null, which get() cannot tell apart from no entry, so misses are looked up
        // again on each call.
        cache.put( name, contents );
      }
    }
    catch( Exception ioex )
    {
    }
    finally
    {
      // Released even when reading the entry throws.
      cacheLock.unlockWrite();
    }

    // Null covers both an absent entry and a failed read.
    if( contents == null )
      return null;

    if( doDebug )
      dp( this + " RESOURCE(" + (System.currentTimeMillis() - t0) + " ms.)\n  " + name );
    return new ByteArrayInputStream( contents );
  }

  /**
   * Fetches resource contents from the jar file. This method does not throw
   * an exception if the resource doesnt exist; in that case it returns null.
   * 
   * @param name Name of the resource to load.
   * @return Binary bytes, or null if resource is not found.
   */
  private byte[] getContents( String name )
    throws IOException, ClassNotFoundException
  {
    // Double-checked: the index is built once per jar, and again after a lock break or release
    // clears it.
    if( m_jarIndex == null )
    {
      synchronized( this )
      {
        if( m_jarIndex == null )
          buildIndex();
      }
    }

    /*
     * First, check whether the jar resource contains what the caller wants.
     */
    HashSet index = m_jarIndex;
    if( index == null || !index.contains( name ) )
      return null;

    ZipInputStream jarInput = null;
    byte[]         contents = null;

    // Each fetch reopens the jar and scans from its first entry, because a ZipInputStream can only
    // be read in order.
    try
    {
      AgFileResource jar = getJarResource();
      if( jar != null )
      {
        try
        {
          InputStream in = jar.getContent( AgWebbaseMgr.getSession() );
          // 16384-byte buffer (8192 * 2).
          jarInput = new ZipInputStream( new BufferedInputStream( in, 8192 * 2 ) );
          contents = getContents( jarInput, name );
        }
        catch( AmbryException aex )
        {
          // A content failure is treated as not found.
          aex.printStackTrace();
        }
      }
    }
    finally
    {
      // Closing the zip stream also closes the jar content stream it wraps.
      if( jarInput != null )
        jarInput.close();
    }

    return contents;
  }

  /**
   * Determines whether name is in the jar file. This is a fast method that
   * should be used by resource clients looking for files in the jar.
   * 
   * @param name Name of the resource to load.
   * @return True if resource is in the jar file, false otherwise.
   */
  public boolean jarResourceExists( String name )
  {
    // Once indexed, this answers from memory with no I/O.
    HashSet index = m_jarIndex;
    if( index != null )
    {
      return index.contains( name );
    }
    else
    {
      try
      {
        // First use builds the index and reads the entry if it is present. Errors count as absent.
        return (getContents( name ) != null);
      }
      catch( ClassNotFoundException cnfex )
      {
        return false;
      }
      catch( IOException ioex )
      {
        return false;
      }
    }
  }

  /**
   * Determines whether name is a directory in the jar file.
   * 
   * @param name Name of the resource to check for directory-ness.
   * @return True if resource is a directory, false otherwise.
   */
  public boolean isDirectory( String name )
  {
    if( m_dirIndex != null )
    {
      // Zip directory names end in '/', so callers must pass the trailing slash, as in "images/".
      return m_dirIndex.contains( name );
    }
    else
    {
      try
      {
        // The index build fills m_dirIndex together with m_jarIndex.
        getContents( name ); // Side effect will build indexes
        if( m_dirIndex == null )
        {
          return false;
        }
        else
        {
          return m_dirIndex.contains( name );
        }
      }
      catch( ClassNotFoundException cnfex )
      {
        return false;
      }
      catch( IOException ioex )
      {
        return false;
      }
    }
  }

  /**
   * Fetches resource contents from a zipped input stream
   * 
   * @param zin Zip input stream where resources can be found
   * @param name Name of the resource to load.
   * @return Binary bytes, or null if resource is not found.
   */
  private byte[] getContents( ZipInputStream zin, String name )
    throws IOException, ClassNotFoundException
  {
    ZipEntry zentry   = null;
    byte[]   contents = null;

    /*
     * Find the right entry in the jar file. This method reads in the
     * entire contents of the desired entry (if any). Entries can only be
     * read sequentially, so we have to keep reading entries until we
     * find the one we want.
     */
    while( null != (zentry = zin.getNextEntry()) )
    {
      try
      {
        String entryname = zentry.getName();

        // Only the first entry with exactly this name is read.
        if( (contents == null) && (name.equals( entryname )) )
          contents = getJarEntryBytes( zin, zentry );
      }
      finally
      {
        // Advances past the entry even when reading it throws.
        zin.closeEntry();
      }

      // Later duplicates of the name are never seen.
      if( contents != null )
        break; // Found it - no reason to read the rest of the jar file
    }
    return contents;
  }

  /**
   * Scans the jar file and records the names of each entry in a HashSet,
   * for optimized checking for name existence. We also populate a directory
   * index for an optimized check for directory-ness for an entry.
   */
  private synchronized void buildIndex()
    throws IOException
  {
    ZipInputStream zin  = null;
    AgFileResource jar = getJarResource();

    // The indexes are published only after a complete scan; try/finally clause must execute
    HashSet jarIndex = new HashSet();
    HashSet dirIndex = new HashSet();

    if( jar != null )
    {
      try
      {
        InputStream in = jar.getContent( AgWebbaseMgr.getSession() );
        zin = new ZipInputStream( new BufferedInputStream( in, 8192 * 2 ) );

        ZipEntry zentry = null;

        while( (zentry = zin.getNextEntry()) != null )
        {
          String entryname = zentry.getName();
          jarIndex.add( entryname );
          if( zentry.isDirectory() )
            dirIndex.add( entryname );
        }

        zin.closeEntry();
        m_dirIndex = dirIndex;
        m_jarIndex = jarIndex;
      }
      catch( AmbryException aex )
      {
        // A scan cut short leaves the indexes unset, so the next lookup scans again.
        aex.printStackTrace();
        return;
      }
      finally
      {
        if( zin != null )
          zin.close();
      }

      if( m_server.getLoaderDebug() > 0 )
        dp( this + " Scanned Jar, entry count = " + jarIndex.size() );
    }
    else
    {
      if( m_server.getLoaderDebug() > 0 )
        dp( this + " Failed to get Jar resource!" );
    }
  }

  /**
   * Returns the binary bytes for a given Jar file entry.
   * 
   * @param zin The zipfile input stream for the jar file.
   * @param zentry An entry in the jar file.
   * @return The bytes for the entry.
   */
  private byte[] getJarEntryBytes( ZipInputStream zin, ZipEntry zentry )
    throws IOException
  {
    byte[] bytes = null;
    int    got;
    // getSize() is -1 when the entry header does not record the uncompressed size.
    int    usize = (int)zentry.getSize();
    int    offset;

    if( usize != -1 )
    {
      bytes  = new byte[usize];

      offset = 0;
      // read() may return fewer bytes than asked, so this loops until the declared size is filled.
      while( usize > 0 )
      {
        got = zin.read( bytes, offset, usize );
        usize -= got;
        offset += got;
      }
    }
    else
    {
      // With the size unknown, the entry is collected through AgByteBuffer instead of a
      // preallocated array.
      AgByteBuffer bb = new AgByteBuffer( zin );
      bytes = bb.toByteArray();
    }

    return bytes;
  }
}
