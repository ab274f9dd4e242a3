package com.syrorio.srv.resources;

/**
* Class AgPageResource extends the class File Resource
*
*/
public class AgPageResource extends AgFileResource 
{  
  /**
   * @return HTTPResource
   */
  HTTPResource getRootResource()
  {
    // Resolves to the root of the owning webbase, not of this resource.
    HTTPResource res = (HTTPResource) getWebbase().getRootResource();
    return res;
  }
  
  /**** AgiAppServerAttrId support for these special attributes ****/
  /**
   * @param id
   * @param val
   * @return Value
   * @exception IllegalAttributeAccess
   */
  public Object getValue(int id, Object val) throws IllegalAttributeAccess
  {
  	// Pages always report force-logon support as true and ignore val. Other ids fall through to
  	// the parent.
  	if(id == ATTR_SUPPORT_FORCELOGON)
	    return new Boolean(true);
    return super.getValue(id, val);
  }
}
