/*
 * Abstract base for a pluggable full-text engine over one database table. createFromMeta resolves
 * the engine name once into the shared static g_ftengine, using the ini setting or the default,
 * and makes sure the shared root directory exists. It then instantiates the engine class by
 * reflection, looks up the data source's dbEnv and calls initialize. initialize turns the table
 * metadata into text and key column descriptors, which subclasses use to create, update and query
 * their index. The static engine name and root path are shared by all instances and by shutdown,
 * and a failed engine load resets the name to null so the next call retries the lookup.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.dbutil.dbEnv;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Abstract base for full-text engines. The concrete class is loaded by name as d_ftClsBase plus
 * the engine name, so the default engine "Dummy" loads com.syrorio.srv.fulltextsearch.FullTextDummy.
 */
public abstract class FullTextSearch
{
   /**
    * Directory name, relative to the application root, used when the ini gives no root path.
    */
   private  static final String   d_ftRootPath    = "AgFullText";
   private  static final String   d_ftengine      = "Dummy";
   private  static final String   d_ftClsBase     = "com.syrorio.srv.fulltextsearch.FullText";

   private  static final String   P_FTENGINE     = "com.syrorio.srv.fulltextsearch.Engine";
   private  static final String   P_FTROOTPATH   = "com.syrorio.srv.fulltextsearch.RootPath";

   /**
    * Engine name cached for the whole process; null means it still has to be read from the ini.
    */
   static   protected   String     g_ftengine;
   static   protected   String     g_ftRootPath;
   static   protected   String     g_ftRootFile;

   /**
    * Instantiates a fresh object of the configured engine class only to call its shutdownEngine;
    * any exception, including a missing class, is ignored.
    */
   static void shutdown()
   {
      try
      {
         FullTextSearch f = (FullTextSearch) Class.forName(d_ftClsBase+g_ftengine).newInstance();
         f.shutdownEngine();
      }
      catch (Exception e) { /* squash */ }
   }

   /**
    * Default does nothing beyond a debug echo; subclasses can override it to release engine-wide
    * resources.
    */
   void shutdownEngine()
   {
      if (FullTextIndexer.dbg_FTSEARCH) ECHO(".Shutdown Engine");
      return;
   }

   /**
    * Builds the lower-cased index key, e.g. ("Sales", "Orders") gives "sales::orders"; a null part
    * appears as "null".
    */
   public   static   String   genFullTextName(String datasrc_name, String table_name)
   {
      return new StringBuffer().append(datasrc_name).append("::").append(table_name).toString().toLowerCase();
   }

   protected String   m_ftName;
   protected boolean m_hasBlob=false;
   protected String   m_NaDatabase;
   protected String   m_NaTable;
   protected String   m_tabName;
   protected FullTextSearchColumn[]   m_keyCols;
   protected FullTextSearchColumn[]   m_txtCols;
   protected dbEnv m_dbEnv;

   /**
    * Credentials come from the environment passed to initialize and are null before it runs.
    */
   String   getUser()   { return m_dbEnv == null ? null : m_dbEnv.getUser();   }
   String   getPass()   { return m_dbEnv == null ? null : m_dbEnv.getPasswd(); }

