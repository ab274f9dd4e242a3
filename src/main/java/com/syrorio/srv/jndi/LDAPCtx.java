package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.security.SecurityRsrc;
import com.sun.jndi.ldap.ctl.PagedResultsControl;
import com.sun.jndi.ldap.ctl.PagedResultsResponseControl;
import com.sun.jndi.ldap.ctl.SortControl;
import com.sun.jndi.ldap.ctl.VirtualListViewControl;
import com.sun.jndi.ldap.ctl.VirtualListViewResponseControl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.Reference;
import javax.naming.SizeLimitExceededException;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.NamingManager;

/**
 * This is the root of an LDAP directory.  A list of LDAP connections is maintained as
 * children at the current context.
 */
public class LDAPCtx extends AgCtx
{
    /**
     * environment used when establishing an LDAP connection.  A copy of this object is used for
     * a specific connection and augmented as necessary
     */
    private static Hashtable g_env;

    /**
     * g_env starts as an empty table so it is never null; if the default InitialContext cannot be
     * built, connections start from that empty environment.
     */
    static
    {
        g_env = new Hashtable();

        try
        {
            Context ctx = new InitialContext();
            // The default JNDI environment becomes the base that getEnv clones for every
            // connection.
            g_env = ctx.getEnvironment();
        }
        catch (Exception e)
        {
            // g_env will be the default
            System.out.println("!! Error loading initial context environment");
        }
    }

    /**
     * Implement lookup method at LDAP root.
     *
     * @param   name    the name of the child to lookup; represents the desired LDAP server
     *
     * @returns   The object bound to name.
     *
     * @throws    NamingException   the name could not be resolved
     */

    protected Object lookup_Ex(String name)
        throws NamingException
    {
        // name should be the name of the LDAP connection
        AgNameClassTuple nct = lookup_nct(name,true);
        // check if it exists and get the fully-qualified name to use
        String server = nct.getName();
        // create an environment to map the LDAP url
        Hashtable env_Ex = new Hashtable();

        // LDAPUsersCtx and LDAPGroupsCtx read this same key from their environment to find which
        // configured connection they belong to.
        env_Ex.put("LDAP Authority", server);
        return lookup_Ex(server, env_Ex, nct);
    }

    /**
     * Get a list of all of the LDAP connections configured for the server
     *
     * @return list   Enumeration of Strings, representing the LDAP hosts
     */
    protected Enumeration enumerateChildren() {

        Vector vChildren = new Vector();
        // Every call reads the server object from the environment rather than keeping it in a
        // field.
        AgiHttpd server  = (AgiHttpd)m_Env.get("SilverStream Server"); // don't save it off

        // get the host:port list of servers from the quicklist
        String[] sList = (String[])server.getProperties().getStringArray(server, "com.syrorio.srv.LDAPServers", null);

        // If no LDAP servers are configured, the result is an empty enumeration, not null.
        if (sList != null) {

            int idx;

            for (int i = 0; i < sList.length; i++) {

                String name = sList[i];

                //
                // Strip the host:port down to just the host
                //
                idx = name.indexOf(':');
                // Only the host is listed, so "ldap1:389" and "ldap1:636" both appear as "ldap1".
                // A lookup by host alone later resolves to the first configured entry for that
                // host.
                if (idx != -1) {
                    name = name.substring(0, idx);
                }

               vChildren.addElement(name);

            }

        }
    
        // return the enumeration of servers
        return vChildren.elements();
    }

