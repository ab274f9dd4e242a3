package com.syrorio.srv.resources;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.sql.AgConnection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/** A simple front end to the internal resource store.
 * A <CODE>SimpleResourceStore</CODE> keeps an index of its loaded resources
 * in memory and persists them to the webbase.
 */
public class SimpleResourceStore implements ResourceStore {
    Hashtable resources = null;
    File repository = null;
    String webbaseName = null;
    AmbryWebbase webbase = null;
    int DirectorySID = -1;

    protected ResourceStoreManager manager = null;

    final static String g_RESOURCE_LIST =
        "SELECT Resource_Name FROM AgResources WHERE Parent_SID = ";

    /**
     * Shared across all stores: each access takes the next value of g_lastref, so among stores a
     * larger timestamp means more recently used.
     */
    private volatile int m_timestamp;
    private static volatile int g_lastref;
    
    static {
        g_lastref = 0;
    }
    
    {
        // every store starts with the next timestamp
        m_timestamp = ++g_lastref;
    }
    
    /**
     * Note that a resource store has been used.  Resource stores
     * update their timestamps on every access.
     */
    protected final void markUsed() {
        incrTimeStamp();
    }
    
    /**
     * get the time index (or timestamp) of this resource
     */
    public int getTimeStamp() {
        return m_timestamp;
    }

    /** 
     * increment the time index of this resource 
     */
    public void incrTimeStamp() {
        // When the shared counter overflows past Integer.MAX_VALUE it goes negative. Restart at 1
        // and have the manager reset every store, so timestamps stay positive and still
        // comparable.
        m_timestamp = ++g_lastref;
        if (m_timestamp <= 0) {
            // oops, m_timestamp has wrapped around
            g_lastref = 1; // all timestamps should be > 0
            m_timestamp = 1;
            if (manager != null) {
                manager.resetAllTimestamps();
            }
        }
    }

    /** 
     * Print a warning message.
     *
     * @param msg The warning message.
     */
    protected void warning(String msg) {
        System.out.println("[" + getClass().getName() +
                           "@" + repository + "]: " + msg);
    }

