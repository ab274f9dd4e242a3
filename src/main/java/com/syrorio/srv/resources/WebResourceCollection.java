/*
 * Holds copies of a set of URL patterns and HTTP methods and tells whether a given pattern or
 * method is among them.
 */
package com.syrorio.srv.resources;

class WebResourceCollection
{
    private String[]    m_urlPatterns   = null;
    private String[]    m_httpMethods   = null;

    public WebResourceCollection(String[] urlPatterns, String[] httpMethods)
    {
        if ( urlPatterns != null )
        {
            // A shallow copy, so later changes to the caller's array do not reach this collection.
            m_urlPatterns = (String[])(urlPatterns.clone());
        }

        if ( httpMethods != null )
        {
            m_httpMethods = (String[])(httpMethods.clone());
        }
    }

    public String[] getUrlPatterns()
    {
        // The stored array itself is returned, or null if none was given.
        return(m_urlPatterns);
    }

    public String[] getHttpMethods()
    {
        return(m_httpMethods);
    }

    public boolean hasPattern(String urlPattern)
    {
        if ( (m_urlPatterns == null) || (urlPattern == null) )
            return(false);

        int count = m_urlPatterns.length;
        for ( int i = 0; i < count; i++ )
        {
            if ( m_urlPatterns[i].equals( urlPattern ) )
                return(true);
        }

        return(false);
    }

    // no methods listed means every method is covered
    public boolean hasMethod(String httpMethod)
    {
        if ( (m_httpMethods==null) || (m_httpMethods.length==0) || (httpMethod==null) )
            return(true);

        int count = m_httpMethods.length;
        for ( int i = 0; i < count; i++ )
        {
            if ( m_httpMethods[i].equals( httpMethod ) )
                return(true);
        }

        return(false);
    }
} // WebResourceCollection
