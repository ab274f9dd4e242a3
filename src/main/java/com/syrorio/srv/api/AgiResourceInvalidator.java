package com.syrorio.srv.api;

import java.io.Serializable;

/**
 * Sent with the invalidation of a resource to the other servers of a cluster; it tells how
 * the resource is to be found again.
 */
public interface AgiResourceInvalidator extends Serializable
{
    /**
     * True when the resource may be found again through the loaded resources only.
     */
    public boolean useCachedLookup();
}
