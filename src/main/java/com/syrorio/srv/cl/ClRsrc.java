package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Static access to this package's message strings by numeric id.
 */
public class ClRsrc
{
  /** Conversion of a string to number failed. */
  public static final int CONVERSION_FAILED           = 0;

  //
  //  Internal variables
  //
  private static AgoRsrcMgr m_IC = null;

  /**
   * Get the string for an ID.
   * 
   * @param id The ID of the string to return.
   * @return the string for the ID.
   */
  public static String getString(int id)
  {
    return getIC().getString(id);
  }

  /**
   * Returns the resource instance for this class.
   * 
   * @return the resource instance.
   */
  public static AgoRsrcMgr getIC()
  {
    // Created on first use and reused afterwards.
    if (null == m_IC) m_IC = new AgoRsrcMgr("com/syrorio/srv/cl/", "ClRsrc%1.123");
    return m_IC;
  }
}