    /**
     * Perform a more exhaustive search under LDAP DN and 
     * construct a list of all possible names. To expedite the 
     * search, it supports the pagedResult control and 
     * Virtual list view Control if the directory supports 
     * them.
     * <P>
     *
     * @param sAuth - the LDAP host and port 
     * @param startDN - the distinguished name to do enumeration lookup  
     * @param sFilter - filter that determines what to return.
     * @param bEmptyAttrs - set to true if returning attrs is 
     an empty string.
     * @param vList - the names that have already been gathered 
     at failure of the normal subcontext
     enumeration
     * @return the Vector that containing the complete list of 
     names that include the names in vList.
     */
    protected static Vector enumerateChildrenEx(
        AgiHttpd server, 
        String sAuth, 
        String startDN,
        String sFilter, 
        boolean bEmptyAttrs, 
        Vector vList) {
        
        // Only names found here are returned. vList is read just to pick the sort attribute, so
        // callers compare sizes and keep the larger list.
        Vector vListEx = new Vector();
        DirContext ctx = null;
        boolean bPRC  = false;  // -- true if supports PRC 
        boolean bVLVC = false;  // -- true if supports VLVC control
        boolean bSC   = false;  // -- true if supports Sort Control
        // The paged search asks for 1000 entries per page. Each VLV request asks for the target
        // entry plus pageSize-1 after it, which is also 1000 entries.
        int pageSize  = 1000;   // -- number of entries requested per page
        boolean bForcePRC  = false ;  // -- set true to force the Paged result control
        // With bForceVLVC true, the VLV pass runs whenever the paged pass produced nothing,
        // whether or not the server advertises VLV and sort support.
        boolean bForceVLVC = true ;  // -- set true to force the VLV control
        
        try {
            // -- get LDAP context
            ctx = getContext(server,sAuth);

            // -- determine if the directory supports the pagedResult control,
            //    the Virtual list view Control and the Sort control
            LdapContext ldapCtx = new InitialLdapContext();
            // Reading supportedControl from the empty DN on the server's URL queries the server's
            // root entry. This uses a separate default context, which is closed once the flags are
            // set or the read fails.
            try {
            Attributes attrs = ldapCtx.
                getAttributes("ldap://" + sAuth, 
                              new String[] {"supportedControl"});
           
            NamingEnumeration attrEnum = attrs.getAll();
           
            // -- scan for list of supported controls
            while (attrEnum.hasMore())
            {
                Attribute attr = (Attribute)attrEnum.next();
                // These checks set the flags that the code marks as paged results, VLV and sort
                // support.
                if (attr.contains("1.2.840.113556.1.4.319"))
                    bPRC = true; // -- PRC supported
                if (attr.contains("2.16.840.1.113730.3.4.9"))
                    bVLVC = true; // -- VLVC supported
                if (attr.contains("1.2.840.113556.1.4.473"))
                    bSC = true; // -- Sort control supported
            }
            } finally {
            ldapCtx.close(); // -- close the temp context
            }
            // From here on, ctx is used as an LdapContext, which getContext returns on both paths.
            ldapCtx = (LdapContext)ctx;
            
            
            if (bPRC == true || bForcePRC == true ) {
                // -- lookup the elements based on paging result control
                byte[] cookie = new byte[0];
                try {
                   SearchControls sControl = new SearchControls();
                   sControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                   // bEmptyAttrs repeats the caller's choice: if the caller's attribute-less
                   // search worked, no attributes are requested here either; otherwise all
                   // attributes are.
                   sControl.setReturningAttributes(( bEmptyAttrs ? new String[0] : null ));

                   // --set paged result control
                   ldapCtx.setRequestControls(new Control[] {
                            new PagedResultsControl(pageSize) });

                   // Each pass sends the cookie from the previous page. The loop ends only when
                   // the response cookie is null.
                   do {
                       NamingEnumeration sElems =  
                         ldapCtx.search(startDN, sFilter, sControl);
                       
                       /* get search result */
                       String baseName = unescapeName(startDN);
                       // A PartialResultException is swallowed, so names read before it are kept
                       // and paging still moves on to the next page.
                       try {
                           /* get the SearchResult of all search results. */
                           while (sElems.hasMore())
                           {
                               SearchResult item = (SearchResult)sElems.next();
                                
                               // -- put into the Vector for return
                               vListEx.addElement(
                                   unescapeName(item.getName()) + "," + baseName);
                           }
                       } catch ( PartialResultException par ) {
                       }
                       /* retrieve paged result response control */
                       Control[] controls = ldapCtx.getResponseControls();

                       // If no paged-results response control comes back, cookie keeps its
                       // previous value.
                       if (controls != null) {
                           for (int i = 0; i < controls.length; i++) {
                                if (controls[i] instanceof PagedResultsResponseControl) {
                                    PagedResultsResponseControl prrc =
                                        (PagedResultsResponseControl)controls[i];
                                    cookie = prrc.getCookie();
                                }
                            }
                        }
                        
                       /* re-create paged result request control */
                       if (cookie != null)
                       {
                           ldapCtx.setRequestControls(new Control[] {
                               new PagedResultsControl(pageSize, cookie, true) });
                       }
                       
                   } while (cookie != null);      
                   
                 } catch (IOException ie) {
                     // -- close the context by sending 0 size
                     if (cookie != null && cookie.length > 0)
                     {
                         // A page size of zero sent with the last cookie tells the server to drop
                         // the paged result set it is holding. Failures from this step are ignored
                         // so the original error is the one that gets logged.
                         try {
                             ldapCtx.setRequestControls(new Control[] {
                                 new PagedResultsControl(0, cookie, true) });
                         } catch (Exception ex) { };
                     }
                     server.errlog(ie.toString());
                     ie.printStackTrace(); 
                } catch (NamingException e) {   
                   
                    // -- close the context by sending 0 size
                    if (cookie != null && cookie.length > 0)
                    {
                        try {
                            ldapCtx.setRequestControls(new Control[] {
                                new PagedResultsControl(0, cookie, true) });
                        } catch (Exception ex) { };
                    }
                   
                   server.errlog(e.toString());
                   e.printStackTrace();
               }   
            }
            // The VLV pass runs only when the paged pass returned nothing. A paged pass that got
            // any names, even a partial set, skips VLV.
            if (vListEx.isEmpty() == true && ( (bVLVC == true && bSC == true) || (bForceVLVC == true) ))
             {
                // -- lookup the elements based on the sort and virtual list view controls
                int iCnt = 0;
                int iEst =  0;
                try {
                   String sortString = "uid"; // -- sort control attr attribute
                   // -- determine the sort attr 
                   if ( vList.isEmpty() == false ) {
                       // The sort attribute is the part before '=' in the first name already
                       // gathered, so "cn=Admins,o=x" sorts on "cn". If there is no name or no
                       // '=', it stays "uid".
                       String elName = (String)vList.firstElement();
                       int idelim = elName.indexOf("="); 
                       if ( idelim != -1 ) {
                           sortString = elName.substring( 0 , idelim );
                       } 
                   }
                   
                   SearchControls sControl = new SearchControls();
                   sControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                   sControl.setReturningAttributes(( bEmptyAttrs ? new String[0] : null ));
                   do {
                       // VLV offsets are 1-based, so the first request starts at entry 1.
                       if ( iCnt == 0 ) iCnt++; // zero is not valid for offset 
                       // Request controls are rebuilt before every search because the target
                       // offset iCnt changes on each page.
                       ldapCtx.setRequestControls(new Control[] { 
                           new SortControl(new String[]{sortString}, true),
                           new VirtualListViewControl(iCnt, iEst, 0, pageSize-1, true) });
                       
                       NamingEnumeration sElems =  
                           ldapCtx.search(startDN, sFilter, sControl);
                       
                       String baseName = unescapeName(startDN);
                       try {
                          while (sElems.hasMore()) 
                          {
                              SearchResult item = (SearchResult)sElems.next();
                            
                              // -- put into the Vector for return
                              vListEx.addElement(
                                  unescapeName(item.getName()) + "," + baseName);
                              // iCnt advances once for each entry received, so it always names the
                              // offset of the next entry to ask for.
                              iCnt++;
                          }
                       } catch (SizeLimitExceededException she) {
                           // -- cnt is incremented to include the last
                           // object name.
                       }
                       /* retrieve virtual list view response control */
                       Control[] controls = ldapCtx.getResponseControls();
                       if (controls != null) {
                           for (int i = 0; i < controls.length; i++) {
                                if (controls[i] instanceof VirtualListViewResponseControl) {
                                    VirtualListViewResponseControl vCtr =
                                        (VirtualListViewResponseControl)controls[i];
                                    // The server's reported list size becomes the loop bound. If
                                    // no response control arrives, iEst stays 0 and the loop ends
                                    // after the first page.
                                    iEst = vCtr.getListSize();
                                }   
                            }
                        }
                   } while( iCnt <= iEst);    
                 } catch (IOException ie) {
                    server.errlog(ie.toString());
                    ie.printStackTrace(); 
                } catch (NamingException e) {   
                   server.errlog(e.toString());
                   e.printStackTrace();
                }
            }
        } catch (NamingException e) {
            // Errors inside each pass are logged there. This handler catches failures in
            // getContext or in reading the supported controls, and what was gathered so far is
            // still returned.
            server.errlog(e.toString());
            e.printStackTrace();
        } finally {
            // close the context
            closeContext(ctx);
        }
        return vListEx;
    }
    
