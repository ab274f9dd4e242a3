/*
 * Prints the JNDI namespace as an indented tree for the jndi shell command. execute parses an
 * optional depth, start root and option letters, then lists one of three things: the default root
 * plus the RMI and EJBLocalHome subtrees, only the local homes, or the given root. dumpJndi opens
 * an InitialContext, looks up the root and passes it to processCtx, which recurses into
 * subcontexts until the depth limit. dumpLocalNames reads local homes from the EJB container
 * rather than from JNDI.
 */
package com.syrorio.srv.commandshell;

import com.syrorio.srv.ejb2.base.AgoEJB2Container;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * This class implements the jndi command.
 */
class jndiCommand implements AgiCommand
{

  /**
   * Names of the two subtrees listed under an empty root; EJBLocalHome as the root also selects
   * the container-based listing.
   */
  private static String S_RMI = "RMI";
  private static String S_EJBLOCALHOME = "EJBLocalHome";

  public void execute(String[] args)
  {

    String root = "";    // starting point in jndi
    int levels = 4;   // number of jndi levels to go down
    boolean bShowClassNames = false;
    boolean bShowAbsolute = false;
    // Arguments are positional: index 1 is the depth, index 2 the root, and only index 3 onward
    // may hold dash options, so options need both earlier arguments, as in jndi 4 / -ac. Index 0
    // is not parsed.
    for (int idx = 1; idx < args.length; idx++)
    {
      String argVal = args[idx];
      switch (idx)
      {
        case 1: // maxLevels
        {
          try
          {
            levels = Integer.parseInt(argVal);
            // Zero or a negative depth falls back to the default of 4, while a non-number ends the
            // command before anything is listed.
            if (levels < 1)
            {
              levels = 4;
            }
          }
          catch (Exception e)
          {
            dp("!! Invalid value for maxLevels: " + argVal);
            return;
          }
        }
        break;

        case 2: // root
        {
          root = argVal;
          // One leading and one trailing slash are dropped, so "/RMI/" becomes "RMI" and "/"
          // becomes the empty root, which takes the default listing branch.
          if (root.startsWith("/"))
          {
            root = root.substring(1);
          }
          if (root.endsWith("/"))
          {
            root = root.substring(0, root.length() - 1);
          }
        }
        break;

        default:
        {
          if (argVal.charAt(0) == '-')
          {
            // Letters may be combined in one argument, as in -ac; the first unknown letter stops
            // the whole command.
            for (int opt = 1; opt < argVal.length(); opt++)
            {
              char optVal = argVal.charAt(opt);
              switch (optVal)
              {
                case 'c':
                {
                  bShowClassNames = true;
                }
                break;

                case 'a':
                {
                  bShowAbsolute = true;
                }
                break;

                default:
                {
                  dp("!! Invalid option: -" + optVal);
                  return;
                }
              }
            }
          }
          else
          {
            dp("!! Invalid option(s): " + argVal);
            return;
          }
        }
      }
    }

    try // Handle jndi operation exceptions
    {
      // An empty root lists the top level, then prints the RMI and EJBLocalHome headings and lists
      // their entries one level in; with depth 4, RMI entries print at levels 1 to 3. With depth 1
      // only the headings appear.
      if (root.equals(""))
      {
        dumpJndi(root, 0, levels, bShowAbsolute, bShowClassNames);
        dp(S_RMI);
        if (levels > 1)
        {
          dumpJndi(S_RMI, 1, levels, bShowAbsolute, bShowClassNames);
        }
        dp(S_EJBLOCALHOME);
        if (levels > 1)
        {
          dumpLocalNames(S_EJBLOCALHOME + "/", 1, levels, bShowAbsolute, bShowClassNames);
        }
      }
      else if (root.equals(S_EJBLOCALHOME))
      {
        dumpLocalNames(S_EJBLOCALHOME + "/", 0, levels, bShowAbsolute, bShowClassNames);
      }
      else
      {
        dumpJndi(root, 0, levels, bShowAbsolute, bShowClassNames);
      }
      dp("Completed retrieval of jndi information.\n");
    }
    catch (Exception e) // Handle root related exceptions
    {
      // Any failure, such as a root that is not bound or is bound to something other than a
      // Context, ends the listing with one error line instead of reaching the shell.
      dp("error occured while showing jndi namespace, error = " + e);
    }
  }

  /**
   * @return  the command name 
   */  
  public String getName()
  {
    // Padded with spaces to a fixed width so the dash in each command's help line lines up.
    return "jndi           ";
  }

  /**
   * @return basic command helptext 
   */
  public String getHelp(String[] args)
  {
    return getName() + " - show jndi namespace, specify jndi root levels";
  }

