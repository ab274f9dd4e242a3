package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ReadWriteLock;
import com.syrorio.srv.api.AgiHttpd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The implementation of AgWarContentsHelper that serves a WAR's contents from a contents JAR and an
 * optional classes JAR.
 * <p/>
 * The contents and classes JARs are saved as real files under the WAR's contents base directory.  These
 * JARs are then accessed by constructing java.util.zip.ZipFile objects for them.  The classes JAR is only
 * used if a name for it was given.  Further JAR files (e.g., those under "WEB-INF/lib") can be added
 * with addJarFile() and addExternalJarFile().
 * <p/>
 * Resource contents read from the ZipFiles are cached in a HashMap that uses the resource name as
 * the key; a ReadWriteLock is used to protect it.
 */
public class AgWarDBContentsHelper extends AgWarContentsHelper {

    /**
     * The File object for the WAR's contents JAR - saved by the constructor, and used every time a
     *  resource (e.g., file) within the WAR is accessed.
     */
    private File m_contentsJar = null;

    /**
     * The File object for the WAR's classes JAR - saved by the constructor, and used every time a
     *  resource (e.g., file) within the WAR is accessed.
     */
    private File m_classesJar = null;

    /**
     * The ZipFile object for the WAR's contents JAR - constructed by the constructor, but used every
     * time a resource (e.g., file) within the WAR is accessed.
     */
    private ZipFile m_contentsZipFile = null;

    /**
     * The ZipFile object for the WAR's classes JAR - constructed by the constructor, but used every
     * time a resource (e.g., file) within the WAR is accessed.
     */
    private ZipFile m_classesZipFile = null;

    /**
     * The Map used to track all "sub-" JAR-files that were included in the WAR using the "WEB-INF/lib"
     * directory.  The keys are of the form "WEB-INF/lib/<jar-name>", and the values are the names of the
     * saved JAR files in the contents base directory.
     */
    private Map m_libJarsMap = null;

    /**
     * The HashSet containing all of the entries in the WAR's JAR files, so that checking whether a
     * particular entry exists doesn't require a scan of the JARs.  The strings in the HashSet are paths
     * of the WAR's resources.
     */
    private HashSet m_jarIndex = null;

    /**
     * The HashSet containing all of the directories in the WAR's JAR files, as obtained by building the
     * index of the JARs.
     */
    private HashSet m_dirIndex = null;

    /**
     * The cache containing the buffers for accessed resources, which are returned as InputStreams
     * created from the cached byte arrays.
     */
    private HashMap m_resourceCache = null;

    /** The lock used to guard access to the contents-retrieval cache */
    private ReadWriteLock m_resourceCacheLock = null;

    // Where does the contents-cache for WARs store resources?
    private static final String FILECACHE_DIR = "filecache";


    /**
     * Saves the contents JAR, and the classes JAR only when classesJarName is non-null, into the
     * base directory built from dbName. It then opens them as ZipFiles and indexes their entries.
     * With no classes JAR, m_classesJar and m_classesZipFile stay null, and every later use checks
     * for that.
     */
    public AgWarDBContentsHelper(AgiHttpd server, String contentsJarName, String classesJarName, String dbName)
      throws IOException
    {
        // Get the WAR contents base directory, using the repository name as the second part of the path
        super(server, new File(getContentsBaseDir(dbName, server)), dbName);

        // Build the File objects for the contents/classes JARs and save the JARs there.
        m_contentsJar = new File(getContentsBaseDir(), contentsJarName);
        if (classesJarName != null) {
            m_classesJar = new File(getContentsBaseDir(), classesJarName);
        }

        // The JARs must be on disk first, because both the ZipFiles below and buildJarIndex read
        // these files back from the base directory.
        saveJarToFilesystem(contentsJarName, m_contentsJar);
        if (classesJarName != null) {
            saveJarToFilesystem(classesJarName, m_classesJar);
        }

        // Ok, now we're finished writing out the JAR files.
        // Open the contents JAR (and classses JAR if necessary) as ZipFiles.
        try {
            m_contentsZipFile = new ZipFile(m_contentsJar);
            if (classesJarName != null) {
                m_classesZipFile = new ZipFile(m_classesJar);
            }
            // Any failure while opening or indexing is rethrown as an IOException that carries
            // only the original message text.
            buildJarIndex();
        } catch (Exception ex) {
            if (webappDebug(3)) ex.printStackTrace();
            if (m_contentsZipFile != null) {
                try { m_contentsZipFile.close(); } catch (IOException ignored) { }
            }
            if (m_classesZipFile != null) {
                try { m_classesZipFile.close(); } catch (IOException ignored) { }
            }
            throw new IOException(
              "Unable to index the contents or classes JAR, " + contentsJarName + ": "
                + ex.getMessage());
        }

        // Create our cache data structures
        m_resourceCache = new HashMap();
        m_resourceCacheLock = new ReadWriteLock();

        // And create the Map where we'll keep track of any "sub" JAR files
        m_libJarsMap = new HashMap();
    }

