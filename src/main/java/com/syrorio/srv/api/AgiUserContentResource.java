package com.syrorio.srv.api;

/**
 * A resource whose content a business object writes.
 */
public interface AgiUserContentResource
{
    public void delete();

    public String getURL();

    public void markModified();
}
