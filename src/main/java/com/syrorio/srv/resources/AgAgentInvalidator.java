package com.syrorio.srv.resources;

import com.syrorio.srv.api.AgiResourceInvalidator;

/**
 * Its only behaviour is declining the cached lookup.
 */
class AgAgentInvalidator implements AgiResourceInvalidator {
  /**
   * Always returns false: the cached lookup is not used.
   */
  public boolean useCachedLookup() {
    return false;
  }
}
