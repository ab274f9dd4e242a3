package com.syrorio.rt.toolkit;

/**
 * Marks the class loaders of this program (those that load the application's own classes).
 */
public interface AgiClassLoader
{
}
