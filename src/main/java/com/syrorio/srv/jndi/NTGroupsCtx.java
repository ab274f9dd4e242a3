/*
 * Lists the groups of a Windows domain as children of this naming context and turns a looked-up
 * name into an NTGroup. enumerateChildren reads the domain from the "NT Authority" environment
 * entry, fetches group names with descriptions from NTSystem, and fills m_sDomain and the m_hDesc
 * cache. lookup_Ex reads both of these, so it gives a null domain and a null description unless an
 * enumeration has run first.
 */
package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.srv.security.NTGroup;
import com.syrorio.srv.security.NTSystem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;

/**
*  Class for the "NT Authority\Groups" context.</p>
*/

public class NTGroupsCtx
extends AgCtx
{
    // Cache for group descriptions.
    String      m_sDomain;
    /**
     * Maps group name to description. Each enumeration adds or overwrites entries and nothing
     * clears them, so names from earlier enumerations stay.
     */
    Hashtable   m_hDesc     = new Hashtable();


    // OVERRIDDEN METHODS
    public Object
    lookup(String a_sName)  throws NamingException
    {
        return super.lookup(AgCtx.escapeName(a_sName));
    }   // lookup()

    protected Object
    lookup_Ex(String a_sName)   throws NamingException
    {
        AgNameClassTuple    nct;
        NTGroup             oGroup;
        String              sGroupName, sDesc;

        nct         = lookup_nct(a_sName, true);
        sGroupName  = nct.getName();
        sDesc       = (String)m_hDesc.get(sGroupName);
        oGroup      = new NTGroup(new AgoPrincipalName(sGroupName, m_sDomain),
            sDesc);
        return oGroup;
    }   // lookup_Ex()

    protected Enumeration
    enumerateChildren()
    {
        String[]        sGroups;
        NTSystem        ntSys;
        Vector          vGroups;

        ntSys       = new NTSystem();
        m_sDomain   = (String)m_Env.get("NT Authority");
        // The array alternates name and description and so must have an even length. For example,
        // {"Admins", "Full control", "Guests", "Read only"} gives the children Admins and Guests,
        // with Admins cached as "Full control".
        sGroups     = ntSys.getNTGroups(m_sDomain);
        vGroups     = new Vector();
        if (sGroups != null)
        {
            // Entries come in pairs: group name, description.
            for (int ii=0; ii<sGroups.length; ii+=2)
            {
                vGroups.addElement(sGroups[ii]);
                m_hDesc.put(sGroups[ii], sGroups[ii+1]);
            }
        }
        return vGroups.elements();
    }   // enumerateChildren()
}   // class NTGroupsCtx
