/*
 * Static checks that print findings about resource entries in a database to standard output.
 * analyzeDB runs the multiple-root check, then the duplicate check.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgConnection;

import java.util.Hashtable;

public class AgDBCheck {
  static void dp(String s) {
    System.out.println(s);
  }
  private AgDBCheck() {}

  /**
   * Returns true whenever the fetch and report finish, whatever the count. Zero roots is reported
   * as corruption, more than one lists each root's identifier numbered from 1, and an exception is
   * printed and gives false.
   */
  public static boolean analyzeForMultipleRoots(AgConnection dbConn,
                                           boolean isAgMasterCatalog) {
    dp("");
    dp("==> Analyzing Database For Multiple Root Resources...");
    try {
      // fetch only info           
      AgMetaData roots = AgResource.fetchRootResources(dbConn);
      int cnt = roots.getChildEntryCount();
      if (0 == cnt) {
        dp(" ** Database is corrupted : no root resource found!");
      }
      else if (cnt > 1) {  
        dp(" ** There are multiple root resources :");
        AgMetaData m = roots.getFirstChild();
        int i = 1;
        while (null != m) {
          dp("\t" + (i++) + ". " + AgResource.getResourceIdentifier(m));
          m= m.getNextMetaData();
        }
      }
      else {
        dp(" ++ No Multiple Root Resources Found.");
      }
      return true;
    }
    catch (Exception x) {
      dp("** " + x.toString() + 
         " occurred while analyzing resources for multiple roots");
      x.printStackTrace();
    }
    return false;
  }

  /**
   * Fetches duplicate resources into a Hashtable and prints them with AgResource's formatter.
   * Returns false only if either step throws.
   */
  public static boolean analyzeForDuplicateResources(AgConnection dbConn) {
    dp("");
    dp("==> Analyzing Database For Duplicate Entries...");
    try {
      Hashtable dups = AgResource.fetchDuplicateResources(dbConn);
      AgResource.prettyPrintDuplicates(dups, System.out);
      return true;
    }
    catch (Exception x) {
      dp("** " + x.toString() + 
         " occurred while analyzing resources for multiple roots");
      x.printStackTrace();
    }
    return false;
  }    
  

  /**
   * Each check catches its own exceptions, so a failure in the first does not stop the second, and
   * both results are dropped.
   */
  public static void analyzeDB(AgConnection dbConn, boolean isAgMasterCatalog) {
    analyzeForMultipleRoots(dbConn, isAgMasterCatalog);
    analyzeForDuplicateResources(dbConn);
  }
}
