package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgoApiException;
import com.syrorio.srv.resources.AgDirectoryResource;

import java.io.InputStream;

/**
 * Class loader for a directory tree of classes. It holds no code itself;
 * classes and resources are delegated to the package loader for the
 * package path below the tree root.
 *
 */
public class AgoTreeClassLoader extends AgoBaseClassLoader
{
  /**
   * Constructor.
   * 
   * @param classroot Classpath directory of tree.
   */
  public AgoTreeClassLoader( AgDirectoryResource classroot )
  {
    super( classroot.getServer() );
    String key = classroot.getURL();
    // The trailing slash lets package paths be appended directly, as in "/root/" + "com/foo/".
    if( !key.endsWith( "/" ) )
      key = key + "/";
    setKey( key );
  }

  /**
   * Flags this loader as dirty. Since TreeLoaders dont have code cached,
   * they are never left dirty: the flag is cleared again after the base
   * class has been notified.
   */
  public void setDirty()
  {
    super.setDirty();
    m_dirty = false;
  }

  /*
   * @see AgoBaseClassLoader#getInstantiatedClass(String)
   */
  public Class getInstantiatedClass( String name )
  {
    Class                cl  = null;

    // For example "com.foo.Bar" becomes "com/foo/Bar". getPackageLoader then keeps "com/foo/".
    String               pkg = name.replace( '.', '/' );
    // Only look in an existing package loader
    AgoBaseClassLoader loader =
      getPackageLoader( pkg, false );

    if( loader != null )
      cl = loader.getInstantiatedClass( name );

    return cl;
  }

  /*
   * @see AgoBaseClassLoader#instantiateClass(String)
   */
  protected Class instantiateClass( String name )
  {
    Class                cl  = null;

    String               pkg = name.replace( '.', '/' );
    // Creates the package loader on first use.
    AgoBaseClassLoader loader =
      getPackageLoader( pkg, true );

    if( loader != null )
    {
      // Check-then-instantiate under the package loader's monitor. Without it, two threads could
      // both define the class, and defineClass rejects a second definition of the same name.
      synchronized( loader )
      {
        cl = loader.getInstantiatedClass( name );
        if( cl == null )
        {
          cl = loader.instantiateClass( name );
        }
      }
    }

    return cl;
  }

  /*
   * @see AgoBaseClassLoader#findResourceAsStream(java.lang.String)
   */
  public InputStream findResourceAsStream( String name )
  {
    boolean      doDebug = (m_server.getLoaderDebug() > 0);
    long         t0      = -1;
    InputStream  in      = null;
    if( doDebug )
      t0 = System.currentTimeMillis();

    // Resources are looked up through the existing package loader for
    // their path
    AgoBaseClassLoader cl = getPackageLoader( name, false );

    // Only an existing package loader is used, so an unseen package path yields null.
    if( cl != null )
    {
      in = cl.findResourceAsStream( name );

      if( doDebug )
        dp( this + " loaded(t=" + (System.currentTimeMillis() - t0) + "): " + in );
    }
    return in;
  }

  /**
   * Returns the PackageLoader responsible for loading from the package path
   * (in slash notation) derived from name. The path comprises the part of
   * name up to and including the rightmost slash; if there are no slashes
   * the tree root itself is used.
   * 
   * @param name The java class or resource name.
   * @param create If true and the required PackageLoader doesnt exist,
   *        create it. If false and it doesnt exist, then do not create
   *        the package loader.
   * @return The package loader, or null if none.
   */
  private AgoBaseClassLoader getPackageLoader( String name, boolean create )
  {
    AgoPackageClassLoader loader  = null;
    String                pkg     = null;
    int                   ix;

    // A name with no slash leaves pkg null, and the tree root url itself is used.
    ix = name.lastIndexOf( '/' );
    if( ix != -1 )
      pkg = name.substring( 0, ix + 1 );

    // The package url is the tree root url followed by the package path
    String url = getKey();
    if( pkg != null )
      url += pkg;

    // An AgoApiException from the manager yields null.
    try
    {
      AgoPackageLoaderMgr packageMgr = (AgoPackageLoaderMgr)m_server.getPackageLoaderMgr();
      loader = (AgoPackageClassLoader)packageMgr.getLoader( url, create );
      // With create the loader is never null here. The package name is set again on every such
      // call, and is null for root-level names.
      if( create ) loader.setPackageName( pkg );
    }
    catch( AgoApiException ex )
    {
      dp( this + " could not get package loader for " + url + ": " + ex );
    }

    return loader;
  }
}
