package com.syrorio.srv.resources;

import com.syrorio.srv.api.AgiResourceInvalidator;

// The invalidator for an earfile
class AgEarResourceInvalidator implements AgiResourceInvalidator{

	/* (non-Javadoc)
	 * @see com.syrorio.srv.api.AgiResourceInvalidator#useCachedLookup()
	 */
	public boolean useCachedLookup() {
		return false;
	}
}
