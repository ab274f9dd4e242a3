package com.syrorio.srv.busobj;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Copies the per-request state of one request context into another, for an include or forward
 * that runs in its own context.
 */
class AgoRequestContextHelper
{
  /**
   * Copies the include and error attributes and the parameter holder stack of from into to. The
   * maps and the stack are copied, not shared, so what the target adds stays in to; a null stays
   * null. The servlet context of to is kept.
   */
  static void cloneAgoRequestContext(AgoHttpRequestContext from, AgoHttpRequestContext to)
  {
    HashMap include = from.getIncludeAttributes();
    to.setIncludeAttributes(include == null ? null : new HashMap(include));
    HashMap error = from.getErrorAttributes();
    to.setErrorAttributes(error == null ? null : new HashMap(error));
    ArrayList stack = from.getParameterHolderStack();
    to.setParameterHolderStack(stack == null ? null : new ArrayList(stack));
  }
}
