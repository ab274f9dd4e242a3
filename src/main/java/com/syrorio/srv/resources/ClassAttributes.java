package com.syrorio.srv.resources;

import java.util.Vector;

/**
 * Holds a class's attributes. They stay growable in attrs until fix() freezes them into fixed, and
 * an attribute's id is its index there.
 */
class ClassAttributes {
  Attribute [] fixed=null;
  Vector attrs=null;
  int  nextid=0;

  /**
   * Calling it again does nothing, and after it add() throws.
   */
  void  fix() {
    if(fixed==null) {
      fixed=new Attribute [attrs.size()];
      attrs.copyInto(fixed);
      attrs=null;
    }
  }

  //ret the id associated with the attribute
  //in the class... This will be its index
  //in fixed[]. Used to assign ids to attributes
  //in a child class so we don't have to compute
  //ids for the inherited atttributes at runtime
  //
  int add(Attribute attr) {
    if(attrs==null) throw new RuntimeException("add in a fixed record.");
    attrs.addElement(attr);
    return nextid++;
  }

  ClassAttributes(int idx) {
    fixed= null;
    attrs= new Vector();
    nextid= idx;
  }

  //used when creating a ClassAttributes
  //for a subclass from the superclasses
  //attrs.
  //
  ClassAttributes(ClassAttributes sup) {
    // The superclass must already be fixed. Ids continue from its nextid, so inherited attributes
    // keep their indexes.
    fixed= null;
    attrs= new Vector(sup.fixed.length);
    nextid= sup.nextid;
    for(int i=0; i<sup.fixed.length; i++) {
      attrs.addElement(sup.fixed[i]);
    }
  }

} //class ClassAttributes
