/*
 * Base for helpers that serve a web archive's contents from a local directory, copying JARs out of
 * the database webbase as needed. Subclasses implement lookup and JAR registration; this class
 * gives them saveJarToFilesystem, which writes a JAR as one file, and explodeJarToFilesystem,
 * which unpacks its entries under a directory. Both turn the JAR name into a database path,
 * resolve it under the webmaster webbase's root, and only log a warning and return when no file
 * resource is found there. Debug output is gated by the server's agent debug level.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiWarContentsHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class AgWarContentsHelper
                       implements AgiWarContentsHelper {

    private AgiHttpd m_server = null;
    private File m_contentsBaseDir = null;
    private String m_dbName = null;
    /**
     * True until the constructor finishes and again after close(); subclasses can test it.
     */
    protected boolean m_closed = true;

    public AgWarContentsHelper(AgiHttpd server, File baseDir, String dbName) {
	m_server = server;
	m_contentsBaseDir = baseDir;
	m_dbName = dbName;
        // The base directory and any missing parents are created at construction.
        if (!m_contentsBaseDir.exists()) {
            m_contentsBaseDir.mkdirs();
        }
        m_closed = false;
    }

    abstract public void addJarFile(String jarName, String jarPath)
                           throws IOException;

    abstract public boolean exists(String path);

    abstract public boolean isDirectory(String path);

    abstract public InputStream getResourceAsStream(String path);

    abstract public Set getResourcePaths(String path);

    public void close() throws IOException {
	m_closed = true;
    }

    protected AgiHttpd getServer() {
	return m_server;
    }

    protected File getContentsBaseDir() {
	return m_contentsBaseDir;
    }

    /**
     * Copies the JAR from the database to jarFile, replacing any local copy that is not strictly
     * newer.
     */
    protected void saveJarToFilesystem(String jarName, File jarFile) 
                                                   throws IOException {
	if (webappDebug(3)) {
	    dp("saveJarToFilesytem(): Called with jarName = "+jarName+" and "+
	      "jarFile = "+jarFile);
        }
        AgFileResource jar = getJarResource(jarNameToDBPath(jarName));
	if (jar == null) {
            // The requested JAR wasn't found in database...
            // ...it may just not be there, so just
	    // warn the user in the logs and return.
            System.out.println("Warning: The requested JAR, "+jarName+", "+
	      "was not found in the database.");
            return;
	}
	// Skips only when the database timestamp is strictly lower than the local file's; equal
	// timestamps lead to a fresh copy.
	if (jarFile.exists() &&
	      (jar.getLastModified() < jarFile.lastModified())) {
	    if (webappDebug(3)) {
	        dp("saveJarToFilesytem(): Skipping saveJarToFilesystem, "+
		  "JAR is up to date.");
	    }
            return;
	}
	File parentFile = jarFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
	FileOutputStream os = null;
	InputStream in = null;
	try{
            in = jar.getContent(getServer().getSession());
	    os = new FileOutputStream(jarFile);
            // Copies in 0x10000 = 65536-byte chunks.
            byte[] buf = new byte[0x10000];
            int count = 0;
            try {
                while ((count = in.read(buf)) != -1) {
                    os.write(buf, 0, count);
                }
            } catch (IOException ioex) {
		if (webappDebug(3)) {
		    ioex.printStackTrace();
		}
		throw ioex;
            }
	} catch (AmbryException aex) {
	    if (webappDebug(3)) {
		aex.printStackTrace();
	    }
	    throw new IOException("Unable to get the contents of "+
	           jarName+" from the database.");
	} finally {
	    // Streams are closed here on success and on failure alike.
	    if (os != null) {
	        os.close();
	    }
	    if (in != null) {
		in.close();
            }
	}
    }

    protected void explodeJarToFilesystem(String jarName, File directory) 
                                                   throws IOException {
	if (webappDebug(3)) {
	    dp("explodeJarToFilesytem(): Called with jarName = "+jarName+
	       " and directory = "+directory);
        }
        AgFileResource jar = getJarResource(jarNameToDBPath(jarName));
	if (jar == null) {
            // The requested JAR wasn't found in database...
            // ...it may just not be there, so just
	    // warn the user in the logs and return.
            System.out.println("Warning: The requested JAR, "+jarName+", "+
	      "was not found in the database.");
            return;
	}
	if (!(directory.exists())) {
            directory.mkdirs();
        }
	ZipInputStream zin = null;
	try{
	    InputStream in = jar.getContent(getServer().getSession());
	    zin = new ZipInputStream( new BufferedInputStream(in, 16384) );
	    ZipEntry zentry = null;
	    byte[] contents = null;
            int offset = 0;
	    int count = 0;
	    FileOutputStream fos = null;
	    File targetFile = null;
	    // The trailing separator keeps sibling names from matching: with directory /w/out, an
	    // entry "../outX/a" resolves to /w/outX/a, which does not start with "/w/out/" and is
	    // skipped.
	    String basePath = directory.getCanonicalPath() + File.separator;
	    while ((zentry = zin.getNextEntry()) != null) {
	        String entryname = zentry.getName();
                try {
                    targetFile = new File(directory, entryname);
                    // skip entries that would land outside the target directory
                    if (!targetFile.getCanonicalPath().startsWith(basePath)) {
                        continue;
                    }
                    // Parent directories are created for every kept entry; directory entries write
                    // no file.
                    targetFile.getParentFile().mkdirs();
		    if (!zentry.isDirectory()) {
                        fos = new FileOutputStream(targetFile);
		        // The entry is read fully into memory before being written.
		        contents = getJarEntryBytes(zin, zentry);
		        if (contents != null){		    
                            fos.write(contents, 0, contents.length);
		        }
	            }
                } finally {
		    if (fos != null) {
	                fos.close();
		    }
		}
	    }
	} catch (AmbryException ex) {
	    // Database errors surface as a generic IOException.
	    throw new IOException("Unable to explode JAR to filesystem.");
	} finally { 
	    if (zin != null) {
		zin.close();
            }
        }
    }

    /**
     * Looks the path up under the webmaster webbase's root. A non-file resource gives null; a
     * database error is thrown as an IOException.
     */
    private static AgFileResource getJarResource(String jarName) throws IOException {
        try {
            HTTPResource root = 
	      (HTTPResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
	    Resource r = HTTPResource.lookupResource(root, jarName);
	    if (!(r instanceof AgFileResource)) {
	        return null;
	    } else {
		return (AgFileResource)r;
            }
	} catch (AmbryException ex) {
	    throw new IOException("Unable to look up "+jarName+
	      " in the database.", ex);
	}
    }

    private static byte[] getJarEntryBytes(ZipInputStream zin, ZipEntry zentry) 
                                                      throws IOException {
	byte[] bytes = null;
	// getSize gives -1 when the entry header carries no size; then AgByteBuffer reads the entry
	// from the stream instead.
	int usize = (int)zentry.getSize();
	if (usize != -1){   
            bytes = new byte[usize];
	    int offset = 0;
	
	    // A single read may return fewer bytes, so it loops until the declared size has been
	    // filled.
	    while (usize > 0) {
		int got = zin.read(bytes, offset, usize);
		usize -= got;
		offset += got;
  	    }
	} else {
	    AgByteBuffer bb = new AgByteBuffer(zin);
		bytes = bb.toByteArray();
	}	
	
        return bytes;
    }

    private String jarNameToDBPath(String jar) {
	// Example: "lib.jar" with m_dbName "db" gives "db/" + the jars path + "lib.jar"; "wb:lib.jar"
	// uses webbase wb's database name instead of "db".
	int idxsep = jar.indexOf(':');
        String webbase, jarname;
        if (idxsep == -1) {
	    webbase = m_dbName;
	    jarname = AGC.getJarsPath() + jar;
	} else {
            webbase = jar.substring(0, idxsep);
            AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(webbase);
	    // A prefix unknown to the webbase manager is used as the database name as written.
	    if (wb != null) {
		webbase = wb.getDBName();
	    }
            jarname = AGC.getJarsPath() + jar.substring(idxsep + 1);
	}
	return buildURLString(webbase, jarname, false);
    }

    private String buildURLString(String dbname, String dbpath, boolean isdir) {
	StringBuffer sb = new StringBuffer();
        sb.append(dbname);
        sb.append('/');
        if (dbpath != null) {
	    sb.append(dbpath);
        }
        int len = sb.length();
        // Directory paths get one trailing slash; callers here pass false, so none is added.
        if (isdir && (sb.charAt(len-1) != '/')) {
	    sb.append('/');
        }
        return sb.toString();
    }

    protected boolean webappDebug(int level) {
	// Example: the level-3 messages in this class appear only when the agent debug setting is 3 or
	// more.
	return (getServer().getAgentDebug() >= level);
    }

    protected void dp(String string) {
	System.out.println("AgWarContentsHelper."+string);
    }

}
