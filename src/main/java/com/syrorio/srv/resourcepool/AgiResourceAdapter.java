/*
 * Adapter contract that creates, validates, matches, cleans up and destroys the objects behind
 * pooled resources, and holds the log writer and login timeout settings. Every method reports
 * failure with a checked exception; validateResource uses InvalidResourceException.
 */
package com.syrorio.srv.resourcepool;

import java.io.PrintWriter;
import java.util.Set;

public interface AgiResourceAdapter {

    public AgPooledResource createResource(AgiResourceDescriptor descriptor, AgiPoolManager pool) throws ResourceAdapterException;

    public void destroyResource(AgPooledResource resource) throws ResourceAdapterException;

    public void validateResource(AgPooledResource resource) throws InvalidResourceException;

    /**
     * Picks one entry from the given set of available resources for the descriptor.
     */
    public AgPooledResource matchResource(AgiResourceDescriptor descriptor, Set availableResources) throws ResourceAdapterException;

    public void cleanUp(AgPooledResource resource) throws ResourceAdapterException;

    public void setLogWriter(PrintWriter pw) throws ResourceAdapterException;

    public PrintWriter getLogWriter() throws ResourceAdapterException;

    public void setLoginTimeout(int timeout) throws ResourceAdapterException;

    public int getLoginTimeout() throws ResourceAdapterException;
}
