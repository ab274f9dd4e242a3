package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.HTTPResource;

/**
 * Manager for AgoTreeClassLoader. Each tree gets one
 * AgoTreeClassLoader as its controller.
 *
 */
public class AgoTreeLoaderMgr extends AgoLoaderMgr
{
  /**
   * Constructor.
   * 
   * @param server The server instance
   */
  public AgoTreeLoaderMgr(AgiHttpd server)
  {
    super(TREE_LOADER, server);
  }

  /**
   * Creates a tree class loader for the subdirectory specified by the given
   * url.
   * 
   */
  protected AgoBaseClassLoader createLoader(String urlkey) throws AgoApiException
  {
    try
    {
      HTTPResource          root = (HTTPResource)m_server.getRootResource();
      // A non-directory makes the cast fail, and that is reported as an unrecoverable error naming
      // the url.
      AgDirectoryResource rsrc = (AgDirectoryResource)HTTPResource.lookupResource(root, urlkey);
      return new AgoTreeClassLoader(rsrc);
    }
    catch (ClassCastException ex)
    {
      throw new AgoUnrecoverableSystemException(ex,
        "The resource " + urlkey + " is not a directory");
    }
    catch (AmbryException ex)
    {
      // Lookup failures are wrapped with the url for context.
      throw new AgoUnrecoverableSystemException(ex, "Error creating tree class loader for " + urlkey);
    }
  }
}
