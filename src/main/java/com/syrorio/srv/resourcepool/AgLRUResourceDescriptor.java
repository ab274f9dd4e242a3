package com.syrorio.srv.resourcepool;

import java.util.Collection;
import java.util.LinkedList;

/**
Abstract implementation of the AgiResourceDescriptor interface.  Allows a resource
to be found in LRU fashion.
*/
public abstract class AgLRUResourceDescriptor implements AgiResourceDescriptor {
  /**
  Returns a collection intended to contain resources that
  meet the criteria of this descriptor.  It is recommended that the
  LinkedList data structure be used.
  
  @returns A LinkedList.
  @see java.util.LinkedList
  */
  public Collection getCollection() {
    // select casts to LinkedList, so the collection passed to it must be a LinkedList; any other
    // type causes a ClassCastException.
    return new LinkedList();
  }
  
  /**
  Selects a resource from <code>pCollection</code> and returns
  it, or <code>null</code> if none exist. This method will find the
  first entry in one of the LinkedLists.
  @exception IllegalArgumentException <code>pCollection</code> is
  <code>null</code>.
  */
  public AgPooledResource select(Collection pCollection) {
    if (null == pCollection) {
      throw new IllegalArgumentException();
    }
    
    if (!pCollection.isEmpty()) {
      LinkedList          lCol;
      
      lCol = (LinkedList)pCollection;
      
      // Returns the head of the list without removing it.
      return (AgPooledResource)lCol.getFirst();
    } 
    
    return null;
  }
}