    /**
     * jarFileDBName is both the stored name and the file name in the base directory. With a null
     * libJarName the file is saved but never mapped, so exists(), getResourceAsStream() and
     * getResourcePaths() cannot reach it.
     */
    public void addJarFile(String jarFileDBName, String libJarName)
      throws IOException
    {
        if (jarFileDBName == null) {
            throw new IllegalArgumentException();
        }

        // Construct the File object for the JAR file, and save it into the dir where we keep the
        // contents and classes JARs.  Then, if we got a JAR name, stick it in our table.
        File jarFile = new File(getContentsBaseDir(), jarFileDBName);

        saveJarToFilesystem(jarFileDBName, jarFile);

        // If we got the name for the sub-JAR inside WEB-INF/lib, save it into our table
        if (libJarName != null) {
            // A libJarName of "a.jar" gives the key "WEB-INF/lib/a.jar", with no leading "/".
            // getResourcePaths adds the "/" when it lists these keys.
            m_libJarsMap.put("WEB-INF/lib/" + libJarName, jarFileDBName);
        }
    }

    /**
     * The JAR is only saved to the base directory; it gets no map entry or index entry, so no
     * lookup in this class returns it.
     */
    public void addExternalJarFile(String jarFileDBName)
      throws IOException
    {
        if (jarFileDBName == null) {
            throw new IllegalArgumentException();
        }

        // Construct the File object for the JAR file, and save it into the dir where we keep the
        // contents and classes JARs.
        File jarFile = new File(getContentsBaseDir(), jarFileDBName);

        saveJarToFilesystem(jarFileDBName, jarFile);
    }

    /**
     * The name must equal an indexed entry exactly as spelled in the JAR, or a registered
     * "WEB-INF/lib/" key. Classes JAR entries are matched with their "WEB-INF/classes/" prefix.
     */
    public boolean exists(String name)
    {
        if (m_closed) {
            throw new IllegalStateException();
        }

        if (webappDebug(4)) dp("exists(): Called with " + name);

        // Use our resource index rather than going to disk
        return (m_jarIndex.contains(name) || m_libJarsMap.get(name) != null);
    }

    /**
     * Only entries the JAR recorded as directories count, and those names end in "/". So
     * "WEB-INF/" can match but "WEB-INF" never does, and "/" is the one exception.
     */
    public boolean isDirectory(String name)
    {
        if (m_closed) {
            throw new IllegalStateException();
        }

        if (webappDebug(4)) dp("isDirectory(): Called with " + name);

        // The root is always treated as a directory, even if it's not listed in the index
        if ("/".equals(name)) {
            return true;
        }

        // Otherwise, use our resource index rather than going to disk
        return m_dirIndex.contains(name);
    }