   /**
    * Returns false when the metadata is not a TABLE or lists no search columns, and throws when a
    * listed text column, a key column or the primary key is missing. It must run before getName,
    * genKeyColList or any index operation, since they read the fields set here.
    */
   public   boolean  initialize(AgMetaData mtt, String dbn, dbEnv dbEnv) throws FullTextSearchException
   {
      if (!"TABLE".equalsIgnoreCase(mtt.getType()))
      {
         if (FullTextIndexer.dbg_FTSEARCH) ECHO(".initialize: failed meta data type");
         return false;
      }

      m_NaDatabase = dbn;
      m_dbEnv      = dbEnv;
      m_NaTable    = mtt.getStringValue("Name",            null);
      // The physical table name falls back to the logical name when _DbName is absent.
      m_tabName    = mtt.getStringValue("_DbName",         m_NaTable);

      if (FullTextIndexer.dbg_FTSEARCH) ECHO(new StringBuffer().append(".TABLE(").append(m_tabName).append(")").toString());

      AgMetaData col;

      String[] columnNames;

      // !TxtSrchCols may be a single string or a string array; getStringArray normalises both.
      columnNames  = getStringArray(mtt.getObjectValue("!TxtSrchCols"));
      if (columnNames == null)
      {
         if (FullTextIndexer.dbg_FTSEARCH) ECHO(".initialize: no fulltext columns");
         return false;
      }
      m_txtCols   = new FullTextSearchColumn[columnNames.length];
      for (int i = 0;i<columnNames.length;i++)
      {
         col= mtt.findChildIgnoreCase("COLUMN", "Name", columnNames[i]);
         if (col==null) throw FTSException(4,columnNames[i]);

         String dbname   = col.getStringValue("_DbName", columnNames[i]);
         Object width         = col.getObjectValue("_Width");
         String type          = col.getStringValue("_ColType",     null);
         Object cntrl         = col.getObjectValue("Control");
         // The width is converted to an Integer; the column descriptor derives a default length
         // when it is null.
         m_txtCols[i]   = new FullTextSearchColumn(columnNames[i], dbname, type, cntrl, AgConvert.toInteger(width));
         // One blob-like text column is enough to flag the whole table.
         if (m_txtCols[i].isBlob()) m_hasBlob=true;

      }

      // Key columns come from the PRIMARYKEY child's _Columns list and carry no control value.
      col   = mtt.findChild("PRIMARYKEY", null, null);
      if (col == null) throw FTSException(1);

      columnNames  = getStringArray(col.getObjectValue("_Columns"));
      if (columnNames == null) throw FTSException(1);

      m_keyCols   = new FullTextSearchColumn[columnNames.length];
      for (int i = 0; i < columnNames.length; i++)
      {
         col = mtt.findChildIgnoreCase("COLUMN", "Name", columnNames[i]);
         if (col==null) throw FTSException(3,columnNames[i]);
         
         String dbname  = col.getStringValue("_DbName", columnNames[i]);
         Object width   = col.getObjectValue("_Width");
         String type    = col.getStringValue("_ColType",     null);
         m_keyCols[i]   = new FullTextSearchColumn(columnNames[i], dbname, type, null, AgConvert.toInteger(width));
      }

      // The name is set only after every column has resolved, so a thrown exception leaves
      // m_ftName unset.
      m_ftName=getName();
      if (FullTextIndexer.dbg_FTSEARCH) ECHO(new StringBuffer().append(".initialized(").append(m_ftName).append(")").toString());
      return   true;
   }

   /**
    * Reports whether the text column lists match in order (names compared case-sensitively) and
    * each column's _ColType matches case-insensitively. Any exception, such as a missing column
    * child or a null type, counts as different.
    */
   public   static   boolean  compare(AgMetaData newMeta, AgMetaData oldMeta) throws FullTextSearchException
   {
      try
      {
         String[] oldNames = getStringArray(oldMeta.getObjectValue("!TxtSrchCols"));
         String[] newNames = getStringArray(newMeta.getObjectValue("!TxtSrchCols"));
         if ((oldNames==null)||(newNames==null)) return false;
         if (oldNames.length != newNames.length) return false;
         for (int i=0;i<oldNames.length;i++)
         {
             if (!oldNames[i].equals(newNames[i])) return false;
             String oldCol = (oldMeta.findChildIgnoreCase("COLUMN", "Name", oldNames[i]).getStringValue("_ColType", null));
             String newCol = (newMeta.findChildIgnoreCase("COLUMN", "Name", newNames[i]).getStringValue("_ColType", null));
             if (!oldCol.equalsIgnoreCase(newCol)) return false;
         }
      }
      catch (Exception e) { return false; }

      return true;
   }
   /**
    * Defaults to false; the kill, delete and update hooks below likewise do nothing unless
    * overridden.
    */
   protected boolean existsIndexTable() throws FullTextSearchException {return false;}
   public abstract   boolean  createIndexTable()      throws FullTextSearchException;
   public abstract   boolean  removeIndexTable()      throws FullTextSearchException;
   public abstract   boolean  updateIndexTable(boolean unconditional)  throws FullTextSearchException;
   public   void     killIndexer()  {}
   public   boolean  deleteValues(Vector vRec)      {return false;}
   public   boolean  updateValues(Vector vRec)      {return false;}

