/*
 * Abstract invalidator base: subclasses define an invalidation step that takes the server, and say
 * whether a cached lookup is used.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgoException;
import com.syrorio.srv.api.AgiResourceInvalidator;
import com.syrorio.srv.http.httpd;

abstract class AdminRsrcInvalidator implements AgiResourceInvalidator {
  public abstract void performInvalidation(httpd server) throws AgoException;

  public abstract boolean useCachedLookup();
}
