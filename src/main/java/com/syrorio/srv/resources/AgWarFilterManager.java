/*
 * Works out, for each url and servlet name pair, which Filter instances to chain, and caches the
 * answer. Filter names come from two flat pair arrays, url patterns and servlet names each
 * followed by a filter name. Those names are resolved to instances through the shared list of
 * AgWarFilterHolder objects. getFilterList checks the cache under a read lock; on a miss it
 * collects url-mapped filters, then servlet-mapped ones, and stores the list under a write lock.
 * Trace output goes to standard out when the server's agent debug level is at least 4.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.ReadWriteLock;
import com.syrorio.srv.api.AgiHttpd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;

/** <p>An instance of this class stores information needed to
 *  provide all relevant filters which are supposed to be chained
 *  to a servlet for some path.
 */
public class AgWarFilterManager {

    private          AgiHttpd server            = null;
    private          String   m_webappName      = null;

    /**
     * Index i holds a url pattern or servlet name and index i + 1 its filter name, so each array
     * needs an even length because the loops read i + 1.
     */
    private          String[] m_urlMappings     = null;
    private          String[] m_servletMappings = null;
    /**
     * Keys are two-element lists of url and servlet name; values are the lists getFilterList hands
     * out.
     */
    private          Map      m_filterChainCache= null;
    private          ReadWriteLock m_filterChainLock = null;
    private          List	  m_filterHolderList     = null;

