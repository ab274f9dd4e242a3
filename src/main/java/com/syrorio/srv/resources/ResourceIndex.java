package com.syrorio.srv.resources;

import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.dbutil.ResourceAccessRights;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A SimpleResourceStore's entry for one resource: its identifier, its SID, UUID and access
 * rights in the webbase, the loaded resource (null until loaded) and the lockers that hold it.
 */
class ResourceIndex
{
    SimpleResourceStore store;
    String identifier = null;
    Resource resource = null;
    boolean modified = false;
    int SID = -1;
    UUID uuid = null;
    ResourceAccessRights rar = null;
    private Vector lockers = null;

    ResourceIndex(SimpleResourceStore store)
    {
        this.store = store;
    }

    synchronized void addLocker(ResourceLocker locker)
    {
        if (lockers == null)
            lockers = new Vector(2);
        if (!lockers.contains(locker))
            lockers.addElement(locker);
    }

    synchronized void removeLocker(ResourceLocker locker)
    {
        if (lockers != null)
            lockers.removeElement(locker);
    }

    /**
     * Reads the resource's stored attributes from the webbase and restores it; null when the
     * webbase has no such resource.
     */
    Resource loadResource(Hashtable defs) throws IOException
    {
        ByteBufferOutputStream out = new ByteBufferOutputStream();
        if (!store.getResourceBytes(this, out))
            return null;
        defs.put("SID", new Integer(SID));
        if (uuid != null)
            defs.put("UUID", uuid);
        DataInputStream in = new DataInputStream(new ByteBufferInputStream(out));
        resource = (Resource) AttributeHolder.unpickle(in, defs);
        in.close();
        if (resource instanceof HTTPResource)
            ((HTTPResource) resource).setAccess(rar);
        return resource;
    }

    /**
     * Tells the lockers that the lock is broken, and unloads the resource.
     */
    void unloadResource()
    {
        Resource r = resource;
        if (r == null)
            return;
        Vector copy;
        synchronized (this)
        {
            copy = (lockers == null) ? null : (Vector) lockers.clone();
            lockers = null;
        }
        for (int i = 0; copy != null && i < copy.size(); i++)
            ((ResourceLocker) copy.elementAt(i)).notifyResourceLockBreak(r);
        r.notifyUnload();
        resource = null;
    }
}
