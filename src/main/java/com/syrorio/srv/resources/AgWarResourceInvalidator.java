/*
 * Resource invalidator whose useCachedLookup always answers false.
 */
package com.syrorio.srv.resources;

import com.syrorio.srv.api.AgiResourceInvalidator;

class AgWarResourceInvalidator
	implements AgiResourceInvalidator
{
	public boolean useCachedLookup()
  {
    return false;
  }
		
} // end
