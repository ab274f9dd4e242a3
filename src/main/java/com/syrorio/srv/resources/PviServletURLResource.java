package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;

/**
 * getURLs and isActive both read the configuration passed in as AgMetaData.
 */
public interface PviServletURLResource {

    // Return the URLs for the given resource.
    public String[] getURLs(AgMetaData meta);

    // Determines if this service extension is active based on the
    // configuration.
    public boolean isActive(AgMetaData meta);

    // Returns the servlet class name that executes to assemble the
    // servlet resource.
    public String getServletResourceClassName();

}
