/*
 * Builds package class loaders for the shared loader registry: getLoader calls createLoader with a
 * package url, which is resolved under the server root to a directory that the new loader wraps.
 */
package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.HTTPResource;

/**
 * Manager for AgoPackageClassLoader. Each package gets one
 * AgoPackageClassLoader as its controller.
 *
 */
public class AgoPackageLoaderMgr extends AgoLoaderMgr
{
  /**
   * Constructor.
   * 
   * @param server The server instance
   */
  public AgoPackageLoaderMgr(AgiHttpd server)
  {
    super(PACKAGE_LOADER, server);
  }

  /*
   * @see AgoLoaderMgr#createLoader(String)
   */
  protected AgoBaseClassLoader createLoader(String urlkey) throws AgoApiException
  {
    try
    {
      HTTPResource     root = (HTTPResource)m_server.getRootResource();
      // A url naming anything other than a directory makes this cast throw ClassCastException,
      // which is not caught here.
      AgDirectoryResource dir  = (AgDirectoryResource)HTTPResource.lookupResource(root, urlkey);
      // The loader locks the directory in its constructor, so an unlock or removal reaches it
      // through notifyResourceLockBreak.
      return new AgoPackageClassLoader(dir);
    }
    catch (AmbryException ex)
    {
      // A failed lookup is rethrown with the package url in its message.
      throw new AgoUnrecoverableSystemException(ex, "Error creating loader for package " + urlkey);
    }
  }
}
