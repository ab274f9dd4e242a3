package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.security.LDAPGroup;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPGroupsCtx extends AgCtx
{
    String m_sAuth = null;
    String m_sAuthNoPort = null;

    public Object lookup(String name)
        throws NamingException
    {
        // Names are escaped before the normal lookup path resolves them.
        return super.lookup(escapeName(name));
    }

    /**
     * Obtain the LDAP group with the given name at this server.
     *
     * @param   name    the name of the group
     *
     * @returns   the group
     *
     * @throws    NamingException       could not make a group
     */
    protected Object lookup_Ex(String name)
        throws NamingException
    {
        AgNameClassTuple nct = lookup_nct(name,true);
        // m_sAuthNoPort is set only in enumerateChildren; until that has run on this instance, it
        // is null here.
        return new LDAPGroup(new AgoPrincipalName(nct.getName(), m_sAuthNoPort, "LDAP"));
    }

    /**
     * Obtain a list of groups found at this server.
     * Performs an exhaustive search upon SizeLimitExceededException.
     *
     * @return arr    Enumeration of Strings, representing fully-qualified names of groups
     */
    protected Enumeration enumerateChildren() {
        DirContext ctx      = null;
        String startDN      = null;
        String sFilter      = null;
        boolean bEmptyAttrs = false ;
        m_sAuth =(String)m_Env.get("LDAP Authority");
        // The authority is re-read on every call, and the port is stripped to build the property
        // keys below.
        if (m_sAuth != null) {
          int iDelim = m_sAuth.indexOf(':');

          if (iDelim != -1)
             m_sAuthNoPort = m_sAuth.substring(0, iDelim);
          else
             m_sAuthNoPort = m_sAuth;
        }

        AgiHttpd server  = (AgiHttpd)m_Env.get("SilverStream Server"); // don't save it off
        Vector vGroups = new Vector();

        try {
            // open the LDAP connection for the given authority
            ctx = LDAPCtx.getContext(server, m_sAuth);
            SearchControls sControl = new SearchControls();
            sControl.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // -- return no attributes so the search is faster
            sControl.setReturningAttributes(new String[0]);
            String sEntry = "com.syrorio.srv.LDAPGroupDN." + m_sAuthNoPort;

            startDN = (String)server.getProperties().getString(server, sEntry, null);
            sEntry = "com.syrorio.srv.LDAPGroupFilter." + m_sAuthNoPort;

            sFilter = (String)server.getProperties().getString(server, sEntry, null);
            // If the base DN or the filter is not configured, no search runs and the result is
            // empty.
            if (startDN != null && sFilter != null) 
            {
                NamingEnumeration sGroups;

                try
                {
                    // user attrs set to empty;
                    sGroups = ctx.search(startDN, sFilter, sControl);
                    // This is set only when the attribute-less search was accepted, so the
                    // exhaustive search makes the same choice.
                    bEmptyAttrs = true ;
                }
                catch (NamingException e)
                {
                    // couldn't be done faster; so don't specify
                    // the attr to use in future searches
                    sControl.setReturningAttributes(null) ;

                    // Any NamingException from the first search, not only an attribute problem,
                    // triggers this retry. A failure here goes to the outer handlers.
                    sGroups = ctx.search(startDN, sFilter, sControl);
                }

                /* get search result */
                String baseName = unescapeName(startDN);
                while (sGroups.hasMore())
                {
                    SearchResult item = (SearchResult)sGroups.next();
                    vGroups.addElement(unescapeName(item.getName()) + "," + baseName);
                }
            }
        }
        catch (SizeLimitExceededException le) {
            // -- close the context before the exhaustive search
            closeContext(ctx);
            // ctx is nulled so that the finally block does not close it a second time. vGroups
            // still holds the names read before the limit was hit.
            ctx = null;

            // -- got size exceeded exception, use sizeless lookup.
            Vector vGroupsEx = LDAPCtx.enumerateChildrenEx(
                server, 
                m_sAuth, 
                startDN, 
                sFilter,
                bEmptyAttrs, 
                vGroups);
                                 
            // -- keep the larger result
            if ( vGroupsEx.size() > vGroups.size()) vGroups = vGroupsEx;
        }
        catch (NamingException e)
        {
            server.errlog(e.toString());
            e.printStackTrace();
        }
        finally
        {
            // close the context
            closeContext(ctx);
        }

       return vGroups.elements();
    }
}
