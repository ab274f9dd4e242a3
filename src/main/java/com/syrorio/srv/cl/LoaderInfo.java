/*
 * Records one class loader entry, made up of a numeric type code, a string key, a manager and the
 * loader, and prints the type code as a readable name in toString.
 */
package com.syrorio.srv.cl;

import com.syrorio.srv.api.AgiClassLoaderMgr;

/**
 * Keeps track of class loader information: its type, key, manager and the
 * loader itself.
 */
class LoaderInfo
{
  int type;

  static final int TREELOADER = 1;

  static final int JARLOADER = 2;

  static final int ONECLASSLOADER = 3;

  static final int FILESYSTEMLOADER = 5;

  String key;

  AgiClassLoaderMgr mgr;

  AgoBaseClassLoader loader;

  private String getTypeName()
  {
    switch (type) {
    case TREELOADER:
      return "TREE";

    case JARLOADER:
      return "JAR";

    case ONECLASSLOADER:
      return "OTHERDB";

    case FILESYSTEMLOADER:
      return "FILESYSTEM";

    default:
      // Any other code prints as a placeholder, including 0, which is what an unset field holds.
      return "<???>";
    }
  }

  public String toString()
  {
    return ("LoaderInfo[type=" + getTypeName() + ", key=" + key + "]");
  }
}
