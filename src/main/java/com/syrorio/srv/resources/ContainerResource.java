package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
C ContainerResource: Collections of server resources
on the web server.  Still abstract, but more specific.
A ContainerResource is a resource that contains other resources.
*/

public abstract class ContainerResource extends HTTPResource {

    
    /**
       M registerResource: Add the component named in "i" with corresponding resource
       "r" to the current Set of things that "this" Container Resource can handle.
    */
    
    public abstract void registerResource(String i, Resource r, Hashtable m);
    
    /**
       M unregisterResource: Remove the Resource corresponding to the specified name 
       from the current Set of things that "this" Container Resource can handle.
       Does nothing by default.
     */
    public void unregisterResource (String i)
    {
    }

    /** Return a list of names of all of the subresources of this ContainerResource */
    public abstract Enumeration enumerateResourceIdentifiers ();

    /**
       Given a resource ID (relative to "this" resource) return a reference
       to the resource corresponding to it.  Return null on any error Condition
       (Most especially, if there is no such identifier.
       @param id Name (relative to Container) of resource to find.
       @return Pointer to the resource; null on error condition.
    */
    public abstract HTTPResource lookup (String id);
    
    /**
       Create a default resource for the given name.
       @param a Name of the resource to create.
       @return Pointer to the created resource.
    */
    public abstract HTTPResource createDefaultResource (String a) ;

    /**
     * The write order must match unpickleInstance: superclass fields first, then the int.
     */
    public synchronized void pickle (DataOutputStream out) throws IOException
    {
		super.pickle(out);
		// children are not pickled; only a zero count is written
		out.writeInt(0);
    }

    /**
     * The count is read and discarded, so a restored container starts with no children and they
     * must be registered again.
     */
    public AttributeHolder unpickleInstance (DataInputStream in, Hashtable defs) throws IOException
    {
		super.unpickleInstance(in,defs);
		// skip the children count written by pickle
		in.readInt();
		return this;
    }
}
