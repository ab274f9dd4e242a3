/*
 * Builds database resource records from a tree of resource metadata, and can also store each
 * resource's file contents. createResources first resolves the root SID and expands wildcard names
 * into one node per matching file. generate then walks the tree depth-first, so each parent's SID
 * exists before its children are created under it. For every node, createResource picks a resource
 * class, finds its contents, pickles the resource's attributes, and inserts or updates the row; it
 * then saves content and may bootstrap an agent. The connection, schema and root directory held by
 * the instance are shared by every step. main reads command-line switches into the static g_
 * fields and runs the whole load in one transaction, which it aborts if anything throws before the
 * commit.
 */
package com.syrorio.srv.resources;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.dbutil.AgSingleWildCardFilter;
import com.syrorio.srv.dbutil.AgentHelper;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class
ResourceMetaDataParser
   {
   /**
    * Used only when building the verbose message that shows a content file's full path in
    * getResrcContents.
    */
   static String _kFileSeparator = System.getProperty("file.separator");
   /**
    * createResource chooses this class for RESOURCEDIR nodes and the next one for every other
    * type; a ClassName property on the node overrides either choice in instantiateResource.
    */
   private static String s_defaultDirectoryResource = "com.syrorio.srv.resources.AgDirectoryResource";
   private static String s_defaultFileResource = "com.syrorio.srv.resources.AgFileResource";
   /**
    * Upper bound on the size argument that checkContents passes to AgByteBuffer; for example, a
    * 100000-byte blob gets 65536.
    */
   private static int size64K = 64*1024;
   AgConnection  m_db;
   boolean m_verbose;
   AgMetaData  m_dbSchema;
   String        m_rootDir;
   String        m_rootResrcName;
   /**
    * Looked up from m_dbSchema on the first call to setDefaultRAR, then reused for later calls.
    */
   AgMetaData  m_rarTableMeta;
   /**
    * Property names, compared ignoring case, that instantiateResource does not copy into the
    * resource definition.
    */
   private static String g_knownProperties[] =
      { 
         "Name", "ClassName",
         "FileDir", "FileName", "FilePath", "Embedded"
      };
   private static String _kTypeContainer  = "  + TYPE  : CONTAINER [no content saved]";
   private static String _kContentSaved   = "  + TYPE  : OBJECT    [content will be saved]";
   private static String _kContentNotSaved = "  + TYPE  : OBJECT    [content will not be saved]";
	private static final String s_QUERY_CONTENTS = "SELECT ContentSize, Content from AgContents WHERE Resource_SID = ?";
   /**
    * Settings filled by parseArgs and read by main; g_user and g_passwd are first set to registry
    * defaults in main, so -U and -P replace them.
    */
   static boolean g_verbose = false;
   static boolean g_updateResources = true;
   static boolean g_saveContents = true;
   static boolean g_isRoot = true;
   static boolean g_log = false;
   static Integer g_rootSID = null;
   static String g_resourcesFile = null;
   static String g_db           = null;
   static String g_ldsKey       = null;
   static String g_jdbcURL      = null;
   static String g_dbDriver     = null;
   static String g_user         = null;
   static String g_passwd       = null;
   static String g_dbSchema     = null;
   static String g_rootDir      = "";
   static String g_platformMeta = null;

   
   private static void
   dp(String val)
      {
      System.out.println(val);
      }
      
   /**
    * Prints only when this instance has verbose turned on; the static gvdp uses g_verbose instead.
    */
   private void
   vdp(String val)
      {
      if(m_verbose) {
         System.out.println(val);
      }
      }

   /**
    * Builds its own connection from env and therefore closes it in finally, with no transaction of
    * its own; each connection-setup exception is wrapped in an RMDParserException with a message.
    * A null rootSID is replaced by the database's root SID, and any failure of that lookup gives
    * 0.
    */
   public static void
   createResources(
      dbEnv          env,
      AgMetaData        meta,
      String            rootResrcName,
      Integer           rootSID,
      boolean           isRoot,
      AgMetaData        dbSchema,
      boolean           updateResrc,
      boolean           saveContent,
      String            rootDir,
      boolean           verbose,
      boolean           checkBlobs)
      throws
         IOException,
         SQLException, 
         RMDParserException
      {
      ResourceMetaDataParser rmdp   = null;
      
      try {
         rmdp   = new ResourceMetaDataParser(env, rootResrcName, dbSchema, rootDir);
         rmdp.setVerbose(verbose);
         int sid = 0;
         
         if ( null == rootSID )
         {
            try 
            {
               sid = ResourceHelper.getRootSID(rmdp.getDBHandle());
            } 
            catch (Exception x) 
            {
              sid = 0;
            }
         }
         else
         {
            sid = rootSID.intValue();
         }

         // Expansion must happen before generate, so that every file matched by a wildcard becomes
         // its own node with a concrete name before resources are created.
         rmdp.expandWildCards(meta);
         
         rmdp.generate(meta, null, sid, isRoot, updateResrc, saveContent, checkBlobs);
         
         } 
         catch (DBNotSupportedException x)
            {
            String msg = 
               "RMDParser.fromMetaData : Database Platform not supported"
               ;
            throw new RMDParserException(x, msg);
            }
         catch (InstantiationException x)
            {
            String msg = 
               "RMDParser.fromMetaData : Failed to Instantiate RMDParser"
               ;
            throw new RMDParserException(x, msg);
            }
         catch (IllegalAccessException x)
            {
            String msg = 
               "RMDParser.fromMetaData : Could Not Access/Initialize RMDParser"
               ;
            throw new RMDParserException(x, msg);
            }
         catch (MalformedDBEnvException x)
            {
            String msg = 
               "RMDParser.fromMetaData : Bad Database/Driver Combination"
               ;
            throw new RMDParserException(x, msg);
            }
         catch (JDBCDriverNotFound x)
            {
            String msg = 
               "RMDParser.fromMetaData : Failed To Load JDBC Driver"
               ;
            throw new RMDParserException(x, msg);
            }
         finally
            {
            // This overload created the connection, so it closes it; the other overload leaves the
            // caller's connection open.
            if ( null != rmdp) 
               {
               rmdp.close();
               rmdp = null;
               }
            }

   }

   /**
    * Uses a connection owned by the caller, such as main, which starts, commits or aborts the
    * transaction. reset in finally therefore only drops the references and does not close the
    * connection.
    */
   public static void
   createResources(
      AgConnection      dbConn,
      AgMetaData        meta,
      String            rootResrcName,
      Integer           rootSID,
      boolean           isRoot,
      AgMetaData        dbSchema,
      boolean           updateResrc,
      boolean           saveContent,
      String            rootDir,
      boolean           verbose,
      boolean           checkBlobs)
      throws
         IOException,
         SQLException, 
         RMDParserException
      {
      ResourceMetaDataParser rmdp   = null;
      
      try 
      {
         rmdp  = 
            new ResourceMetaDataParser(dbConn, rootResrcName, dbSchema, rootDir);
            rmdp.setVerbose(verbose);
            int sid = 0;
            if ( null == rootSID )
            {
               try {
                  sid = ResourceHelper.getRootSID(rmdp.getDBHandle());
               } catch (Exception x) {
                 sid = 0;
               }
            }
            else
            {
               sid = rootSID.intValue();
            }
            rmdp.expandWildCards(meta);
            rmdp.generate(
               meta, null, sid, isRoot, updateResrc, saveContent, checkBlobs);
         }
         finally
            {
               rmdp.reset();
               rmdp = null;
            }
      }

   /**
    * Opens a new connection through AgConnectionFactory; the meta argument is kept as the root
    * resource name, and a null root directory becomes an empty string so that %root% substitution
    * still concatenates.
    */
   public
   ResourceMetaDataParser(
      dbEnv   env,  
      String meta,
      AgMetaData theSchema,
      String aRootDirectory)
      throws
         DBNotSupportedException, InstantiationException,
         IllegalAccessException,  MalformedDBEnvException, 
         JDBCDriverNotFound,      SQLException
      {
      m_db        = AgConnectionFactory.create(env, false);
      m_rootResrcName   = meta;
      m_dbSchema  = theSchema;
      m_rootDir   = (null == aRootDirectory) ? "" : aRootDirectory;
      }

   /**
    * Wraps an existing connection; the caller keeps ownership of it.
    */
   public
   ResourceMetaDataParser(
      AgConnection      theDB,   
      String            meta,
      AgMetaData        theSchema,
      String            aRootDirectory)
      {
      m_db        = theDB;
      m_rootResrcName   = meta;
      m_dbSchema  = theSchema;
      m_rootDir   = (null == aRootDirectory) ? "" : aRootDirectory;
      }

   /**
    * Clears the references without closing the connection, leaving the connection to its owner.
    */
   public void
   reset()
      {
      m_db        = null;
      m_dbSchema  = null;
      m_verbose   = false;
      }

   public void
   close() throws SQLException
      {
      m_db.close();
      }
      
   private void
   disconnect()
      {
      m_db = null;
      }
      
   private AgConnection
   getDBHandle()
      {
      return m_db;
      }

   public String
   getRootDir()
      {
      return m_rootDir;
      }

   public void
   setRootDir(String val)
      {
      m_rootDir = val;
      }

   public void
   setVerbose(boolean val)
      {
      m_verbose = val;
      }

   /**
    * Pre-order traversal: the node is created first and its SID is passed down as parentSID for
    * every child. Children are always created with isRoot false, so only the top node is renamed
    * and handled as the root.
    */
   public void
   generate(
      final AgMetaData        meta,
      final AgMetaData        parentMeta,
      final int         parentSID,
      final boolean           isRoot,
      final boolean           updateResrc,
      final boolean           saveContent,
      final boolean           checkBlobs
      )
         throws IOException, SQLException, RMDParserException
      {
      final int sid = createResource(
         meta, 
         parentMeta, 
         parentSID, 
         isRoot, 
         updateResrc, 
         saveContent, 
         checkBlobs);
      
      for (
         AgMetaData child = meta.getFirstChild();
               (null != child);
            child = child.getNextMetaData())
         {
         // CONTENT children mark embedded content that getResrcContents inspects; they are not
         // resources themselves.
         if ("CONTENT".equalsIgnoreCase(child.getType())) { continue; }
         generate(child, meta, sid, false, updateResrc, saveContent, checkBlobs);
         }
      }

   /**
    * Only RESOURCEDIR and RESOURCEFILE types pass, compared ignoring case; a missing name also
    * throws. The returned name is the node's own name, which createResource replaces for the root.
    */
   private String
   resourceMetaDataCheck(final AgMetaData meta)
      throws RMDParserException
      {
      final String type = meta.getType();
      if (!"RESOURCEDIR".equalsIgnoreCase(type) &&
          !"RESOURCEFILE".equalsIgnoreCase(type)
         )
         {
         final String msg = 
            "Malformed Resource AgMetaData - Bad AgMetaData Type found : " + type
            ;
         vdp("** " + msg);
         throw new RMDParserException(msg);
         }
      final String name = meta.getNameProperty();
      if (null == name)
         {
         final String msg = 
            "Malformed Resource AgMetaData - No Resource Name specified"
            ;
         vdp("** " + msg);
         throw new RMDParserException(msg);
         }
      return (name);
      }

   /**
    * Loads the class by name and creates it with its no-argument constructor; the instance must be
    * an HTTPResource or the cast fails. It then builds a definitions table and passes it to
    * initialize, and each reflection failure becomes an RMDParserException.
    */
   private HTTPResource
   instantiateResource(
      final AgMetaData        parentMeta,
      final AgMetaData        meta,
      final String      defaultClass,
      final ResourceContents resrcContents)
      throws 
         RMDParserException
      {
      String resrcClass = null;
      HTTPResource resrc = null;
      
      try 
         {
         resrcClass = meta.getStringValue("ClassName", defaultClass);
         if (null == resrcClass) {
            throw new RMDParserException("Cannot create resource of type NULL");
         }
         final Class theClass = Class.forName(resrcClass);
         resrc = (HTTPResource)theClass.newInstance();
         vdp("  + CLASS : " + resrcClass);
      
         final Hashtable defs = new Hashtable(5);
         defs.put("identifier", meta.getNameProperty());
         long lastMod;
         // A non-positive modification time leaves last-modified out of the definitions.
         if ((lastMod = resrcContents.lastModified()) > 0) {   
            defs.put("last-modified", new Long(lastMod));
         }

         // copy other attributes from meta data to resource definition
         for (int i=0; i < meta.getValueCount(); i++) {
            boolean put = true;
            final String nextPropertyName = meta.getName(i);
            // The content-type test sits inside the loop over known names, so it runs at j=0 for
            // any name that is not "Name". When parsing succeeds it stores a MimeType and stops;
            // when parsing fails, every later iteration retries it, and the raw value is then
            // copied by the put below.
            for(int j = 0; j < g_knownProperties.length; j++) {
               if (nextPropertyName.equalsIgnoreCase(g_knownProperties[j])) {
                  put = false;
                  break;
               } else if (nextPropertyName.equalsIgnoreCase("content-type")) {
                  try {
                     // A non-String value throws ClassCastException, which the catch below absorbs
                     // in the same way as a parse failure.
                     final MimeType mtype = new MimeType((String)meta.getValue(i));
                     defs.put(nextPropertyName, mtype);
                     put = false;
                     break;
                  } catch (Exception y) {
                  }
               }
            }
            if (put) {
               defs.put(nextPropertyName, meta.getValue(i));
            }
         }
         resrc.initialize(defs);
         return (resrc);
         } 
      catch (ClassNotFoundException x) 
         {
         String msg = "RMDParser.instantiateResource(" + resrcClass + ")" +
            " : Could Not Load Resource Class - " + resrcClass;
         throw new RMDParserException(x, msg);
         } 
      catch (InstantiationException x) 
         {
         String msg = "RMDParser.instantiateResource(" + resrcClass + ")"+
            " : Could Not Instantiate Resource Class - " + resrcClass;
         throw new RMDParserException(x, msg);
         } 
      catch (IllegalAccessException x) 
         {
         String msg = "RMDParser.instantiateResource(" + resrcClass + ")"+
            " : Could Not Access/Initialize Resource Class - " + resrcClass;
         throw new RMDParserException(x, msg);
         }
      }

   /**
    * Serializes the resource into an in-memory buffer and returns a stream over those bytes; dout
    * is closed first so everything written is flushed before the input stream is built.
    */
   private InputStream
   getPickledStream(final HTTPResource resrc)
      throws IOException
      {
      ByteBufferOutputStream bout = new ByteBufferOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      resrc.pickle(dout);
      dout.close();
      ByteBufferInputStream bin = new ByteBufferInputStream(bout);
      bout.close();
      return (bin);
      }

   /**
    * Returns the resource's SID, new or existing. The row is looked up first: a missing row (-1)
    * is inserted; an existing row is updated only when updateResrc is set and is otherwise left as
    * it is. Content saving and agent bootstrapping run in both cases.
    */
   public int
   createResource(
      final AgMetaData        meta,
      final AgMetaData        parentMeta,
      int               parentSID,
      final boolean           isRoot,
      final boolean           updateResrc,
      boolean           saveContent,
      final boolean           checkBlobs
      )
         throws IOException, SQLException, RMDParserException
      {
      String resrcClass = null;
      String resrcName = resourceMetaDataCheck(meta);

      int sid;
      
      vdp("\n========> Resource : \'" + resrcName + "\'" +
          "\n  + Parent ID : PID=[" + parentSID + "]" );
      
      if (isRoot) {
         // The root takes the configured root name or, when that is null, the database name.
         // Writing it back into meta before instantiation makes the new name the resource
         // identifier and the default file name in getResrcContents.
         resrcName = 
            (null == m_rootResrcName) ? 
               m_db.getDBEnv().getDBName() : m_rootResrcName;
         meta.setValue("Name", resrcName);
         vdp("  + This object id'ed as root resource, renaming to \'" +
            resrcName + "\'");
      }
      
      final String type = meta.getType();
      if ("RESOURCEDIR".equalsIgnoreCase(type))  {
         resrcClass = s_defaultDirectoryResource;
         // Directories never store content, whatever the caller asked for.
         saveContent = false;
         vdp(_kTypeContainer);
      } else {
         resrcClass = s_defaultFileResource;
         if (m_verbose) {
            System.out.println(saveContent ? _kContentSaved : _kContentNotSaved);
         }
      }

      final ResourceContents resrcContents =
         getResrcContents(parentMeta, meta);
      final HTTPResource resrc = instantiateResource(parentMeta, meta, resrcClass, resrcContents);
      InputStream in = getPickledStream(resrc);
   
      // The root's SID comes from the database rather than a name lookup. When a root exists (not
      // -1) and differs from the given parent, that SID also becomes parentSID; for example, root
      // 5 with parentSID 0 leaves parentSID 5.
      if (isRoot) 
      {
         sid = ResourceHelper.getRootSID(m_db);
         if(-1 != sid && sid != parentSID) {
            parentSID = sid;
         }
      }
      else 
      {
         // Non-root resources are matched by name within their parent, so the same name may appear
         // under different parents.
         sid = ResourceHelper.lookupResourceSID(m_db, resrcName, parentSID);
      }
      
      
      if (-1 == sid)
         {
         try
            {
            vdp("  + New Resource : Inserting...");
            // A new row gets a freshly generated UUID, and the AgResources table metadata from the
            // schema is handed to the insert.
            final UUID theUUID = UUID.generate();
            AgMetaData metaTable = DBDatabase.getTable(m_dbSchema, "AgResources");
            sid = ResourceHelper.insertResource(
                                 m_db, resrcName, parentSID, theUUID, in, metaTable);
            }
         catch (Exception x)
            {
            String msg = 
               "RMDParser.createResource( "      +
               resrcName          + ", "         +
               parentSID          + ", "         +
               isRoot            + ", "          +
               updateResrc       + ", "          +
               saveContent       +
               " ) : Exception While Inserting Resource = " +
               x.getMessage()
               ;
            throw new RMDParserException(x, msg);
            }
         // The insert returned without an exception but gave no SID, so this is reported as a
         // failure.
         if (-1 == sid)
            {
            String msg = 
               "RMDParser.createResource( "      +
               resrcName          + ", "         +
               parentSID          + ", "         +
               isRoot            + ", "          +
               updateResrc       + ", "          +
               saveContent       +
               " ) : Database Failed To Save Resource"
               ;
            throw new RMDParserException(msg);
            }
         vdp("  + Resource ID set : SID=[" + sid + "]");
         }
      else if (updateResrc)
         {
         // Values that are null in the new attributes are filled from the stored ones. The stream
         // is then pickled again, because the one made earlier predates the merge.
         mergeOldResrcAttributes(sid, resrc);  // merge null values from meta data with old attributes
         in = getPickledStream(resrc);
   
         vdp("  + Existing Resource : Updating...");
         // Only the root's stored name is rewritten, since a non-root row was found by its name.
         if (isRoot && !ResourceHelper.updateName(m_db, sid, resrcName)) {
            String msg = 
               "RMDParser.createResource( "      +
               resrcName          + ", "         +
               parentSID          + ", "         +
               isRoot            + ", "          +
               updateResrc       + ", "          +
               saveContent       +
               " ) : Exception While Updating Resource Name"
               ;
            throw new RMDParserException(msg);
         }

         if (!ResourceHelper.updateAttribute(m_db, sid, in)) {
            String msg = 
               "RMDParser.createResource( "      +
               resrcName          + ", "         +
               parentSID          + ", "         +
               isRoot            + ", "          +
               updateResrc       + ", "          +
               saveContent       +
               " ) : Exception While Updating Resource"
               ;
            throw new RMDParserException(msg);
         }
      }
      
      // A root with no valid parent becomes its own parent; for example, with parentSID 0 and a
      // newly inserted SID 7, the row's PID is set to 7.
      if (true == isRoot && parentSID <= 0 && sid > 0) {
         if (!ResourceHelper.updateResourcePID(m_db, sid, sid)) {
            String msg = 
               "RMDParser.createResource( "      +
               resrcName          + ", "         +
               parentSID          + ", "         +
               isRoot            + ", "          +
               updateResrc       + ", "          +
               saveContent       +
               " ) : Failed To Update Root SID to '" + sid + "'"
               ;
            throw new RMDParserException(msg);
         }
         vdp("  + Root Resource Parent SID reset = " + sid);
      }
      
      // Runs after the row exists, because contents are stored under the resource's SID.
      if (saveContent) {
         saveContent(parentMeta, meta, sid, checkBlobs, resrcContents);
      }
      
      /* 
         business objects without a business-object property
         get an agent bootstrapped for them
      */
      final String contentType = meta.getStringValue("Content-Type", null);
      // Only application-object content without a business-object property gets an agent. A failed
      // bootstrap is printed and does not stop the load.
      if ( null != contentType && contentType.startsWith("text/x-silver-appobj") ) 
         {
         final String bizObj = meta.getStringValue("business-object", null);
         if (null == bizObj) {
            if( !bootStrapAgent(resrcName, sid, meta) ) {
               dp("*** FAILED TO BOOTSTRAP AGENT : " + resrcName + ", SID=" + sid);    
            }
         }
      }
      
      return sid;
      }

   /**
    * The agent ID is the resource SID itself, and an agent is inserted only when none exists. A
    * non-positive SID or any exception returns false; the ReadOnly property adds the default
    * access rights only for a newly inserted agent.
    */
   private boolean bootStrapAgent(final String name, final int sid, final AgMetaData meta)
   {
      try 
      {
      if(sid <= 0)
         return false;
   
      final int agentID = sid;
      boolean agentexist = AgentHelper.checkAgentExists(m_db, agentID);
      ContentHelper.checkContentExist(m_db, agentID);

      if (!agentexist) {
         AgentHelper.insertAgent(m_db, agentID, name,"BusObj");
         if (meta.getBooleanValue("ReadOnly", false)) {
            setDefaultRAR(sid);
         }
      }

      return true;
      }
      catch (Exception x) {
         return false;
      }
   }

   /**
    * Stores an access-rights entry whose expressions at indexes 0, 1 and 2 are all "false". Any
    * exception, or a false result from the insert, returns false.
    */
   public boolean
   setDefaultRAR(final int sid) 
      {
      boolean status = true;
      try
         {
         if (null == m_rarTableMeta)
            {
            m_rarTableMeta = 
               m_dbSchema.findChildIgnoreCase(
                  "TABLE",
                  "Name", 
                  "AgAccessRights"
                  );
            }

         ResourceAccessRights rar = new ResourceAccessRights();
         rar.setExpression("false", null, 0);
         rar.setExpression("false", null, 1);
         rar.setExpression("false", null, 2);

         status = 
            ResourceHelper.insertResourceSecurity(
               m_db,
               sid, 
               rar, 
               m_rarTableMeta
               );
         }
      catch (Exception x)
         {
         status = false;
         }
      return status;
      }

   /**
    * Chooses where the content comes from, in this order: a directory has none; a packed metafile
    * uses FilePath and PartKind; an embedded CONTENT child is only reported. Otherwise an explicit
    * FilePath is used, and failing that a directory plus a file name.
    */
   private ResourceContents
   getResrcContents(
      final AgMetaData        parentMeta,
      final AgMetaData        meta)
         throws RMDParserException
      {
      final String resrc = meta.getNameProperty();
      final String type = meta.getType();
      if ("RESOURCEDIR".equalsIgnoreCase(type)) {
         return (new ResourceContents(resrc, 0));
      }
      
      if ("RESOURCE_PACKED_METAFILE".equalsIgnoreCase(type)) {
         final String file = meta.getStringValue("FilePath");
         final String partKind = meta.getStringValue("PartKind");
         return 
            (new ResourceContents(
               resrc, 
               file, 
               3, 
               partKind));
      }
      
      if (null != meta.findChild("CONTENT", null, null)) { //embedded        
         dp("** NEED TO IMPLEMENT STORING EMBEDDED CONTENT");
         return (new ResourceContents(resrc, 2));
      }
      
      String file = meta.getStringValue("FilePath", null);
      if (null != file) {
         // A leading %root% is replaced by the root directory; the substring skips its 6
         // characters. For example, root "/srv/web" and "%root%/a.gif" give "/srv/web/a.gif",
         // since no separator is added.
         if (file.startsWith("%root%")) {
            file = m_rootDir + file.substring(6);
         }
         // When the primary file is missing but FilePathAlt names an existing file, that file is
         // renamed to the primary path so it can be read from there.
         if(!new File(file).exists()) {
            final String alternateName = meta.getStringValue("FilePathAlt", null);
            if (null != alternateName) {
               String fullName = alternateName;
               if (alternateName.startsWith("%root%")) {
                  fullName = m_rootDir + alternateName.substring(6);
               }
               File alternateFile = new File(fullName);
               if (alternateFile.exists()) {
                  alternateFile.renameTo(new File(file));
               }
            }
         }
         vdp("  + Content file : " + file);
         return (new ResourceContents(resrc, file));
      }
      
      String dir = meta.getStringValue("FileDir", null);
      // FileDir is inherited only from the immediate parent, not from further up.
      if (null == dir && null != parentMeta) {
         dir = parentMeta.getStringValue("FileDir", null);
      }

      if (null != dir && dir.startsWith("%root%")) {
         dir = m_rootDir + dir.substring(6);
      }
      vdp("  + Content dir  : " + dir);
      file = meta.getStringValue("FileName", null);
      // Defaults to the node's Name, which after wildcard expansion is the matched file name.
      if (null == file) {
         file = meta.getStringValue("Name", null);
         vdp("  + Content file name defaulted : " + file);
      } else {
         vdp("  + Content file name specified : " + file);
      }
      // With a null dir, java.io.File treats the file name on its own, relative to the working
      // directory.
      if(!new File(dir, file).exists()) {
         final String alternateName = meta.getStringValue("FilePathAlt", null);
         if (null != alternateName) {
            String fullName = alternateName;
            if (alternateName.startsWith("%root%")) {
               fullName = m_rootDir + alternateName.substring(6);
            }
            File alternateFile = new File(fullName);
            if (alternateFile.exists()) {
               alternateFile.renameTo(new File(dir, file));
            }
         }
      }

      vdp("  + Content file : " + dir + _kFileSeparator + file);
      return (new ResourceContents(resrc, dir, file));
      }

   /**
    * Reads the stored row back and throws unless the stored ContentSize equals the byte count
    * AgByteBuffer reports and also equals baseLen, the length that was written.
    */
   private static void
   checkContents(AgConnection dbConn, int resrcSID, int baseLen)
      throws SQLException, IOException
      {
            ResultSet rs      = null   ;
            PreparedStatement dbstmt = dbConn.prepareStatement(s_QUERY_CONTENTS);
   
            try 
               {
               int len;
               InputStream in;
               AgByteBuffer buf;
   
               // setup query and execute
               dbstmt.setInt(1, resrcSID);
               rs = dbstmt.executeQuery();
               if (!rs.next()) {
                  throw new SQLException("no such resource found : " + resrcSID);
               }
               len = rs.getInt(1);      
               // getInt returns 0 for SQL NULL, so wasNull is what tells a missing size apart from
               // a zero size.
               if (rs.wasNull()) {
                  throw new IOException("Bad Resource Content - no size specified");
               } 
               in = rs.getBinaryStream(2);
               if (rs.wasNull()) {
                  throw new IOException("Bad Resource Content - no data found");
               }
               buf = new AgByteBuffer(in, Math.min(len, size64K));
               if (len != buf.size()) {
                  throw new IOException("Bad Resource Content - cached size does not match content size");
               }
               if (baseLen != len) {
                  throw new IOException("Bad Resource Content - saved content size does not match requested size");
               }
               } 
            finally 
               {
               // Closing in finally releases the result set and statement even when a check
               // throws.
               if (null != rs)      rs.close();
               dbstmt.close();
               }
      } 

   /**
    * A missing external file is the only case that throws. An existing content row is updated,
    * otherwise one is inserted, and only a fresh insert is checked when checkBlobs is set. Failure
    * is printed and returned, and createResource ignores the returned value.
    */
   private boolean
   saveContent(
      AgMetaData        parentMeta,
      AgMetaData        meta,
      int         sid,
      boolean           checkBlobs,
      ResourceContents  resrcContents)
         throws IOException, SQLException, RMDParserException
      {
      if (resrcContents.isExternal() && !resrcContents.fileExists()) 
      {
         throw new RMDParserException("** Content File Not Found : " + resrcContents.getFilePath());
      }
      final InputStream in     = resrcContents.getInputStream();
      final int   len    = (int) resrcContents.fileLength();
   
      final ContentHelper contents = 
         ContentHelper.init(m_db, sid, len, in);
   
      boolean status;
      if (ContentHelper.checkContentExist(m_db, sid)) 
      {
         vdp("  + Updating Resource contents for : SID = " + sid);
         status = contents.updateContents(m_db);
      } 
      else 
      {
         vdp("  + Inserting Resource contents for : SID = " + sid);
         status = contents.insertContents(m_db);
         if (checkBlobs) {
            checkContents(m_db, sid, len);
            vdp("--> checking Blobs complete");
         }
      }
      if (!status) {
         dp("** Failed to save contents for : " + meta.getNameProperty());
      }      
      return status;
      }

   /**
    * Recurses into children first, then replaces a wildcard-named node with one clone per matching
    * file, prepended to its parent. Nodes with no name or no wildcard are left unchanged.
    */
   public void
   expandWildCards(AgMetaData meta) throws RMDParserException
      {
      AgMetaData parentMeta = (AgMetaData) meta.getParent();
      AgMetaData child = meta.getFirstChild();
      // expand down
      while (null != child) {
         // The next sibling is saved before recursing, because the recursive call can remove
         // victim and add clones at the head of this node's child list; starting from the saved
         // sibling means those clones are not visited again.
         final AgMetaData victim = child;
         child = child.getNextMetaData();
         expandWildCards(victim);
      }
      
      final String name = meta.getNameProperty();
      if (null == name) {
         return;
      }
      final int wildCardIdx = name.indexOf(AgSingleWildCardFilter.g_wildCardCharacter);
      if (-1 == wildCardIdx) {
         return;
      }

      String dir = (String)meta.getObjectValue("FileDir");
      // The directory comes from the node or else its parent, with %root% substituted below.
      if (null == dir) {
         dir = (String)parentMeta.getObjectValue("FileDir");
         if (null == dir) {
            throw new RMDParserException("No directory specified for wildcard : " + name);
         }
      }

      if (dir.startsWith("%root%")) {
         dir = m_rootDir + dir.substring(6);
      }
      
      final boolean caseSensitive = meta.getBooleanValue("CaseSensitive", false);
      final String fileList[] = 
         AgSingleWildCardFilter.getFilenames(dir, name, caseSensitive);
      // A null list is treated as a bad directory. An empty list removes the node and adds
      // nothing.
      if (null == fileList) {
         throw new RMDParserException("Bad directory specified for wildcard: " +
            name + " dir: " + dir);
      }

      meta.remove();
      for(int i=0; i < fileList.length; i++) {
         // Each clone keeps every other property, FileDir included, so getResrcContents can find
         // the file under its new Name.
         final AgMetaData m = (AgMetaData) meta.clone();
         m.setProperty("Name", fileList[i]);
         parentMeta.appendHead(m);
      }
      }

   /**
    * Reads the stored pickled attributes for sid and unpickles them. It returns null when the
    * resource is missing (-1) or when any step throws.
    */
   AttributeHolder getExistingResrc(final int sid)
      {
      final ByteBufferOutputStream bout = new ByteBufferOutputStream();
      try {
         if (-1 == ResourceHelper.getResource(m_db, sid, bout)) {
            return null;
         }
         final ByteBufferInputStream bin = new ByteBufferInputStream(bout);
         final DataInputStream din = new DataInputStream(bin);
         final AttributeHolder ah = AttributeHolder.unpickle(din, null);
         din.close();
         return ah;
      } catch (Exception x) {
         return null;
      }
   }
   
   /**
    * Copies stored values by position into slots that are null in the new resource, but only when
    * both attribute arrays have the same length. For example, new [x, null, z] and old [a, b, c]
    * give [x, b, z].
    */
   void mergeOldResrcAttributes(final int sid, final HTTPResource resrc)
   {
      final AttributeHolder oldAH = getExistingResrc(sid);
      if (null == oldAH)
         return;
         
      final Attribute oldAttrs[] = oldAH.getAttributes();
      final Attribute newAttrs[] = resrc.getAttributes();
      
      if (oldAttrs.length != newAttrs.length) 
      {
         return;
      }
         
      for(int i = newAttrs.length - 1; i >= 0; i--) 
      {
         final Object newObj = resrc.getValue(i, null);
         if (null == newObj) 
         {
            final Object oldObj = oldAH.getValue(i, null);
            if (null != oldObj) 
            {
               resrc.setValue(i, oldObj);
            }
         }
      }
   }


   private static void
   gvdp(String s)
      {
      if(g_verbose) System.out.println(s);
      }


   private static void
   usage()
      {
      dp("");
      dp("=============================================================");
      dp("Usage :");
      dp("\t-v                  - verbose");
      dp("\t-s                  - turn Save Contents Off");
      dp("\t-u                  - turn Update Resources Off");
      dp("\t-r                  - turn Root Resource Off");
      dp("\t-l                  - turn JDBC Logging On");
      dp("\t-d <datasource>     - use this database as source");
      dp("\t-f <resources file> - meta data file for resources");
      dp("\t-i <root SID>       - the Root Resource SID");
      dp("\t-x <db Driver>      - Database Driver class or null");
      dp("\t-y <jdbc db URL>    - jdbc DB Driver Specific URL");
      dp("\t-z <lds Key>        - Logical Data Source Key - used to look up JDBC Driver");
      dp("\t-R <root directory> - Root Directory of all resource files");
      dp("\t-S <db schema file> - Database Schema File - used for sql generation");
      dp("\t-U <db user>        - Database User");
      dp("\t-P <user Password>  - Database User Password");
      dp("\t-m <platform meta>  - Database Platforms AgMetaData file");
      dp("\t-?  - print this message");
      dp("=============================================================");
      }


   /**
    * The first option string lists switches that take no value and the second lists those that
    * take one. The help check comes after all switches are echoed but before the required-value
    * checks. Exit codes: 1 for no database or a bad root SID, 2 and 3 for a missing or absent
    * schema file, 4 and 5 for the platform file, 6 for no data source key.
    */
   static void parseArgs(final String args[])
      {
      final AgoCmdLine cmdline = 
         AgoCmdLine.getCmdLine(args, "?gsuvrl", "dfixyzRUPSm");
      String str;
      
      if (cmdline.hasSwitch('v')) {
         g_verbose = true;
         dp("-v=verbose on");
      }
      
      if (cmdline.hasSwitch('s')) {
         g_saveContents = false;
         dp("-s=Save Contents OFF");
      }
      
      if (cmdline.hasSwitch('u')) {
         g_updateResources = false;
         dp("-u=Update Resources OFF");
      }

      if (cmdline.hasSwitch('r')) {
         g_isRoot = false;
         dp("-r=Root Resource OFF");
      }
      
      if (cmdline.hasSwitch('l')) {
         g_log = true;
         dp("-l=JDBC Logging ON");
      }
      
      if (null != (str = cmdline.getSwitchString('d'))) {
         g_db = str;
         dp("-d=" + g_db);
      }
      
      if (null != (str = cmdline.getSwitchString('f'))) {
         g_resourcesFile = str;
         dp("-f=" + g_resourcesFile);
      }
      
      if (null != (str = cmdline.getSwitchString('i'))) {
         try {
            g_rootSID = Integer.valueOf(str);
         } catch (NumberFormatException x) {
            dp("** Bad Root SID value : " + str);
            System.exit(1);
         }
         dp("-i=" + g_rootSID);
      }
      
      if (null != (str = cmdline.getSwitchString('x'))) 
      {
         g_dbDriver = str;
         dp("-x=" + g_dbDriver);
      }

      if (null != (str = cmdline.getSwitchString('y'))) 
      {
         g_jdbcURL = str;
         dp("-L=" + g_jdbcURL);
      }

      if (null != (str = cmdline.getSwitchString('z'))) 
      {
         g_ldsKey = str;
         dp("-z=" + g_ldsKey);
      }

      if (null != (str = cmdline.getSwitchString('R'))) 
      {
         g_rootDir = str;
         dp("-R=" + g_rootDir);
      }
      
      if (null != (str = cmdline.getSwitchString('U'))) 
      {
         g_user = str;
         dp("-U=" + g_user);
      }

      if (null != (str = cmdline.getSwitchString('P'))) 
      {
         g_passwd = str;
         // The password value is masked in the echo.
         dp("-P=********");
      }
      
      if (null != (str = cmdline.getSwitchString('S'))) 
      {
         g_dbSchema = str;
         dp("-S=" + g_dbSchema);
      }
      
      if (null != (str = cmdline.getSwitchString('m'))) 
      {
         g_platformMeta = str;
         dp("-m=" + str);
      }

      if (cmdline.hasSwitch('?')) 
      {
         usage();
         System.exit(0);
      }

      if (null == g_db)
      {
         dp("** Must specify database!");
         usage();
         System.exit(1);
      }
      
      if (null == g_dbSchema)
      {
         dp("** Must specify database Schema Meta File!");
         usage();
         System.exit(2);
      }
      else
      {
         final File file = new File(g_dbSchema);
         if (!file.exists())
         {
            dp("** Specified database Schema Meta File does not exists!");
            usage();
            System.exit(3);
         }
      
      }
      
      if (null == g_platformMeta)
      {
         dp("** Must specify database platforms Meta File!");
         usage();
         System.exit(4);
      }
      else
      {
         final File file = new File(g_platformMeta);
         if (!file.exists())
         {
            dp("** Specified database Platforms Meta File does not exists!");
            usage();
            System.exit(5);
         }
      }
      
      if (null == g_ldsKey)
      {
         dp("** Must specify Logical Data Source Key!");
         usage();
         System.exit(6);
      }

      }


   /**
    * Initialization order matters: registry defaults come before parseArgs so switches can replace
    * them, and the platform manager is set up before the dbEnv is created. Without -f only this
    * setup runs. Exceptions are printed, not rethrown, and the connection is always closed with
    * close errors ignored.
    */
   public static void
   main(String[] args)
      {
      dbEnv       env         = null;
      boolean     doAbort     = false;
      AgConnection  dbConn      = null;
      try 
         {
         AGC.initFromApplication(null, null, args);
         DBRegistry.initialize();
         g_user    = DBRegistry.getDefaultUser();
         g_passwd  = DBRegistry.getDefaultPwd();
         parseArgs(args);
         // setup database platforms
         AgDBMSPlatformMgr.initialize(g_platformMeta);
         if(g_verbose) { }
         if (g_log) 
            {
            // JDBC driver logging goes to a fixed file path.
            File   file = new File("c:\\temp\\Jdbc.log");
            FileOutputStream   fout = new FileOutputStream(file);
            DriverManager.setLogStream(new PrintStream(fout));
            }
         final AgMetaData   schema = MetaDataParser.fromFileNE(g_dbSchema);
         env         = dbEnv.create(
            g_db, g_user, g_passwd, g_ldsKey, g_jdbcURL, g_dbDriver, null);
         gvdp("Running in dbEnv = " + env);
         if (null != g_resourcesFile) {
            gvdp("=================================================");
            gvdp("Creating Resources...");
            gvdp("=================================================\n");
            final AgMetaData meta  = MetaDataParser.fromFileNE(g_resourcesFile);
            dbConn = AgConnectionFactory.create(env, false);
            dbConn.startTransaction();
            // Stays true from the start of the transaction until the commit succeeds, so finally
            // aborts the transaction after any failure in between.
            doAbort = true;
            // A null root name makes the root take the database name, and blob checking is off for
            // command-line runs.
            createResources(
               dbConn, meta, null, g_rootSID, g_isRoot, schema, 
               g_updateResources, g_saveContents, g_rootDir, g_verbose, false);
            dbConn.commitTransaction();
            doAbort = false;
            gvdp("\n=================================================");
            gvdp("...Resource Creation Completed.");
            gvdp("=================================================");
         }
         }
      catch (Exception x)
         {
         gvdp("*************************************************");
         dp("** Exception : " + x.getClass().getName() 
            + " : " + x.getMessage());
         gvdp("*************************************************");
         }
      finally 
         {
         if (doAbort && null != dbConn) {
            dbConn.abortTransaction();
         }
         if (null != dbConn) {
            try {
               dbConn.close();
            } catch (Exception x) {
            }
         }
         }
      }

}
