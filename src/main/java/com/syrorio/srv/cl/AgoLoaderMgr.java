package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgoApiException;
import com.syrorio.srv.api.AgiClassLoaderMgr;
import com.syrorio.srv.api.AgiHttpd;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract root class for all class loader managers. A loader manager is a
 * registry of class loaders of one kind for a server instance. Loaders are
 * kept by url key through weak references; a loader that has been
 * collected or has become dirty is replaced by a newly created one.
 */

public abstract class AgoLoaderMgr implements AgiClassLoaderMgr
{
  /** Kind of manager for tree class loaders. */
  public static final int TREE_LOADER      = 1;
  /** Kind of manager for package class loaders. */
  public static final int PACKAGE_LOADER   = 2;
  /** Kind of manager for jar class loaders. */
  public static final int JAR_LOADER       = 3;
  /** Kind of manager for page class loaders. */
  public static final int PAGE_LOADER      = 4;
  /** Kind of manager for file system class loaders. */
  public static final int FILESYSTEM_LOADER      = 5;

  /** The kind of class loader manager. */
  protected int m_kind;

  /** The associated server instance. */
  protected AgiHttpd m_server;

  /** Maps urls to class loader references. */
  protected HashMap m_map;

  /** A list of tree loaders. */
  protected ArrayList m_treelist;

  /**
   * Creates a loader manager.
   * 
   * @param kind The kind of loader manager.
   * @param server The associated server instance.
   */
  protected AgoLoaderMgr( int kind, AgiHttpd server )
  {
    m_kind    = kind;
    m_server  = server;
    // Maps url keys to CLRef weak references, not to loaders directly.
    m_map     = new HashMap();
    m_treelist = new ArrayList();
  }

  /**
   * A utility that writes a message to System.out.
   * 
   * @param msg The message to display.
   */
  protected void dp( String msg )
  {
    System.out.println( msg );
  }

  /**
   * Answers whether a loader exists for the given URL.
   * 
   * @return true if a loader already exists, false otherwise.
   */

  public boolean loaderExists( String urlkey )
  {
    // True while any entry is mapped, even if its loader was collected or is dirty. getLoader may
    // still replace it.
    synchronized( m_map )
    {
      return( m_map.get( urlkey ) != null );
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.syrorio.srv.api.AgiClassLoaderMgr#getLoader(java.lang.String, boolean)
   */
  public ClassLoader getLoader( String urlkey, boolean create )
    throws AgoApiException
  {
    AgoBaseClassLoader cl    = null;
    CLRef              clref = null;

    // The whole lookup-or-create runs under m_map, so concurrent callers never get two loaders for
    // one key.
    synchronized( m_map )
    {
      /*
       * Attempt to retrieve the existing loader
       */
      clref = (CLRef)m_map.get( urlkey );
      if( clref != null )
      {
        // The loader may already have been collected, leaving null here.
        cl = (AgoBaseClassLoader)clref.get();
        if( cl != null )
        {
          /*
           * Return if not dirty.
           */
          if( !cl.isDirty() )
            return cl;

          // Otherwise, remove and realloc below
          if( m_server.getLoaderDebug() > 0 )
            dp( "*+ LDRMGR +*: " + cl + " is dirty and being replaced." );
          // The dirty loader is only dropped from the map here.
          cl = null;
        }
        else if( m_server.getLoaderDebug() > 0 )
        {
          dp( "*+ LDRMGR +*WeakRef.get for urlkey " + urlkey + " returned null" );
        }

        // Stale and dirty entries are removed even when create is false, so such a call returns
        // null.
        m_map.remove( urlkey );
        clref.clear();
      }

      // Without create, a missing, collected or dirty loader yields null.
      if( (cl == null) && create )
        cl = createLoader( urlkey ); // May throw a subclass of AgoApiException

      if( cl != null )
        m_map.put( urlkey, new CLRef( cl ) );

      return cl;
    }
  }

  /**
   * Creates a loader for the given url using the particular loader kind.
   * 
   * @param urlkey
   * @return the new classloader
   */
  protected abstract AgoBaseClassLoader createLoader( String urlkey )
    throws AgoApiException;
}
