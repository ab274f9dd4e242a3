package com.syrorio.srv.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * The contents of a deployed web application, by path.
 */
public interface AgiWarContentsHelper
{
    public void addJarFile(String jarName, String jarPath) throws IOException;

    /**
     * Saves a jar of the database that the application uses, for its class path.
     */
    public void addExternalJarFile(String jarFileDBName) throws IOException;

    public boolean exists(String path);

    public boolean isDirectory(String path);

    public InputStream getResourceAsStream(String path);

    public Set getResourcePaths(String path);

    public void close() throws IOException;
}
