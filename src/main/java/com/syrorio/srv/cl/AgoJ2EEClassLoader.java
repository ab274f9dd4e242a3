package com.syrorio.srv.cl;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgoObjectInputStream;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgFileResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class defines an extended ClassLoader. New repositories types are
 * defined and added.
 * 
 * Objects of classes loaded by a loader marked dirty can be re-created
 * through {@link #checkLoader(String, Object)}.
 */
public class AgoJ2EEClassLoader extends URLClassLoader {

    /**
     * The name of this classloader.
     */
    private String m_name = null;

    /**
     * The parent classloader. Classes and resources are delegated to it; if it
     * is null, the system classloader is used instead.
     */
    private ClassLoader m_parentLoader = null;

    /**
     * The system class loader, used for java.* classes and as fallback parent.
     */
    private ClassLoader m_systemLoader = null;

    /**
     * The base directory that contains the full path to jars cached in the DB.
     */
    private File m_loaderCacheBaseDir = null;

    /**
     * We cache all class instances here.
     */
    private HashMap m_classCache = null;

    /**
     * The server's object
     */
    private AgiHttpd m_server = null;

    /**
     * THe server's filecache
     */
    private String m_filecacheDir = null;

    /**
     * The default DB
     */
    private String m_defaultDB = null;

    /**
     * Optional stream handler factory used when building repository URLs
     */
    private URLStreamHandlerFactory m_factory = null;

    /**
     * Set by setDirtyLoader(). If it is set, objects of classes from this
     * loader are considered stale by checkLoader().
     */
    private boolean m_dirty = false;

    /**
     * A DB repository. The name may be given as "sssw:foo/bar.jar", which
     * denotes "foo/bar.jar" in the default webbase, or as
     * "sssw:mywebbase:foo/bar.jar", which denotes "foo/bar.jar" in the
     * <tt>mywebbase</tt> webbase.
     * 
     * @see #addRepository(String)
     */
    public static final String REPOSITORY_TYPE_SSSW = "sssw:";

    /**
     * The local directory where JARs are cached before use
     */
    private static final String FILECACHE_DIR = "filecache";

    /**
     * The local subdirectory whereby all cached jars from the loaders go
     */
    private static final String LOADER_DIR = "loader";

    /**
     * A JSPFS file: URL, mapping to ${APPROOT}/webapps/docs/hello.jsp.
     * 
     * @see #addRepository(String)
     */
    public static final String REPOSITORY_TYPE_JSPFS = "jspfs:";

    /**
     * The location of web apps. Default docbase is ${APPROOT}/webapps/docs.
     */
    private static final String WEBAPPS_DIR = "webapps";

    /**
     * A WAR file: URL, mapping to files in the war directory of the filecache.
     * 
     * @see #addRepository(String)
     */
    public static final String REPOSITORY_TYPE_WAR = "war:";

    /**
     * The location of WAR directories: ${filecache}/<webbase>/war
     */
    private static final String WAR_DIR = "war";

    /**
     * A lib: type file refers to /${APPROOT}/lib directory.
     */
    public static final String REPOSITORY_TYPE_LIB = "lib:";

    /**
     * The location of the application AgBee library
     */
    private static final String LIB_DIR = "lib";

    /**
     * A userlib: type URL refers to /${APPROOT}/userlib directory.
     */
    public static final String REPOSITORY_TYPE_USERLIB = "userlib:";

    /**
     * The location of the application AgBee library
     */
    private static final String USERLIB_DIR = "userlib";

    /**
     * Default buffer size - used when copying from a stream.
     */
    private final static int DEFAULT_BUFFER_SIZE = 1024 * 100;

    /**
     * This constructor creates a new classloader with the default parent
     * classloader. Local repositories have to be added using
     * {@link #addRepository}.
     * 
     * @param name The name of this classloader. Normally the webbase
     * @param server The server object
     * @param defaultDB The default database name (used to setup directories)
     */
    public AgoJ2EEClassLoader(String name, AgiHttpd server, String defaultDB) {
        super(new URL[0]);

        // m_server must be set before getFilecacheDir(), which throws IllegalStateException
        // without it. m_filecacheDir must be set before init(), which checks it.
        m_name = name;
        m_server = server;
        m_defaultDB = defaultDB;

        // Make some handy shortcuts
        m_filecacheDir = getFilecacheDir();

        // Do the work
        init();
        // The one-argument superclass constructor uses the system classloader as parent, so that
        // is what m_parentLoader holds here.
        m_parentLoader = getParent();
    }

    /**
     * This constructor creates a new classloader with the given parent
     * classloader. If parent is <code>null</code> the default system
     * loader is assumed.
     * 
     * @param name The name of this classloader. Normally the webbase
     * @param server The server object
     * @param parent The parent classloader
     * @param defaultDB The default database name (used to setup directories)
     */
    public AgoJ2EEClassLoader(String name, AgiHttpd server, ClassLoader parent,
                                  String defaultDB) {
        super(new URL[0], parent);

        m_name = name;
        m_server = server;
        m_defaultDB = defaultDB;

        // Make some handy shortcuts
        m_filecacheDir = getFilecacheDir();

        // Do the work
        init();
        // parent may be null; lookups then fall back to m_systemLoader.
        setParentLoader(parent);
    }

    /**
     * This constructor creates a new classloader with the default parent
     * classloader and an initial set of repositories.
     * 
     * @param name The name of this classloader. Normally the webbase
     * @param server The server object
     * @param defaultDB The default database name (used to setup directories)
     * @param repositories An initial set of repositories
     */
    public AgoJ2EEClassLoader(String name, AgiHttpd server, String defaultDB,
                                  String[] repositories) throws IOException {

        // This call runs before any field is set, which is why convert must be static.
        // repositories must not be null here, because convert reads its length. Entries that do
        // not parse as URLs are left out.
        super(convert(repositories));

        m_name = name;
        m_server = server;
        m_defaultDB = defaultDB;

        // Make some handy shortcuts
        m_filecacheDir = getFilecacheDir();

        // Do the work
        init();
        // Each entry is resolved again to a local file: URL (database JARs are copied to the
        // filecache) and appended after the URLs given to the superclass constructor.
        addRepositories(repositories);
        m_parentLoader = getParent();

    }

    /**
     * This constructor creates a new classloader with the given parent
     * classloader and an initial set of repositories. If parent is
     * <code>null</code> the default system loader is assumed.
     * 
     * @param name The name of this classloader. Normally the webbase
     * @param server The server object
     * @param parent The parent classloader
     * @param defaultDB The default database name (used to setup directories)
     * @param repositories An initial set of repositories
     */
    public AgoJ2EEClassLoader(String name, AgiHttpd server, ClassLoader parent,
                                  String defaultDB, String[] repositories)
        throws IOException {

        super(convert(repositories), parent);

        m_name = name;
        m_server = server;
        m_defaultDB = defaultDB;

        // Make some handy shortcuts
        m_filecacheDir = getFilecacheDir();

        // Do the work
        init();
        addRepositories(repositories);
        setParentLoader(parent);

    }

    /**
     * Adds a repository to the internal repository list. Added repositories
     * serve the purpose of local search paths. Various lookup methods will
     * search the repository list, which has to be filled beforehand.
     * 
     * The following repository types are supported:
     * 
     * <ul>
     * <li><code>sssw:</code> A JAR that resides in the database; it is
     * copied to the local filecache first.
     * <li><code>war:</code> A file or directory in the filecache war
     * directory of a webbase.
     * <li><code>jspfs:</code> A file or directory in a webapps document base.
     * <li><code>userlib:</code> A file in <code>$APPROOT/userlib</code>.
     * <li><code>lib:</code> A file in <code>$APPROOT/lib</code>.
     * </ul>
     * 
     * Repositories of any other type are ignored.
     * 
     * @param repository The JAR file or directory path that should be added to
     *     the list of active repositories.
     * @exception IOException If an I/O error occurs while copying a JAR.
     */
    public void addRepository(String repository) throws IOException {
        if (loaderDebug(1))
            dp("addRepository(" + m_name + "): Called with " +
                   repository);
        // A null result means the repository has none of the supported prefixes; it is ignored
        // without error.
        String fullRepository = addRepositoryInternal(repository);
        if (fullRepository == null)
            return;

        // Convert to URL
        try {
            // Use the stream handler factory, if any
            URLStreamHandler streamHandler = null;
            // fullRepository always starts with "file:", so the protocol passed to the factory is
            // "file".
            String protocol = parseProtocol(fullRepository);
            if (m_factory != null)
                streamHandler = m_factory.createURLStreamHandler(protocol);
            // With a null handler the URL constructor uses the protocol's default handler. A
            // MalformedURLException is rethrown as IllegalArgumentException.
            URL url = new URL(null, fullRepository, streamHandler);
            super.addURL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Add some repositories. May be used if multiple repositories where
     * obtained by parsing the client request
     * 
     * @param repositories are added in the specified order
     * @exception IOException If an I/O error occurs while adding a repository.
     * @see #addRepository
     */
    public void addRepositories(String[] repositories) throws IOException {
        if (repositories != null) {
            int count = repositories.length;

            for (int i = 0; i < count; i++)
                addRepository(repositories[i]);
        }
    }

    /**
     * Sets the parent classloader. If a parent loader was not set with the
     * constructor, or the parent returned by the superclass constructor is not
     * the one we need, one can use this method to adjust the parent classloader
     * object.
     * 
     * @param parent The parent classloader
     */
    public void setParentLoader(ClassLoader parent) {
        // Only this class's own lookups (loadClass, getResource, getResourceAsStream) read this
        // field. The superclass parent, as returned by getParent(), is fixed at construction and
        // does not change. A null value makes those lookups fall back to the system loader.
        m_parentLoader = parent;
    }

    /**
     * Returns true if this classloader has been marked dirty.
     */
    public boolean isDirty() {
        return m_dirty;
    }

    /**
     * Marks this classloader dirty, so that objects of its classes are
     * re-created by checkLoader().
     */
    public void setDirtyLoader() {
        if (loaderDebug(3)) {
            dp("setDirtyLoader(): Entering");
            if (loaderDebug(4))
                Thread.dumpStack();
        }
        // Nothing in this class clears the flag once set. Every later checkLoader call on this
        // loader's objects copies or rejects them.
        m_dirty = true;
    }

    /**
     * This function will check for validity of a classloader. If the
     * object's class has no classloader, or its loader is not dirty, it
     * returns the object unchanged.
     * 
     * If the loader is dirty, we have two cases for object handling:
     * 
     * - If the object is serializable, we serialize it and read it back with
     * the current thread's context classloader. That object is then returned
     * in place of the object we were given.
     * 
     * - If the object is not serializable, an AgoClassReloadedException is
     * thrown.
     */
    public static Object checkLoader(String name, Object obj) {

        // A null object is returned as is.
        if (obj == null)
            return null;

        ClassLoader cl = obj.getClass().getClassLoader();

        // Do we have a classloader per se?
        if (cl == null)
            return obj;

        /*
         * If the original classloader was a base class loader, use its
         * method. Otherwise only our own loaders are checked.
         */
        if (cl instanceof AgoBaseClassLoader)
            return AgoBaseClassLoader.checkLoader(name, obj);

        if (!(cl instanceof AgoJ2EEClassLoader))
            return obj;

        // Only loaders of this family are judged. Objects from any other loader pass through
        // unchanged.
        AgoJ2EEClassLoader ocl = (AgoJ2EEClassLoader) cl;
        if (ocl.isDirty() == false)
            return obj;

        // A dirty loader's object that is not Serializable cannot be copied across, so it is
        // rejected.
        if (!(obj instanceof Serializable))
            throw new AgoClassReloadedException(null, name, obj);

        // The object is written with its old classes and read back through the context
        // classloader. The result's classes come from whatever loader the current thread uses now.
        // It is a deep copy, so identity with the original object is lost.
        try {
            AgByteBuffer bbuf = new AgByteBuffer(DEFAULT_BUFFER_SIZE);
            ByteBufferOutputStream bbos = new ByteBufferOutputStream(bbuf);
            ObjectOutputStream oos = new ObjectOutputStream(bbos);

            // Serialize
            oos.writeObject(obj);
            // Closing flushes the object stream's buffered data into the byte buffer before it is
            // read back.
            oos.close();

            // Deserialize with the context classloader
            ByteBufferInputStream bbis = new ByteBufferInputStream(bbuf);
            ClassLoader contextloader = Thread.currentThread().
                getContextClassLoader();
            ObjectInputStream ois =
                new AgoObjectInputStream(bbis, contextloader);
            obj = ois.readObject();

        } catch (Exception ex) {
            // Any failure, including a class the context loader cannot find, is reported with the
            // original object. obj is only reassigned after readObject succeeds.
            throw new AgoClassReloadedException(ex, name, obj);
        }

        return obj;
    }

    /**
     * Find a class, and load it if it was not loaded yet.
     * 
     * @param name A fully qualified class name (in Java form)
     * @return The found class
     * @exception ClassNotFoundException If the requested class is not found
     */
    public Class findClass(String name) throws ClassNotFoundException {

        if (loaderDebug(2))
            dp("findClass[" + m_name + "](" + name + "): Entering.");

        Class clazz = null;

        try {
            if (loaderDebug(3))
                dp("findClass[" + m_name + "](" + name +
                       "): Calling findClass() on the backing ClassLoader");
            try {
                // The lookup and the define run under this loader's monitor, so two threads asking
                // for the same name cannot both reach super.findClass. Defining one class name
                // twice in one loader fails with a LinkageError.
                synchronized (this) {
                    clazz = findLoadedClass(name);
                    if (clazz != null)
                        return clazz;
                    clazz = super.findClass(name);
                }
            }
            catch (AccessControlException ace) {
                // A security manager refusing access is reported as an ordinary miss, so loadClass
                // treats it like a class that is not here.
                throw new ClassNotFoundException(name);
            }
            catch (RuntimeException e) {
                if (loaderDebug(3)) {
                    dp("findClass[" + m_name + "](" + name +
                           "): Parent loader threw RuntimeException: " +
                           e.getMessage());
                    if (loaderDebug(4)) e.printStackTrace();
                }
                throw e;
            }
                                       
            if (clazz == null) {
                if (loaderDebug(3))
                    dp("findClass[" + m_name + "](" + name +
                           "): Could not find class in the parent loader");
                throw new ClassNotFoundException(name);
            }
        } catch (ClassNotFoundException e) {
            if (loaderDebug(3))
                dp("findClass[" + m_name + "](" + name +
                       "): Rethrowing ClassNotFoundException");
            throw e;

        }
        if (loaderDebug(3))
            dp("findClass[" + m_name + "](" + name + "): Returning " +
                   clazz);

        if (loaderDebug(3) && clazz != null)
            dp("findClass[" + m_name + "](" + name + "): Loaded by " +
                   clazz.getClassLoader());

        return clazz;
    }

    /**
     * Find the resource with the request name in all repositories.
     * 
     * @param name The path relative to the root of the local repositories
     * @return The URL of the resource, or null if the resource was not found
     */
    public URL findResource(String name) {

        if (loaderDebug(3))
            dp("findResource(): Called with " + name);

        /*
         * This method returns the FIRST resource in the search sequence which
         * has this resource name.
         */
        URL url = super.findResource(name);

        if (loaderDebug(3)) {
            if (url != null)
                dp("findResource(): Found resource '" + url.toString() +
                       "' for " + name);
            else
                dp("findResource(): Cound not find resource for " + name);
        }

        return url;
    }

    /**
     * Find the resource with the request name in all repositories.
     * 
     * @param name The path relative to the root of the local repositories
     * @return An enumeration that points to the needed resources
     */

    public java.util.Enumeration findResources(String name) throws IOException {

        if (loaderDebug(3))
            dp("findResources(): Called with " + name);

        return super.findResources(name);
    }

    /**
     * Look up and return the URL of the requested resource. It first tries
     * to find it locally (within the repositories). If that fails, it asks its
     * parent classloader (or the system classloader) for one, and if that also
     * fails, it returns <i>null</i> (meaning the resource has not been found).
     * 
     * @param name The complete resource name (unecoded).
     * @return The URL or null (if the resource is not found).
     */
    public URL getResource(String name) {

        if (loaderDebug(2))
            dp("getResource(): Called with " + name);

        URL url = null;

        // Resources are searched locally first, the opposite order to loadClass. A resource in
        // these repositories therefore hides one of the same name in the parent.
        if (loaderDebug(3))
            dp("getResource(): Searching local repositories...");

        // Try and find it locally
        url = findResource(name);
        if (url != null) {
            if (loaderDebug(2))
                dp("getResource(): Found (locally) resource '" +
                       url.toString() + "' for " + name);
            return url;
        }

        // Ok. Delegate to the parent classloader and pray
        ClassLoader loader = m_parentLoader;
        if (loader == null)
            loader = m_systemLoader;
        // m_systemLoader is set in init(), which every constructor calls, so loader is non-null
        // here.
        url = loader.getResource(name);
        if (url != null) {
            if (loaderDebug(2))
                dp("getResource(): Found resource '" + url.toString() +
                       "' for name" + " from parent loader");
            return url;
        }

        if (loaderDebug(2))
            dp("getResource(): Resource not found");

        return null;
    }

    /**
     * Look up and return an InputStream for a resource. It first checks whether
     * we have a cached instance of the resource. This instance is returned as
     * an InputStream. If there is none, it tries and finds it locally (within
     * the repositories). If that fails, it asks its parent classloader (or the
     * system classloader) for one, and if that also fails, it returns
     * <i>null</i> (meaning the resource has not been found).
     * 
     * @param name The complete resource name (unecoded).
     * @return The InputStream object or null (if the resource is not
     *     found).
     */
    public InputStream getResourceAsStream(String name) {

        if (loaderDebug(2))
            dp("getResourceAsStream(): Called with " + name);

        InputStream stream = null;

        // Has it been reloaded?
        stream = findLoadedResource(name);
        // findLoadedResource always returns null in this class, so only a subclass that overrides
        // it reaches this branch.
        if (stream != null) {
            if (loaderDebug(2))
                dp("getResourceAsStream(): Resource cache HIT for " + name);
            return stream;
        }

        if (loaderDebug(3))
            dp("getResourceAsStream(): Searching local repositories");

        // Try and find it locally
        URL url = findResource(name);
        if (url != null) {
            if (loaderDebug(2))
                dp("getResourceAsStream(): Found resource for " + name +
                       " in local loader");

            try {
                URLConnection urlConnection = url.openConnection();
                // Disable URL connection caching
                urlConnection.setDefaultUseCaches(false);
                return urlConnection.getInputStream();
            } catch (java.io.IOException e) {
                if (loaderDebug(1)) {
                    dp("getResourceAsStream(): Open stream on " +
                           url.toString() + " failed");
                    if (loaderDebug(4))
                        e.printStackTrace();
                }

                // A local resource that exists but cannot be opened yields null; the parent is not
                // asked in that case.
                return null;
            }
        }

        if (loaderDebug(3))
            dp("getResourceAsStream(): Delegating to parent classloader");

        // Ok. Delegate to the parent classloader and pray
        ClassLoader loader = m_parentLoader;
        if (loader == null)
            loader = m_systemLoader;
        stream = loader.getResourceAsStream(name);
        if (stream != null) {
            if (loaderDebug(2))
                dp("getResourceAsStream(): Found resource for " + name +
                       " in parent loader");
            return stream;
        }

        if (loaderDebug(2))
            dp("getResourceAsStream(): Resource, " + name + ", not found");

        return null;
    }

    /**
     * Load a class, using any of the available local and parent classloaders.
     * Classes are not resolved (i.e. initialized and verified) unless requested
     * otherwise using overloading loadClass with 2 arguments.
     * 
     * Classes already loaded by this loader are returned first. Classes in
     * "java." packages are ALWAYS loaded by the system loader.
     * 
     * @param name The fully qualified (Java form) name for the requested class.
     * @return The Class object
     * @exception ClassNotFoundException If the class is not found.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    /**
     * Load a class, using any of the available local and parent classloaders.
     * 
     * @param name The fully qualified (Java form) name for the requested class.
     * @param resolve The requested class will be resolved (i.e. initialized and
     *     verified).
     * @return The Class object
     * @exception ClassNotFoundException If the class is not found.
     */
    public Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException {

        if (loaderDebug(2))
            dp("loadClass[" + m_name + "](" + name +
                   "): Entering. Resolve is " + resolve);

        Class clazz = null;

        // If we have loaded the class return the previously loaded version!
        clazz = findLoadedClass(name);
        if (clazz != null) {

            if (loaderDebug(3))
                dp("loadClass[" + m_name + "](" + name +
                       "): Class has already been loaded.");

            /*
             * Already loaded. If the resolution is requested, make it happen.
             */
            if (resolve)
                resolveClass(clazz);
            return clazz;
        }

        /*
         * Packages starting with "java." belong to the system loader. The
         * class MUST exist (or else...).
         */
        if (name.startsWith("java.")) {
            // java.* classes never come from the parent or the repositories. The system loader
            // throws ClassNotFoundException on a miss, and that exception propagates from here.
            ClassLoader loader = m_systemLoader;
            clazz = loader.loadClass(name);
            if (clazz != null) {
                if (resolve)
                    resolveClass(clazz);
                return clazz;
            }
            throw new ClassNotFoundException(name);
        }

        /*
         * Delegate to the parent classloader. If it fails try and find the class
         * locally. If that fails, throw ClassNotFoundException.
         */
        if (loaderDebug(4))
            dp("loadClass[" + m_name + "](" + name +
                   "): Delegating to parent classloader");

        // Delegation is parent first: a class the parent or system loader can see always wins over
        // a copy in these repositories. A ClassNotFoundException from the parent is swallowed so
        // that the local search still runs.
        ClassLoader loader = m_parentLoader;
        if (loader == null)
            loader = m_systemLoader;
        try {
            clazz = loader.loadClass(name);
            if (clazz != null) {
                if (loaderDebug(3))
                    dp("loadClass[" + m_name + "](" + name +
                           "): Loading class from parent");
                if (resolve) 
                    resolveClass(clazz);
                return clazz;
            }
        } catch (ClassNotFoundException e) {
        }

        if (loaderDebug(4))
            dp("loadClass[" + m_name + "](" + name +
                   "): Searching local repositories");

        try {
            clazz = findClass(name);
            if (clazz != null) {
                if (loaderDebug(3))
                    dp("loadClass[" + m_name + "](" + name +
                           "): Found class in local repository");
                if (resolve)
                    resolveClass(clazz);
                return clazz;
            }
        } catch (ClassNotFoundException e) {
        }

        throw new ClassNotFoundException(name);
    }

    public String toString() {
        return "com.syrorio.srv.cl.AgoJ2EEClassLoader:\n    " + m_name +
            " class loader";
    }

    // ==================================================================
    // Private methods
    // ==================================================================

    private String getFilecacheDir() {
        if (m_server == null)
            throw new IllegalStateException("m_server is null");

        Properties props = m_server.getProperties();

        String filecacheDir =
            props.getProperty("http-server.com.sssw.srv.filecache.dir");
        // The result always ends with a separator; a property value "/opt/fc" becomes "/opt/fc/".
        // Without the property, the filecache directory under the application root is used.
        if (filecacheDir == null) {
            // Assume default loader dir if missing
            filecacheDir = AGC.getApplicationRoot().getAbsolutePath() +
                File.separator + FILECACHE_DIR;
            filecacheDir += File.separator;
        } else if (!filecacheDir.endsWith(File.separator)) {
            filecacheDir += File.separator;
        }

        return filecacheDir;
    }

    /**
     * Parses the protocol part of an URL string. The protocol part is
     * considered to be the substring of the spec that is delimited by the
     * leftmost colon, and to be on the left side of it.
     */
    protected static String parseProtocol(String spec) {
        // "sssw:foo/bar.jar" gives "sssw". ":foo" (colon at index 0) and "foo" (no colon) both
        // give "".
        if (spec == null)
            return "";
        int pos = spec.indexOf(':');
        if (pos <= 0) {
            return "";
        } else {
            return spec.substring(0, pos).trim();
        }
    }

    /**
     * Resolves a repository of one of the supported types to a local
     * file: URL string. For a database JAR, the JAR is copied to the local
     * filecache first.
     * 
     * @param repository The JAR file or directory path that should be added to
     *     the list of active repositories.
     * @return A file: URL string with the absolute path of the local file
     *     denoted by the repository, or null if the repository type is not
     *     supported.
     * @exception IOException If an I/O error occurs while copying a JAR.
     */
    protected String addRepositoryInternal(String repository)
        throws IOException {

        String repositoryPath = null;

        // We deal only with file URLs
        if (repository.startsWith(REPOSITORY_TYPE_SSSW)) {
            // A file, look up in the database
            File repositoryFile = getRepositoryFile(repository);

            // The path is taken before the copy, so the repository URL is still added when the JAR
            // is missing from the database and no file is written. The part after "sssw:", e.g.
            // "mywebbase:foo/bar.jar", is split again by jarNameToDBPath.
            repositoryPath = repositoryFile.getAbsolutePath();

            // Save the file locally
            saveJarToFilesystem(repository.substring(
                                    REPOSITORY_TYPE_SSSW.length()),
                                repositoryFile);

        } else if (repository.startsWith(REPOSITORY_TYPE_WAR) ||
                   repository.startsWith(REPOSITORY_TYPE_JSPFS)) {

            // We have a directory URL or a WAR; keep a trailing separator
            File repositoryFile = getRepositoryFile(repository);
            // The trailing separator is kept because URLClassLoader treats a URL ending in '/' as
            // a directory and anything else as a JAR file.
            if (repository.endsWith(File.separator))
                repositoryPath = repositoryFile.getAbsolutePath() +
                    File.separator;
            else
                repositoryPath = repositoryFile.getAbsolutePath();

        } else if (repository.startsWith(REPOSITORY_TYPE_USERLIB) ||
                   repository.startsWith(REPOSITORY_TYPE_LIB)) {

            // We have a directory URL or a file
            File userlibFile = getRepositoryFile(repository);
            repositoryPath = userlibFile.getAbsolutePath();

        }

        if (loaderDebug(1))
            dp("addRepositoryInternal(" + repository +
                   "): repository path is " + repositoryPath);

        // On Unix, "/opt/fc/db/loader/foo/bar.jar" becomes "file:/opt/fc/db/loader/foo/bar.jar".
        if (repositoryPath != null)
            // Add in a file: form to account for scheme-specific parts
            return "file:" + repositoryPath;

        return null;
    }

    /**
     * Returns the File object that corresponds to the given repository.
     * 
     * A webbase prefix in the name is stripped from the resource name. For
     * example: docs:hello/foo.jar will result to hello/foo.jar
     */
    private File getRepositoryFile(String repository) {

        // This stays -1 only when no prefix matches, and substring(-1) would then throw. Callers
        // pass only repositories that matched one of the prefixes.
        int repoTypeLength = -1;

        if (repository.startsWith(REPOSITORY_TYPE_SSSW))
            repoTypeLength = REPOSITORY_TYPE_SSSW.length();
        else if (repository.startsWith(REPOSITORY_TYPE_WAR))
            repoTypeLength = REPOSITORY_TYPE_WAR.length();
        else if (repository.startsWith(REPOSITORY_TYPE_JSPFS))
            repoTypeLength = REPOSITORY_TYPE_JSPFS.length();
        else if (repository.startsWith(REPOSITORY_TYPE_USERLIB))
            repoTypeLength = REPOSITORY_TYPE_USERLIB.length();
        else if (repository.startsWith(REPOSITORY_TYPE_LIB))
            repoTypeLength = REPOSITORY_TYPE_LIB.length();

        String webbase = null, repoName = null;
        String jar = repository.substring(repoTypeLength);

        // Only the first colon splits. "mywebbase:foo/bar.jar" gives webbase "mywebbase" and
        // repoName "foo/bar.jar"; without a colon the default DB is used. A logical webbase name
        // the manager knows is replaced by its DB name; otherwise the name is kept as given.
        int idxsep = jar.indexOf(':');
        if (idxsep == -1) {
            webbase = m_defaultDB;
            repoName = jar;
        } else {
            webbase = jar.substring(0, idxsep);

            // Check for a logical webbase name
            AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(webbase);
            if (wb != null)
                webbase = wb.getDBName();

            // Strip out the base but retain the full pathname
            repoName = jar.substring(idxsep + 1);
        }

        if (repository.startsWith(REPOSITORY_TYPE_SSSW)) {

            // <filecache>/<webbase>/loader/<jarname>
            String cacheBaseDir = m_filecacheDir + webbase + File.separator + LOADER_DIR;
            // The JAR name is joined with '/' on every platform. For example, cacheBaseDir
            // "/opt/fc/db/loader" and "foo/bar.jar" give "/opt/fc/db/loader/foo/bar.jar".
            String jarFileName = buildURLString(cacheBaseDir, repoName, false);

            return new File(jarFileName);

        } else if (repository.startsWith(REPOSITORY_TYPE_WAR)) {

            // <filecache>/<webbase>/war/<resname>
            String jspfsBaseDir = m_filecacheDir + webbase +
                File.separator + WAR_DIR;
            // Unlike the sssw branch, file-system paths here are joined with File.separator.
            String resourceFileName = buildFSPath(jspfsBaseDir, repoName,
                                                  repository.endsWith(File.separator));

            return new File(resourceFileName);

        } else if (repository.startsWith(REPOSITORY_TYPE_JSPFS)) {

            // $APPROOT/webapps/<webbase>/<res>
            String webappDir =
                WEBAPPS_DIR + File.separator + webbase;
            String jspfsBaseDir =
                AGC.getApplicationRoot().getAbsolutePath() +
                File.separator + webappDir;
            String resourceFileName = buildFSPath(jspfsBaseDir, repoName,
                                                  repository.endsWith(File.separator));

            return new File(resourceFileName);

        } else if (repository.startsWith(REPOSITORY_TYPE_USERLIB)) {

            // $APPROOT/userlib/<resname>
            String userlibDir = AGC.getApplicationRoot().getAbsolutePath() +
                File.separator + USERLIB_DIR;
            String resourceFileName = buildFSPath(userlibDir, repoName,
                                                  repository.endsWith(File.separator));

            return new File(resourceFileName);

        } else if (repository.startsWith(REPOSITORY_TYPE_LIB)) {

            // $APPROOT/lib/<resname>
            String libDir = AGC.getApplicationRoot().getAbsolutePath() +
                File.separator + LIB_DIR;
            String resourceFileName = buildFSPath(libDir, repoName,
                                                  repository.endsWith(File.separator));

            return new File(resourceFileName);

        }

        return null;
    }

    /**
     * Looks for a previously loaded classloaderless resource by name. The
     * implementation is: we have no reloaded resources.
     */
    protected InputStream findLoadedResource(String name) {
        return null;
    }

    /**
     * Initializes the classloader: resolves the system classloader and
     * creates the loader cache directory of the default database.
     */
    private synchronized void init() {

        /*
         * Get the filecache location
         */
        if (m_filecacheDir == null)
            throw new IllegalStateException("m_filecacheDir is null");

        /*
         * Get the system loader that will be used for java.* loading needs
         */
        m_systemLoader = getSystemClassLoader();

        /*
         * Create the directory for cached jars if needed
         */
        String cacheBaseDir = m_filecacheDir + File.separator + m_defaultDB +
            File.separator + LOADER_DIR;
        m_loaderCacheBaseDir = new File(cacheBaseDir);
        // The mkdirs result is not checked, so a failure only shows when a JAR is written later.
        // Only the default DB's loader directory is created here; saveJarToFilesystem creates the
        // directories of other webbases when needed.
        if (!m_loaderCacheBaseDir.exists())
            m_loaderCacheBaseDir.mkdirs();
    }

    private static URL[] convert(String[] input) {
        return dropNulls(convert(input, null));
    }

    /**
     * Returns the given URLs without the null elements, in the same order.
     */
    private static URL[] dropNulls(URL[] urls) {
        int n = 0;
        for (int i = 0; i < urls.length; i++)
            if (urls[i] != null)
                n++;
        URL[] result = new URL[n];
        n = 0;
        for (int i = 0; i < urls.length; i++)
            if (urls[i] != null)
                result[n++] = urls[i];
        return result;
    }

    /**
     * Converts an array of URL strings to an array of actual URL objects. The
     * strings are those used by the Classloader for its class path repository
     * list. The conversion is done using the supplied handler factory
     * (optional).
     * 
     * @param input URL strings
     * @param factory The <code>URLStreamHandlerFactory</code> to be used
     *     when creating URLs (for URLs with 'jspfs:' and/or 'sssw:' protocol).
     *     This may be <code>null</code>.
     * @return <code>URL</code>s
     */
    protected static URL[] convert(String[] input,
                                   URLStreamHandlerFactory factory) {
        URLStreamHandler streamHandler = null;
        URL[] url = new URL[input.length];
        for (int i = 0; i < url.length; i++) {
            try {
                // Ready the parsing of URLs if factory has been supplied.
                String protocol = parseProtocol(input[i]);
                // The handler is reset for every entry, so one entry's handler never carries over
                // to the next.
                if (factory != null)
                    streamHandler = factory.createURLStreamHandler(protocol);
                else
                    streamHandler = null;
                // An unknown protocol or a bad spec throws, and the element is left null.
                url[i] = new URL(null, input[i], streamHandler);
            } catch (MalformedURLException e) {
                // Null on exception
                url[i] = null;
            }
        }
        return url;
    }

    /**
     * Saves a JAR from the database to a file inside the local file system. If
     * the JAR exists and is newer than the one in the DB, then overwriting does
     * not occur.
     * 
     */
    private void saveJarToFilesystem(String jarName, File jarFile)
        throws IOException {

        if (loaderDebug(5))
            dp("saveJarToFilesytem(): Called with jarName = " +
                   jarName + " and jarFile = " + jarFile);
        AgFileResource jar = getJarResource(jarNameToDBPath(jarName));

        if (jar == null) {
            System.out.println("Warning: The requested JAR, " + jarName +
                                   ", was not found in the database.");
            return;
        }

        // The copy is skipped only when the local file is strictly newer. Equal timestamps copy
        // again.
        if (jarFile.exists() &&
            (jar.getLastModified() < jarFile.lastModified())) {

            if (loaderDebug(2))
                dp("Skipping saveJarToFilesystem, JAR is up to date.");

            return;
        }

        // OK, we must play the game.
        File parentFile = jarFile.getParentFile();
        // For a webbase other than the default, the directory below the filecache may not exist
        // yet.
        if (!parentFile.exists())
            parentFile.mkdirs();

        FileOutputStream os = null;
        InputStream in = null;

        try {
            in = jar.getContent(m_server.getSession());
            os = new FileOutputStream(jarFile);

            byte[] buf = new byte[65536]; // 64k
            int count = 0;
            try {
                // Errors while copying and database errors are printed, not thrown. Failing to
                // open the output file or to close a stream still throws IOException.
                while ((count = in.read(buf)) != -1)
                    os.write(buf, 0, count);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                // Remove the incomplete copy so it is not later taken as up to date
                os.close();
                os = null;
                jarFile.delete();
            }

        } catch (AmbryException aex) {
            aex.printStackTrace();
        } finally {
            // Close output
            if (os != null)
                os.close();

            // And input
            if (in != null)
                in.close();
        }
    }

    /**
     * jarName may be one of the two below:
     * 
     * <webbase>:name.jar <name>
     * 
     */
    private String jarNameToDBPath(String jar) {

        String webbase, jarname;

        // "foo.jar" becomes the default DB name, '/', the jars path and "foo.jar".
        // "mywebbase:foo.jar" uses mywebbase's DB name instead. This is a database path, so '/' is
        // the separator.
        int idxsep = jar.indexOf(':');
        if (idxsep == -1) {
            webbase = m_defaultDB;
            jarname = AGC.getJarsPath() + jar; // name.jar
        } else {
            webbase = jar.substring(0, idxsep);

            // Check for a logical webbase name
            AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(webbase);
            if (wb != null)
                webbase = wb.getDBName();

            // Strip out the base but retain the full pathname
            jarname = AGC.getJarsPath() + jar.substring(idxsep + 1);
        }
        return buildURLString(webbase, jarname, false);
    }

    /**
     * Builds a JSPFS URL String given the DB name, optional DB path and an
     * 'isDirectory' boolean.
     * 
     * @param dbname DB name
     * @param dbpath optional 'file' path. May be <code>null</code>
     * @param isdir indicates whether path denotes a directory
     */
    private String buildURLString(String dbname, String dbpath,
                                  boolean isdir) {

        StringBuffer sb = new StringBuffer();
        sb.append(dbname);
        sb.append('/');
        if (dbpath != null)
            sb.append(dbpath);
        // With isdir set, '/' is added only if the text does not already end in one. ("db", "a/b",
        // true) gives "db/a/b/", and ("db", null, true) gives "db/".
        int len = sb.length();
        if (isdir) {
            if (sb.charAt(len - 1) != '/')
                sb.append('/');
        }
        return sb.toString();
    }

    private String buildFSPath(String dbname, String dbpath, boolean isdir) {
        StringBuffer sb = new StringBuffer();
        sb.append(dbname);
        sb.append(File.separator);
        if (dbpath != null)
            sb.append(dbpath);
        // This follows the same rule as buildURLString but uses the platform separator. On Unix,
        // ("/app/lib", "x.jar", false) gives "/app/lib/x.jar".
        int len = sb.length();
        if (isdir) {
            if (sb.charAt(len - 1) != File.separatorChar)
                sb.append(File.separator);
        }
        return sb.toString();
    }

    /**
     * Return the AgFileResource of the given jar in the database, or null.
     * 
     */
    private AgFileResource getJarResource(String jarName) {
        try {

            HTTPResource root = (HTTPResource)
                AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
            Resource r = HTTPResource.lookupResource(root, jarName);

            // A missing resource and any resource that is not an AgFileResource both fail this
            // test and yield null. Database errors also yield null.
            if (!(r instanceof AgFileResource))
                return null;

            return (AgFileResource) r;

        } catch (AmbryException ex) {

            if (loaderDebug(2))
                ex.printStackTrace();
        }

        return null;
    }

    /**
     * Recursively deletes a directory and its contents.
     * 
     */
    private static void flushDirectory(File dir) {
        String[] entries = dir.list();

        // list() returns null when dir is not a directory or cannot be read; nothing is deleted
        // then.
        if (entries == null)
            return;

        int count = entries.length;

        for (int i = 0; i < count; i++) {

            File current = new File(dir, entries[i]);

            // Contents go first because File.delete does not remove a non-empty directory.
            if (current.isDirectory())
                flushDirectory(current);

            try {
                // File.delete signals failure by returning false, which is not checked, so
                // undeletable entries are left in place.
                current.delete();
            } catch (Exception ex) { /* do nothing */
            }
        }

        try {
            dir.delete();
        } catch (Exception ex) { /* do nothing */
        }
    }

    /**
     * Returns true if we need to spill debug output for this loader.
     * 
     */
    private boolean loaderDebug(int level) {

        if (m_server == null)
            return false;

        // A message at level n prints when the server's loader debug setting is n or more, so
        // higher levels mean more output. Without a server nothing prints.
        return ((m_server.getLoaderDebug() >= level) ? true : false);
    }

    /**
     * Print the debug String on the console
     * 
     */
    private void dp(String message) {
        System.out.println("AgoJ2EEClassLoader." + message);
    }

    /**
     * Encapsulates the basic information of an entry in the class cache
     */
    private static class ClassCacheEntry {
        public ClassCacheEntry(Class loadedClass, Object origin,
                               long lastModified) {
            m_loadedClass = loadedClass;
            m_origin = origin;
            m_lastModified = lastModified;
        }

        /**
         * The class that is associated with this entry
         */
        Class m_loadedClass;

        /**
         * The object from which this entry was created. If it is a File, the
         * last mod date & time is used as a validator.
         */
        Object m_origin;

        /**
         * The last modification date - if m_origin is a File or JarEntry
         */
        long m_lastModified;
    }

}
