/*
 * An ObjectInputStream that first looks up the classes of the objects it reads in a given class
 * loader, then falls back to the stream's default lookup.
 */
package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads serialized objects whose classes are found through a given class loader.
 */
public class AgoObjectInputStream extends ObjectInputStream
{
    private final ClassLoader m_loader;

    public AgoObjectInputStream(InputStream in, ClassLoader loader) throws IOException
    {
        super(in);
        m_loader = loader;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        // Without a loader, the lookup is exactly the default one.
        if (m_loader == null)
            return super.resolveClass(desc);
        try {
            // The false argument finds the class without initializing it, so no static code runs
            // during the read.
            return Class.forName(desc.getName(), false, m_loader);
        }
        catch (ClassNotFoundException e) {
            // A class the loader can't find is still tried the default way.
            return super.resolveClass(desc);
        }
    }
}
