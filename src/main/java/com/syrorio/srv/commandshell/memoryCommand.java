/*
 * Prints the JVM's total, free and used heap in bytes and in whole megabytes rounded to the
 * nearest one.
 */
package com.syrorio.srv.commandshell;

/**
 * This class implements the memory command.
 */
class memoryCommand implements AgiCommand
{

  /**
   * 1,048,576 bytes.
   */
  private static int MEGA = ((int) 1024 * 1024); // 1MB has this many bytes

  public void execute(String[] args)
  {
    java.lang.Runtime run = java.lang.Runtime.getRuntime();

    long freemem = (long) run.freeMemory();
    long totmem = (long) run.totalMemory();
    // Used is total minus free, so it measures the heap the JVM currently holds, not its maximum
    // size.
    long usedmem = totmem - freemem;

    long freeMEGA = freemem / MEGA;
    long totMEGA = totmem / MEGA;
    long usedMEGA = usedmem / MEGA;

    // Rounds half up: 1,572,864 bytes is 1 MB with a 524,288 remainder, exactly MEGA / 2, so it
    // shows as 2 MB.
    if (freemem % MEGA >= (MEGA / 2))
    {
      freeMEGA++;
    }
    if (totmem % MEGA >= (MEGA / 2))
    {
      totMEGA++;
    }
    if (usedmem % MEGA >= (MEGA / 2))
    {
      usedMEGA++;
    }

    dp("total memory=" + totmem + " bytes (" + totMEGA + " megabytes)");
    dp("free memory=" + freemem + " bytes (" + freeMEGA + " megabytes)");
    dp("used memory=" + usedmem + " bytes (" + usedMEGA + " megabytes)");
  }

  /**
   * @return  the command name 
   */  
  public String getName()
  {
    return "memory         ";
  }

  /**
   * @return basic command helptext 
   */
  public String getHelp(String[] args)
  {
    return getName() + " - show memory statistics";
  }

  /**
   * @return extended (detailed) command helptext 
   */
  public String getExtendedHelp(String[] args)
  {
    String val = getHelp(args);
    return val;
  }

  /**
   * print a message 
   */  
  private void dp(String m)
  {
    System.out.println(m);
  }
}