    /** Print a listing of the index.
     */
    public void printIndex() {
        // Holding the table's own monitor keeps other Hashtable calls from changing entries while
        // the keys are enumerated.
        synchronized (resources) {
            Enumeration enumeration = resources.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                ResourceIndex entry = (ResourceIndex) resources.get(key);
                System.out.println(key + ": " + entry.identifier +
                                   "@" + entry.SID + " :: " + entry.resource);
            }
        }
    }

    /**
     * Streams the stored bytes of the resource into out and copies its SID, access rights and UUID
     * into the index. Returns false when the webbase has no such resource in this directory.
     */
    protected boolean getResourceBytes(ResourceIndex index,
				       OutputStream out)
        throws IOException {
        boolean retval = false;
        if (webbase == null) {
            throw new IOException("getResourceBytes: database " + webbaseName +
                                  " has not been obtained");
        } else {
            try {
                String resourceName = index.identifier;
		    
                if (resourceName.equals(".")) {
                    resourceName = "";
                }
                ResourceHelper rh = webbase.getResource(resourceName,
                                                        DirectorySID, out);
                if (rh != null) {
                    index.SID = rh.getSID();
                    // Rights default to an empty ResourceAccessRights, so callers never see a null
                    // rar after a successful read.
                    if ((index.rar = rh.getResourceAccessRights()) == null) {
                        index.rar = new ResourceAccessRights();
                    }
                    index.uuid = rh.getUUID();
                    retval = true;
                } else {
                    retval = false;
                }
            } catch (SQLException e) {
                // Only dump the stack trace when SQL debugging is high enough
                if (AmbryWebbase.getSQLDebug() > 3)
                    e.printStackTrace();
                // Callers only see IOException; the SQL stack trace is printed only when the SQL
                // debug level is above 3.
                throw new IOException(e.getMessage());
            }
        }
        return retval;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Loading
    //
    //////////////////////////////////////////////////////////////////////

    protected int pickleResource(Resource resource,
                                 DataOutputStream out) throws IOException {
        // DataOutputStream.size() counts every byte written so far, so the difference is this
        // resource's share. For example, 10 before and 42 after gives 32.
        int start = out.size();
        resource.pickle(out);
        return out.size() - start;
    }
    
    /** 
     * Load the resource.
     *
     * @param identifier The resource identifier.
     * @param defs The properties used to define the parameters for 
     * 	loading a resource.
     *
     */
    public Resource loadResource(String identifier, Hashtable defs)
        throws InvalidResourceException {

        // look for the resource in the hash table
        // -- if the resource is in the table , return it
        // -- otherwise, load it
        //
        String normIdent = normalizeIdentifier(identifier);

        // Entries are keyed by the normalized identifier, while index.identifier keeps the
        // caller's spelling.
        ResourceIndex index = (ResourceIndex) resources.get(normIdent);
        if (index != null) {
            return (index.resource);
        }
        index = new ResourceIndex(this);
        index.identifier = identifier;
        index.modified = false;
        index.resource = null;
        index.SID = -1;

        // Add the webbase name to the property list
        // Add the resource store to the property list

        if (defs == null) {
            defs = new Hashtable(3);
        }
        // The caller's table is modified: it receives the webbase name and this store.
        defs.put("webbase-name", webbaseName);
        defs.put("resource-store", this);

        Resource resource;
        try {
            // Loading runs outside the lock, so two threads may load the same identifier at once.
            // Any failure becomes InvalidResourceException and the cause is dropped.
            resource = index.loadResource(defs);
        } catch (Exception ex) {
            throw new InvalidResourceException(identifier, this);
        }

        // Same monitor as the synchronized methods. The first index registered wins, and a later
        // loader returns that instance instead of its own.
        synchronized (this) {
            // If another thread has registered the resource meanwhile,
            // use its instance.

            ResourceIndex newIndex;
            if ((newIndex = (ResourceIndex) resources.get(normIdent)) != null) {
                resource = newIndex.resource;
            } else {
                resources.put(normIdent, index);
            }
        }

        return (resource);
    }

    protected void internalSave(boolean unload)  throws IOException {
    }

    /**
     * With a case-insensitive webbase, "a" and "A" map to one entry. Before initialize, or with a
     * null identifier, the value is returned unchanged, and a null key then fails in
     * Hashtable.get.
     */
    private String normalizeIdentifier(String identifier) {
        if (null != webbase &&
            null != identifier &&
            !webbase.isCaseSensitive()) {
            return(identifier.toUpperCase());
        } else {
            return(identifier);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Resource management
    //
    //////////////////////////////////////////////////////////////////////

    /** 
     * Return a resource in the store.
     *
     * @param identifier The resource identifier.
     *
     */
    public Resource lookupResource(String identifier) {
        ResourceIndex index =
            (ResourceIndex) resources.get(normalizeIdentifier(identifier));
        markUsed();
        // Returns null both for an unknown identifier and for an entry whose resource is no longer
        // loaded.
        return (index == null) ? null : index.resource;
    }
    
    /** 
     * Return a resource in the store, dropping its index entry if the
     * resource is no longer loaded.
     *
     * @param identifier The resource identifier.
     *
     */
    public synchronized Resource lookupResourceFlushCache(String identifier) {
        String normId = normalizeIdentifier(identifier);
        ResourceIndex index = (ResourceIndex) resources.get(normId);
        markUsed();
        Resource res = null;
        if (index != null) {
            res = index.resource;
            if (res == null) {
                // the weak reference has been already killed
                resources.remove(normId);
            }
        }
        return res;
    }
    

    /** 
     * Save a resource and keep it in the store.
     */
    public void saveResource(String identifier) throws
        UnknownResourceException {
        ResourceIndex index =
            (ResourceIndex) resources.get(normalizeIdentifier(identifier));
        // Only loaded resources can be saved; an index entry without a resource counts as unknown.
        if (index == null || index.resource == null) {
            throw new UnknownResourceException(identifier);
        } else {
            try {
                save(identifier);
            } catch (Exception e) {
                throw new UnknownResourceException(e.getMessage());
            }
            markUsed();
        }
    }

    /**
     * Add this entity to the list of weak references for this resource.
     */
    public boolean lockResource(ResourceLocker locker, String identifier) {
        ResourceIndex index =
            (ResourceIndex) resources.get(normalizeIdentifier(identifier));
        if (index == null || index.resource == null) {
            markUsed();
            return(false);
        } else {
            index.addLocker(locker);
            return(true);
        }
    }

    /**
     * Remove this weak reference from the list for this resource.
     */
    public void unlockResource(ResourceLocker locker, String identifier) {
        ResourceIndex index =
            (ResourceIndex) resources.get(normalizeIdentifier(identifier));
        if (index == null || index.resource == null) {
            // If the resource has been removed from the store, we don't
            // really care that the locker has left the building.
        } else {
            index.removeLocker(locker);
        }
    }

    /** 
     * Add a resource to the store.
     *
     * @param resource The resource.
     *
     */
    public synchronized void addResource(Resource resource) {
        // modified is true and SID is -1 so that save(..., true) inserts the resource and assigns
        // it a SID and UUID.
        ResourceIndex index = new ResourceIndex(this);
        index.identifier = resource.getIdentifier();
        index.modified = true;
        index.resource = resource;
        index.SID = -1;
	
        resource.setValue("resource-store", this);

        try {
            resource.setValue("webbase", webbase);
            resources.put(normalizeIdentifier(resource.getIdentifier()), index);
            // We save the resource if a new resource is being added.
            save(index.identifier, true);

        } catch (Exception e) {
            // A failed insert is only logged. The entry stays in the table with SID -1 and
            // modified still true.
            warning("addResource:" + e);
            e.printStackTrace();
        }

        markUsed();
    }

    /** 
     * Remove a resource from the store and delete it from the webbase.
     */
    public synchronized void removeResource(String identifier) {
        String normIdent = normalizeIdentifier(identifier);
        ResourceIndex index = (ResourceIndex) resources.get(normIdent);
        if (index != null) {
            // The resource is unloaded before its entry and webbase row go away; an SID of -1
            // means nothing was ever stored.
            index.unloadResource();
            resources.remove(normIdent);
            remove(index.SID);
            markUsed();
        }
    }

    /** 
     * Remove a resource from the store.
     */
    public synchronized void unloadResource(String identifier) {
        ResourceIndex index =
            (ResourceIndex) resources.remove(normalizeIdentifier(identifier));
        if (null != index) {
            index.unloadResource();
            markUsed();
        }
    }

    /** 
     * Delete a resource from the webbase.
     */
    public void remove(int sid) {
        try {
            // -1 marks a resource that was never inserted into the webbase.
            if (sid != -1) {
                webbase.deleteResource(sid);
            }
        } catch (SQLException x) {
            System.err.println("** SRS : Exception deleting resource " +
                               sid + " : " + x.getMessage());
        }
    }

    /** 
     * Rename a resource.
     */
    public synchronized void renameResource(String oldid, String newid) {
        String normOldIdent = normalizeIdentifier(oldid);
        ResourceIndex index = (ResourceIndex) resources.get(normOldIdent);
        if (index != null) {
            try {
                // The webbase is renamed first. The in-memory key moves only if that succeeds, so
                // a failure leaves the old entry in place.
                webbase.renameResource(index.SID, DirectorySID, newid);
                resources.remove(normOldIdent);
                index.identifier = newid;
                resources.put(normalizeIdentifier(newid), index);
                // Flagged so the next save writes the attributes under the new name.
                index.modified = true;
            } catch (Exception e) {
                warning("error renaming resource " + oldid + " to " +
                        newid + e.getMessage());
            }
        }
    }

    /** 
     * Mark this resource as modified and save it.
     * @param identifier The resource identifier.
     */
    public void markModified(String identifier) {
        ResourceIndex index =
            (ResourceIndex) resources.get(normalizeIdentifier(identifier));
        if (index != null) {
            // Same lock that save holds while checking and clearing the flag.
            synchronized (index) {
                index.modified = true;
            }
            try {
                save(identifier);
            } catch (Exception e) {
                warning("markModified" + e.getMessage());
            }
        }
    }

    /** 
     * Unload all resources and release the store.
     */
    public synchronized void shutdown() {
        Enumeration entries = resources.elements();
        while (entries.hasMoreElements()) {
            ResourceIndex index = (ResourceIndex) entries.nextElement();
            index.unloadResource();
        }
        // The store cannot be used after this: every lookup dereferences resources.
        resources = null;
        manager = null;
    }

    public void save(String identifier, boolean isNew) throws IOException,
        SQLException, DBNotSupportedException, InstantiationException,
        IllegalAccessException, MalformedMetaDataException {

        // Construct the byte buffer
        ByteBufferOutputStream out  = new ByteBufferOutputStream();
        DataOutputStream dout = new DataOutputStream(out);

        int resrcSID = -1;
        ByteBufferInputStream bin;
        AgConnection dbConn = null;
        PreparedStatement dbStmt = null;

        ResourceIndex index = (ResourceIndex)
            resources.get(normalizeIdentifier(identifier));

        if (index == null || index.resource == null) {
            return;
        }

        // The check, the write and the clearing of the flag happen under the index lock, so
        // concurrent saves of one resource write it once. The flag is cleared only after a
        // successful write, so a failed save is retried by the next one.
        synchronized (index) {
            if (!index.modified) {
                return ; // don't update nothin'
            }
            
            pickleResource(index.resource, dout);
            // The input stream is built from the buffer before closing it, so the pickled bytes
            // are what gets written.
            bin = new ByteBufferInputStream(out);
            out.close();
        
            try {
                if (isNew || index.SID == -1) {
                    // A new resource gets a fresh UUID. The SID returned by the insert is stored
                    // in the index and, with the UUID, as values on the resource.
                    UUID theUUID = UUID.generate();
                    resrcSID = webbase.insertResource(index.identifier,
                                                      DirectorySID, theUUID, bin);
                    index.SID = resrcSID;
                    index.resource.setValue("SID", new Integer(index.SID));
                    index.resource.setValue("UUID", theUUID);
                    index.modified = false; // reset mod flag iff save succeeded
                } else {
                    // existing resource: only update the attributes
                    try {
                        int binlen = bin.available();         
                        // false from the webbase is turned into an IOException; modified stays
                        // true.
                        if (false == webbase.updateAttribute(index.SID, bin)) {
                            throw new IOException("Update attributes failed in repository " +
                                                  repository + ": " +
                                                  index.identifier);
                        }
                        manager.getServer().trace("SimpleResourceStore: wrote " +
                                                  binlen + " bytes for resource " +
                                                  index.SID);
                        index.modified = false; // reset mod flag iff save succeeded
                    } catch (SQLException x) {
                        System.err.println("** Exception updating attributes : " +
                                           x.getMessage());
                        throw x;
                    }
                }
            } catch (SQLException e) {
                // Every SQL failure of the write reaches the caller as IOException.
                throw new IOException(e.getMessage());
            }
            
            return;
        }	    
    }

    /** 
     * Save a modified resource to the webbase.
     *
     * @param identifier The resource identifier.
     *
     */
    public void save(String identifier) throws IOException,
        SQLException, DBNotSupportedException, InstantiationException,
        IllegalAccessException, MalformedMetaDataException {
        this.save(identifier,false);
    }


    public void save() {
    }

    /** 
     * Enumerate this resource store.
     */
    public Enumeration enumerateResourceIdentifiers() {
        markUsed();
        try {
            // Errors are logged and give null, so callers must check for null.
            return webbase.enumerateResourceIdentifiers(DirectorySID);
        } catch (SQLException x) {
            warning("com.syrorio.srv.sql exception in store " +
                               repository + ": "+ x);
            return null;
        } catch (java.io.IOException x) {
            warning("IO exception in store " +
                               repository + ": "+ x);
            return null;
        }
    }

    /** 
     * Return whether a resource is loaded in the store.
     */
    public boolean hasResource(String identifier) {
        markUsed();
        ResourceIndex index =
	    (ResourceIndex) resources.get(normalizeIdentifier(identifier));
        return (index != null && index.resource != null);
    }
    
    public String toString() {
        return (repository.toString());
    }

    public void initialize(ResourceStoreManager manager,
                           File repository) {
        this.manager = manager;
        this.repository = repository;
	
        // The repository path encodes both keys: the parent is the webbase name and the last
        // segment is the directory SID in decimal. For example, "mydb/42" gives webbase "mydb" and
        // DirectorySID 42. A non-numeric last segment throws NumberFormatException.
        webbaseName = repository.getParent();
        try {
            webbase = AgWebbaseMgr.lookup(webbaseName);
        } catch (DBXception x) {
            throw new AgoApplicationException(x, "Unable to find webbase for " +
                                              webbaseName);
        }

        DirectorySID = Integer.parseInt(repository.getName());
	
        resources = new Hashtable();
    }

    public static void main(String args[]){
    }

    /**
     * Ingest resource names and return root SID
     *
     * @param webbase database engine object
     * @param resourcesMeta resource names metadata object
     * @return SID of root entry: either top-level shadowed DB schema or regular root
     */
    public static Integer createResources(AmbryWebbase webbase,
                                          AgMetaData resourcesMeta)
        throws IOException, SQLException, RMDParserException {
        AgConnection dbConn = null;
        boolean doAbort = false;
        dbConn = webbase.getConnection();
        try {
            dbConn.startTransaction();
            // doAbort is true only while the transaction is open and not yet committed. If
            // anything in between throws, the finally block rolls back; the connection is always
            // released.
            doAbort = true;
            // A shadowed webbase roots the tree at its data database name, otherwise at its own
            // database name.
            String rootResrcName = 
                (webbase.isShadowed() ?
                 webbase.getDataDBEnv().getDBName() :
                 webbase.getDBEnv().getDBName());
            ResourceMetaDataParser.createResources(dbConn, resourcesMeta,
                                                   rootResrcName, null, true,
                                                   webbase.getDBSchema(),
                                                   true, true, "", false, false);
            dbConn.commitTransaction();
            doAbort = false;
            // The root SID is read after the commit, so it reflects the rows just created.
            return new Integer(webbase.retrieveRootSID());
        } finally {
            if (doAbort) {
                dbConn.abortTransaction();
            }
            webbase.releaseConnection(dbConn);
        }
    }
}
