/*
 * Stand-in for the ORB's class loader hook (the ORB is not rebuilt here): the ORB is told when a
 * deployed archive's class loader is released, so it can drop what it cached from it.
 */
package com.syrorio.jbroker.orb;

public interface ClassLoaderListener
{
    public void releaseClassLoader(ClassLoader loader);
}
