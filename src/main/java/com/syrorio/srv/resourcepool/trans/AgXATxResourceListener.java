package com.syrorio.srv.resourcepool.trans;

/**
 * Transactional resource lifecycle controller for XA resources.<br>
 * Unlike {@link AgTxResourceListener}, it does not check whether
 * the resource is in a transaction: an XA resource can be closed
 * when it is not shared or no longer referenced.
 */
public class AgXATxResourceListener extends AgTxResourceListener
{

  AgXATxResourceListener (AgTxResource resource, AgTxResourceCache txResourceCache)
  {
    super (resource, txResourceCache);
  }
  
  /**
   * @return true for a not sharable resource and
   * for a sharable resource that is no longer referenced
   */
  protected boolean isCloseable ()
  {
    // Starts at true: unlike the parent, an attached transaction does not keep the resource open.
    boolean isCloseable = true;
    if (m_resource.isShareable ())
      isCloseable = !m_resource.isReferenced ();
    return isCloseable;
  }
  
  /**
   * Overrides the isReclaimable of the AgTxResourceListener
   * such that if the resource is sharable, the resource should 
   * be unlinked only if not in multiple contexts
   * @return true for a not sharable resource and
   * for a sharable resource that is not in multiple contexts
   */
  protected boolean isReclaimable ()
  {
    // Parent rule without the transaction check; a non-shareable resource is always reclaimable.
    boolean isReclaimable = true;
    if (m_resource.isShareable())
      isReclaimable = !m_resource.isInMultipleContexts ();
    return isReclaimable;
  }
  
}
