package com.syrorio.srv.agents;

import com.syrorio.srv.api.AgiUserContentResource;

/**
 * The <code>AgoUserContentResource</code> class provides public
 * access to a resource on the Ambry server 
 */
public class AgoUserContentResource {
  private AgiUserContentResource m_resource;
  
  /**
   * Wraps the given user content resource.
   */
  public AgoUserContentResource(AgiUserContentResource obj){
    // Every method forwards to this object, so a null here fails on the first call.
    m_resource = obj;
  }

  /**
   * Callers must make this call to notify the user that the
   * resource has been modified (so a refresh needs to occur)
   */
  public void markModified(){
    // No state is kept in this class. The wrapped resource records the modification.
    m_resource.markModified();
  }

  /**
   * Remove the resource from the server.  
   */
  public void delete(){
    m_resource.delete();
  }
  
  /**
   * This returns the URL of the resource, so that an agent
   * application (such as a servlet) can return the resource back to
   * the browser
   * @return String
   */
  public String getURL(){
    return m_resource.getURL();
  }
}
