package com.syrorio.srv.resources;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The interface to objects that handle the storage of Resource objects.
 */
public interface ResourceStore
{
    /**
     * Load a resource into the Store.
     */
    public Resource loadResource( String identifier,
                                             Hashtable attrsDefaults) throws InvalidResourceException;

    /**
     * Returns the resource with the given identifier, or null if there is none.
     */
    public Resource  lookupResource(String identifier);

    /**
     * Same as lookupResource(), except that the store's cache is flushed first.
     */
    public Resource lookupResourceFlushCache(String identifier);

    /**
     * Unloads the resource with the given identifier.
     * @param identifier
     */
    public void unloadResource(String identifier);

    /**
     * Saves the resource with the given identifier.
     *
     * @throws
     *      <br> UnknownResourceException if the resource is not known.
     */
    public void saveResource(String identifier)
        throws UnknownResourceException;

    /**
     * Requests a lock on the resource with the given identifier for the given locker.
     *
     * @return true if the lock was granted.
     */
    public boolean lockResource(ResourceLocker locker, String identifier);

    /**
     * Releases a lock held by the given locker.
     */
    public void unlockResource(ResourceLocker locker, String identifier);

    /**
     * addResource: Adds the given resource to the resource store.
     */
    public void addResource(Resource resourceAdded);

    /**
     * Removes the resource with the given identifier.
     * @param identifier
     */
    public void removeResource(String identifier);

    /**
     * Renames a resource from oldid to newid.
     */
    public void renameResource(String oldid, String newid);

    /**
     * Marks the resource with the given identifier as modified.
     */
    public void markModified(String identifier);

    /**
     * Call to gracefully shutdown the store.
     */
    public void shutdown();

    /**
     * Causes modified resources to be saved.
     */
    public void save();


    /**
     * Return an enumeration over the Resource identities
     * known to the store.
     */
    public Enumeration enumerateResourceIdentifiers();

    /**
     * Return true if the resource is known to this store
     */
    public boolean hasResource(String id);

    /**
    * Initializes the store with its manager and root location.
    */
    public void initialize(ResourceStoreManager theStoreManager, File theRoot);


    /**
     * Changes the in-memory timestamp
     * @see #getTimeStamp
     */
   public void incrTimeStamp();

    /**
     * Returns the store's timestamp.
     * @see #incrTimeStamp.
     */
   public int getTimeStamp();

};
