package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.srv.api.AgiHttpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * An AgWarContentsHelper that explodes the given JAR files to the
 * filesystem if neccessary and also adds JSP JAR files
 * into the contents tree locally.
 *
 */
public class AgWarJSPFSContentsHelper
        extends AgWarContentsHelper {

    /** The server */
    private AgiHttpd m_server = null;

    /**
     * Initialize the jsp helper.  If the cached contents are missing,
     * the given jar files are exploded to the filesystem.
     * @param AgiHttpd server - the server
     * @param String contextRoot - the webapp's name within webapps dir
     * @param String contentsJarName - the name of the contents jar
     * @param String classesJarName - the name of the classes jar
     * @param String dbName - the name of the VOS database
     */
    public AgWarJSPFSContentsHelper(AgiHttpd server,
                                    String contextRoot, 
                                    String contentsJarName,
                                    String classesJarName,
                                    String dbName)
            throws IOException {

        // The base dir is <application root>/webapps/<dbName>/<contextRoot>. It is built by a
        // static helper because nothing may run before the superclass call.
        super(server, new File(constructContentsBaseDir(contextRoot,
                                                        dbName)), dbName);

        File contentsBaseDir = getContentsBaseDir();
        // list() returns null when the directory does not exist yet. So a missing dir and an empty
        // dir both fall through to a full redeploy.
        String fileList[] = contentsBaseDir.list();
        if ((fileList != null) && (fileList.length > 0)) {
            if (webappDebug(3)) {
                dp("ctor(): Found existing contents for " +
                       dbName + "/" + contextRoot + ", not redeploying.");
            }
            // Any entry at all counts as an earlier deployment, so a tree that was only partly
            // exploded is kept as it is.
            return;
        }

        // Synchronously redeploy this webapp
        contentsBaseDir.mkdirs();
        explodeJarToFilesystem(contentsJarName, contentsBaseDir);
        // The classes jar is optional. When its name is null, only the contents jar is exploded.
        if (classesJarName != null) {
            // File(parent, child) resolves a child that starts with a slash under the parent, so
            // this stays inside the base dir.
            File classesDir = new File(contentsBaseDir,
                                       "/WEB-INF/classes");
            explodeJarToFilesystem(classesJarName,
                                   classesDir);
        }
    }

    /**
     * Adds a JAR file from the database into the contents tree.
     * @param jarFileDBName - the name of the JAR in the database
     * @param libJarName - The filename the JAR should be saved to.
     */
    public void addJarFile(String jarFileDBName, String libJarName)
        throws IOException {

        if ((jarFileDBName == null) || (libJarName == null)) {
            throw new IllegalArgumentException();
        }

        File jarFile = 
            new File(getContentsBaseDir(),
                     "/WEB-INF/lib" + File.separator + libJarName);
        // An existing file is kept, so a changed jar in the database is not picked up while this
        // file remains.
        if (jarFile.exists()) {
            if (webappDebug(3)) {
                dp("addJarFile(): Found existing file, " + jarFile +
                       ", not redeploying.");
            }
            return;
        }

        // The contents jar may not have held a WEB-INF/lib directory, so the parent is created
        // here.
        jarFile.getParentFile().mkdirs();
        saveJarToFilesystem(jarFileDBName, jarFile);
    }

    /**
     * Adds a JAR file from the database into the contents tree of a
     * so-called external WAR file.  We use the __support
     * directory one level up from the regular contents directory
     * to store the JAR file
     * @param jarFileDBName - the name of the JAR in the database
     */
    public void addExternalJarFile(String jarFileDBName)
        throws IOException {

        if (jarFileDBName == null) {
            throw new IllegalArgumentException();
        }

        // The parent of the contents dir is webapps/<dbName>. This __support dir is therefore
        // shared by every webapp of the same database, and one saved copy serves them all.
        File jarFile = 
            new File(getContentsBaseDir().getParentFile(),
                     "__support" + File.separator + jarFileDBName);
        if (jarFile.exists()) {
            if (webappDebug(3)) {
                dp("addExternalJarFile(): Found existing file, " + jarFile +
                       ", not redeploying.");
            }
            return;
        }

        jarFile.getParentFile().mkdirs();
        saveJarToFilesystem(jarFileDBName, jarFile);
    }

    /**
     * Disposes of this helper's resources as best we can.
     */
    public void close() throws IOException {

        super.close();
    }

    /**
     * Checks whether the given virtual path exists in the contents tree.
     */
    public boolean exists(String path) {

        if (m_closed) {
            throw new IllegalStateException();
        }

        if (webappDebug(4)) {
            dp("exists(): Called with " + path);
        }

        // A null result means the path resolves outside the contents tree, and it is reported as
        // absent.
        File fileName = resolveContentsFile(path);
        return (fileName != null) && fileName.exists();
    }

    /**
     * Checks whether the given virtual path is a directory in the
     * contents tree.
     */
    public boolean isDirectory(String path) {

        if (m_closed) {
            throw new IllegalStateException();
        }

        if (webappDebug(4)) {
            dp("isDirectory(): Called with " + path);
        }

        File dirName = resolveContentsFile(path);
        return (dirName != null) && dirName.isDirectory();
    }

    /**
     * Provides a stream for retrieving the context resource
     * named by the given path.
     * @param path - the path to the resource.
     */
    public InputStream getResourceAsStream(String path) {

        if (m_closed) {
            throw new IllegalStateException();
        }

        if (webappDebug(4)) {
            dp("getResourceAsStream(): Called with " + path);
        }

        File resourceFile = resolveContentsFile(path);

        //Return null if the resource can't be found.
        if ((resourceFile == null) || !resourceFile.exists()) {
            return null;
        }

        try {
            // The caller owns the returned stream and must close it. FileInputStream also fails on
            // a directory, or on a file that vanished or is unreadable after the check; those
            // cases give null too.
            return new FileInputStream(resourceFile);
        } catch(FileNotFoundException ex) {
            return null;
        }
    }

    /**
     * Obtain a set of resource paths from this context.
     * @param path - the partial path used to order the search.
     * @return Set - the set of path strings.
     */
    public Set getResourcePaths(String path) {

        //The path must be specified according to the servlet specification.
        if (path.charAt(0) != '/') {
            return null;
        }

        File pathFile = resolveContentsFile(path);

        //A null set is returned if the path doesn't exist.
        if ((pathFile == null) || !pathFile.exists()) {
            return null;
        }

        //A null set is returned if the path isn't a directory.
        if (!pathFile.isDirectory()) {
	    return null;
        }

        String dirEntries[] = pathFile.list();

        //If no files were found in the directory, return null.
        if ((dirEntries == null) ||
            (dirEntries.length == 0)) {
            // An empty directory gives null, not an empty set.
            return null;
        }

        //Append slash if missing
        if (!path.endsWith("/")) {
            path += "/";
        }

        //Process each of the directory names
        HashSet foundPaths = new HashSet();
        int count = dirEntries.length;

        for (int i = 0; i < count; i++) {

            // With path "/WEB-INF" and entries "lib" (a directory) and "web.xml", the set holds
            // "/WEB-INF/lib/" and "/WEB-INF/web.xml".
            String entry = path + dirEntries[i];
            File dirTest = new File(getContentsBaseDir(), entry);
            foundPaths.add(entry +
                           (dirTest.isDirectory() ? "/" : ""));
        }

        return foundPaths;
    }

    /**
     * Resolves the given virtual path against the contents base dir.
     * Returns null if the path does not lie within the contents tree.
     */
    private File resolveContentsFile(String path) {
        File baseDir = getContentsBaseDir();
        // Canonical paths resolve ".." and links, so a path such as "/../other" ends up outside
        // the base and is refused.
        File file = new File(baseDir, path);
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator keeps a sibling from matching by prefix. With a base of
            // "/r/app", "/r/app2/x" does not start with "/r/app/".
            String prefix = basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator;
            // Equality is allowed so that "/" resolves to the base dir itself.
            if (filePath.equals(basePath) || filePath.startsWith(prefix)) {
                return file;
            }
        } catch (IOException ex) {
            // If canonicalization fails, the path is treated as outside the tree.
            return null;
        }
        return null;
    }

    /**
     * Helper method for constructing the contents base dir given a
     * contextPath and the name of the database.
     */
    private static String constructContentsBaseDir(String contextRoot, 
                                                   String dbName) {
        String cacheDir = "webapps" + File.separator + dbName +
            File.separator + contextRoot;

        // With an application root of "/opt/srv", dbName "db1" and contextRoot "shop", this gives
        // "/opt/srv/webapps/db1/shop" on a '/' separator system.
        return (AGC.getApplicationRoot().getAbsolutePath() +
                File.separator + cacheDir);
    }

}