    public AgWarFilterManager(AgiHttpd server_, String webappName, String[] urlMappings,
                              String []servletMappings, List filterHolderList) {
        try {
        	server = server_;
        	m_webappName = webappName;
        	m_filterHolderList = filterHolderList;

            // The arrays are cloned, so later caller changes don't alter matching. The holder list
            // is kept as passed, so filters set on it later are visible to getFilterByName but not
            // to lists already cached.
            if (urlMappings != null)
        		m_urlMappings = (String [])urlMappings.clone();
    	    if (servletMappings != null)
        		m_servletMappings = (String [])servletMappings.clone();

    	    m_filterChainCache = new HashMap();
            m_filterChainLock = new ReadWriteLock();
        }

        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /** <p>Returns the list of filters that fall within the scope of
     *  either this url or the servlet name specified.
     *
     *  <p>Throws an <code>IllegalArgumentException</code> if
     *  <code>url</code> is <code>null</code>.
     *
     */
    public List
    getFilterList(String url, String name) {

        if (url == null)
            throw new IllegalArgumentException();

        // See if we have a cached List instance already, created
        // in a previous call.

        List filterList = null;
        // Arrays.asList gives value-based equals and hashCode, so equal url and name strings find
        // the same entry.
        List cacheKey = Arrays.asList(url, name);

        try {
            m_filterChainLock.lockForRead();
            // The key is the pair of url and name; a null name stays distinct from any text.
            filterList = (List)m_filterChainCache.get(cacheKey);
        }
        finally {
            m_filterChainLock.unlockRead();
        }

        // The same list instance goes to every caller with this key.
        if (filterList != null) {
            if (webappDebug(4))
                dp("getFilterList(): Returning cached Filter List for url '" + url + "' and name '" + name + "'");
            return filterList;
        }

        // Else build one from both mappings and put it into the cache.

        filterList = new ArrayList();
        // Url-mapped filters come first, then servlet-mapped ones, each in array order. A filter
        // matched through several entries, or both ways, is added each time.
        addUrlMappedFiltersToList(filterList, url);
        if (name != null) {
            addServletMappedFiltersToList(filterList, name);
        }

        // Two threads that miss together each build a list, and the later put replaces the earlier
        // one.
        try {
            m_filterChainLock.lockForWrite();
            m_filterChainCache.put(cacheKey, filterList);
        }

        finally {
            m_filterChainLock.unlockWrite();
        }

        return filterList;
    }


    /** <p>Adds the filters whose url-pattern matches the url.
     */
    private void
    addUrlMappedFiltersToList(List list, String url) {

        if ((m_urlMappings == null) || (m_urlMappings.length == 0) || (url == null))
            return;

		if (webappDebug(4))
			dp("addServletMappedFiltersToList(): Entering with url of '" + url + "'");

        Filter filter;
        int count = m_urlMappings.length;

        for (int i = 0; i < count; i+=2) {
            String urlPattern  = m_urlMappings[i];
            String extension   = AgWarResolver.getExtensionFromPath(url);

            // For each entry the kinds are tried as path, extension, exact; only the first kind
            // that matches adds the filter.
            if (  AgWarResolver.isPathMapping(urlPattern) &&
                  isPathMatch(urlPattern, url)) {
                filter = getFilterByName(m_urlMappings[i + 1]);
                // A name with no holder, or a holder whose filter isn't set yet, yields null and
                // is skipped; because the list is cached, that filter stays absent for this url
                // and name.
                if (filter != null) {
                    if (webappDebug(4))
                    	dp("addUrlMappedFiltersToList(): Adding filter '" + m_urlMappings[i + 1] + "' to list.");
                	list.add(filter);
                }
            }

            else if (  AgWarResolver.isExtensionMapping(urlPattern) &&
                       isExtensionMatch(urlPattern, extension)) {
                filter = getFilterByName(m_urlMappings[i + 1]);
                if (filter != null) {
                    if (webappDebug(4))
                    	dp("addUrlMappedFiltersToList(): Adding filter '" + m_urlMappings[i + 1] + "' to list.");
                	list.add(filter);
                }
            }

            else if (  AgWarResolver.isExactMapping(urlPattern)
                    && isExactMatch(urlPattern, url)) {
                filter = getFilterByName(m_urlMappings[i + 1]);
                if (filter != null) {
                    if (webappDebug(4))
                    	dp("addUrlMappedFiltersToList(): Adding filter '" + m_urlMappings[i + 1] + "' to list.");
                	list.add(filter);
                }
            }
        }
    }


    private void
    addServletMappedFiltersToList(List list, String name) {

        if ((m_servletMappings == null) || (m_servletMappings.length == 0) || (name == null))
            return;

		if (webappDebug(4))
			dp("addServletMappedFiltersToList(): Entering with name of '" + name + "'");

        int count = m_servletMappings.length;
        Filter filter;

        for (int i = 0; i < count; i+=2) {
        	if (name.equals(m_servletMappings[i])) {
        		filter = getFilterByName(m_servletMappings[i + 1]);
        		if (filter != null) {
        			if (webappDebug(4))
        				dp("addServletMappedFiltersToList(): Adding filter '" + m_servletMappings[i + 1] + "' to list.");
        			list.add(filter);
        		}
        	}
        }
    }


    public boolean
    isPathMatch(String pathUrlPattern, String url) {

		if (webappDebug(4))
			dp("isPathMatch(): Trying to match the url-pattern '" + pathUrlPattern + "' to the url '" + url + "'");

        if ((pathUrlPattern != null) && (url != null)) {
            String urlMatcher = url + "/";

            //Matching path must include the end '/'
            return (urlMatcher.startsWith(pathUrlPattern.substring(0,pathUrlPattern.length()-1)));
        }
        else {
        	if (webappDebug(4))
        		dp("isPathMatch(): No match for " + pathUrlPattern);
            return false;
        }

    }

    public boolean
    isExtensionMatch(String extensionUrlPattern, String extension) {

		if (webappDebug(4))
			dp("isExtensionMatch(): Trying to match the url-pattern '" + extensionUrlPattern + "' to the extension '" + extension + "'");

        if (  (extensionUrlPattern != null) &&
              (extension != null)          ) {
        	// The pattern must equal "*" followed by the extension string exactly, case included;
        	// a null extension never matches.
        	String extensionMatcher = "*" + extension;
        	return (extensionUrlPattern.equals(extensionMatcher));
        }

        if (webappDebug(4))
        	dp("isExtensionMatch(): No match for " + extensionUrlPattern);
        return false;

    }


    public boolean
    isExactMatch(String exactUrlPattern, String url) {

        if (webappDebug(4))
        	dp("isExactMatch(): Trying to match the url-pattern '" + exactUrlPattern + "' to the url '" + url + "'");

        if (  (exactUrlPattern != null) &&
              (url != null) ) {
        	// Whole-string, case-sensitive comparison.
        	return (exactUrlPattern.equals(url));
        }

        if (webappDebug(4))
        	dp("isExactMatch(): No match for " + exactUrlPattern);
        return false;
    }

    private Filter
    getFilterByName(String filterName) {
    	AgWarFilterHolder holder;

    	// Linear scan in list order; the first holder with an equal name decides the result, even
    	// when its filter is null. Each holder's name must be non-null.
    	Iterator itr = m_filterHolderList.iterator();
    	while (itr.hasNext()) {
    		holder = (AgWarFilterHolder) itr.next();
    		if (holder.getName().equals(filterName))
    			return holder.getFilter();
    	}

    	return null;
    }


    private String
    getWebappName() {
        return m_webappName;
    }

    private boolean
    webappDebug(int level) {
        // All the traces in this class use level 4, so they print only when the server's agent
        // debug level is 4 or more.
        return server.getAgentDebug() >= level;
    }

    private static void
    dp(String string) {
        System.out.println("AgWarFilterManager." + string);
    }

    /** <p>Rethrows any throwable unchanged, without wrapping checked ones.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException
    sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable propagates as is, checked or not.
        throw (T) thrown;
    }

}
