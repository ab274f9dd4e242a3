package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.busobj.AgoHttpRequestEvent;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.security.AgPrincipal;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents a Security Constraint in a WAR.
 *
 */
public class AgWarSecurityConstraint {
    /** Zero constraints here? */
    private boolean m_hasConstraints = false;

    /** Role to principal super indirection */
    private HashMap m_roleMap = null;

    /** The array of security constraints */
    private ArrayList m_securityConstraints = null;

    /** URL to SC cache */
    private HashMap m_constraintCache = null;

    /** Reference to the HTTP server */
    private httpd m_server = null;

    /**
     * Constructor
     * <p>This constructor parses the WAR meta data returned from the compiler associated with a WAR. 
     * The meta has the information for the transport data constraints and web resource 
     * collections.</p>
     *
     * @param meta AgMetaData
     * @param roleMap HashMap
     * @param server httpd
     */
    public AgWarSecurityConstraint(AgMetaData meta, HashMap roleMap, httpd server) {
        // Both stay null when meta has no children; each loop rebinds them.
        AgMetaData scMeta = null;
        AgMetaData wrcChild = null;

        // The server reference is kept even without metadata, as the debug checks need it.
        m_server = server;

        // With no metadata the object keeps m_hasConstraints false and leaves the cache
        // unset.
        if(meta == null)
            return;

        // save role Map
        m_roleMap = roleMap;

        // Array for cache
        m_constraintCache = new HashMap();

        ArrayList scList = new ArrayList();

        // Every child yields one SecurityConstraint, in document order. Only WarSecurityConstraint
        // children get web resource collections; any other child gets an empty list, which no path
        // can ever match.
        for(scMeta = meta.getFirstChild(); scMeta != null; scMeta = scMeta.getNextMetaData()) {
            String childType = scMeta.getType();

            // A fresh list per child, so constraints never share a collection list.
            ArrayList wrcList = new ArrayList();

            if("WarSecurityConstraint".equals(childType)) {
                // part 1, process WebRsrcCollection

               for(wrcChild = scMeta.getFirstChild(); wrcChild !=null; wrcChild = wrcChild.getNextMetaData()) {
                   String wrcChildType = wrcChild.getType();

                   if("WarWebRsrcCollection".equals(wrcChildType)){
                       // obtain the web resource collection
                       String urlPatterns[] = (String [])wrcChild.getProperty("WarURLPatterns");
                       String httpMethods[] = (String [])wrcChild.getProperty("WarHTTPMethods");

                       WebResourceCollection wrc = new WebResourceCollection(urlPatterns, httpMethods);

                       wrcList.add(wrc);
                   }
               }
               wrcList.trimToSize();
            }

           // part 2, Process user data constraint
           String [] authRoles = (String [])scMeta.getProperty("WarSecurityRoleNames");
           // Cloned so later changes to the metadata's array do not alter this constraint's roles.
           if(authRoles != null)
               authRoles = (String [])authRoles.clone();

           String transportGuarantee = (String)scMeta.getProperty("WarTransportGurarantee");

           // 0 = NONE, 1 = INTEGRAL, 2 = CONFIDENTIAL
           int transportGuaranteeVal;
           // Null or unrecognised values fall back to 0, the same as NONE.
           if((transportGuarantee == null) || (transportGuarantee.equals("NONE"))) {
               transportGuaranteeVal = 0;
           }
           else if(transportGuarantee.equals("INTEGRAL")) {
               transportGuaranteeVal = 1;
           }
           else if(transportGuarantee.equals("CONFIDENTIAL")) {
               // Values 1 and 2 act as bit masks, tested against the request's transport type in
               // accessAllowed.
               transportGuaranteeVal = 2;
           }
           else {
               // Should CAUSE an exception?
               transportGuaranteeVal = 0;
           }

           SecurityConstraint sc = new SecurityConstraint (wrcList, authRoles, transportGuaranteeVal);

           scList.add(sc);
        }
        scList.trimToSize();
        m_securityConstraints = scList;
        // Set even when the list is empty; then every lookup misses and is cached as unprotected.
        m_hasConstraints = true;
    }

