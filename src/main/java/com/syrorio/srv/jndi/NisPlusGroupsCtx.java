/*
 * Lists the groups of a NIS+ server as children of this context and turns a looked-up name into a
 * NisPlusGroup. enumerateChildren takes the server from the "NisPlus Authority" environment entry,
 * the key NisPlusCtx sets when a server is looked up. It lists groups_dir through
 * NisPlusCtx.getContext and keeps the server in m_sAuth. lookup_Ex uses that field, which stays
 * null until an enumeration has run.
 */
package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.srv.security.NisPlusGroup;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class NisPlusGroupsCtx
extends AgCtx
{
    /**
     * Server name, used as the domain part of each principal name that lookup_Ex builds.
     */
    String  m_sAuth = null;


    // OVERRIDDEN METHODS.
    public Object
    lookup(String a_sName)
    throws NamingException
    {
        return super.lookup(AgCtx.escapeName(a_sName));
    }   // lookup()

    protected Object
    lookup_Ex(String a_sName)
    throws NamingException
    {
        AgNameClassTuple    nct;

        nct = lookup_nct(a_sName, true);
        return new NisPlusGroup(new AgoPrincipalName(nct.getName(),
          m_sAuth, "NISPLUS"));
    }   // lookup_Ex()

    protected Enumeration
    enumerateChildren()
    {
        DirContext          ctx;
        NameClassPair       item;
        NamingEnumeration   sGroups;
        String              sName;
        Vector              vGroups;

        ctx = null;
        m_sAuth = (String)m_Env.get("NisPlus Authority");
        vGroups = new Vector();
        try
        {
            ctx = NisPlusCtx.getContext(m_sAuth, NisPlusCtx.GROUP_CONTEXT);
            sGroups = ctx.list("");

            while (sGroups.hasMoreElements())
            {
                item = (NameClassPair)sGroups.next();
                sName = item.getName();
                // Strip a trailing NUL character.
                if (((int)sName.charAt(sName.length()-1)) == 0)
                {
                    // For example, "staff" followed by a NUL character becomes "staff".
                    sName = sName.substring(0, sName.length()-1);
                }
                vGroups.addElement(sName);
            }
        }
        catch (NamingException NE)
        {
        }
        finally
        {
            // The context is closed whether listing succeeded or failed.
            closeContext(ctx);
        }
        // A NamingException from opening or listing is dropped, so the result holds the names
        // gathered before it, possibly none.
        return vGroups.elements();
    }   // enumerateChildren()
}   // class NisPlusGroupsCtx
