package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.AgFileResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.resources.ResourceLocker;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads classes and resources for a single package. Each package gets one
 * AgoPackageClassLoader, associated with the AgDirectoryResource that holds
 * the package's class files. Classes are found by looking up
 * "SimpleName.class" in that directory.
 *
 */
public class AgoPackageClassLoader extends AgoBaseClassLoader implements ResourceLocker
{
  /** The directory containing this packages classes. */
  private AgDirectoryResource m_directory;

  /** The path of the package controlled by this classloader (e.g. com/syrorio/srv/cl/) */
  private String              m_packagename;

  /**
   * Constructor.
   * 
   * @param directory A reference to the directory containing this package's
   *        classes.
   */
  public AgoPackageClassLoader( AgDirectoryResource directory )
  {
    super( directory.getServer() );
    m_directory = directory;
    // The lock makes the directory report an unlock or remove through notifyResourceLockBreak.
    m_directory.lock( this );
    setKey( directory.getURL() );
  }
  /**
   * Sets the name of the package controlled by this classloader.
   * For example: "com/syrorio/srv/cl/".
   */
  void setPackageName(String packagename)
  {
    // Package-private, as it is set by the tree loader that owns the package path.
    m_packagename = packagename;
  }
  /**
   * Gets the name of the package controlled by this classloader.
   * 
   * @return The packagename.
   */
  public String getPackageName()
  {
    return m_packagename;
  }
  /*
   * Implement the notifyResourceLockBreak method from the ResourceLocker
   * interface. This is called when the directory, which has been locked by
   * this classloader, is the target of an unlock or remove operation. We
   * deal with this by setting m_directory to null.
   */
  public void notifyResourceLockBreak( Resource resource )
  {
    // After a break, getDirectory looks the directory up by key on every call. It neither stores
    // it nor locks it again.
    m_directory = null;
  }

  /*
   * @see AgoBaseClassLoader#releaseClassLoader()
   * 
   */
  public void releaseClassLoader()
  {
    // Only a directory still held is unlocked.
    if( m_directory != null )
      m_directory.unlock( this );
    m_directory = null;
  }
  /**
   * Gets our reference to the directory, discovering it if necessary.
   */
  private AgDirectoryResource getDirectory()
  {
    // Null here means the lock was broken or the loader released.
    AgDirectoryResource dir = m_directory;

    if( dir == null )
    {
      try
      {
        HTTPResource root = (HTTPResource)m_server.getRootResource();
        Resource     r    = HTTPResource.lookupResource( root, getKey() );
        if( r instanceof AgDirectoryResource )
        {
          dir = (AgDirectoryResource)r;
        }
      }
      catch( AmbryException ex )
      {}
    }

    return dir;
  }
  /**
   * Finds and returns a Class object for the specified type.
   * 
   * @param name The class name.
   * @return The corresponding Class object, or null if the class cannot be
   *         found.
   */
  public Class findClass( String name )
  {
    Class cl  = null;
    // With no dot, ix is -1 and the whole name is kept. For example, "com.foo.Bar" gives
    // "Bar.class", so the directory must be that package's own.
    int    ix = name.lastIndexOf( '.' );

    // The resource name doesnt have any package prefix, put the ".class"
    // type on the end
    String rsrcname = name.substring( ix + 1 ) + ".class";

    try
    {
      AgDirectoryResource dir  = getDirectory();
      HTTPResource      rsrc = (HTTPResource)HTTPResource.lookupResource( dir, rsrcname );
      if( rsrc instanceof AgFileResource )
      {
        cl = defineFileResource( (AgFileResource)rsrc, name );
      }
      else if( m_server.getLoaderDebug() > 0 )
      {
        dp( "...Not an AgFileResource: " + rsrc );
      }
    }
    catch( AmbryException ex )
    {
      // A lookup failure yields null rather than an exception.
      if( m_server.getLoaderDebug() > 0 )
        dp( this + " lookup: " + rsrcname + " FAILED!!" );
    }

    return cl;
  }

  /**
   * Defines a class.
   * 
   * @param rsrc The resource that holds the bytecode.
   * @param name The name of the class to define.
   * @return A Class object, or null if error.
   */
  protected Class defineFileResource( AgFileResource rsrc, String name )
    throws AmbryException
  {
    Class cl = null;

    AgByteBuffer bbuf = null;

    InputStream in = null;
    try
    {
      in = rsrc.getContent( AgWebbaseMgr.getSession() );
      // The whole class file is read into memory before defineClass.
      bbuf = new AgByteBuffer( in );
      in.close();

      byte[] data = bbuf.toByteArray();
      cl = defineClass( name, data, 0, data.length );
    }
    catch( IOException ex )
    {
      if( in != null )
      {
        try
        {
          in.close();
        }
        catch( IOException ex2 )
        {}
      }
    }

    // An I/O failure also yields null.
    return cl;
  }

  /**
   * Returns an input stream for the specified resource.
   * 
   * @param name The resource name.
   * @return An input stream for reading the resource, or null if the
   *         resource could not be found.
   */
  public InputStream findResourceAsStream( String name )
  {
    InputStream in = null;

    int ix = name.lastIndexOf( '/' );
    String rsrcname = name.substring( ix + 1 );

    try
    {
      AgDirectoryResource dir = getDirectory();
      HTTPResource      rsrc = (HTTPResource)HTTPResource.lookupResource( dir, rsrcname );
      // The live content stream is returned, and the caller owns it and must close it.
      if( rsrc instanceof AgFileResource )
        in = ((AgFileResource)rsrc).getContent( AgWebbaseMgr.getSession() );
    }
    catch( AmbryException ex )
    {}
    return in;
  }

}
