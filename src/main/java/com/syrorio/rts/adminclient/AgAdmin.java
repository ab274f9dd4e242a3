/*
 * Implements the server administration interface for a program in another JVM by sending HTTP
 * requests to the server's admin resource and its login page. Reading properties is one GET;
 * setProperty only records a change locally, and saveChanges then sends one PUT for each recorded
 * property. Responses 401 and 403 make loginUser return false but make other requests throw
 * AgoSecurityException. Every other interface method throws at once without contacting the server.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmJTS;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The administration API of a running server, for a program in another JVM: the calls go over
 * HTTP to the server's admin resource (SilverStream/Administration, on the admin listener's port)
 * through the program's URL handler, which logs on when the server asks. Property changes are
 * kept until saveChanges sends them. The server's properties and the login are offered this way;
 * the other calls answer that they are not.
 */
public class AgAdmin implements AgiAdmServer
{
    /**
     * Built once in the constructor; every request appends its query string to this URL.
     */
    private final URL m_admin;
    private final URL m_login;
    /**
     * Changes not yet sent; a second set of the same property replaces the first value.
     */
    private final Hashtable m_changes = new Hashtable();

    /** The server at host (a name, or a URL whose scheme and host are taken) and port. */
    public static AgiAdmServer getServer(String host, int port) throws IOException
    {
        return new AgAdmin(host, port);
    }

