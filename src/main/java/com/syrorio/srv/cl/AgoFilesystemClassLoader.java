/*
 * Loads class bytes and resources from a list of directory roots and a list of JAR files,
 * searching the directories first and then the JARs. Both lists grow only through the add methods,
 * under the write side of a shared read-write lock, while lookups read them under the read side.
 * The first getContents call scans every JAR once to build an index from entry name to JAR file,
 * so later JAR lookups open just the one JAR that holds the name. findClass and
 * findResourceAsStream both go through getContents, which returns null when neither source has the
 * name.
 */
package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.ReadWriteLock;
import com.syrorio.srv.api.AgiHttpd;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AgoFilesystemClassLoader extends AgoBaseClassLoader {

    /**
     * Directory roots as File objects, searched in the order they were added; guarded by
     * m_resourceListLock.
     */
    private ArrayList   m_directoryList        = null;
    private ArrayList   m_jarList          = null;

    private ReadWriteLock m_resourceListLock = null;

    /**
     * Counts bumped in the same write-locked step as each add; the directory loops and the JAR
     * loop in filesystemResourceExists are bounded by these.
     */
    private int         m_directoryListSize = 0;
    private int         m_jarListSize       = 0;
    /**
     * Entry name to JAR File; null until the first getContents builds it. Volatile so the
     * double-checked test in getContents sees the fully built map once it is assigned.
     */
    private volatile HashMap     m_jarsIndex         = null;
    /**
     * Names of directory entries found while scanning the JARs, refilled on each index build.
     */
    private HashSet     m_dirIndex = null;

    /**
     * Creates a class loader that loads classes and resources from filesystem
     * roots and JAR files added after construction.
     * 
     * @param server
     *            the owning server
     * @param key
     *            the key identifying this loader
     */
    public AgoFilesystemClassLoader(AgiHttpd server, String key) {
        super(server);
        setKey(key);
        m_directoryList = new ArrayList();
        m_jarList = new ArrayList();

        m_resourceListLock = new ReadWriteLock();

        m_directoryListSize = 0;
    }

    public void addFilesystemRoot(String directory) {
        try {
            // List and count change together under the write lock, so a reader holding the read
            // lock never sees a count larger than the list.
            m_resourceListLock.lockForWrite();
            File dir = new File(directory);
            m_directoryList.add(dir);
            m_directoryListSize++;
        } finally {
            m_resourceListLock.unlockWrite();
        }
        if (m_server.getLoaderDebug() > 0)
            dp("*- FILESYSTEMLDR -* " + directory + " was added as a root ("
                    + getKey() + ")");
    }

    public void addFilesystemJar(String jarFileName) {
        try {
            m_resourceListLock.lockForWrite();
            File jar = new File(jarFileName);
            m_jarList.add(jar);
            m_jarListSize++;
        } finally {
            m_resourceListLock.unlockWrite();
        }
        if (m_server.getLoaderDebug() > 0)
            dp("*- FILESYSTEMLDR -* " + jarFileName + " was added as a JAR ("
                    + getKey() + ")");
    }

    /**
     * Turns the class name into an entry path, fetches its bytes from the directories or JARs and
     * defines the class from them. Returns null instead of throwing when no bytes are found or
     * reading fails with an IOException.
     */
    protected Class findClass(String name) throws ClassNotFoundException {

        Class cl = null;

        try {
            String entryname = getClassEntryName(name);
            byte[] data = getContents(entryname);

            if (data != null) {
                int length = data.length;
                cl = defineClass(name, data, 0, length);
                
                if (m_server.getLoaderDebug() > 0)
                    dp("*- FILESYSTEMLDR -* " + name + " was instantiated ("
                            + getKey() + ")");
            } 
        } catch (IOException ex) {
            ex.printStackTrace();
            if (m_server.getLoaderDebug() > 0)
                dp(this + " Unable to load " + name);
        }

        return cl;
    }

    /**
     * Example: "com.x.Foo" becomes "com/x/Foo.class", the relative path used both for files under
     * a root and for JAR entry names.
     */
    private String getClassEntryName(String name) {
        return (new StringBuffer().append(name.replace('.', '/')).append(
                ".class").toString());
    }

    /**
     * Reads the whole resource into memory on every call and wraps it in a ByteArrayInputStream;
     * any exception from the lookup is swallowed and treated as not found.
     */
    public InputStream findResourceAsStream(String name) {

        boolean doDebug = m_server.getLoaderDebug() > 0;
        long t0 = -1L;
        byte[] contents = null;
        //
        // NOTE: There is no resource caching in place here.
        //
        if (doDebug)
            t0 = System.currentTimeMillis();

        try {
            contents = getContents(name);
        } catch (Exception ioex) {
        }

        if (contents == null)
            return null; // return back not found
        else {
            if (doDebug)
                dp(this + " RESOURCE(" + (System.currentTimeMillis() - t0)
                        + " ms.)\n " + name);

            return new ByteArrayInputStream(contents);
        }
    }

    /**
     * Checks the roots first, then opens each JAR in turn and asks for the entry directly, closing
     * it before the next; this neither uses nor builds the JAR index. A JAR that fails to open is
     * skipped.
     */
    public boolean filesystemResourceExists(final String name) {
        try {
            m_resourceListLock.lockForRead();

            for (int i = 0; i < m_directoryListSize; i++) {
                File fileName = new File((File) m_directoryList.get(i), name);

                if (fileName.exists())
                    return true;
            }

            for (int i = 0; i < m_jarListSize; i++) {
                try {
                    ZipFile zipFile = new ZipFile((File) m_jarList.get(i));
                    try {
                        if (zipFile.getEntry(name) != null) {
                            return true;
                        }
                    } finally {
                        zipFile.close();
                    }
                } catch (IOException ex) {
                }
            }

            return false;
        } finally {
            m_resourceListLock.unlockRead();
        }
    }

    /**
     * Only the directory roots are consulted; JAR entries never make this true.
     */
    public boolean isDirectory(final String name) {
        try {
            m_resourceListLock.lockForRead();

            for (int i = 0; i < m_directoryListSize; i++) {
                File fileName = new File((File) m_directoryList.get(i), name);

                if (fileName.isDirectory())
                    return true;
            }

            return false;
        } finally {
            m_resourceListLock.unlockRead();
        }
    }    
    
    private byte[] getContents(String name) throws IOException,
            ClassNotFoundException {
        byte[] contents = null;

        // We need to build the JARs index, expensive enough ...
        if (m_jarsIndex == null) {
            // Second null check inside the lock lets just one thread build the index; others wait
            // and then find it set.
            synchronized (this) {
                if (m_jarsIndex == null) {
                    buildJarsIndex();
                }
            }
        }

        // try the filesystem here
        File fileName = null;
        try {
            m_resourceListLock.lockForRead();
            // First root containing the name wins; fileName ends null when none does.
            for (int i = 0, count = m_directoryListSize; i < count; i++) {
                fileName = new File((File) m_directoryList.get(i), name);
                if (fileName.exists()) {
                    break;
                } else {
                    fileName = null;
                }
            }
        } finally {
            m_resourceListLock.unlockRead();
        }
        // A directory hit returns here, so a same-named JAR entry is never read.
        if (fileName != null) {
            FileInputStream fin = new FileInputStream(fileName);
            if (null != fin) {
                try {
                    // This overload searches the roots again to find the file and uses its length
                    // as the byte count to read from fin.
                    contents = getContents(fin, name);
                } finally {
                    fin.close();
                }
                return contents;
            } else {
                return null;
            }
        }

        // oK, NOT from filesystem, try JAR then ...
        File jarName = (File) m_jarsIndex.get(name);
        // Names absent from the index return null without opening any JAR.
        if (jarName == null) {
            return null;
        }

        ZipInputStream jarInput = null;

        try {
            InputStream in = new FileInputStream(jarName);
            // The JAR is streamed from its start and scanned entry by entry until the name
            // matches.
            jarInput = new ZipInputStream(new BufferedInputStream(in, 16384));
            contents = getContents(jarInput, name);
        } finally {
            if (jarInput != null)
                jarInput.close();
        }

        return contents;
    }

    /**
     * Takes the size from the matching file under the roots and reads exactly that many bytes from
     * in, throwing if the stream ends early; returns null if no root holds the name.
     */
    private byte[] getContents(InputStream in, String name)
            throws IOException, ClassNotFoundException {
        byte[] contents = null;

        File fileName = null;
        try {
            m_resourceListLock.lockForRead();
            for (int i = 0; i < m_directoryListSize; i++) {
                fileName = new File((File) m_directoryList.get(i), name);
                if (fileName.exists()) {
                    break;
                } else {
                    fileName = null;
                }
            }
        } finally {
            m_resourceListLock.unlockRead();
        }

        if (fileName == null) {
            return null;
        }

        int size = (int) fileName.length();
        if (size != -1) {
            contents = new byte[size];
            int offset = 0;
            // Repeats because read may return fewer bytes than asked, e.g. a 10000-byte file read
            // as 8192 and then 1808.
            while (size > 0) {
                int got = in.read(contents, offset, size);
                if (got == -1) {
                    throw new IOException("Unexpected end of " + fileName);
                }
                size -= got;
                offset += got;
            }
        } else { // Pass it the InputStream then ...
            // AgByteBuffer reads the rest of the stream into a growing buffer.
            AgByteBuffer bb = new AgByteBuffer(in);
            contents = bb.toByteArray();
        }
        return contents;
    }

    /**
     * Walks entries from the stream's current position and returns the bytes of the first entry
     * whose name equals name exactly, or null after the last entry.
     */
    private byte[] getContents(ZipInputStream zin, String name)
            throws IOException, ClassNotFoundException {
        byte[] contents = null;
        ZipEntry zentry = null;
        while (null != (zentry = zin.getNextEntry())) {
            try {
                String entryname = zentry.getName();
                if (contents == null) { // we have not yet found the one we
                                        // want ....
                    if (name.equals(entryname)) {
                        contents = getJarEntryBytes(zin, zentry);
                        return contents;
                    }
                }
                // try next entry ...
            } finally {
                // closeEntry moves the stream past each entry, including the one just read, before
                // returning or reading the next header.
                zin.closeEntry();
            }
        }
        return contents;
    }

    /**
     * Reads every JAR in m_jarList once, recording for each entry name the JAR that holds it; a
     * name found in several JARs ends up mapped to the last one scanned. Assigning m_jarsIndex
     * only at the end keeps readers from seeing a half-filled map. An IOException from any JAR
     * stops the build and propagates, leaving m_jarsIndex null so the next lookup tries again.
     */
    private synchronized void buildJarsIndex() throws IOException {
        File jar = null;
        ZipEntry zentry = null;
        ZipInputStream zin = null;

        HashMap index = new HashMap();
        m_dirIndex = new HashSet();
        
        // With no JAR list an empty index is published, so getContents skips the build from then
        // on.
        if (m_jarList == null) {
            m_jarsIndex = index;
            return;
        }

        for (int i = 0, count = m_jarList.size(); i < count; i++) {
            jar = (File) m_jarList.get(i);

            if (jar != null) {
                int thisJarCount = 0;

                try {
                    InputStream in = new FileInputStream(jar);
                    zin = new ZipInputStream(new BufferedInputStream(in, 16384));

                    while ((zentry = zin.getNextEntry()) != null) {
                        String entryname = zentry.getName();
                        index.put(entryname, jar); // maps entry name to
                                                         // its JAR file
                        thisJarCount++;
                        if (zentry.isDirectory()) {
                            m_dirIndex.add(entryname);
                        }
                    }
                    zin.closeEntry();
                } finally {
                    if (zin != null) {
                        zin.close();
                    }
                }

                if (m_server.getLoaderDebug() > 0) {
                    dp(this + " Scanned JAR " + jar.toString()
                            + ", entry count = " + thisJarCount);
                }
            }
        }
        m_jarsIndex = index;
    }

    /**
     * Uses the entry's declared uncompressed size when the header gives one, reading until that
     * many bytes are filled; when getSize() returns -1, AgByteBuffer drains the entry from zin
     * instead.
     */
    private byte[] getJarEntryBytes(final ZipInputStream zin,
            final ZipEntry zentry) throws IOException {
        byte[] bytes = null;

        // Check to see if we have the entry size ....
        int usize = (int) zentry.getSize();

        if (usize != -1) {
            bytes = new byte[usize];
            int offset = 0;

            while (usize > 0) {
                int got = zin.read(bytes, offset, usize);
                usize -= got;
                offset += got;
            }
        } else {
            // Pass it the InputStream then ...
            AgByteBuffer bb = new AgByteBuffer(zin);
            bytes = bb.toByteArray();
        }
        return bytes;
    }
}
