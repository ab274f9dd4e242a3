/*
 * Decodes an HTTP request's parameters once, when the object is built, and keeps them with the
 * request's URL and the client's session. initialize reads a posted form body if the caller asks
 * for it and otherwise falls back to the query string, storing the result in a ParameterHolder.
 * The getters delegate to that holder and answer null, or -1 from numKeys, when nothing was
 * decoded.
 */
package com.syrorio.srv.resources;

import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.forms.ParameterHolder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * AgRequestParameters -- encapsulates decoded request parameters
 * for an HTTP request.
 */
public class AgRequestParameters {
    private URL m_URL;
    /**
     * Stays null when neither a posted body nor a query string was decoded, which is why every
     * accessor checks it first.
     */
    private ParameterHolder m_decoder;
    private AgiSession m_session;
    
    /**
     * Behaves like the one-argument constructor: posted is false, so only the query string is
     * decoded.
     */
    public static AgRequestParameters createParameters(Request request)
        throws URLDecoderException, IOException
    {
        return new AgRequestParameters(request);
    }

    public AgRequestParameters(Request request, boolean posted, boolean multiple) throws URLDecoderException, IOException
    {
        initialize(request, posted, multiple);
    }

    public AgRequestParameters(Request request, boolean posted)
        throws URLDecoderException, IOException
    {
        initialize(request, posted, false);
    }

    public AgRequestParameters(Request request)
        throws URLDecoderException, IOException
    {
        this(request, false);
    }

    public void initialize(Request request, boolean posted, boolean multiple)
        throws URLDecoderException, IOException
    {
        Client client = request.getClient();
        m_session = client.getSession();
        m_URL = request.getURL();
        MimeType type = request.getContentType();
        String method = request.getMethod();
        // The body is parsed only if the caller asked for it, the method is POST in any letter
        // case, and the content type's match against either form type returns 4. A missing content
        // type skips the body.
        if (posted && type != null && method.equalsIgnoreCase("POST") &&
            (type.match(MimeType.APPLICATION_X_WWW_FORM_URLENCODED) == 4
             || type.match(MimeType.MULTIPART_FORM_DATA) ==
             4)) {
            m_decoder = new ParameterHolder(!multiple);
            m_decoder.parseStream(type, request.getInputStream());
        }
        // The query string is read only when no body was parsed, so a posted form's URL query is
        // not decoded.
        if (m_decoder == null) { // not posted, see if we have a query
            String queryStr = request.getQueryString();
            if (queryStr != null) {
                InputStream in = new StringBufferInputStream(queryStr);
                m_decoder = new ParameterHolder(!multiple);
                m_decoder.parseStream(null, in);
            }
        }
    }

    public AgiSession getSession()
    {
        return m_session;
    }

    public URL getURL()
    {
        return m_URL;
    }

    public String[] getMultipleValues(String prop)
    {
        return (m_decoder != null) ? m_decoder.getMultipleValues(prop) :
            null;
    }

    public String getValue(String prop)
    {
        return (m_decoder != null) ? m_decoder.getValue(prop) : null;
    }

    public ParameterHolder getDecoder()
    {
        return m_decoder;
    }

    public Enumeration keys()
    {
        return (m_decoder == null) ? null : m_decoder.keys();
    }

    /**
     * -1 tells apart "no decoder at all" from a decoder that holds zero keys.
     */
    public int numKeys()
    {
        return (m_decoder == null) ? -1 : m_decoder.numKeys();
    }

    /**
     * Prints each key with its single value to standard output. It reads m_decoder without a null
     * check, so call it only when getDecoder is non-null.
     */
    void printQuery()
    {
        String key;
        String value;
        Enumeration keys = m_decoder.keys();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            value = m_decoder.getValue(key);
            System.out.println(" >> " + key + " = '" + value + "'");
        }
    }
}