    /**
     * Uses a read-locked cache probe, then a write-locked load. Each call returns a new stream
     * over the cached bytes. Returns null for a null name, a missing entry, or any failure while
     * reading.
     */
    public InputStream getResourceAsStream(String name)
    {
        if (m_closed) {
            throw new IllegalStateException();
        }

        if (name == null) {
            return null;
        }

        // Check our cache first to see if this WAR resource already has been retrieved for this WAR...
        byte [] contents = null;
        InputStream contentsStream = null;
        try {
            m_resourceCacheLock.lockForRead();
            contents = (byte []) m_resourceCache.get(name);
            if (contents != null) {
                return new ByteBufferInputStream(contents);
            }
        } finally {
            m_resourceCacheLock.unlockRead();
        }

        try {
            // We didn't find the resource in the cache.  Take the write lock, and see if it's still
            //  not there.  We get contents from either the "sub-" JARs, or the contents or classes
            //  JARs.  A "sub" JAR is read from disk but not cached.
            m_resourceCacheLock.lockForWrite();
            // Check again under the write lock, because another thread may have loaded the same
            // name after the read lock was released. Loading also runs under this lock, which
            // guards the HashMap put in getInputStreamFromZip.
            contents = (byte []) m_resourceCache.get(name);
            if (contents == null) {
                // Ok, check for the special case of it being a class first, so we don't have to
                //  either look in the contents or check for a "sub-" JAR file...
                if (m_classesZipFile != null && name.startsWith("WEB-INF/classes/")) {
                    // Yup, it's a class file.  Use the classes JAR instead (with the part of
                    //  the name that's just "WEB-INF/classes/" removed).
                    String className = name.substring(16);
                    // "WEB-INF/classes/" is 16 characters, so "WEB-INF/classes/a/B.class" is
                    // looked up as "a/B.class" in the classes JAR.
                    return getInputStreamFromZip(m_classesZipFile, className, name);
                }
                // It wasn't a class.  If it's a "sub" JAR, use the JAR

                else if (name.startsWith("WEB-INF/lib") && name.endsWith(".jar")) {
                    // Every name starting "WEB-INF/lib" and ending ".jar" comes here, even an
                    // unregistered one, which yields null rather than a lookup in the contents
                    // JAR. The returned FileInputStream is not cached, and the caller must close
                    // it.
                    return getInputStreamForJar(m_libJarsMap, name);
                }

                // Ok, just try a "normal" resource
                else {
                    return getInputStreamFromZip(m_contentsZipFile, name, name);
                }
            }

            else {
                return new ByteBufferInputStream(contents);
            }
        } catch (Exception ex) {
            // Failures are printed, and the method falls through to return null.
            ex.printStackTrace();
        } finally {
            m_resourceCacheLock.unlockWrite();
        }

        // Reading the resource failed
        return null;
    }

    /**
     * The path must start with "/". Returns the immediate children, each prefixed with "/", with
     * subdirectories ending in "/". Returns null when the path is not a known directory or has no
     * children.
     */
    public Set getResourcePaths(String path)
    {
        if (path.charAt(0) != '/') {
            return null;
        }

        // Strip the leading "/" and make sure the path ends with "/", so it can be compared with
        //  the directory index entries
        path = path.substring(1);

        // For example, "/WEB-INF" becomes "WEB-INF/", while "/" becomes "", which stands for the
        // root.
        if (path.length() > 0 && !path.endsWith("/")) {
            path = path + "/";
        }

        // The root is never in the directory index, so the empty path skips this check.
        if (!"".equals(path) && !m_dirIndex.contains(path)) {
            return null;
        }

        int pathLength = path.length();

        // Use a HashSet since the use of directories in paths might cause duplicates right now...
        HashSet foundPaths = new HashSet();
        // The listing of WEB-INF/lib comes from the registered sub-JARs, not from the JAR index.
        if ("WEB-INF/lib/".equals(path)) {
            for (Iterator itr = m_libJarsMap.keySet().iterator(); itr.hasNext();) {
                foundPaths.add("/" + (String) itr.next());
            }
        } else {
            for (Iterator itr = m_jarIndex.iterator(); itr.hasNext();) {
                String entry = (String) itr.next();

                // Skips entries outside this directory as well as the directory's own entry.
                if (!entry.startsWith(path) || entry.equals(path)) {
                    continue;
                }

                // See if we have ANOTHER "/", which would indicate a deeper subdirectory.  If not,
                //  just add the whole string to the set
                int slash = entry.substring(pathLength).indexOf("/");
                if (slash == -1) {
                    foundPaths.add("/" + entry);
                }

                // Ok, there IS another dir delim, so we actually have a subdirectory name that we
                //  need to strip out
                else {
                    // For path "WEB-INF/" (length 8) and entry "WEB-INF/classes/a/B.class", slash
                    // is 7, so the entry is cut to its first 16 characters, "WEB-INF/classes/".
                    String truncatedEntry = entry.substring(0, pathLength + slash + 1);
                    if (!foundPaths.contains("/" + truncatedEntry)) {
                        foundPaths.add("/" + truncatedEntry);
                    }
                }
            }
        }
        // An empty result is reported as null, not as an empty set.
        if (foundPaths.size() > 0) {
            return foundPaths;
        }
        return null;
    }

    /**
     * The ZipFiles are closed before their files are deleted, since an open file cannot be deleted
     * on some platforms.
     */
    public void close()
      throws IOException
    {
        // Do superclass cleanup
        super.close();

        // Close the ZipFiles
        m_contentsZipFile.close();
        if (m_classesZipFile != null) {
            m_classesZipFile.close();
        }

        // Delete the contents/classes JAR files
        m_contentsJar.delete();
        if (m_classesJar != null) {
            m_classesJar.delete();
        }

        // Get rid of the index SETs to save some memory
        m_jarIndex = null;
        m_dirIndex = null;
    }

