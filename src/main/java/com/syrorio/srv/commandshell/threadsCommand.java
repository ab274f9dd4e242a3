package com.syrorio.srv.commandshell;

import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiSession;

/**
 * This class implements the threads command.
 */
class threadsCommand implements AgiCommand
{

  public void execute(String[] args)
  {
    ThreadGroup root = Thread.currentThread().getThreadGroup(); // start at the current thread group
    // Walking up to the top-level group lists threads of every group, not just the caller's.
    while ((root != null) && (root.getParent() != null)) // find root threadgroup
    {
      root = root.getParent();
    }
    // activeCount is only an estimate. Threads that end before enumerate leave null slots, and
    // threads started in between may not fit and are dropped.
    int tcount = root.activeCount();
    Thread[] tarray = new Thread[tcount];
    root.enumerate(tarray); // find all active threads

    // dump out threads
    dp("\napplication server: " + tcount + " threads at " + new java.util.Date());
    dp("Name\tState\tSess ID\tStarted\tBusy\tDaemon\tPriority");
    for (int i = 0; i < tcount; i++)
    {
      Thread thr = tarray[i];
      if (thr != null) // null entries can occur
      {
        // Server-managed threads add status, session ID (blank if none), start time and busy
        // milliseconds. Other threads show only name, daemon flag and priority.
        if (thr instanceof AmbryThread) // see if this is an ambry managed thread
        {
          AmbryThread athr = (AmbryThread) thr;
          AgiSession sess = athr.getSession();
          String daemon = (thr.isDaemon() ? ", daemon" : "");
          dp(athr.getName() + ", " +
             athr.getStatus() + ", " +
             ((sess != null) ? sess.getID() : "") + ", " +
             (new java.util.Date(athr.getStartTimeMillis())) + ", " +
             athr.getBusyElapsedMillis() + daemon + ", prio=" + thr.getPriority());
        }
        else
        {
          String daemon = (thr.isDaemon() ? " daemon" : "");
          dp(thr.getName() + daemon + " prio=" + thr.getPriority());
        }
      }
    }
    System.out.flush();
  }

  /**
   * @return  the command name 
   */  
  public String getName()
  {
    return "threads        ";
  }

  /**
   * @return basic command helptext 
   */
  public String getHelp(String[] args)
  {
    return getName() + " - show threads";
  }

  /**
   * @return extended (detailed) command helptext 
   */
  public String getExtendedHelp(String[] args)
  {
    String val = getHelp(args);
    val += "\nThis can be used to show all Java threads in the Server process.";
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
