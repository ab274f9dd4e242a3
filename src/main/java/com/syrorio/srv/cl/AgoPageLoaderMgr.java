package com.syrorio.srv.cl;

import com.syrorio.srv.api.AgiHttpd;

/**
 * Manager for AgoPageClassLoader. Each page url gets one
 * AgoPageClassLoader to load its page class.
 *
 */
public class AgoPageLoaderMgr extends AgoLoaderMgr
{
  /**
   * Constructor.
   * 
   * @param server The server instance
   */
  public AgoPageLoaderMgr(AgiHttpd server)
  {
    super(PAGE_LOADER, server);
  }

  /*
   * @see AgoLoaderMgr#createLoader(String)
   */
  protected AgoBaseClassLoader createLoader(String urlkey)
  {
    // The key is the page url, and the loader derives the class name from it.
    return new AgoPageClassLoader(m_server, urlkey);
  }
}