    // ============================================================================================
    // Now, PRIVATE methods
    // ===================

    private void buildJarIndex()
      throws FileNotFoundException, IOException
    {
        // Create our indexes, and add all of the entries (including directory entries) from the
        //  contents and classes JARs.
        m_jarIndex = new HashSet();
        m_dirIndex = new HashSet();
        // Contents JAR entries are indexed as they are. Classes JAR entries get the prefix, so
        // "a/B.class" becomes "WEB-INF/classes/a/B.class", and both JARs share one namespace. A
        // name present in both is kept once.
        indexJar(m_contentsJar, m_jarIndex, m_dirIndex, "");
        if (m_classesJar != null) {
            indexJar(m_classesJar, m_jarIndex, m_dirIndex, "WEB-INF/classes/");
        }

        if (webappDebug(3)) {
            dp("AgWarContentsHelper: Scanned contents and classes JARs, entry count = " + m_jarIndex.size());
        }
    }

    /**
     * Reads only entry names, sequentially, through a 16 KB buffer; entry data is not read. A
     * directory is indexed only if the JAR holds an explicit entry for it, not merely because
     * files sit under it. The stream is closed in the finally block even when reading fails.
     */
    private void indexJar(File jarFile, Set jarIndex, Set dirIndex, String prefix)
      throws FileNotFoundException, IOException
    {
        // Construct a ZipInputStream to read the contents of the JAR
        ZipInputStream zin = null;

        try {
            FileInputStream fis = new FileInputStream(jarFile);
            zin = new ZipInputStream(new BufferedInputStream(fis, 16384));

            ZipEntry zentry = null;

            while ((zentry = zin.getNextEntry()) != null) {
                // Note the name of this entry, and add it to the set.
                String entryname = zentry.getName();

                if (webappDebug(4)) {
                    dp("indexJar(): Adding " + prefix + entryname + " to JAR index.");
                }

                jarIndex.add(prefix + entryname);

                // If this was a directory entry, go ahead and stash that away...
                if (zentry.isDirectory()) {
                    if (webappDebug(4)) {
                        dp("indexJar(): Adding " + prefix + entryname + " to directory index.");
                    }
                    dirIndex.add(prefix + entryname);
                }
            }

            zin.closeEntry();
        } finally {
            if (zin != null) zin.close();
        }
    }

    /**
     * The caller must hold the cache write lock. Reads the whole entry entryName into memory and
     * caches it under the requested name. Returns null when the entry is absent.
     */
    private InputStream getInputStreamFromZip(ZipFile zipFile, String entryName, String name)
      throws FileNotFoundException, IOException
    {
        ZipEntry zipEntry = zipFile.getEntry(entryName);
        if (zipEntry != null) {
            // Read the contents of the resource into a byte array, cache it, and return a
            //  ByteBufferInputStream on top of it
            InputStream contentsStream = zipFile.getInputStream(zipEntry);
            if (contentsStream == null) {
                return null;
            }

            AgByteBuffer byteBuf = new AgByteBuffer(contentsStream);
            byte [] contents = byteBuf.toByteArray();
            m_resourceCache.put(name, contents);
            return new ByteBufferInputStream(contents);
        }
        return null;
    }

    /**
     * Returns null when the name was never registered or when its saved file is no longer in the
     * base directory.
     */
    private InputStream getInputStreamForJar(Map libJars, String name)
      throws FileNotFoundException, IOException
    {
        String realJarName = (String) libJars.get(name);
        if (realJarName == null) {
            return null;
        }

        // The saved JAR file lives in the contents base directory under its real name
        File jarFile = new File(getContentsBaseDir(), realJarName);

        if (!jarFile.exists()) {
            return null;

        } else {
            return new FileInputStream(jarFile);
        }
    }


    /**
     * Helper method for standardizing the way we access the base dir.
     */
    private static String getContentsBaseDir(String dbName, AgiHttpd server)
    {
        // Use the configured file cache directory if there is one; otherwise the contents base for a
        //  WAR is in the "filecache" directory immediately under the application root
        Properties props = server.getProperties();

        // When this property is set it replaces the default location. The result is
        // <filecache>/<dbName>/war; with no property and dbName "db1", that is <application
        // root>/filecache/db1/war.
        String filecacheDir = props.getProperty("http-server.com.sssw.srv.filecache.dir");
        if (filecacheDir == null) {
            filecacheDir = AGC.getApplicationRoot().getAbsolutePath() + File.separator + FILECACHE_DIR;
        }
        return filecacheDir + File.separator + dbName + File.separator + "war";
    }
}
