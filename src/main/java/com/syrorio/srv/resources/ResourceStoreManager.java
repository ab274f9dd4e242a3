package com.syrorio.srv.resources;

import com.syrorio.srv.http.httpd;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the server's resource stores, one per repository ("webbase/directorySID"), and the
 * holders that use each one. A store is shut down when its last holder lets it go.
 */
public class ResourceStoreManager
{
    private httpd server;
    private Hashtable stores = new Hashtable();   // repository path -> ResourceStore
    private Hashtable holders = new Hashtable();  // repository path -> Vector of holders

    public ResourceStoreManager(httpd server)
    {
        this.server = server;
    }

    public httpd getServer()
    {
        return server;
    }

    public synchronized ResourceStore loadResourceStore(ResourceStoreHolder holder, File repository)
    {
        String key = repository.getPath();
        ResourceStore store = (ResourceStore) stores.get(key);
        if (store == null)
        {
            store = new SimpleResourceStore();
            store.initialize(this, repository);
            stores.put(key, store);
            holders.put(key, new Vector(2));
        }
        Vector v = (Vector) holders.get(key);
        if (holder != null && !v.contains(holder))
            v.addElement(holder);
        return store;
    }

    public synchronized void unholdResourceStore(ResourceStoreHolder holder, File repository)
    {
        String key = repository.getPath();
        Vector v = (Vector) holders.get(key);
        if (v == null)
            return;
        v.removeElement(holder);
        if (v.isEmpty())
        {
            ResourceStore store = (ResourceStore) stores.remove(key);
            holders.remove(key);
            store.save();
            store.shutdown();
        }
    }

    /**
     * Shuts down every store of the named webbase, telling its holders.
     */
    public synchronized void shutdownStore(String webbaseName)
    {
        Vector keys = new Vector();
        for (Enumeration e = stores.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (webbaseName.equals(new File(key).getParent()))
                keys.addElement(key);
        }
        for (int i = 0; i < keys.size(); i++)
        {
            String key = (String) keys.elementAt(i);
            ResourceStore store = (ResourceStore) stores.remove(key);
            Vector v = (Vector) holders.remove(key);
            for (int j = 0; v != null && j < v.size(); j++)
                ((ResourceStoreHolder) v.elementAt(j)).notifyStoreShutdown(store);
            store.shutdown();
        }
    }

    /**
     * Called when the shared timestamp counter wrapped: every store starts again from 1.
     */
    public synchronized void resetAllTimestamps()
    {
        for (Enumeration e = stores.elements(); e.hasMoreElements();)
            ((ResourceStore) e.nextElement()).incrTimeStamp();
    }

    /**
     * Saves and shuts down all stores.
     */
    public synchronized void shutdown()
    {
        // A store leaves the table before it shuts down: unloading its directories lets their
        // own stores go (unholdResourceStore), which shuts those down too.
        while (!stores.isEmpty())
        {
            Object key = stores.keys().nextElement();
            ResourceStore store = (ResourceStore) stores.remove(key);
            holders.remove(key);
            store.save();
            store.shutdown();
        }
    }
}
