package com.syrorio.srv.cl;

import com.syrorio.srv.api.AgiHttpd;

/**
 * Manager for AgoJarClassLoader. Each jar file gets one AgoJarClassLoader
 * instance to load classes and resources from that jar.
 *
 */
public class AgoJarLoaderMgr extends AgoLoaderMgr
{
  /**
   * Constructor.
   * 
   * @param server The server instance.
   */
  public AgoJarLoaderMgr( AgiHttpd server )
  {
    super( JAR_LOADER, server );
  }

  /*
   * @see AgoLoaderMgr#createLoader(String)
   */
  protected AgoBaseClassLoader createLoader( String urlkey )
  {
    // One loader per jar url. The jar is found and indexed lazily on first use.
    return new AgoJarClassLoader( m_server, urlkey );
  }
}