    /**
     * Determines access to a resource as a function of the transport type of the
     * request and the resource's protection information.
     *
     * @param reqevt AgoHttpRequestEvent
     * @param path String
     * @param ext String
     * @param txType int
     * @return boolean
     * @throws AgWarConfigurationException
     * @throws SSLTransportRequiredException
     * @throws HTTPException
     */
    public boolean accessAllowed(AgoHttpRequestEvent reqevt, String path, String ext, int txType)
                throws AgWarConfigurationException, SSLTransportRequiredException, HTTPException {

        boolean resourceProtected = false;
        SecurityConstraint sc = null;

        // Checked before anything else, so a null path is a configuration error rather than an
        // unprotected resource.
        if ((reqevt == null) || (path == null)) {
            throw new AgWarConfigurationException("Invalid arguments to accessAllowed");
        }

        // First of all, if this is an unprotected resource we
        // immediately grant access
        String method = reqevt.getMethod();

        if (agentDebug(4))
            dp("AgWarSecurityConstraint.accessAllowed(): Entering with path = " + path + ", ext = " + ext + ", method = " + method +
                     ", txType is " + txType);

        // No constraints means every request is granted without touching the cache.
        if ( !m_hasConstraints || (m_securityConstraints == null)) {
            return true;
        }

        // Cache entries are per method and path, since a constraint may list only some methods.
        String cacheKey = method + " " + path;

        // Has the cache matched this one?
        if ( m_constraintCache.containsKey(cacheKey)) {
            // A stored null marks a method and path already found unprotected; containsKey tells
            // it apart from one never looked up.
            sc = (SecurityConstraint)m_constraintCache.get(cacheKey);
            resourceProtected = (sc != null);
        }
        else {
            // First match wins: constraints in declaration order, then their collections in order.
            // A path needs both a pattern match and an allowed method.
            int icount = m_securityConstraints.size();
            for(int i = 0; i < icount; i++) {
                sc = (SecurityConstraint)m_securityConstraints.get(i);

                int jcount = sc.getWebResourceCollections().size();
                for(int j = 0; j < jcount; j++) {
                    WebResourceCollection wrc = (WebResourceCollection)sc.getWebResourceCollections().get(j);
                    if (isInMap(path, ext, wrc.getUrlPatterns())) {
                        if ( wrc.hasMethod(method)) {
                            // The cache key is the method and path, so a result found for this
                            // request's ext is reused for later requests with the same method
                            // and path.
                            m_constraintCache.put(cacheKey, sc);
                            resourceProtected = true;
                            break;
                        }
                    }
                }
                if (resourceProtected)
                    break;
            }

            if ( !resourceProtected) {
                // Cache the miss so later requests skip the scan.
                m_constraintCache.put(cacheKey, null);
            }
        }

        if (!resourceProtected) {
           // this resource is completely unprotected
           if (agentDebug(2)) {
                dp("AgWarSecurityConstraint.accessAllowed(): " + path + " is not a protected resource. Access is granted.");
           }
           return true;
        }
        else
        {
            // determine the users access privileges to this
            // resource
            if (agentDebug(2)) {
                dp("AgWarSecurityConstraint.accessAllowed(): " + path + " is a protected resource. Checking for authorization.");
            }

            // sc here is the constraint that matched, from the scan or the cache.
            int transportGuarantee = sc.getTransportGuarantee();
            String [] authorizedRoles = sc.getAuthorizedRoles();

            // See if the transport is sufficient
            if (transportGuarantee > 0) {
                // Any shared bit suffices: guarantee 2 with txType 3 gives 2 & 3 = 2 and passes,
                // while txType 1 gives 2 & 1 = 0 and is refused.
                if ((transportGuarantee & txType) == 0) {
                    // nope. The current transport system is not
                    // sufficient on its own to provide access to
                    // the resource. Thus, the current user cannot
                    // possibly have access
                    if (agentDebug(2)) {
                        dp("AgWarSecurityConstraint.accessAllowed(): The current transport system is not sufficient protection for " + path + ". Access is denied.");
                    }
                    // Thrown rather than returning false, so the caller can react to the transport
                    // itself.
                    throw new SSLTransportRequiredException ();
                }
            }

            // protection is sufficient. Now, check the auth roles (if any)
            if (authorizedRoles == null) {
                // protected by transport guarantee only
                if (agentDebug(2)) {
                    dp("AgWarSecurityConstraint.accessAllowed(): The resource, " + path + " is protected by transport guarantee only. Access is granted.");
                }
                return true;
            }

            // the user must be authenticated and in one or
            // more of the authorized roles
            Principal principal = reqevt.getUserPrincipal();
            if (principal == null) {
                // the user is anonymous. Throw an exception
                // forcing a login
                if (agentDebug(2)) {
                    dp("AgWarSecurityConstraint.accessAllowed(): The current user is anonymous. Forcing a login.");
                }
                throw new AgForceLogOnException();
            }

            // A non-null but empty role array matches no one, so access is denied.
            int count = authorizedRoles.length;
            for(int i = 0; i < count; i++) {
                // Membership in any single listed role is enough.
                if (isUserInRole(principal, authorizedRoles[i])) {
                    if (agentDebug(2)) {
                        dp("AgWarSecurityConstraint.accessAllowed():" +
                            " The current user, " + principal.toString() + ", is in the role " +
                            authorizedRoles[i] + ". Access is granted.");
                    }
                    return true;
                }
            }

            // user not authorized access
            if (agentDebug(3)) {
                dp("AgWarSecurityConstraint.accessAllowed():" +
                        " The current user, " + principal.toString() + ", is not authorized to access " + path);
            }
            return false;
        }
    }

