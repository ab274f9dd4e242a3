package com.syrorio.srv.cl;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgFileResource;
import com.syrorio.srv.resources.HTTPResource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class loader for a single page class. The class name is derived from the
 * page url relative to the class path, and only that class is defined, from
 * the resource at the page url. These instances are created by
 * AgoPageLoaderMgr.
 *
 */
public class AgoPageClassLoader extends AgoBaseClassLoader
{
  /** The name of the page class, as recognized by this classloader. */
  private String m_pageclassname;

  /** The url for the page itself */
  private String m_url;

  /**
   * Constructor.
   * 
   * @param server The server instance.
   * @param urlkey The url of the page class.
   */
  public AgoPageClassLoader( AgiHttpd server, String urlkey )
  {
    super( server );
    m_url = urlkey;
    setKey( urlkey );
    // Take the part of the url after the class path, drop its extension
    // and turn it into a dotted class name
    String    cp = AGC.getClassPath();
    // For example, class path "/cls" and url "/site/cls/a/b/Page.class" give index 5. Skipping
    // "/cls" plus the following slash leaves "a/b/Page.class", which becomes "a.b.Page".
    int       ix = urlkey.indexOf( cp );

    // A url without the class path, or with it at index 0, leaves m_pageclassname null. findClass
    // then always returns null.
    if( ix > 0 )
    {
      m_pageclassname = urlkey.substring( ix + cp.length() + 1 );
      ix              = m_pageclassname.lastIndexOf( '.' );
      if( ix > 0 )
        m_pageclassname = m_pageclassname.substring( 0, ix );

      m_pageclassname = m_pageclassname.replace( '/', '.' );
    }
  }

  /*
   * @see java.lang.ClassLoader#findClass(java.lang.String)
   */
  public Class findClass( String name )
  {
    // This loader defines only its page class. Any other name gets null.
    if( !name.equals( m_pageclassname ) )
      return null;

    Class cl  = null;
    int    ix = name.lastIndexOf( '.' );

    // The resource name doesnt have any package prefix
    String rsrcname = name.substring( ix + 1 ) + ".class";

    try
    {
      HTTPResource root  = (HTTPResource)m_server.getRootResource();
      // The bytes come from the page url itself. rsrcname only appears in the failure message.
      HTTPResource rsrc = (HTTPResource)HTTPResource.lookupResource( root, m_url );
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

    try
    {
      InputStream in = rsrc.getContent( AgWebbaseMgr.getSession() );
      try
      {
        bbuf = new AgByteBuffer( in );
      }
      finally
      {
        in.close();
      }

      byte[] data = bbuf.toByteArray();
      cl = defineClass( name, data, 0, data.length );
      // Logged on every definition, whatever the debug level.
      dp( "*- PKGLDR -* " + name + " was instantiated (" + getKey() + ")" );
    }
    catch( IOException ex )
    {}

    return cl;

  }

  /**
   * Returns an input stream for reading the specified resource.
   * 
   * @param name The resource name.
   * @return Always null; page loaders serve no resources.
   */
  public InputStream findResourceAsStream( String name )
  {
    return null;
  }
}
