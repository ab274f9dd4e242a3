/*
 * Prints a snapshot of every session returned by AgSessionID.enumerateSessions, one
 * comma-separated line each, for the sessions shell command. The verbose flag adds each session's
 * string form and its transaction to the line.
 */
package com.syrorio.srv.commandshell;

import java.util.Enumeration;

/**
 * This class implements the sessions command.
 */
class sessionsCommand implements AgiCommand
{

  public void execute(String[] args)
  {
    boolean verbose = false;
    // Only an exact lowercase "verbose" as the first argument turns on detail; any other argument
    // is ignored.
    if ((args.length > 1) && args[1].equals("verbose"))
    {
      verbose = true;
    }

    // dump out sessions
    dp("\napplication server sessions at " + new java.util.Date());
    dp("Sess ID\tUser\tLogged On\tHost\tState\tIdle\tTimeout\tLocale\tTransaction");
    // Each element is cast to AgiSession, so an element of another type would throw out of execute
    // and end the listing.
    Enumeration sessions = com.syrorio.srv.http.AgSessionID.enumerateSessions();
    while (sessions.hasMoreElements())
    {
      com.syrorio.srv.api.AgiSession sess = (com.syrorio.srv.api.AgiSession) sessions.nextElement();
      // The Transaction column only reports whether getTransaction is non-null; the transaction
      // itself is printed only in verbose mode.
      boolean hasXAtrans = (sess.getTransaction() != null);
      // The Logged On column prints the boolean from isUserLoggedIn as true or false.
      dp(sess.getID() + ", " + sess.getUserName() + ", " +
         sess.isUserLoggedIn() + ", " +
         sess.getHost() + ", " +
         sess.getState() + ", " +
         sess.getIdleTime() + ", " +
         sess.getMaxInactiveInterval() + ", " +
         sess.getLocale() + ", " +
         (hasXAtrans ? "true" : "false") +
         (verbose ? "" +
         ", session instance=" + sess +
         ", session transaction = " +
         sess.getTransaction() : ""));
    }
    // Pushes the whole listing out at once, even when System.out buffers its output.
    System.out.flush();
  }

  /**
   * @return  the command name 
   */  
  public String getName()
  {
    // Padded to the same fixed width as the other command names so help lines align.
    return "sessions       ";
  }

  /**
   * @return basic command helptext 
   */
  public String getHelp(String[] args)
  {
    return getName() + " - show server sessions";
  }

  /**
   * @return extended (detailed) command helptext 
   */
  public String getExtendedHelp(String[] args)
  {
    String val = getHelp(args);
    val += "\nThis can be used to show all user sessions in the Server process.";
    val += "\nUse the following command syntax to do this.";
    val += "\nsessions [verbose]";
    val += "\nThe verbose option shows class names for session and associated XA transaction.";
    val += "\nThe following values will be displayed";
    val += "\nSession id  - unique identification for the session.";
    val += "\nUser        - name of the user associated with session.";
    val += "\nLogged On   - 1 if user is still logged on, 0 if not.";
    val += "\nHost        - name of machine that user is connected from.";
    val += "\nState       - user state may be: Busy, Idle, Free.";
    val += "\nIdle        - number of seconds that session has been idle.";
    val += "\nLocale      - what geographic region is the user configured for.";
    val += "\nTransaction - indicates if a XA transaction is associated with session.";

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