    /**
     * Obtain the LDAP context for the specified authority.  The context is in a readable
     * state on its return.
     *
     * @param   server      the server
     * @param   authority   the name (host:port or host) of the LDAP connection to access
     *
     * @returns   the connection to the directory server
     *
     * @throws    NameNotFoundException no LDAP connection by the given name is configured
     * @throws    NamingException   the context could not be returned
     */
    public static DirContext getContext(AgiHttpd server, String authority)
                    throws NamingException
    {
        // Passing a null user and password makes getEnv use the credentials configured for the
        // connection, if any.
        return getContext(server, authority, null, null);
    }
    
    /*******************************************************************************************
     * Obtain the LDAP context for the specified authority and user-DN.  The context is in a readable
     * state on its return.
     *
     * @param   server      the server
     * @param   authority   the name (host:port or host) of the LDAP connection to access
     * @param   userDN      the fully-qualified dn for a user
     * @param   password    the password for the user
     *
     * @returns   the connection to the directory server
     *
     * @throws    NameNotFoundException no LDAP connection by the given name is configured
     * @throws    NamingException   the context could not be returned
     */
    public static DirContext getContext(AgiHttpd server, String authority, String userDN, String password)
                    throws NamingException
    {
        DirContext ctx      = null;
        String sAuth        = null;
        String []sList      = null;
        sList = (String[])server.getProperties().getStringArray(server, "com.syrorio.srv.LDAPServers", null);

        // If no LDAP servers are configured at all, the result is the same NameNotFoundException
        // as for an unknown authority.
        if (sList == null)
        {
            throw new NameNotFoundException(SecurityRsrc.getIC().buildMessage(
                                                4, authority, null));
        }

        // authority must not be null. A host-only name matches the first configured entry with
        // that host, ignoring case. A host:port name must match an entry exactly, ignoring case.
        int iDelim = authority.indexOf(':');

        if (iDelim == -1)
        {
            // authority is without the port; tries to find a match
            for (int i = 0; i < sList.length && sAuth == null; i++)
            {
                iDelim = sList[i].indexOf(':');
                if (iDelim == -1)
                {
                    // no port on the component
                    if (authority.equalsIgnoreCase(sList[i]))
                        sAuth = sList[i];
                }
                else if (authority.equalsIgnoreCase(sList[i].substring(0, iDelim)))
                    sAuth = sList[i];
            }
        }
        else
        {
            // authority is with the port; look for complete match
            for (int i = 0; i < sList.length && sAuth == null; i++)
            {
                if (authority.equalsIgnoreCase(sList[i]))
                    sAuth = sList[i];
            }
        }

        // if sAuth is still null, means an LDAP server by the given name doesn't exist;
        // throw a NameNotFoundException and return;
        if (sAuth == null)
        {
            throw new NameNotFoundException(SecurityRsrc.getIC().buildMessage(
                                                4, authority, null));
        }

        // now look for an LDAP definition if it exists
        Hashtable env = getEnv(server, sAuth, userDN, password);

        try
        {
            // When a builder is installed, NamingManager sends every InitialContext through it, so
            // the factory name would not choose the provider. Instead, the ldap URL is resolved
            // through a continuation context from a Reference.
            if (NamingManager.hasInitialContextFactoryBuilder())
            {
                // make it a continuation context and let the naming manager resolve it
                Context eJ;
                CannotProceedException eCPE     = new CannotProceedException();
                String                 resObj   = "ldap://" + sAuth;

                eCPE.setResolvedObj(new Reference("javax.naming.Context", new StringRefAddr("URL", resObj)));
                eCPE.setEnvironment(env);

                eJ = NamingManager.getContinuationContext(eCPE);
                ctx = (DirContext) eJ;
            }
            else
            {
                // add in the initial context factory and provider URL for the Sun LDAP
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                // sAuth is the configured spelling of the entry, not the caller's, so the URL
                // always carries the port if one is configured.
                env.put(Context.PROVIDER_URL, "ldap://" + sAuth);

                ctx = new InitialLdapContext(env, null);
            }

            return ctx;
        }
        catch (NamingException e)
        {
            // The failure is logged here and then rethrown unchanged to the caller.
            server.errlog(e.toString());
            closeContext(ctx);
            ctx = null;
            throw e;
        }
    }

