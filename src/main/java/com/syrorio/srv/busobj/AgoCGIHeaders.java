/*
 * Builds a table of CGI/1.1 environment variables from an HTTP request event. The constructor maps
 * request data (content length and type, query string, remote address and user, method, script
 * path, server name, port, protocol and software) to the standard names, then copies every request
 * header under an HTTP_-prefixed name. After construction the table is read or extended through
 * get, headers, put and dump. Optional values are null-checked before storing because Hashtable
 * rejects null values.
 */
package com.syrorio.srv.busobj;

import com.syrorio.shr.http.HeaderDescription;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.security.AgUser;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;


public class AgoCGIHeaders
{

    // Instance data

    Hashtable m_headers = null;


    // Constructor

    public AgoCGIHeaders(AgoHttpRequestEvent evt) throws HTTPException, IOException
    {
        // Calls the no-argument constructor first so the table exists before any put below.
        this();

        Request request = evt.getRequest();
        Client client = request.getClient();
        httpd server = client.getServer();
        server.getInetAddress();
        String svalue = null;
        
        // Headers listed in specification 

        svalue = request.getValue("content-length");
        // A missing header adds no variable rather than a null entry, which Hashtable.put would
        // reject with NullPointerException.
        if (svalue != null)
            m_headers.put("CONTENT_LENGTH",svalue);

        svalue = request.getValue("content-type");
        if (svalue != null)
            m_headers.put("CONTENT_TYPE",svalue);

        m_headers.put("GATEWAY_INTERFACE", "CGI/1.1");

        String query = request.getQueryString();
        if ( query != null )
        {
            query = request.getQueryString();
            m_headers.put("QUERY_STRING", query );
        }

        svalue = client.getInetAddress().getHostAddress();
        m_headers.put("REMOTE_ADDR", svalue);

        AgUser user = client.getUser();
        if ( user != null )
            m_headers.put("REMOTE_USER", user.toString());

        // AUTH_TYPE is set only for a logged-in user: "SSL" on an SSL connection, otherwise "HTTP
        // Basic".
        if (client.isUserLoggedIn())
            m_headers.put("AUTH_TYPE", (client.isSSL()) ? "SSL" : "HTTP Basic");

        m_headers.put("REQUEST_METHOD", request.getMethod());

        // URL.getFile returns the path plus any query, so /cgi/run?a=1 gives SCRIPT_NAME
        // "/cgi/run?a=1". Any failure here leaves SCRIPT_NAME unset.
        try { 
            URL u = request.getURL();
            svalue = u.getFile();
            m_headers.put("SCRIPT_NAME", svalue);
        } catch (Exception ex) { 
        }

        m_headers.put("SERVER_NAME", request.getClient().getServer().getHost()); 

        svalue = Integer.toString(client.getPort());
        m_headers.put("SERVER_PORT",svalue);

        m_headers.put("SERVER_PROTOCOL", request.getVersion());

        m_headers.put("SERVER_SOFTWARE", server.getSoftware());

        // Headers are added last, so Content-Type also appears as HTTP_CONTENT_TYPE beside
        // CONTENT_TYPE. A later header whose name maps to the same key overwrites an earlier one.
        Enumeration enumeration = request.enumerateHeaderDescriptions(false);
        while (enumeration.hasMoreElements()) {
            HeaderDescription d = (HeaderDescription)enumeration.nextElement();
            m_headers.put(getCGIVarName(d.getName()), 
                          request.getHeaderValue(d).toString());
        }
    }


    public AgoCGIHeaders()
    {
        m_headers = new Hashtable (50);
    }


    // Static functions

    /**
     * getCGIVarName returns the CGI environment variable name for the 
     * specified HTTP request header. 
     */

    private static String getCGIVarName(String name) 
    {
        // The buffer is sized for the five-character prefix plus one output character per input
        // character. For example, "User-Agent" becomes "HTTP_USER_AGENT".
        int len = name.length();
        StringBuffer buf = new StringBuffer(5 + len);

        buf.append("HTTP_");

        for (int i=0; i<len; i++) {
            char ch = name.charAt(i);
            buf.append((ch == '-') ? '_' : Character.toUpperCase(ch));
        }

        return buf.toString();
    }


    // Instance functions

    public String get(String header)
    {
        return (String)m_headers.get(header);
    }

    public Enumeration headers()
    {
        return m_headers.keys();
    }
    
    /**
     * Applies the same mapping as getCGIVarName and is public and static, so it works without an
     * instance.
     */
    public static String headerToCGIVariable(String header)
    {
        int len = header.length();
        StringBuffer buf = new StringBuffer(5 + len);

        buf.append("HTTP_");

        for (int i=0; i<len; i++) {
            char ch = header.charAt(i);
            buf.append((ch == '-') ? '_' : Character.toUpperCase(ch));
        }

        return buf.toString();
    }

    public String put(String header, String value)
    {
        return (String)m_headers.put(header, value);
    }

    /**
     * Prints one name=value line per entry to standard output, in Hashtable key order, which is
     * unspecified.
     */
    public void dump()
    {
        Enumeration names = m_headers.keys();

        while (names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            System.out.println(name + "=" + m_headers.get(name));
        }
    }

}
