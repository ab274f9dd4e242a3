package com.syrorio.srv.resourcepool;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
Abstract implementation of the AgiResourceDescriptor interface.  
Allows all resources to be considered matches for all descriptors.
If <code>getResource</code> is called with a resource descriptor based
on this class, the first resource found of the correct type will be
returned.
@see AgLRUResourceDescriptor
@see AgMatchedResourceDescriptor
*/
public abstract class AgArbitraryResourceDescriptor implements AgiResourceDescriptor {
  /**
  Returns a collection intended to contain resources that
  meet the criteria of this descriptor.  It is recommended that the
  HashSet data structure be used.
  
  @returns A HashSet.
  @see java.util.HashSet
  */
  public Collection getCollection() {
    // A HashSet has no defined order, so select hands back whichever resource its iterator yields
    // first. No recency or matching rule applies.
    return new HashSet();
  }
  
  /**
  Selects a resource from <code>pCollection</code> and returns
  it, or <code>null</code> if none exist.  This method will return the
  first resource to be found in <code>pCollection</code>.
  */
  public AgPooledResource select(Collection pCollection) {
    if (null == pCollection) {
      throw new IllegalArgumentException();
    }
    
    // An empty collection yields null here, so iterator().next() never throws
    // NoSuchElementException.
    if (!pCollection.isEmpty()) {
      Iterator iter = pCollection.iterator();
      
      return (AgPooledResource)iter.next();
    } else {
      return null;
    }
  }
}
