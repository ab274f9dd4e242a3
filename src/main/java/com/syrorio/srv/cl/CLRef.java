package com.syrorio.srv.cl;

import java.lang.ref.WeakReference;

/**
 * A weak reference to a class loader.
 *
 */
class CLRef extends WeakReference
{
  /**
   * Constructor.
   * 
   * @param cl The class loader to reference.
   */
  CLRef(AgoBaseClassLoader cl)
  {
    // Weak, so the manager's map never keeps an otherwise unused loader alive.
    super(cl);
  }
}