    /**
     * Does this user have the passed role?
     *
     * @param principal Principal
     * @param role String
     * @return boolean
     */
    private boolean isUserInRole(Principal principal, String role) {
        // With no role map even the "*" role is refused.
        if ((m_roleMap == null) || (principal == null) || (role == null))
            return false;

        // "*" admits any principal, and the caller has already required a logged-in one.
        if ("*".equals(role))
            return true;

        // get all principal objects for the role
        Principal principals[] = (Principal[]) m_roleMap.get(role);

        return AgPrincipal.checkPrincipal(principal, principals);
    }

    /**
     * Determine if path or ext is contained in map. If map contains extension-mapping, then ext is checked against the list.
     * If map contains path-mapping, then path is verified that it begins with the pattern.
     * If map contains exact-mapping, path is verified that matches the pattern.
     *
     * @param path String
     * @param ext String
     * @param map [String
     * @return boolean
     */
    private boolean isInMap(String path, String ext, String [] map) {
        if (agentDebug(4))
            dp("AgWarSecurityConstraint.isInMap(): Entering with path = " + path + ", ext = " + ext);

        if (path == null || map == null) return false;
        // ext is appended as given, so it must match the text after "*" in a pattern. For example,
        // pattern "*.jsp" matches ext ".jsp".
        String extMatcher = "*" + ext;

        int count = map.length;
        // Patterns are tried in map order, and the first entry of any kind that matches returns
        // true.
        for (int i = 0; i < count; i++) {
            if(agentDebug(4)) {
                dp("AgWarSecurityConstraint.isInMap(): Looking at map entry " + map[i]);
            }
            // check for exact match
            if(AgWarResolver.isExactMapping(map[i])) {
                if (map[i].equals(path)) {
                    if(agentDebug(4)) {
                        dp("AgWarSecurityConstraint.isInMap(): Got exact match for " + path);
                    }
                    return true;
                }
            }
            else if(AgWarResolver.isPathMapping(map[i])) {
                // check for path mapping
                if(path.startsWith(map[i].substring(0, map[i].length() -1))) {
                    if(agentDebug(4)) {
                        dp("AgWarSecurityConstraint.isInMap(): Path map " + map[i] + " matched " + path);
                    }
                    return true;
                }
            }
            else if(extMatcher != null && AgWarResolver.isExtensionMapping(map[i])) {
                // check for extension mapping
                if(map[i].equals(extMatcher)) {
                    if(agentDebug(4)) {
                        dp("AgWarSecurityConstraint.isInMap(): Extension map " + map[i] + " matched " + path);
                    }
                    return true;
                }
            }
            else if(agentDebug(4)) {
                dp("AgWarSecurityConstraint.isInMap(): " + map[i] + " is not a valid URL mapping.");
            }
        }
        return false;
    }

    /**
     * Are we debugging.
     *
     * @param level int
     * @return boolean
     */
    private boolean agentDebug(int level) {
        // Needs m_server set; the constructor sets it even when meta is null.
        return m_server.getAgentDebug() >= level;
    }

    /**
     * DP
     *
     * @param msg String
     */
    private void dp(String msg) {
        // Debug output goes straight to standard output.
        System.out.println(msg);
    }
}
