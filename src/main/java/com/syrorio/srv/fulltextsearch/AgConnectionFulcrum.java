/*
 * Opens and prepares connections to the full-text search engine and sets up shared engine state
 * the first time a connection reaches each step. After connecting, dbPostConnectionInit sets the
 * ODBC text encoding and reads the base and temp directories from SERVER_INFO into statics. It
 * then creates a root file when the server is local, clears matching files from the temp
 * directory, and runs a list of parameter statements. That list is built once and replayed on
 * every later connection. The base directory must be read before the root file is created and
 * before parameter file names are resolved against it. Transaction and metadata methods do nothing
 * and return null or 0.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.jdbc.mss.odbc.AgOdbcConnection;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class AgConnectionFulcrum extends AgConnection
                                 implements FilenameFilter
{
   /**
    * bUseDatabase is never read; the environment is stored before connect() is called.
    */
   protected void init(final dbEnv env, boolean bUseDatabase)
               throws SQLException, JDBCDriverNotFound, MalformedDBEnvException
   {
      m_dbEnv = env;
      connect();
   }

   protected void dbPreConnectionInit() throws SQLException {}

   protected void dbPostConnectionInit() throws SQLException
   {
      Connection con = getInternalConnection();

      if (con instanceof AgOdbcConnection)
      {
         AgOdbcConnection c = (AgOdbcConnection) con;
         // The flag is the negation of the UTF-8 check, so true is passed only when the engine is
         // not using UTF-8.
         c.setCharacterEncodingToUNICODE(!FullTextFulcrum.fulcrumIsUsingUTF8());
      }

      // The lookup methods return "" rather than null when they fail, so this block runs only
      // once. The exception is when stmtBEG throws: the error is swallowed, the fields stay null,
      // and the next connection tries again.
      if (g_FULCREATE == null)
      {
         try
         {
            Statement stmt = FullTextFulcrum.stmtBEG(getConnection());
            try
            {
               g_FULCREATE = getFulcBaseDir(stmt);
               g_FULTEMP = getFulcTempDir(stmt);
            }
            finally
            {
               FullTextFulcrum.stmtEND(stmt);
            }
         }
         catch (Throwable T)
         {}
         if (FullTextIndexer.dbg_FULCCONN)
         {
            FullTextFulcrum.ECHO("FULCREATE = " + g_FULCREATE);
         }
      }
      if (FullTextFulcrum.g_ftRootFile == null)
      {
         // The bare file name is set first, so it stays relative if the server is not local or the
         // file cannot be created, and this block never runs again.
         FullTextFulcrum.g_ftRootFile = "agfultxt.txt";
         // Passing null makes isRunningLocal open and close its own statement.
         if (isRunningLocal(null)) // server local?
         {
            try
            {
               File fi = new File(g_FULCREATE, FullTextFulcrum.g_ftRootFile);
               if (!fi.exists())
               {
                  FileOutputStream fos = new FileOutputStream(fi);
                  try
                  {
                     // An existing file is left untouched; a new one gets a single newline.
                     fos.write('\n');
                  }
                  finally
                  {
                     fos.close();
                  }
               }
               // The bare name is replaced with the absolute canonical path only after the file is
               // known to exist.
               FullTextFulcrum.g_ftRootFile = fi.getCanonicalPath();
               if (FullTextIndexer.dbg_FULCCONN)
               {
                  FullTextFulcrum.ECHO("RootFil = " + FullTextFulcrum.g_ftRootFile);
               }
            }
            catch (Throwable T)
            {}
         }
      }
      // Temp cleanup runs before the parameter statements; both are called on every connection and
      // carry their own run-once flags.
      initTempDir();
      initFulcrumParams(getConnection());
   }

   /**
    * Transactions are no-ops, and inTransactionCount always reports 0.
    */
   public void startTransaction() throws SQLException {}

   public void commitTransaction() throws SQLException {}

   public void abortTransaction() {}

   public int inTransactionCount()
   {
      return 0;
   }


   /**
    * Every metadata method returns null, so callers must handle a null result.
    */
   public Vector getSupportedTableTypes()
   { return null; }

   public Vector getTableNames(String types[], String schema, Vector sVector) throws SQLException
   {
      return null;
   }

   public Vector getTableNames(String schema, Vector tVector) throws SQLException
   {
      return null;
   }

   public Vector getViewNames(String schema, Vector vVector) throws SQLException
   {
      return null;
   }

   public AgMetaData getPrimaryKey(AgMetaData dbTable, String userMapName) throws SQLException
   {
      return null;
   }

   public Vector getForeignKeys(AgMetaData dbTable, AgMetaData dbSchema, String userMapName) throws SQLException
   {
      return null;
   }


   public AgMetaData getTableMeta(String owner, String tableName,
                                  String tableType, AgMetaData dbSchema) throws SQLException
   {
      return null;
   }

   public AgMetaData getTableMeta(String owner,
                                  String tableName,
                                  AgMetaData dbSchema) throws SQLException
   {
      return null;
   }

   public AgMetaData getViewMeta(String owner,
                                 String viewName,
                                 AgMetaData dbSchema) throws SQLException
   {
      return null;
   }


   public AgMetaData getDatabaseMeta(Vector tMeta, Vector vMeta) throws SQLException
   {
      return null;
   }

   public AgMetaData getDatabaseMeta() throws SQLException
   {
      return null;
   }

   public Hashtable getDatabaseProperties() throws SQLException
   {
      return null;
   }


   // Helpers
   private static synchronized String getFulcBaseDir(Statement stmt)
   {
      String path = "";
      ResultSet rs = null;
      try
      {
         // Returns the value with a separator appended, for example "/opt/ft" becomes "/opt/ft/".
         // A missing row, a null value or any exception yields "".
         rs = stmt.executeQuery("SELECT ATTRIBUTE_VALUE FROM SERVER_INFO WHERE SERVER_ATTRIBUTE = 'FULCREATE';");
         if (rs.next())
         {
            String tmp = rs.getString(1);
            if (tmp != null)
            {
               path = tmp + File.separator;
            }
         }
         rs.close();
      }
      catch (Exception e)
      {}
      return path;
   }

   private static synchronized String getFulcTempDir(Statement stmt)
   {
      String path = "";
      ResultSet rs = null;
      try
      {
         // Same rules as getFulcBaseDir, applied to the FULTEMP attribute.
         rs = stmt.executeQuery("SELECT ATTRIBUTE_VALUE FROM SERVER_INFO WHERE SERVER_ATTRIBUTE = 'FULTEMP';");
         if (rs.next())
         {
            String tmp = rs.getString(1);
            if (tmp != null)
            {
               path = tmp + File.separator;
            }
         }
         rs.close();
      }
      catch (Exception e)
      {}
      return path;
   }

   private boolean isRunningLocal(Statement stmt)
   {
      ResultSet rset = null;
      // The server counts as local unless an FTNPATH row holds a non-empty value. Missing rows and
      // errors leave the default of true.
      boolean rval = true;
      boolean disc = (stmt == null);

      try
      {
         if (disc)
         {
            // A statement is opened and closed here only when the caller passed none.
            stmt = FullTextFulcrum.stmtBEG(getConnection());
         }
         try
         {
            rset = stmt.executeQuery("SELECT ATTRIBUTE_VALUE FROM SERVER_INFO WHERE SERVER_ATTRIBUTE = 'FTNPATH'");
            if (rset.next())
            {
               String str = rset.getString(1);
               rval = (str == null || str.length() == 0);
            }
         }
         finally
         {
            if (disc)
            {
               FullTextFulcrum.stmtEND(stmt);
            }
         }
      }
      catch (Exception e)
      {}
      return rval;
   }

   /**
    * Runs only for the first connection that reaches it with the temp dir looked up. Only files
    * the accept filter claims are deleted.
    */
   private void initTempDir()
   {
      if (g_initTempDir && g_FULTEMP != null)
      {
         try
         {
            // Process Temp
            File fulctemp = new File(g_FULTEMP);
            // Uses accept as the filter; list returns null when the path is not a readable
            // directory, which the loop condition guards.
            String fs[] = fulctemp.list(this);
            for (int i = 0; fs != null && i < fs.length; i++)
            {
               File f = new File(g_FULTEMP, fs[i]);
               try
               {
                  f.delete();
                  if (FullTextIndexer.dbg_FULCCONN)
                  {
                     FullTextFulcrum.ECHO("Delete/CleanUp " + f);
                  }
               }
               catch (Throwable T)
               {
                  if (FullTextIndexer.dbg_FULCCONN)
                  {
                     FullTextFulcrum.ECHO("Unable to Delete/CleanUp " + f + " (" + T + ")");
                  }
               }
            }
         }
         finally {}
         g_initTempDir = false;
      }
   }

   /**
    * Keeps any name starting with "fti". Also keeps names starting with "TMP" or "ft" whose ".tmp"
    * begins after index 3. For example, "TMP12.tmp" has ".tmp" at 5 and is kept, while "TMP.tmp"
    * (index 3) and "ft.tmp" (index 2) are not.
    */
   public boolean accept(File dir, String name)
   {
      boolean ours = false;
      if (name.startsWith("fti"))
      {
         ours = true;
      }
      else
      if (name.startsWith("TMP") && name.indexOf(".tmp") > 3)
      {
         ours = true;
      }
      else
      if (name.startsWith("ft") && name.indexOf(".tmp") > 3)
      {
         ours = true;
      }
      return ours;
   }

   /**
    * Package-visible and shared by all connections; it stays true until loadFulcrumParams finishes
    * a full pass.
    */
   static boolean g_initParams = true;

   /**
    * Builds the statement list on the first successful call, then runs each stored statement on
    * the given connection every time. A FullTextSearchException is rethrown as SQLException, and
    * the statement is ended in every case.
    */
   private boolean initFulcrumParams(Connection conn) throws SQLException
   {
      if (FullTextIndexer.dbg_FULCCONN)
      {
         FullTextFulcrum.ECHO("*** initFulcrumParams");
      }
      Statement stmt = null;
      try
      {
         stmt = FullTextFulcrum.stmtBEG(conn);
         if (g_initParams)
         {
            // If loading throws, the flag stays true and the next connection rebuilds the list.
            loadFulcrumParams(stmt);
         }
         if (g_loadParams != null)
         {
            for (int i = 0; i < g_loadParams.length; i++)
            {
               FullTextFulcrum.execSQL(stmt, g_loadParams[i], true);
            }
         }
      }
      catch (FullTextSearchException e)
      {
         throw new SQLException(e.toString());
      }
      finally
      {
         if (stmt != null)
         {
            FullTextFulcrum.stmtEND(stmt);
         }
      }
      return true;
   }

   private void loadFulcrumParams(Statement stmt)
   {
      if (FullTextIndexer.dbg_FULCCONN)
      {
         FullTextFulcrum.ECHO("*** loadFulcrumParams");
      }
      Vector paramVector = new Vector();

      // Generate Params
      String ssmsg;
      String fbase = g_FULCREATE;
      String fname = FullTextRSRC.getString(34);
      // Resource names 34 to 36 are each added only if they resolve to an existing file, directly
      // or under the base directory. The message, built from resources 38 to 40, receives the name
      // as written, not the resolved path.
      if (fname != null && fname.length() > 0 && null != qualifyFileName(fbase, fname))
      {
         ssmsg = FullTextRSRC.getIC().buildMessage(38, fname, null);
         if (ssmsg != null)
         {
            paramVector.addElement(ssmsg);
         }
      }
      fname = FullTextRSRC.getString(35);
      if (fname != null && fname.length() > 0 && null != qualifyFileName(fbase, fname))
      {
         ssmsg = FullTextRSRC.getIC().buildMessage(39, fname, null);
         if (ssmsg != null)
         {
            paramVector.addElement(ssmsg);
         }
      }
      fname = FullTextRSRC.getString(36);
      if (fname != null && fname.length() > 0 && null != qualifyFileName(fbase, fname))
      {
         ssmsg = FullTextRSRC.getIC().buildMessage(40, fname, null);
         if (ssmsg != null)
         {
            paramVector.addElement(ssmsg);
         }
      }
      // Install Index pathed in pragma
      if (isRunningLocal(stmt))
      {
         if (FullTextFulcrum.createRootPath())
         { // Local installs only
            paramVector.addElement(new String("SET INDEXDIR '"
               + FullTextFulcrum.g_ftRootPath + "'"));
         }
      }

      // Set max search rows
      if (FullTextIndexer.maxSearchRows > 0)
      {
         // A positive limit is required; for example, 500 yields "SET MAX_SEARCH_ROWS 500".
         paramVector.addElement(new String("SET MAX_SEARCH_ROWS " + FullTextIndexer.maxSearchRows));
      }

      // Set character set for the database
      ssmsg = FullTextFulcrum.getFulcrumCharacterSet();
      if (ssmsg == null)
      {
         // The resource default is used only when the engine reports no character set.
         ssmsg = FullTextRSRC.getString(33);
      }
      // WIN_LATIN1 adds no statement; any other value, such as UTF8, adds SET CHARACTER_SET
      // 'UTF8'.
      if (ssmsg != null && !ssmsg.equals("WIN_LATIN1"))
      {
         paramVector.addElement(new String("SET CHARACTER_SET '" + ssmsg + "'"));
      }

      // The bounds cover resource 41 only.
      for (int i = 41; i < 42; i++)
      {
         ssmsg = FullTextRSRC.getString(i);
         if (ssmsg != null && ssmsg.length() > 0)
         {
            paramVector.addElement(ssmsg);
         }
      }
      // An empty list leaves g_loadParams at its previous value, which is null on the first pass.
      if (!paramVector.isEmpty())
      {
         g_loadParams = new String[paramVector.size()];
         paramVector.copyInto(g_loadParams);
      }
      if (FullTextIndexer.dbg_FULCCONN)
      {
         FullTextFulcrum.ECHO("Loaded Fulcrum Parameters:");
         if (g_loadParams != null)
         {
            for (int i = 0; i < g_loadParams.length; i++)
            {
               FullTextFulcrum.ECHO(i + " : " + g_loadParams[i]);
            }
         }
      }
      g_initParams = false; // Successful load if we ever get here
   }

   /**
    * Tries the name as given (absolute or relative to the working directory), then under base. It
    * returns the canonical path, or null if both are absent or canonicalising fails. When base is
    * null, a missing file still yields its canonical path.
    */
   private static String qualifyFileName(String base, String fname)
   {
      if (fname == null)
      {
         return null;
      }
      File f = new File(fname);
      if (!f.exists() && base != null)
      {
         f = new File(base, fname);
         if (!f.exists())
         {
            return null;
         }
      }
      try
      {
         return f.getCanonicalPath();
      }
      catch (IOException e)
      {
         return null;
      }
   }

   /**
    * These statics are shared by every connection in the process and are set by the first
    * connection that reads SERVER_INFO.
    */
   static protected String g_FULCREATE; // Base dir of server
   static protected String g_FULTEMP; // Temp dir of server
   private static boolean g_initTempDir = true; // clean-up of temp dir
   private static String g_loadParams[] = null; // Fulcrum parameter statements

   /**
    * A per-connection flag set through setInError; only getInError reads it here.
    */
   private boolean m_inError = false;

   void setInError()
   {
      m_inError = true;
   }

   boolean getInError()
   {
      return m_inError;
   }

}