    private AgAdmin(String host, int port) throws IOException
    {
        // Only the spec's scheme and host are used; its port and path are replaced below.
        URL base = AgoURLHelper.getUrlFromSpec(host);
        // For a spec with scheme https and host srv1 and port 9443, the URL is https on srv1 at
        // 9443 with the configured location as its path, SilverStream/Administration when the ini
        // has none.
        m_admin = new URL(base.getProtocol(), base.getHost(), port,
                          "/" + AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Admin", "SilverStream/Administration"));
        m_login = new URL(base.getProtocol(), base.getHost(), port, "/SilverStream/Login");
    }

    /** Logs on (the URL handler asks for the login): true when the server took it. */
    public boolean loginUser() throws AgoUnrecoverableSystemException
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection) m_login.openConnection();
            // getResponseCode sends the request, and the URL handler may log on before it returns.
            int status = c.getResponseCode();
            // Only the status matters here, so the connection is closed before it is judged.
            c.disconnect();
            // A refused login returns false instead of throwing; any other status below 400 counts
            // as success.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                return false;
            if (status >= 400)
                throw new AgoUnrecoverableSystemException(m_login + ": " + status);
            return true;
        }
        catch (IOException ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_login + ": " + ex.getMessage());
        }
    }

    public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Properties props = new Properties();
        try
        {
            // The response body is read as Java properties text and then handed to
            // PvAdmServerProps.convertProperties for the Hashtable.
            props.load(new StringReader(request("GET", "action=getProperties")));
        }
        catch (IOException ex)
        {
            throw new AgoUnrecoverableSystemException(ex, ex.getMessage());
        }
        return PvAdmServerProps.convertProperties(props);
    }

    public void setProperty(String property, Object value)
    {
        // Nothing is sent here; a null property or value makes Hashtable.put throw
        // NullPointerException.
        m_changes.put(property, value);
    }

    /** Sends the changed properties; the server applies and stores each. */
    public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // A property is removed only after its request has succeeded, so when one request throws,
        // that property and any not yet sent stay pending for the next saveChanges.
        for (Enumeration e = m_changes.keys(); e.hasMoreElements(); )
        {
            String property = (String) e.nextElement();
            // Both name and value are URL-encoded as UTF-8 after String.valueOf, so an Integer 5
            // travels as 5 and "a b" as a+b.
            request("PUT", "action=setProperty&property=" + URLEncoder.encode(property, java.nio.charset.StandardCharsets.UTF_8)
                           + "&value=" + URLEncoder.encode(String.valueOf(m_changes.get(property)), java.nio.charset.StandardCharsets.UTF_8));
            m_changes.remove(property);
        }
    }

    /** The text of the admin resource's answer to the action in query. */
    private String request(String method, String query) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        URL url = null;
        try
        {
            url = new URL(m_admin + "?" + query);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(method);
            // A PUT carries a body of one space; the property and value travel in the query
            // string.
            if ("PUT".equals(method))
            {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream())
                {
                    out.write(' ');
                }
            }
            try
            {
                int status = c.getResponseCode();
                // Unlike loginUser, a refusal here becomes a security exception.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                    throw new AgoSecurityException(url + ": " + status);
                // At 400 or above the body comes from the error stream, which can be null; the
                // empty text then keeps the status in the message.
                InputStream in = (status >= 400) ? c.getErrorStream() : c.getInputStream();
                String text = (in == null) ? "" : StreamHelper.getString(in);
                if (status >= 400)
                    throw new AgoUnrecoverableSystemException(url + ": " + status + " " + text);
                return text;
            }
            finally
            {
                // Runs on every path, including the throws above.
                c.disconnect();
            }
        }
        catch (IOException ex)
        {
            // If building the URL failed, url is still null and the message begins with null.
            throw new AgoUnrecoverableSystemException(ex, url + ": " + ex.getMessage());
        }
    }

    /**
     * Returns rather than throws, so each caller writes throw notOffered(...) and needs no return
     * value.
     */
    private AgoUnrecoverableSystemException notOffered(String call)
    {
        return new AgoUnrecoverableSystemException(call + " is not offered over HTTP");
    }

    /**
     * These two interface methods declare no AgoUnrecoverableSystemException, so they throw the
     * unchecked UnsupportedOperationException instead.
     */
    public Principal getCurrentPrincipal() { throw new UnsupportedOperationException("getCurrentPrincipal is not offered over HTTP"); }
    public Group parseGroup(String groupName) { throw new UnsupportedOperationException("parseGroup is not offered over HTTP"); }
    public Enumeration getMailAccounts() throws AgoUnrecoverableSystemException { throw notOffered("getMailAccounts"); }
    public void setMailAccounts(Enumeration accounts) throws AgoUnrecoverableSystemException { throw notOffered("setMailAccounts"); }
    public Enumeration getConnectionPools(int flags) throws AgoUnrecoverableSystemException { throw notOffered("getConnectionPools"); }
    public void deleteIdleDatabaseConnections() throws AgoUnrecoverableSystemException { throw notOffered("deleteIdleDatabaseConnections"); }
    public void resetMinMaxDatabaseConnections(boolean min, boolean max, boolean sysmin, boolean sysmax, AgiAdmDatabase database)
        throws AgoUnrecoverableSystemException { throw notOffered("resetMinMaxDatabaseConnections"); }
    public Enumeration getResourceAdapters() throws AgoUnrecoverableSystemException { throw notOffered("getResourceAdapters"); }
    public Enumeration getCipherSuites(int flags) throws AgoUnrecoverableSystemException { throw notOffered("getCipherSuites"); }
    public void setCipherSuites(Enumeration suites) throws AgoUnrecoverableSystemException { throw notOffered("setCipherSuites"); }
    public Enumeration getThreads() throws AgoUnrecoverableSystemException { throw notOffered("getThreads"); }
    public Enumeration getDatabasePlatformList() throws AgoUnrecoverableSystemException { throw notOffered("getDatabasePlatformList"); }
    public Enumeration getDatabaseDriverList() throws AgoUnrecoverableSystemException { throw notOffered("getDatabaseDriverList"); }
    public Enumeration getJdbcDriverList() throws AgoUnrecoverableSystemException { throw notOffered("getJdbcDriverList"); }
    public Enumeration getLdsKeyList() throws AgoUnrecoverableSystemException { throw notOffered("getLdsKeyList"); }
    public Enumeration getOrbKeyList() throws AgoUnrecoverableSystemException { throw notOffered("getOrbKeyList"); }
    public Enumeration getOrbDisplayNameList() throws AgoUnrecoverableSystemException { throw notOffered("getOrbDisplayNameList"); }
    public AgiAdmJTS getJTSAdmin() throws AgoUnrecoverableSystemException { throw notOffered("getJTSAdmin"); }
    public AgiAdmStatElement getStatElement(String path) throws AgoUnrecoverableSystemException { throw notOffered("getStatElement"); }
    /**
     * Deactivating and shutting down are refused like the rest, so this client cannot stop the
     * server.
     */
    public void deactivate() throws AgoUnrecoverableSystemException { throw notOffered("deactivate"); }
    public void shutdown(boolean deactivate, boolean restart, String[][] options) throws AgoUnrecoverableSystemException { throw notOffered("shutdown"); }
}
