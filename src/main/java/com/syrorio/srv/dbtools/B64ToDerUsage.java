package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Prints the program's usage text from the message resource.
 */
public class B64ToDerUsage
{
  //msgid first in UsageText section of message property file
  private static String ProgramName = "B64ToDer";
  private static int first_line = B64ToDerUsage.UsageText1;
  /**
   * Upper bound is exclusive, so only message 0 is printed. It has to be raised when usage lines
   * are added.
   */
  private static int last_line = first_line + 1;

  // msgids in UsageText section in message property file
  public static final int UsageText1 = 0;

  /**
   * Output usage text
   */

  public static void main(String[] args)
  {
    for (int msgid = first_line; msgid < last_line; msgid++)
      System.out.println(displayUsage(msgid));
  }

  public static String displayUsage(int usage)
  {
    return getString(usage);
  }

  public static String getString(int id)
  {
    return getIC().getString(id);
  }

  private static AgoRsrcMgr m_IC;

  /**
   * Resource manager is created on first use and reused afterwards.
   */
  public static AgoRsrcMgr getIC()
  {
    if (null == m_IC)
    {
      m_IC = new AgoRsrcMgr("com/syrorio/srv/dbtools/",
          "B64ToDerUsage%1.123");
    }
    return m_IC;
  }
}
