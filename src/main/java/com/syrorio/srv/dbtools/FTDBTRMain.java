/*
 * Starts a full-text DBTR process. args[1] names a properties file merged over the system
 * properties, and args[2] a .did file. Webbase name, credentials, JDBC settings and pool sizes
 * come from keys under http-server.; the platform manager and the webmaster connections through
 * AgWebbaseMgr are then set up. A FullTextFulcrum is created from the .did file and given
 * FTDBTR_init. Afterwards the main thread sleeps forever so the process stays up. Any failure
 * prints its stack trace and is rethrown as a RuntimeException.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.fulltextsearch.FileNameFulcrum;
import com.syrorio.srv.fulltextsearch.FullTextFulcrum;

import java.io.File;
import java.io.FileInputStream;

/**
 * Launches a FullText DBTR object.
 * 
 */
public class FTDBTRMain
{
 static final String propRoot = "http-server.";

 public static void main(String[] args)
 {
  AGC.initFromApplication(null, null, args);
  try
  {
   File propfile;
   DaemonProperties props = new DaemonProperties(System.getProperties());
   propfile = new File(args[1]);
   FileInputStream propIn = new FileInputStream(propfile);
   try
   {
    props.load(propIn);
   } finally
   {
    propIn.close();
   }
   // Installs the merged set, so later system-property lookups see the file's values.
   System.setProperties(props);
   DBRegistry.initialize();

   // get Jdbc/DB information
   String wbName = props.getString(propRoot
     + "com.syrorio.srv.http.webmaster", "Silvermaster");
   // Credentials are chosen in this order: the registry entry for this webbase, then the registry
   // defaults for missing parts, then DB.User and DB.Passwd properties, which override both.
   String[] NamePass = DBRegistry.getDBUserPass(wbName);
   if (NamePass == null)
    NamePass = new String[2];
   if (NamePass[0] == null)
    NamePass[0] = DBRegistry.getDefaultUser();
   if (NamePass[1] == null)
    NamePass[1] = DBRegistry.getDefaultPwd();
   NamePass[0] = props.getString(propRoot + "DB.User", NamePass[0]);
   NamePass[1] = props.getString(propRoot + "DB.Passwd", NamePass[1]);
   String jdbcURL = props.getString(propRoot + "Jdbc.URL", null);
   String jdbcURLAttr = props.getString(propRoot + "Jdbc.URL.Attributes",
     null);
   String ldsKey = props.getString(propRoot + "Jdbc.LDSKey", null);
   String dbDriver = props.getString(propRoot + "DB.Driver", null);

   // if the Database Platform File has no drive letter,
   // prepend the drive letter of the properties file
   String pltMgr
    = props.getString(propRoot + "com.syrorio.db.dbplatforms", null);
   // Borrows the drive of the properties path when the platform path has none. For example,
   // args[1] C:\cfg\x.props and \cfg\plat.txt give C:\cfg\plat.txt.
   if ((pltMgr.charAt(1) != ':') && (args[1].charAt(1) == ':'))
    pltMgr = args[1].substring(0, 2) + pltMgr;

   AgDBMSPlatformMgr.initialize(pltMgr);
   dbEnv env = dbEnv.create(wbName, NamePass[0], NamePass[1], ldsKey,
     jdbcURL, dbDriver, jdbcURLAttr);
   // open DB connections to DB containing webbases
   int minDBConnections
    = props.getInteger(propRoot
      + "com.syrorio.srv.minDBConnections", 1);
   int maxDBConnections
    = props.getInteger(propRoot
      + "com.syrorio.srv.maxDBConnections", 1);
   // A max below min is raised to min; for example, min 4 and max 2 give 4 and 4.
   if (maxDBConnections < minDBConnections)
    maxDBConnections = minDBConnections;

   AgWebbaseMgr wbmgr = AgWebbaseMgr.getWebbaseMgr();

   wbmgr.initWebMaster(env, null, minDBConnections,
     maxDBConnections);

   FileNameFulcrum.initialize("local");
   //
   // args[2] is the pathname of the .did file
   //
   String didfile = args[2];
   FullTextFulcrum ft
    = (FullTextFulcrum) FullTextFulcrum.createFromDIDfile(didfile);
   ft.FTDBTR_init(didfile);
   while (true)
    try
    {
     Thread.sleep(1000);
    } catch (Exception e)
    {
    }
  } catch (Throwable T)
  {
   T.printStackTrace();
   throw new RuntimeException("SSDBTRConnect failed: " + T);
  }
 }
}
