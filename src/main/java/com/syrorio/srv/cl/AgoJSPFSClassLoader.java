package com.syrorio.srv.cl;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ReadWriteLock;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpd;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This a a custom class loader built to load classes from the JSPFS file system.  It loads 
 * classes and resources from the registered jspfs, lib and userlib repositories.  
 *
 */
public class AgoJSPFSClassLoader
   extends ClassLoader
{
      // The resource name of this loader; used for debugging and logging.
   protected String      m_name = null;
   
      // The parent classloader... this loader is used if THIS classloader can't find the class.
   protected ClassLoader m_parentLoader = null;
   
      // The system classloader
   protected ClassLoader m_systemLoader = null;
   
      // Our embedded web server instance
   protected AgiHttpd    m_server = null;
   
      // The name of the default JSPFS webbase.
   protected String      m_defaultDB = null;
   
   //
   // *************************************************************************************
   // These data members represent what this isn't
   // *************************************************************************************
   // This ClassLoader implementation is not a URLClassLoader.  Multiple Jars and Directories
   // in the classpath will work, but classes in different paths can not isolate themselves
   // from each other.  Defining an explicit package in a Manifest file is not supported,
   // and neither is certificate validation.
   //
   // *************************************************************************************
   
      // List of directories and Jar files we search for classes.
      //
   private List          m_directoryList = null;
   private List          m_jarList = null;
   
      // This is a lock to protect the directory and jar list
      //
   private ReadWriteLock m_resourceListLock = null;
   
      // These data members represent the actual loader.  They are lazy constructed
      // the first time a class or resource is looked up.
      //
      // For JARs, we keep an in-memory hashmap of each resources mapped to its JAR
      // file.
      //
     
      // This the index for locating resources packaged in JARs
      //
   private volatile HashMap m_jarsIndex = null;
   
      // This the index for directories (aka packages) found...
      //
   private HashSet       m_dirIndex = null;  

   //
   // Repositories formats we support.
   //
   public static final String REPOSITORY_TYPE_JSPFS = "jspfs:";
   /**
    * These directory names are resolved under the application root returned by AGC.
    */
   private static final String WEBAPPS_DIR = "webapps";
   
   public static final String REPOSITORY_TYPE_LIB = "lib:";
   private static final String LIB_DIR = "lib";
   
   public static final String REPOSITORY_TYPE_USERLIB = "userlib:";
   private static final String USERLIB_DIR = "userlib";
   
   /**
    * Class constructor
    * 
    * @param name The name of this loader, used for debugging output
    * @param server The web server instance
    * @param defaultWebbase The name of the default JSPFS webbase
    */
   public AgoJSPFSClassLoader( String name, 
                               AgiHttpd server, 
                               String defaultWebbase )
   {
      m_name = name;
      m_server = server;
      m_defaultDB = defaultWebbase;
      
      m_directoryList = new ArrayList();
      m_jarList       = new ArrayList();
      
      m_resourceListLock = new ReadWriteLock();
      
      // The no-parent constructor relies on ClassLoader's default parent, which is the system
      // class loader.
      m_parentLoader = getParent();
      
      init();
   }
   
   public AgoJSPFSClassLoader( String name, 
                               AgiHttpd server, 
                               ClassLoader parent,
                               String defaultWebbase )
   {
      super(parent);
      m_name = name;
      m_server = server;
      m_defaultDB = defaultWebbase;
      
      m_parentLoader = parent;
      
      m_directoryList = new ArrayList();
      m_jarList = new ArrayList();
      
      m_resourceListLock = new ReadWriteLock();
      
      init();
   }
   
   /**
    * Add a repository to the list of places to look for class files.
    * 
    * @param repository  a string specifying the file to use as a repository in which to look for class files and resources.
    */
   public synchronized void addRepository( String repository )
   {
      // A null repository is rejected before any lock is taken.
      if (repository == null)
      {
         throw new IllegalArgumentException();
      }
      
      try
      {
         // The write lock keeps readers in findResource and getContents from walking the lists
         // while one is appended to; it is released in the finally block even if path resolution
         // throws.
         m_resourceListLock.lockForWrite();
         
         File repositoryFile = this.getRepositoryFile( repository );
         if ( this.loaderDebug(3) == true )
         {
            dp("addRepository("+m_name+"): Repository file is " + repositoryFile);
         }
         
            // Add the repository to the list.  A String ending in the file separator
            // is assumed to be a directory; all others are treated as Jars.
            //
         if (repository.endsWith(File.separator))
         {
            // Directories are not indexed; each lookup probes them with File.exists, so a new
            // directory is searched on the very next lookup.
            m_directoryList.add(repositoryFile);
            
               // Mark the directory index dirty
            m_dirIndex = null;
         }
         else
         {
            // Clearing the jar index makes the next getContents or findResource rescan every jar
            // in m_jarList, including the one just added.
            m_jarList.add(repositoryFile);
            
               // Mark the jar index dirty
            m_jarsIndex = null;
         }
      }
      
      finally
      {
         m_resourceListLock.unlockWrite();
      }   
      
      if (this.loaderDebug(1) == true )
      {
         dp("addRepository("+m_name+"): Added repository " + repository);
      }
      return;
   }
   
   /**
    * Find the class which was loaded out of this loader.  This function will throw
    * a ClassNotFoundException if the class cannot be found or was not loaded from
    * this loader.
    */
   public Class findClass( String name ) 
      throws ClassNotFoundException
   {
      if (this.loaderDebug(2) == true )
      {
         dp("findClass(" + name + " : "+m_name+"): Entering.");
      }
      
      Class cls = null;
      
      try
      {
         try
         {
            // Let's first see if we've already loaded this class...
            synchronized(this)
            {
               // The check and defineClass share one lock so two threads cannot both define the
               // same name; defineClass throws LinkageError if this loader has already defined
               // that name.
               cls = findLoadedClass(name);
               if (cls != null)
               {
                  return cls; 
               }
               
               // Grab the bytes of the class and add it into the runtime...
               // Oh yeah, classes are just resources by another name...
               // Or rather, resources are classes by another name.
               
               String entryname = this.getClassEntryName(name);
               // Directories are searched before jars, so a class file in a directory repository
               // hides one of the same name in a jar.
               byte[] data = getContents(entryname);
               if (data != null)
               {
                  int length = data.length;
                  cls = defineClass(name, data, 0, length);
               }
            }
         }
         catch(AccessControlException ex)
         {
            // Access and I/O failures while reading the bytes are reported as
            // ClassNotFoundException, so callers see only "not found".
            throw new ClassNotFoundException(name);
         }
         catch (IOException ex)
         {
            throw new ClassNotFoundException(name);
         }
         
         // If we haven't found the class, we need to uphold the contract and throw
         // a ClassNotFoundException;
         if (cls == null)
         {
            if (this.loaderDebug(3) == true )
            {
               dp("findClass("+name+"): Could not find class");
            }
            throw new ClassNotFoundException(name);
         }
      }
      catch(ClassNotFoundException ex)
      {
         // Rethrow the ClassNotFoundException.
         if (this.loaderDebug(3) == true )
         {
            dp("findClass("+name+"): Rethrowing ClassNotFoundException");
         }
         throw ex;
      }
      
      // Return the class
      if (this.loaderDebug(3) == true )
      {
         dp("findClass("+name+"): Returning " + cls);
      }
      if (this.loaderDebug(3) == true && cls != null)
      {
         dp("findClass("+name+"): Loaded by " + cls.getClassLoader());
      }
      
      return cls;
   }
   
   /**
    * Find a resource
    */
   public URL findResource( String name )
   {
      if (this.loaderDebug(3) == true )
      {
         dp("findResource(): Called with " + name);
      }
      
      // Double-checked: the index is built once under the instance lock, and an I/O failure while
      // building surfaces as an unchecked RuntimeException.
      HashMap jarsIndex = this.m_jarsIndex;
      if (jarsIndex == null)
      {
         synchronized(this)
         {
            if (this.m_jarsIndex == null)
            {
               try
               {
                  this.buildJarsIndex();
               }
               catch(IOException ex)
               {
                  throw new RuntimeException("Unable to build the JARs index");
               }
            }
            jarsIndex = this.m_jarsIndex;
         }
      }
      
      File fileName = null;
      try
      {
         m_resourceListLock.lockForRead();
         
         int count = this.m_directoryList.size();
         for (int i = 0; i < count; i++)
         {
            // The first directory in the order the repositories were added that holds the name
            // wins.
            fileName = new File( (File)m_directoryList.get(i), name );
            if (fileName.exists() == true)
            {
                  // we found it!
               break;
            }
            fileName = null;
         }
      }
      finally
      {
         m_resourceListLock.unlockRead();
      }
         
      if (fileName != null)
      {
         try
         {
            // Example: "/app/lib/x/a.txt" becomes "file:/app/lib/x/a.txt".
            return new URL( "file:" + fileName.getAbsolutePath() );
         }
         catch(MalformedURLException ex)
         {
            return null;
         }
      }

      // The index maps each entry name to the last jar in the list that contains it.
      File jarName = (File)jarsIndex.get(name);
      if (jarName == null)
      {
            // Still can't find it...
         return null;
      }
      if (jarName != null)
      {
         // Found one... let's return it if we can construct a URL for it...
         try
         {
            // A jarfile URL looks like this ...
            // jar:file:/xxx.jar!/file.html
            // and is meant to be used for displaying a particular jar entry (in this case,
            // a file) on a URL.
            return new URL( "jar:file:" + jarName.getAbsolutePath() +"!/" + name );
         }
         catch(MalformedURLException ex)
         {
            return null;
         }
      }
      
      return null;
   }
   
   /**
    * Find the class in the loader.  Searches repositories for the given class.  This method is identical
    * to calling loadClass( name, false )
    */
   public Class loadClass( String name )
      throws ClassNotFoundException
   {
      return this.loadClass( name, false );
   }
   
   /**
    * Find the class in the loader.  Searches repositories for the given class.
    */
   public Class loadClass( String name, boolean resolve )
      throws ClassNotFoundException
   {
      if (this.loaderDebug(2) == true )
      {
         dp("loadClass(" + name + "): Entering. Resolve is " + resolve);
      }
      
      Class clazz = null;
      
         // Check to see if we already have the class.
      clazz = findLoadedClass(name);
      if (clazz != null) 
      {
         if (this.loaderDebug(3) == true )
         {
            dp("loadClass("+name+"): Class has already been loaded.");
         }
         if (resolve == true) 
         {
            resolveClass(clazz);
         }
         return clazz;
      }
      
         // Java core classes (java.*) do not come from the Webbases or anything like that
         // so we delegate these types of classes to the system loader.
      if (name.startsWith("java.") == true)
      {
         ClassLoader loader = this.m_systemLoader;
            
         clazz = loader.loadClass(name);
         if (clazz != null) 
         {
            if (resolve == true) 
            {
               resolveClass(clazz);
            }
            return clazz;
         }
         throw new ClassNotFoundException(name);
      }
      
         // Next, allow the parent the chance to do his/her magic
      if (this.loaderDebug(4) == true )
      {
         dp("loadClass(" + name + "): Delegating to parent classloader");
      }
      // Delegation is parent-first: this loader's repositories are searched only after the parent
      // fails, so a class visible to the parent is never defined here.
      ClassLoader loader = m_parentLoader;
      if (loader == null)
      {
         loader = m_systemLoader;
      }
      
      try
      {
         clazz = loader.loadClass(name);
         if (clazz != null)
         {
            if (this.loaderDebug(3) == true )
            {
               dp("loadClass("+name+"): Loading class from parent");
            }
            if (resolve == true)
            {
               resolveClass(clazz);
            }
            return clazz;
         }
      }
      catch(ClassNotFoundException ex)
      {
         // Drop it on the floor
      }
      catch(NoClassDefFoundError ex)
      {
         // Drop it on the floor
      }
      
         // Next, search the provided repositories.
      if (this.loaderDebug(4) == true )
      {
         dp("loadClass("+name+"): Searching local repositories");
      }
      try
      {
         clazz = findClass(name);
         if (clazz != null)
         {
            if (this.loaderDebug(3) == true )
            {
               dp("loadClass("+name+"): Found class in local repository");
            }
            if (resolve == true)
            {
               resolveClass(clazz);
            }
            return clazz;
         }
      }
      catch(ClassNotFoundException ex)
      {
         // Drop it on the floor
      }
      
         // Give up...
      throw new ClassNotFoundException(name);
   }
   
   /**
    * Get an InputStream of the resource
    * 
    * @param name  a String specfying the name of the resource to find
    */
   public InputStream getResourceAsStream( String name )
   {
      if (this.loaderDebug(2) == true)
      {
         dp("getResourceAsStream(): Entering with " + name);
      }
      
      byte[] contents = null;
      try
      {
         // Local bytes are read first, but any failure is ignored and the result is used only when
         // the parent returns no stream.
         contents = getContents(name);
      }
      catch(Exception ex)
      {
         // Just drop this...
      }
      
      if (this.loaderDebug(3) == true )
      {
         dp("getResourceAsStream(): Delegating to parent classloader");
      }
      ClassLoader loader = m_parentLoader;
      if (loader == null)
      {
         loader = m_systemLoader;
      }
      
      // Unlike getResource, which searches locally first, this method prefers the parent's copy of
      // a resource.
      InputStream stream = loader.getResourceAsStream(name);
      if (stream != null)
      {
         if (this.loaderDebug(2) == true )
         {
            dp("getResourceAsStream(): Found resource for "+name+" in parent loader");
         }
         return stream; 
      }
      
      if (contents == null)
      {
         if (this.loaderDebug(3) == true)
         {
            dp("getResourceAsStream(): Unable to find resource for "+name);
         }
         return null;
      }
      
      if (this.loaderDebug(2) == true )
      {
         dp("getResourceAsStream(): Found resource for "+name);
      }
      return new ByteArrayInputStream(contents);
   }
   
   /**
    * Get the resource as a URL
    * 
    * @param name a String specifying the name of the resource to find.
    */
   public URL getResource( String name )
   {
      if (this.loaderDebug(2) == true )
      {
         dp("getResource(): Called with " + name);
      }
      
         // First, search the provided repositories.
      if (this.loaderDebug(3) == true)
      {
         dp("getResource(): Searching local repositories...");
      }
      
      URL url = findResource(name);
      if (url != null)
      {
         if (this.loaderDebug(2) == true )
         {
            dp("getResource(): Found (locally) resource '" + url.toString() + "' for " + name);
         }
         return url;
      }
      
         // Give the parent loader a chance to pick this up...
      ClassLoader loader = m_parentLoader;
      if (loader == null)
      {
         loader = m_systemLoader;
      }
      
      url = loader.getResource(name);
      if (url != null)
      {
         if (this.loaderDebug(2) == true )
         {
            dp("getResource(): Found resource '" + url.toString() + "' for name" + " from parent loader");
         }
         return url;
      }
      
         // Give up...
      if (this.loaderDebug(2) == true )
      {
         dp("getResource(): Resource not found");
      }
      return null;
   }
    
   /**
    * Mark this loader as needing to be rebuilt.  Currently does nothing.
    */
   public void setDirtyLoader()
   {
   }
   
   //
   // *************************************************************************************
   // **** IMPLEMENTATION 
   // *************************************************************************************
   //
   
   /**
    * For initialization...
    */
   private synchronized void init() 
   {
      // The system loader is kept for java.* classes and as the fallback when no parent was given.
      m_systemLoader = this.getSystemClassLoader();
   }
   
   /**
    * Get a File object for the repository.
    */
   private File getRepositoryFile( String repository )
   {
      int repoTypeLength = -1;
      if ( repository.startsWith(REPOSITORY_TYPE_JSPFS) == true )
      {
         repoTypeLength = REPOSITORY_TYPE_JSPFS.length();
      }
      else if ( repository.startsWith(REPOSITORY_TYPE_USERLIB) == true )
      {
         repoTypeLength = REPOSITORY_TYPE_USERLIB.length();
      }
      else if ( repository.startsWith(REPOSITORY_TYPE_LIB) == true )
      {
         repoTypeLength = REPOSITORY_TYPE_LIB.length();
      }
      
      String webbase = null;
      String repoName = null;
      
      // The repository must start with "jspfs:", "userlib:" or "lib:". Otherwise the length stays
      // -1 and substring throws StringIndexOutOfBoundsException.
      String jar = repository.substring(repoTypeLength);
      
         // If there is a ':', then the webbase name is specified and is
         // mapped to its DB name if known; otherwise the default is used.
         // 
      int idxsep = jar.indexOf(':');
      // Examples: "lib:foo.jar" gives repoName "foo.jar" with the default webbase, and
      // "jspfs:wb1:classes/" gives webbase "wb1" and repoName "classes/". The webbase only affects
      // jspfs repositories.
      if (idxsep == -1)
      {
         webbase = m_defaultDB;
         repoName = jar;
      }
      else
      {
         webbase = jar.substring(0, idxsep);
         
         AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(webbase);
         if (wb != null)
         {
            // A known webbase name is replaced by its DB name, which becomes the directory under
            // webapps; an unknown name is used as given.
            webbase = wb.getDBName();
            
         }
         
         repoName = jar.substring(idxsep+1);
      }
      
      if (repository.startsWith(REPOSITORY_TYPE_JSPFS) == true)
      {
         // A jspfs repository resolves to <application root>/webapps/<webbase>/<repoName>.
         String webappDir = WEBAPPS_DIR + File.separator + webbase;
         String jspfsBaseDir = AGC.getApplicationRoot().getAbsolutePath() + File.separator + webappDir;
            
         String resourceFileName = buildFSPath( jspfsBaseDir, repoName, repository.endsWith(File.separator) );
         
         return new File( resourceFileName );
      }
      
      if (repository.startsWith(REPOSITORY_TYPE_USERLIB) == true)
      {
         String userlibDir = AGC.getApplicationRoot().getAbsolutePath() + File.separator + USERLIB_DIR;
         
         String resourceFileName = buildFSPath( userlibDir, repoName, repository.endsWith(File.separator) );
         
         return new File( resourceFileName );
      }
      
      if (repository.startsWith(REPOSITORY_TYPE_LIB) == true)
      {
         String libDir = AGC.getApplicationRoot().getAbsolutePath() + File.separator + LIB_DIR;
         
         String resourceFileName = buildFSPath( libDir, repoName, repository.endsWith(File.separator) );
         
         return new File( resourceFileName );
      }
      
      return null;
   }
   
   /**
    * Build a file system path for a resource
    *  @param dbname The base directory of the resource
    *  @param dbpath The path below the base directory
    *  @param isdir Whether the path is a directory and needs a trailing separator
    */
   private String buildFSPath( String dbname, String dbpath, boolean isdir )
   {
      StringBuffer sb = new StringBuffer();
      
      sb.append( dbname );
      sb.append( File.separator );
      
      // An empty or null dbpath yields just the base directory plus a separator, e.g. "/app/lib/".
      if ((dbpath != null) && (dbpath.length() != 0))
      {
         sb.append( dbpath );
      }
      
      int len = sb.length();
      // Because a separator was always appended above, len is at least 1 here. A directory path
      // gets exactly one trailing separator: ("/app/lib", "x/", true) stays "/app/lib/x/".
      if (isdir && sb.charAt(len - 1) != File.separatorChar)
      {
         sb.append( File.separator );
      }
      
      return sb.toString();
   }
     
   /**
    * Get the resource name of the class file based on the class name
    */
   private String getClassEntryName( String name )
   {
      // Example: "a.b.C" becomes "a/b/C.class", and "a.b.C$D" becomes "a/b/C$D.class".
      return new StringBuffer().append(name.replace('.', '/')).append(".class").toString();
   }
   
   private byte[] getContents( String name )
      throws IOException, ClassNotFoundException
   {
      HashMap jarsIndex = this.m_jarsIndex;
      if (jarsIndex == null)
      {
         synchronized(this)
         {
            if (this.m_jarsIndex == null)
            {
               this.buildJarsIndex();
            }
            jarsIndex = this.m_jarsIndex;
         }
      }
      
      File fileName = null;
      try
      {
         m_resourceListLock.lockForRead();
         
         int count = this.m_directoryList.size();
         for (int i = 0; i < count; i++)
         {
            fileName = new File( (File)m_directoryList.get(i), name );
            if (fileName.exists() == true)
            {
                  // we found it!
               break;
            }
            fileName = null;
         }
      }
      finally
      {
         m_resourceListLock.unlockRead();
      }
         
      if (fileName != null)
      {
         FileInputStream fin = new FileInputStream(fileName);
         if (fin == null)
         {
            return null;
         }
         
         byte[] contents = null;
         try
         {
            contents = getContents(fin, name);
         }
         finally
         {
            fin.close();
         }
         
         return contents;
      }
      
      /*
       * Only if the class or resource hasn't been found do we look at the jars.
       */
      
      File jarName = (File)jarsIndex.get(name);
      if (jarName == null)
      {
            // Still can't find it...
         return null;
      }
      
      ZipInputStream jarInput = null;
      byte[]           contents = null;
      
      try
      {
         // The jar is reopened and read sequentially on every lookup until the entry is reached;
         // the index only decides which jar to open.
         InputStream in = new FileInputStream(jarName);
         jarInput = new ZipInputStream(new BufferedInputStream(in, 16384));
      
         contents = getContents(jarInput, name);
      }
      finally
      {
         // Closing the ZipInputStream also closes the underlying FileInputStream.
         if (jarInput != null)
         {
            jarInput.close();
         }
      }
      
      return contents;
   }
    
   /**
    * Retrieve the bytes for the named resource given the provided input stream.
    * 
    * @param in The InputStream from which to read the resources.
    * @param name The name of the resource to look for.
    * 
    * @return A byte array holding the resource's bytest.
    */
   private byte[] getContents(InputStream in, String name)
      throws IOException, ClassNotFoundException
   {
      byte[] contents = null;
      
         // First, look for the file in the directories we know about...
      File fileName = null;
      try
      {
         m_resourceListLock.lockForRead();
            
         for (int i = 0; i < m_directoryList.size(); i++)
         {
            fileName = new File( (File)m_directoryList.get(i), name );
            if (fileName.exists() == true)
            {
                  // we found it!
               break;
            }
            fileName = null;
         }
      }
      finally
      {
         m_resourceListLock.unlockRead();
      }  
         // Since we couldn't find it, we return....
      if (fileName == null)
      {
         return null;
      }
      
         // Now read the bytes from the file.
      int size = (int)fileName.length();
      if (size != -1)
      {
         contents = new byte[size];
         int offset = 0;
         while (size > 0)
         {
            int got = in.read(contents, offset, size);
            if (got == -1)
            {
               throw new IOException("Unexpected end of " + fileName);
            }
            size   -= got;
            offset += got;
         }
      }
      else
      {
         AgByteBuffer bb = new AgByteBuffer(in);
         contents = bb.toByteArray();
      }
      
      return contents;
   }
   
   /**
    * Searches the JAR Zip for the named entry and returns the bytes of the first match.
    */
   private byte[] getContents( ZipInputStream zin, String name )
      throws IOException, ClassNotFoundException
   {
      ZipEntry zentry = null;
      
      byte[] contents = null;
      
      while ( (null != (zentry = zin.getNextEntry())) )
      {
         try
         {
            String entryname = zentry.getName();
            // Non-matching entries are skipped, and the finally block closes each one before the
            // next getNextEntry.
            if ((contents != null) || (!name.equals(entryname)))
            {
               continue;
            }
            contents = getJarEntryBytes(zin, zentry);
         }
         finally 
         {
            zin.closeEntry();
         }
         
         // This is reached only for the matching entry, so the first entry with the name is
         // returned.
         return contents;
      }
      
      return contents;
   }
   
   /**
    * Scans our JAR files and build an in-memory index of 
    * resource names to the JAR file name which has the corresponding
    * resource.  Subsequent search for resources use this index
    * to efficiently locate the JAR file to open.
    * 
    */
   private synchronized void buildJarsIndex()
      throws IOException
   {
      ZipInputStream zin = null;
      
      // Both indexes are recreated together, so m_dirIndex is filled only as a side effect of
      // rebuilding the jar index.
      HashMap jarsIndex = new HashMap();
      HashSet dirIndex = new HashSet();
      
      if (m_jarList == null)
      {
         m_dirIndex = dirIndex;
         m_jarsIndex = jarsIndex;
         return;
      }
      
      int count = m_jarList.size();
      for (int i = 0; i < count; i++)
      {
         File jar = (File)m_jarList.get(i);
         if (jar == null)
         {
            continue;
         }
         
         // Jars that do not exist at indexing time are skipped and are not checked again until the
         // index is next rebuilt.
         if (!jar.exists())
         {
            continue;
         }
         
         int       thisJarCount = 0;
         ZipEntry zentry       = null;
         
         try
         {
            InputStream in = new FileInputStream(jar);
            zin = new ZipInputStream(new BufferedInputStream(in, 16384));
            
               // Iterate over the entries
            while ( (zentry = zin.getNextEntry()) != null) 
            {
               String name = zentry.getName();
               
               // We'll record the jar against this entry's name, 
               // reflecting the last JAR we found a mapping in.
               // For example, if I search my jars for the directory org, I'll be
               // returned the last Jar that has org listed.
               // We're basically drawing a relationship of the location of the
               // last Jar on the classpath containing the the jar entry.
               jarsIndex.put(name, jar);
               
               thisJarCount++;
               
               // Only entries the zip marks as directories, names ending in '/', go into the
               // directory index.
               if (zentry.isDirectory() == true)
               {
                  dirIndex.add(name);
               }
            }
            zin.closeEntry();
         }
         finally
         {   
            if (zin != null)
            {
               zin.close();
            }
         }
         
         if (this.loaderDebug(1) == true)
            dp(this + " Scanned JAR " + jar.toString() + ", entry count = " + thisJarCount);
      }
      m_dirIndex = dirIndex;
      m_jarsIndex = jarsIndex;
      return;
   }
   
   /*
    * Gets the bytes of a zip entry.
    * 
    * @return A byte[] of the bytes in the zip entry.
    */
   private byte[] getJarEntryBytes(ZipInputStream zin, ZipEntry zentry)
      throws IOException
   {
      byte[] bytes = null;
      
      // ZipInputStream reports -1 for an entry whose size is not stored in its local header; such
      // entries are read through AgByteBuffer instead of into a preallocated array.
      int usize = (int)zentry.getSize();
      if (usize != -1)
      {
         bytes = new byte[usize];
         int offset = 0;
         // read may return fewer bytes than asked, so the loop continues until the whole declared
         // size has been copied.
         while (usize > 0)
         {
            int got = zin.read(bytes, offset, usize);
            usize -= got;
            offset += got;
         }
      }
      else
      {
         AgByteBuffer bb = new AgByteBuffer(zin);
         bytes = bb.toByteArray();
      }

      return bytes;
   }
   
   /**
    * Debug output requires a server; the level grows with verbosity, and output appears when the
    * server's loader debug setting is at least the given level.
    */
   private boolean loaderDebug(int level)
   {
      if (m_server == null)
      {
         return false;
      }
      
      return ( m_server.getLoaderDebug() >= level );
   }
   
   private void dp(String message)
   {
      // Every message is prefixed with the class name and goes to standard output.
      System.out.println("AgoJSPFSClassLoader."+message);
   }
}
