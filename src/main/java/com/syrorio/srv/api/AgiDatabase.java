/*
 * Declares what business objects may do with one server database: read its name and URL, invoke
 * business and data-source objects by name, create and delete servlet resources, get and release
 * JDBC connections, and reach its tables; it also carries the administrative view through
 * AgiAdmDatabase.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;

/**
 * A database of the server as the business objects see it.
 */
public interface AgiDatabase extends AgiAdmDatabase
{
    public String getName();

    public java.net.URL getURL();

    public Serializable invokeDataSourceObject(String name, java.io.Serializable param) throws AgoUnrecoverableSystemException, IOException;

    /**
     * The overload below takes the same url and business object but no resource class name.
     */
    public String createServletResource(String url, String businessObjectName, String resourceClassName) throws AgoUnrecoverableSystemException, IOException;

    public String createServletResource(String url, String businessObjectName) throws AgoUnrecoverableSystemException, IOException;

    public void deleteServletResource(String url) throws AgoUnrecoverableSystemException;

    public void deleteServletResource(String url, String businessObjectName) throws AgoUnrecoverableSystemException;

    public void releaseConnection(Connection connection);

    public void deleteDirectoryIfEmpty(String url) throws AgoUnrecoverableSystemException;

    public Connection getConnection(boolean doWait);

    public AgiTable getTable(String tablename);

    /**
     * The enumeration is raw, so callers must cast each element themselves.
     */
    public java.util.Enumeration getTables();

    public Serializable invokeBusinessObject(String name) throws Exception;

    public Serializable invokeBusinessObject(String name, Serializable param) throws Exception;
}