    private static Hashtable getEnv(AgiHttpd server, String sAuth, String userDN, String password)
    {
        // The environment is cloned so that per-connection credentials and flags never go into the
        // shared g_env.
        Hashtable env = (Hashtable)g_env.clone();
        String sAuthNoPort = null;
        String ldapName = null;     // the existing ldap name for the server
        String ldapPassword = null; // the password for the ldap *connection* (if used)
        String[] up = null;         // user and password array

        int iDelim = sAuth.indexOf(':');
        int ldapFlags = 0;

        if ( iDelim == -1 ) {
           sAuthNoPort = sAuth;
        } else {
           sAuthNoPort = sAuth.substring(0, iDelim);
        }

        // Explicit credentials are used only when both values are non-null; if either is null, the
        // connection's configured user is used instead.
        if ( userDN != null && password != null )
        {
            // if a user and password are provided, these are used when accessing the LDAP
            ldapName = userDN;
            ldapPassword = password;
        }
        else
        {
            ldapName = (String)server.getProperties().getString(server, "com.syrorio.srv.LDAPConnectionUser." + sAuthNoPort, null);

            // An empty value or "<anon>" means an anonymous bind: no authentication entries are
            // added to the environment.
            if ( ldapName == null || ldapName.length() <= 0 || ldapName.equalsIgnoreCase("<anon>") )
            {
                ldapName = null;
                // because the user is null, the password if there will be ignored.
            }
            else
            {
                ldapPassword = (String)server.getProperties().getString(server, "com.syrorio.srv.LDAPConnectionPassword." + sAuthNoPort, null);

                // allow for null passwords
                if ( ldapPassword == null )
                {
                    // A configured user with no stored password binds with an empty password.
                    ldapPassword = "";
                }
                else
                {
                    // password in quicklist needs to be decoded
                    up = InfoHelper.decodeUP(ldapPassword);
                    // The stored value decodes to a user/password pair; only the password part,
                    // up[1], is used.
                    ldapPassword = up[1];
                }
            }
        }

        if ( ldapName != null )
        {
            /*
             * Preprocess ldapname: a single back slash '\' is kept as is, while a run of
             * n back slashes (n > 1) is reduced to (n + 1) / 2 back slashes.
             */
            StringBuffer buf = new StringBuffer();
            // Backslashes come back as separate tokens, so each run of them is counted before the
            // text that follows it.
            StringTokenizer st = new StringTokenizer(ldapName,"\\",true);   // return back slashes
            int iCnt = 0;

            while (st.hasMoreTokens())
            {
                String sTok = st.nextToken();

                if (sTok.equals("\\"))
                {
                    iCnt++;
                    continue;
                }

                // Examples: a run of 1 stays 1, 2 becomes 1, 3 becomes 2, and 4 becomes 2.
                // Backslashes are output only in front of a following non-backslash token, so a
                // run at the very end of the name is not appended.
                if (iCnt > 1)
                {
                    // only need to change when more than 1
                    iCnt = (iCnt + 1) / 2;
                }

                // output the total number of back slashes necessary
                // if there were none, none will be output
                for (int i = 0; i < iCnt; i++)
                {
                    buf.append("\\");
                }
                buf.append(sTok);

                iCnt = 0;
            }

            env.put(Context.SECURITY_AUTHENTICATION, "simple");

            env.put(Context.SECURITY_PRINCIPAL, buf.toString());
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        }

        // if a flags for the server are set, apply them here
        if ( ( ldapFlags = server.getProperties().getInteger(server, "com.syrorio.srv.LDAPFlags." + sAuthNoPort, 0) ) != 0 )
        {
            // Each bit is checked on its own, so flags can be combined: 5 selects version 2 over
            // SSL.
            if ( ( ldapFlags & 4 ) != 0 )
            {
                // flag 4 selects LDAP version 2
                env.put("java.naming.ldap.version", "2");
            }

            if ( ( ldapFlags & 1 ) != 0 )
            {
                env.put(Context.SECURITY_PROTOCOL, "ssl");

                // Bit 2 matters only when bit 1 has turned on SSL; it picks the socket factory
                // that presents a client certificate.
                if ( ( ldapFlags & 2 ) != 0 ) {
                   // -- LDAP over SSL with client certificate
                   env.put("java.naming.ldap.factory.socket", "com.syrorio.srv.jndi.AgSSLSocketFactoryWithCert");
                }
                else {
                  env.put("java.naming.ldap.factory.socket", "com.syrorio.srv.jndi.AgSSLSocketFactory");
                }
            }
        }

        return env;
    }
}
