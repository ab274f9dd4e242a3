package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Static access to this package's strings by numeric id: among them the pieces of the HTML tags
 * that embed a page's presentation applets through the Java Plug-in.
 */
public class PageRsrc
{
  private static AgoRsrcMgr m_IC = null;

  public static String getString(int id)
  {
    return getIC().getString(id);
  }

  public static AgoRsrcMgr getIC()
  {
    if (null == m_IC) m_IC = new AgoRsrcMgr("com/syrorio/shr/page/", "PageRsrc%1.123");
    return m_IC;
  }
}
