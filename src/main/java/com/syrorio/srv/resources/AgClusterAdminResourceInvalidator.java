package com.syrorio.srv.resources;

import com.syrorio.srv.api.AgiResourceInvalidator;

import java.util.Properties;

/** ResourceInvalidator for the cluster administration resource, carrying
 *  its properties.
 */
class AgClusterAdminResourceInvalidator implements AgiResourceInvalidator {
    private Properties m_props;

    AgClusterAdminResourceInvalidator( Properties props ) {
        super();
        // A null Properties is rejected here, so getProperties never returns null.
        if( null == props )
            throw new IllegalArgumentException();
        m_props = props;
    }
    
    Properties getProperties() {
        return m_props;
    }
    
    
    /** Do not use cached lookup for this resource.
     */
    public boolean useCachedLookup() {
        return false;
    }
}
