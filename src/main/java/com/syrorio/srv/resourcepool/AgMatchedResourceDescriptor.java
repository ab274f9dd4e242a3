package com.syrorio.srv.resourcepool;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
Abstract implementation of the AgiResourceDescriptor interface.  A resource
only will be considered "matched" if the associated AgiResourceAdapter
defines a <code>matchResource</code>.
*/
public abstract class AgMatchedResourceDescriptor implements AgiResourceDescriptor {
  private AgiResourceAdapter                          m_adapter;
  
  public AgMatchedResourceDescriptor(AgiResourceAdapter pAdapter) {
    // The adapter is stored without a null check; a null adapter makes select throw
    // NullPointerException.
    m_adapter = pAdapter;
  }
  
  /**
  Returns a collection intended to contain resources that
  meet the criteria of this descriptor.  It is recommended that
  HashSet data structures be used.
  
  @returns A HashSet.
  @see java.util.HashSet
   */
  public Collection getCollection() {
    return new HashSet();
  }
  
  /**
  Selects a resource from <code>pCollection</code> and returns
  it, or <code>null</code> if none exist.  This method will find
  a matching resource based on semantics defined by the 
  <code>matchResource</code> method.
  
  @see AgiResourceAdapter#matchResource
   */
  public AgPooledResource select(Collection pCollection) throws ResourceAdapterException {
    // The cast requires a Set, as getCollection's HashSet is. Unlike the other descriptors, a null
    // collection is not rejected here. Which resource matches, and whether null is returned, is
    // decided by the adapter.
    return m_adapter.matchResource(this, (Set)pCollection);
  }
}
