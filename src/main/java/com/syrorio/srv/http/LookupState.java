package com.syrorio.srv.http;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The path of a lookup, split into its components and consumed one by one as the resource tree
 * is walked. ";param" parts of a component are taken off and kept as path parameters. A path
 * that ends with "/" names a directory.
 */
public class LookupState
{
    private Request m_request = null;
    private String[] m_components;
    private int m_index = 0;
    private boolean m_isDirectory;
    private boolean m_internal;
    private String m_query = null;
    private String m_pathParameters = null;

    public LookupState(Request request) throws HTTPException
    {
        this(request, request.getTarget());
    }

    private LookupState(Request request, String path) throws HTTPException
    {
        try
        {
            init(path, false);
        }
        catch (HTTPException ex)
        {
            throw new HTTPException(ex.getMessage(), request.makeReply(Reply.HTTP_BAD_REQUEST));
        }
        m_request = request;
        m_query = request.getQueryString();
    }

    /**
     * An internal lookup (from the server's own code, with no request).
     */
    public LookupState(String path) throws HTTPException
    {
        init(path, true);
    }

    private void init(String path, boolean internal) throws HTTPException
    {
        m_internal = internal;
        if (path == null)
            path = "/";
        int q = path.indexOf('?');
        if (q >= 0)
        {
            m_query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        m_isDirectory = path.endsWith("/");
        Vector v = new Vector();
        int pos = 0;
        while (pos < path.length())
        {
            int slash = path.indexOf('/', pos);
            if (slash < 0)
                slash = path.length();
            String comp = path.substring(pos, slash);
            pos = slash + 1;
            int semi = comp.indexOf(';');
            if (semi >= 0)
            {
                m_pathParameters = comp.substring(semi + 1);
                comp = comp.substring(0, semi);
            }
            if (comp.length() > 0)
                v.addElement(unescape(comp));
        }
        m_components = new String[v.size()];
        v.copyInto(m_components);
    }

    /**
     * Decodes the %-escapes of a path component; a % not followed by two hex digits makes the
     * path malformed.
     */
    private static String unescape(String s) throws HTTPException
    {
        if (s.indexOf('%') < 0)
            return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int hi, lo;
            if (c == '%' && i + 2 < s.length()
                && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
                && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0)
            {
                out.write(hi * 16 + lo);
                i += 2;
            }
            else if (c == '%')
                throw new HTTPException("Malformed escape in path: " + s, null);
            else
            {
                byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        try
        {
            return out.toString("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return s;
        }
    }

    public Request getRequest()
    {
        return m_request;
    }

    public boolean hasMoreComponents()
    {
        return m_index < m_components.length;
    }

    public String getNextComponent()
    {
        return (m_index < m_components.length) ? m_components[m_index++] : null;
    }

    /**
     * The path consumed so far, e.g. "/a/b" after two components; "" before any.
     */
    public String getCurrentPath()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_index; i++)
            sb.append('/').append(m_components[i]);
        return sb.toString();
    }

    /**
     * The path not consumed yet; with consume, the state is moved to its end.
     */
    public String getRemainingPath(boolean consume)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = m_index; i < m_components.length; i++)
            sb.append('/').append(m_components[i]);
        if (m_isDirectory && sb.length() > 0)
            sb.append('/');
        if (consume)
            m_index = m_components.length;
        return sb.toString();
    }

    public String getRemainingPath()
    {
        return getRemainingPath(false);
    }

    public boolean isDirectory()
    {
        return m_isDirectory;
    }

    public boolean isInternal()
    {
        return m_internal;
    }

    public String getQueryString()
    {
        return m_query;
    }

    public String getPathParameters()
    {
        return m_pathParameters;
    }
}