   public abstract   FullTextSearchResult  query(String expression) throws FullTextSearchException;
   public abstract   boolean  match(String phrase, String[] IDs)    throws FullTextSearchException;

   /**
    * Returns null instead of throwing when initialize declines the metadata, so callers must check
    * for null.
    */
   public   static   FullTextSearch createFromMeta(AgMetaData metadata, String dataSource) throws FullTextSearchException
   {
      FullTextSearch f  = null;
      String dbgStr     = null;

      // Same lazy lookup as the static initializer, repeated because a failed load resets the name
      // to null.
      if (g_ftengine == null)
      {
         String s =  AGC.getStringFromIni(P_FTENGINE);
         if (s == null) g_ftengine =  d_ftengine;
         else           g_ftengine =  s;
      }

      if (!createRootPath())
      {
         // The cached name is cleared before throwing, so the next call re-reads the ini instead
         // of reusing a bad engine name.
         String x = g_ftengine;
                g_ftengine  = null;
         throw FTSException(5, x);
      }

      try
      {
         // A missing class and other instantiation failures map to different message indices; both
         // clear the cached name.
         f   = (FullTextSearch)Class.forName(d_ftClsBase+g_ftengine).newInstance();
       }
      catch (ClassNotFoundException e)
      {
         String s =  g_ftengine;
         g_ftengine  =  null;
         throw FTSException(6, s);
      }
      catch   (Exception e)
      {
         String s =  g_ftengine;
         g_ftengine  =  null;
         throw FTSException(5, s);
      }

      dbEnv dbenv;

      try
      {
         // Any failure while looking up the data source, including a null lookup result, becomes a
         // FullTextSearchException.
         dbenv =  (AgWebbaseMgr.lookup(dataSource)).getDBEnv();
      }
      catch (Exception e)  {throw FTSException(7, dataSource);}


   if (!f.initialize(metadata, dataSource, dbenv))
      f  = null;
   return   f;
   }

   //get getName() using datasrc::table syntax
   public   String   getName()            {return genFullTextName(m_NaDatabase, m_NaTable);}
   
   public   FullTextSearchColumn[] getKeyCols() {return m_keyCols;}

    /**
     * When index-on-search is enabled, asks FullTextIndexer to flush this table by its
     * datasrc::table name before the query runs.
     */
    protected   final   void   ensureTableIsIndexed()
   {
      if (FullTextIndexer.m_indexonsearch) FullTextIndexer.tableIndexFlush(getName());
   }

   protected   String   selKeyColList  = null;

   /**
    * Resolves the engine name and root directory at class load. Throwable is caught so a failure
    * here never stops the class from loading; createFromMeta retries later.
    */
   static
   {
      try
      {
         if (g_ftengine == null)
         {
            String s =  AGC.getStringFromIni(P_FTENGINE);
            if (s == null)
               g_ftengine  =  d_ftengine;
            else
               g_ftengine  =  s;
         }
         createRootPath();
      }
      catch (Throwable T)
      {
      }

   }

   /**
    * Joins the key columns' database names with commas once and caches the result, e.g. ID and REV
    * give "ID,REV"; later changes to m_keyCols are not reflected.
    */
   protected   final   String   genKeyColList()
   {
      if (selKeyColList == null)
      {
         selKeyColList  = "";
         int   nlast = m_keyCols.length - 1;

            for (int i = 0; i < m_keyCols.length; i++)
               selKeyColList  = new StringBuffer().append(selKeyColList).append(m_keyCols[i].dbname).append(i != nlast ? "," : "").toString();
      }
      return   selKeyColList;
   }

