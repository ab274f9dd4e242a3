package com.syrorio.srv.resources;

public class Resource extends AttributeHolder
{
    // store the inServerCluster flag
    protected static boolean inServerCluster = false;

    public final static boolean inServerCluster()
    {
        return inServerCluster;
    }

    public final static void setInServerCluster(boolean c)
    {
        inServerCluster = c;
    }

    //-------------------Attributes ---------------------//
    protected static int ATTR_IDENTIFIER = -1;
    protected static int ATTR_RESOURCE_STORE = -1;
    //
    // The static block that initializes the attribute that comprise this class
    static
    {
        Attribute a = null;
        Class c = null;
        try
        {
            // The Class object is the registration key. A load failure exits the process, so
            // neither attribute index stays -1.
            c = Class.forName("com.syrorio.srv.resources.Resource");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("identifier", null, 6);
        ATTR_IDENTIFIER = AttributeRegistry.registerAttribute(c, a);
        a = new ObjectAttribute("resource-store",
                                "com.syrorio.srv.resources.ResourceStore", null, 8);
        ATTR_RESOURCE_STORE = AttributeRegistry.registerAttribute(c, a);
    }

    public String getIdentifier() {
        return getString(ATTR_IDENTIFIER, null);
    }

    public ResourceStore getResourceStore() {
        return (ResourceStore)getValue(ATTR_RESOURCE_STORE, null);
    }

    public String getHelpURL()
    {
        return null;
    }

    public String getHelpURL(String typ)
    {
        return null;
    }

    /**
     * Without a store, the modification is not recorded anywhere.
     */
    public void markModified()
    {
        ResourceStore store = getResourceStore();
        if (store != null)
        {
            store.markModified(getIdentifier());
        }
    }

    /**
     * bContentChanged is ignored. Both overloads record the same modification.
     */
    public void markModified(boolean bContentChanged)
    {
        markModified();
    }

    /* setValue :  When you are making subclasses, you may need to override this method
     * in order to be notified of modifications to the content of the resource.
     * But dont forget to call  <CODE>super.setValue(A,V)</CODE> if you want the modification to occur.
     * Setting an attribute that is not flagged as internal marks the resource as modified.
     */
    public void setValue(int a, Object v)
    {
        // special case : if renaming a stored object, we have to rename it in the ResourceStore
        // and mark the resource as modified. Otherwise just invoke setValue on super.
        if (a == ATTR_IDENTIFIER)
        {
            // Renaming a stored resource must also rename it in the store, so the store keeps
            // finding it under the new id.
            ResourceStore thestore = getResourceStore();
            if (thestore != null)
            {
                // The old id is read first, because after the set getIdentifier returns the new
                // one.
                String oldid = getIdentifier();
                try
                {
                    // If the set is rejected, the exception propagates before the store is
                    // renamed, so the store and the resource keep the old id.
                    super.setValue(a, v);
                }
                catch (IllegalAttributeAccess e)
                {
                    throw e;
                }
                // A rename always marks the resource modified and returns early, skipping the flag
                // check below.
                thestore.renameResource(oldid, (String)v);
                markModified(false);
                return;
            }
        }
        super.setValue(a, v);
        if (!attributes[a].checkFlag(8))
        {
            markModified(false);
        }
    }

    /**
     * notifyUnload: Called when the Resource is unloaded; drops its values.
     */
    public void notifyUnload()
    {
        // All attribute values are dropped, including the identifier and the store.
        values = null;
    }

    /**
     * lock:
     * Requests a lock on this resource for the given locker.
     * The actual lock work is done by the parent resourceStore.
     *
     * @see  {@link #unlock}
     * @param locker The object requesting this lock.
     * @returns true if the lock was granted, false if it was refused or the resource has no store.
     */

    public boolean lock(ResourceLocker locker)
    {
        ResourceStore thestore = getResourceStore();
        if (thestore == null)
            return false;
        return thestore.lockResource(locker, getIdentifier());
    }

    /**
     * unlock:  Will unlock an existing lock held by the parameter locker.
     *
     * @param locker The object holding the lock.
     *
     * @see  {@link #lock}
     */

    public void unlock(ResourceLocker locker)
    {
        ResourceStore thestore = getResourceStore();
        if (thestore != null)
        {
            thestore.unlockResource(locker, getIdentifier());
        }
    }

    public void updateAttributes()
    {
    }

    /**
     * Only removes the resource from its store. A resource without a store is left as is.
     */
    synchronized public void delete()
    {
        ResourceStore store = getResourceStore();
        if (store != null)
        {
            store.removeResource(getIdentifier());
        }
    }

    synchronized public void unloadChild(String identifier)
    {

    }
}