  /**
   * @return extended (detailed) command helptext 
   */
  public String getExtendedHelp(String[] args)
  {
    String val = getHelp(args);
    val += "\nThis can be used to display the JNDI namespace.";
    val += "\n  The command syntax is as follows:";
    val += "\n  jndi [maxLevels [root [options]]]";
    val += "\n    maxLevels = maximum depth to iterate into namespace; default is 4";
    val += "\n    root = place in jndi namespace to start listing; default is /";
    val += "\n    options";
    val += "\n      -a = show absolute path";
    val += "\n      -c = show class names";
    val += "\n  Examples:";
    val += "\n    List from root, 4 levels deep";
    val += "\n      jndi";
    val += "\n    List Remote objects on local server";
    val += "\n      jndi 8 RMI";
    val += "\n    List EJBLocalHome objects";
    val += "\n      jndi 1 EJBLocalHome";
    val += "\n    List root, showing absolute path and class names";
    val += "\n      jndi 4 / -ac";
    val += "\n    List Corba namespace of a server showing class names";
    val += "\n      jndi 7 corbaname:iiop:localhost:54890 -c";
    val += "\n    List ldap namespace (requires a naming root)";
    val += "\n      jndi 6 ldap://myServer:389/dc=myOrg.com";
    val += "\n    List all NT users in a domain";
    val += "\n      jndi 1 Security/NTSecurity/MYDOMAIN/NTUsers";

    return val;
  }

  /**
   * print a message 
   */  
  private void dp(String m)
  {
    System.out.println(m);
  }


  /**
   * Lists the EJB local homes registered with the container.
   */
  private void dumpLocalNames(String root, int start, int levels, boolean bShowAbsolute, boolean bShowClassNames)
    throws Exception
  {
    StringBuffer pad = new StringBuffer();
    for (int i=0; i<start; i++)
    {
      pad.append("  ");
    }

    // We can get all the local home instances via the container
    Hashtable hNames = AgoEJB2Container.getLocalHomes();
    // Keys come out in Hashtable order, not sorted. The root prefix is stripped from keys that
    // carry it and put back only with -a, so for those keys the absolute form is the full key.
    Enumeration keys = hNames.keys();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      String name = key;
      if (name.startsWith(root))
      {
        name = name.substring(root.length());
      }
      StringBuffer out = new StringBuffer(pad.toString());
      if (bShowAbsolute)
      {
        out.append(root);
      }
      out.append(name);
      if (bShowClassNames)
      {
        out.append(" (").append(hNames.get(key).getClass().getName()).append(')');
      }
      dp(out.toString());
    }
  }

  /**
   * Lists the jndi namespace below the given root.
   */
  private void dumpJndi(String root, int start, int levels, boolean bShowAbsolute, boolean bShowClassNames)
    throws Exception
  {
    // A root ending in java:comp prints nothing, in line with processCtx skipping java:comp
    // entries.
    if (! root.endsWith("java:comp"))
    {
      Context initCtx = new InitialContext();
      try
      {
        // The cast fails for a root bound to a non-context object and the exception reaches
        // execute. Both contexts are closed in finally blocks, inner first, even when listing
        // fails.
        Context ctx = (Context)initCtx.lookup(root);
        try
        {
          processCtx(ctx, start, levels, root, bShowAbsolute, bShowClassNames);
        }
        finally
        {
          ctx.close();
        }
      }
      finally
      {
        initCtx.close();
      }
    }
  }

  /**
   * Prints the entries of a context, descending into subcontexts up to maxLevels.
   */
  private void processCtx(Context ctx, int level, int maxLevels, String root, boolean bShowAbsolute, boolean bShowClassNames)
    throws NamingException
  {
    StringBuffer pad = new StringBuffer();
    for (int i=0; i<level; i++)
    {
      pad.append("  ");
    }

    // The empty name lists the direct children of ctx; the enumeration is closed in the finally
    // block even when printing or recursion throws.
    NamingEnumeration enumeration = ctx.list("");
    try
    {
    while (enumeration.hasMore())
    {
      NameClassPair ncp = (NameClassPair)enumeration.next();
      String ncpName = ncp.getName();
      if (ncpName.length() == 0 || ncpName.equals("java:comp"))
      {
        continue; // skip empty names and java:comp
      }
      StringBuffer out = new StringBuffer(pad.toString());
      // With -a each entry is prefixed by the slash-joined path of its parents; the empty top root
      // adds no leading slash.
      if (bShowAbsolute && root.length() > 0)
      {
        out.append(root).append('/');
      }
      out.append(ncpName);
      if (bShowClassNames)
      {
        out.append(" (").append(ncp.getClassName()).append(')');
      }
      dp(out.toString());
      // Recursion happens only while the next level stays below maxLevels: with maxLevels 4 and a
      // start of 0, entries print at levels 0 to 3, and those at level 3 are not looked up.
      if ((level + 1) < maxLevels)
      {
        // A lookup may need a class that cannot be loaded; NoClassDefFoundError is an Error, not
        // an Exception, so it has its own catch. Either way the message is printed and the loop
        // goes on to the next entry.
        try
        {
          Object obj = ctx.lookup(ncpName);
          if (obj instanceof Context)
          {
            String newRoot = (root.length() == 0 ? ncpName : root + "/" + ncpName);
            try
            {
              processCtx((Context)obj, level + 1, maxLevels, newRoot, bShowAbsolute, bShowClassNames);
            }
            finally
            {
              ((Context)obj).close();
            }
          }
        }
        catch (NoClassDefFoundError ex)
        {
          dp("error " + ex.getMessage());
        }
        catch (Exception ex)
        {
          dp("error " + ex.getMessage());
        }
      }
    }
    }
    finally
    {
      enumeration.close();
    }


  }


}
