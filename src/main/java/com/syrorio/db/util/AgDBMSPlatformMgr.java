/*
 * Builds and holds a process-wide registry of database platforms, one per driver, from a metadata
 * tree. initialize parses or accepts the tree, replaces the static instance, and init walks every
 * platform node and each DRIVER child beneath it. Before a driver is registered, it is given any
 * factory names and OPTIONS, INFORMATION, RESTRICTIONS, SUPPORTED or FUNCTIONS sections it lacks,
 * taken from its platform node. Lookups are case-insensitive on the driver name. The generator and
 * connection-manager accessors turn a missing platform into DBNotSupportedException, and
 * getDBPlatformMgr returns null until initialize has run.
 */
package com.syrorio.db.util;

import com.syrorio.db.api.AgDBPlatformMgr;
import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiDBPlatformMgr;
import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.db.api.AgiSqlDMLGenerator;
import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.util.Hashtable;

public class AgDBMSPlatformMgr extends AgDBPlatformMgr {

   public final static String MS_JDBC_ODBC_DRIVER = "com.ms.jdbc.odbc.JdbcOdbcDriver";

   public final static String AG_JDBC_ODBC_DRIVER = "com.syrorio.jdbc.mss.odbc.AgOdbcDriver";

   public final static String AG_DB_DRIVER = "com.syrorio.srv.sql.db";

   /**
    * Set only by initialize; each call replaces it, and readers see null before the first call.
    */
   private static AgDBMSPlatformMgr g_dbPlatformMgr;

   /**
    * Root of the tree passed to init, kept for getPlatformMeta.
    */
   AgMetaData                    m_platformMeta;

   /**
    * Writes diagnostics straight to standard output; init uses it to report drivers that failed to
    * register.
    */
   protected static final void dp(String str) {
      System.out.println(str);

   }

   /**
    * Maps a lower-cased driver name to its AgoDBPlatform. A later driver with the same name in any
    * letter case overwrites an earlier one, since Hashtable.put replaces the value.
    */
   Hashtable                     m_platforms = new Hashtable();

   /**
    * Reads the tree from the named file and delegates to the tree form, so both paths end in the
    * same singleton replacement.
    */
   public static AgDBMSPlatformMgr initialize(String pfname) {

      AgMetaData pfMeta = MetaDataParser.fromFileNE(pfname, null);

      return AgDBMSPlatformMgr.initialize(pfMeta);
   }

   public static AgDBMSPlatformMgr initialize(AgMetaData pfMeta) {

      g_dbPlatformMgr = new AgDBMSPlatformMgr();

      g_dbPlatformMgr.init(pfMeta);

      return g_dbPlatformMgr;
   }

   public static AgiDBPlatformMgr getDBPlatformMgr() {
      return g_dbPlatformMgr;
   }

   /**
    * Private so instances come only from initialize.
    */
   private AgDBMSPlatformMgr() {
   }