   /**
    * A non-empty String becomes a one-element array and a String[] is returned as is; null, an
    * empty string or any other type give null.
    */
   private static String[] getStringArray(Object o)
   {
      String[] sa =  null;
      if (o != null)
         if (o instanceof String)
         {
            if ((((String)o).length())  >  0)
            {
               sa =  new String[1];
               sa[0] =  (String)o;
            }
         }
         else if (o instanceof String[])
            sa =  (String[])o;
      return   sa;
   }

   /**
    * Resolved once against the application root, defaulting to "AgFullText". An IOException
    * while resolving the canonical path, or failure to create the directory, yields false.
    */
   protected final static boolean  createRootPath()
   {
      if (g_ftRootPath == null)
      {
         String s =  AGC.getStringFromIni(P_FTROOTPATH);
         if (s == null)  s =  d_ftRootPath;
         File fi = new File(AGC.getApplicationRoot(), s);
         try
         {
            // Fails only if the directory is absent, cannot be created and still is not a
            // directory, which tolerates another thread creating it in between.
            if (fi.exists() == false && fi.mkdirs() == false && fi.isDirectory() == false)  return false;
            // Stored only on success, so a failed attempt is retried on the next call.
            g_ftRootPath = fi.getCanonicalPath();
         }
         catch (IOException e)  {return false;}
      }
      return   true;
   }

   /**
    * Deletes children depth-first before the directory itself, since a non-empty directory cannot
    * be deleted. Returns true unless an exception is thrown; each delete's outcome is only echoed
    * in debug mode.
    */
   protected   final boolean  killDirectory(File dir)
   {
      boolean result = true;
      try
      {
         if (dir.isDirectory())
         {
            String             path  = new StringBuffer().append(dir.getAbsolutePath()).append(File.separator).toString();
            String[]           children = dir.list();
            for (int i = 0; i < children.length; i++)
               killDirectory(new File(new StringBuffer().append(path).append(children[i]).toString()));
         }
         result   = dir.delete();

         if (FullTextIndexer.dbg_FTSEARCH) ECHO(new StringBuffer().append("delete ").append(dir.getAbsolutePath()).append(" => ").append(result).toString());
         return   true;
      }
      catch (Exception e)
      {
         if (FullTextIndexer.dbg_FTSEARCH) ECHO(new StringBuffer().append("killDirectory(").append(dir).append(") => ").append(e).toString());
         return   false;
      }
   }

   /**
    * Returns rather than throws the exception, so callers write throw FTSException(...); the
    * message text is looked up by index in FullTextRSRC with up to two arguments.
    */
   protected   static final  FullTextSearchException  FTSException(int idx)
   {
      return   FTSException(idx, null, null);
   }

   protected   static final  FullTextSearchException  FTSException(int idx, String arg1)
   {
      return   FTSException(idx, arg1, null);
   }

   protected   static final  FullTextSearchException  FTSException(int idx, String arg1, String arg2)
   {
      String   msg=FullTextRSRC.getIC().buildMessage(idx, arg1, arg2);
      if (FullTextIndexer.dbg_FTSEARCH)
         ECHO(new StringBuffer().append("FTSException: ").append(msg).toString());
      return   new FullTextSearchException(msg);
   }

   /**
    * Prefix such as "-<FT-Dummy>- " that marks debug lines with the current engine.
    */
   protected   static   String   ENGNAME()    {return new StringBuffer().append("-<FT-").append(g_ftengine).append(">- ").toString();}
   protected   static   void     ECHO(String s)
   {
      System.out.println(new StringBuffer().append(ENGNAME()).append(s).toString());
      System.out.flush();
   }

}