   private void init(AgMetaData pfMeta) {

      String metapfDDLFactory;
      String metapfDMLFactory;
      String metapfQFactory;

      m_platformMeta = pfMeta;

      // Each top-level child is a platform node; its sections and factory names are read once here
      // and serve as defaults for all of its drivers.
      for (AgMetaData platformMeta = pfMeta.getFirstChild(); null != platformMeta; platformMeta = platformMeta
            .getNextMetaData()) {

         AgMetaData metapfOptions = platformMeta.findChild("OPTIONS", null,
               null);
         AgMetaData metapfInformation = platformMeta.findChild("INFORMATION",
               null, null);
         AgMetaData metapfRestrictions = platformMeta.findChild(
               "RESTRICTIONS", null, null);
         AgMetaData metapfSupported = platformMeta.findChild("SUPPORTED", null,
               null);
         AgMetaData metapfFunctions = platformMeta.findChild("FUNCTIONS", null,
               null);

         metapfDDLFactory = platformMeta.getStringValue("DDLFactory", null);
         metapfDMLFactory = platformMeta.getStringValue("DMLFactory", null);
         metapfQFactory = platformMeta.getStringValue("QFactory", null);

         // Walks the platform node's children again; only children whose type equals DRIVER become
         // platforms, and the rest are skipped.
         for (AgMetaData drvMeta = platformMeta.getFirstChild(); null != drvMeta; drvMeta = drvMeta
               .getNextMetaData()) {

            if (drvMeta.getType().equals("DRIVER")) {

               AgMetaData metaOptions = drvMeta.findChild("OPTIONS", null, null);
               AgMetaData metaInformation = drvMeta.findChild("INFORMATION",
                     null, null);
               AgMetaData metaRestrictions = drvMeta.findChild("RESTRICTIONS",
                     null, null);
               AgMetaData metaSupported = drvMeta.findChild("SUPPORTED", null,
                     null);
               AgMetaData metaFunctions = drvMeta.findChild("FUNCTIONS", null,
                     null);

               String metaDDLFactory = drvMeta.getStringValue("DDLFactory", null);
               String metaDMLFactory = drvMeta.getStringValue("DMLFactory", null);
               String metaQFactory   = drvMeta.getStringValue("QFactory", null);

               // A driver's own value wins over its platform's. For example, if the platform sets
               // DDLFactory and a driver has none, the platform's name is written into that driver
               // node, while a driver with its own DDLFactory keeps it.
               if (null == metaDDLFactory && null != metapfDDLFactory) {
                  drvMeta.setValue("DDLFactory", metapfDDLFactory);
               }

               if (null == metaDMLFactory && null != metapfDMLFactory) {
                  drvMeta.setValue("DMLFactory", metapfDMLFactory);
               }

               if (null == metaQFactory && null != metapfQFactory) {
                  drvMeta.setValue("QFactory", metapfQFactory);
               }
               
               // A section the driver lacks is added as a clone rather than the platform's own
               // node. A section the driver already has is kept as is, with nothing merged in from
               // the platform.
               if (null == metaOptions && null != metapfOptions)
                  drvMeta.addChild((AgMetaData) metapfOptions.clone());
               if (null == metaInformation && null != metapfInformation)
                  drvMeta.addChild((AgMetaData) metapfInformation.clone());
               if (null == metaRestrictions && null != metapfRestrictions)
                  drvMeta.addChild((AgMetaData) metapfRestrictions.clone());
               if (null == metaSupported && null != metapfSupported)
                  drvMeta.addChild((AgMetaData) metapfSupported.clone());
               if (null == metaFunctions && null != metapfFunctions)
                  drvMeta.addChild((AgMetaData) metapfFunctions.clone());

               // Defaults are merged before init, so the platform sees the completed driver node.
               // Any exception, including one from init, drops only this driver, and the loop goes
               // on with the next.
               try {
                  AgoDBPlatform platform = new AgoDBPlatform();

                  platform.init(platformMeta, drvMeta);

                  // The key is lower-cased here and in getPlatform, so a driver named MyDrv is
                  // found by mydrv or MYDRV.
                  m_platforms.put(drvMeta.getNameProperty().toLowerCase(), platform);

               } catch (Exception x) {
                  // The message names the platform node, not the driver that failed.
                  dp("** Failed To Initialize Platform Mgr for : " + platformMeta.getNameProperty());
                  dp("   with : " + x.toString());
               }
            }

         } // for all drivers

      }

   }

   /**
    * Returns null for an unknown key; a null key throws NullPointerException from toLowerCase.
    */
   public AgiDBPlatform getPlatform(String drvKey) {

      return (AgiDBPlatform) m_platforms.get(drvKey.toLowerCase());

   }

   /**
    * True only when a platform registered under this key without error.
    */
   public boolean isSupportedPlatform(String drvKey) {

      return (null != getPlatform(drvKey));

   }

   /**
    * Same pattern in the three accessors below: a missing platform becomes
    * DBNotSupportedException, with a message built by DBRsrc from a per-accessor message number
    * and the key.
    */
   public AgiSqlDDLGenerator getDDLGenerator(String drvKey)
         throws DBNotSupportedException {

      AgiDBPlatform platform = getPlatform(drvKey);

      if (null == platform) {

         String msg = DBRsrc.getIC().buildMessage(1, drvKey, null);

         throw new DBNotSupportedException(msg);
      }

      return platform.getDDLGenerator();
   }

   public AgiSqlDMLGenerator getDMLGenerator(String drvKey)
         throws DBNotSupportedException {

      AgiDBPlatform platform = getPlatform(drvKey);

      if (null == platform) {

         String msg = DBRsrc.getIC().buildMessage(2, drvKey, null);

         throw new DBNotSupportedException(msg);
      }

      return platform.getDMLGenerator();
   }

   public AgiSqlQGenerator getQGenerator(String drvKey)
         throws DBNotSupportedException {

      AgiDBPlatform platform = getPlatform(drvKey);

      if (null == platform) {

         String msg = DBRsrc.getIC().buildMessage(3, drvKey, null);

         throw new DBNotSupportedException(msg);
      }

      return platform.getQGenerator();
   }

   public AgiJdbcConnMgr getConnMgr(String drvKey) throws DBNotSupportedException {
      AgiDBPlatform platform = getPlatform(drvKey);

      if (null == platform) {

         String msg = DBRsrc.getIC().buildMessage(4, drvKey, null);

         throw new DBNotSupportedException(msg);
      }

      return platform.getConnMgr();
   }

   /**
    * The tree given to initialize, still including platform nodes whose drivers failed to
    * register.
    */
   public AgMetaData getPlatformMeta() {
      return m_platformMeta;
   }
}
