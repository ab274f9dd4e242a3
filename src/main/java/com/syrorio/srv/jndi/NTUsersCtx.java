/*
 * Lists the users of a Windows domain as children of this naming context and turns a looked-up
 * name into an NTUser that carries a description and a full name. enumerateChildren reads the
 * domain from the "NT Authority" environment entry, fetches users from NTSystem and caches each
 * user's details in m_hUserInfo. lookup_Ex reads m_sDomain and that cache, so a name must have
 * been cached by an enumeration before it is looked up.
 */
package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.srv.security.NTSystem;
import com.syrorio.srv.security.NTUser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;

/**
*  Class for the "NT Authority\Users" context.</p>
*/

public class NTUsersCtx
extends AgCtx
{
    // Cache for user descriptions.
    String      m_sDomain;
    /**
     * Maps user name to a UserInfo. Each enumeration adds or replaces entries and none are ever
     * removed.
     */
    Hashtable   m_hUserInfo     = new Hashtable();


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
        NTUser              oUser;
        String              sName;
        UserInfo            oUserInfo;

        nct         = lookup_nct(a_sName, true);
        sName       = nct.getName();
        // The UserInfo is the one cached by the last enumeration that listed this name, and the
        // domain is the one that enumeration read.
        oUserInfo   = (UserInfo)m_hUserInfo.get(sName);
        oUser       = new NTUser(new AgoPrincipalName(sName, m_sDomain),
                        oUserInfo.m_Desc, oUserInfo.m_FullName);
        return oUser;
    }   // lookup_Ex()

    protected Enumeration
    enumerateChildren()
    {
        NTSystem        ntSys;
        String[]        sUsers;
        Vector          vUsers;

        ntSys       = new NTSystem();
        m_sDomain   = (String)m_Env.get("NT Authority");
        // The array holds three entries per user, so its length must be a multiple of three. For
        // example, {"backup", "Runs backups", "Backup Service"} gives one child, backup, cached
        // with description "Runs backups" and full name "Backup Service".
        sUsers      = ntSys.getNTUsers(m_sDomain);
        vUsers      = new Vector();
        if (sUsers != null)
        {
            // Entries come in triples: user name, description, full name.
            for (int ii=0; ii<sUsers.length; ii+=3)
            {
                vUsers.addElement(sUsers[ii]);
                m_hUserInfo.put(sUsers[ii], new UserInfo(sUsers[ii+1],
                    sUsers[ii+2]));
            }
        }
        return vUsers.elements();
    }   // enumerateChildren()


    // UTILITY CLASS
    class UserInfo
    {
        String  m_Desc;
        String  m_FullName;

        UserInfo(String a_Desc, String a_FullName)
        {
            m_Desc      = a_Desc;
            m_FullName  = a_FullName;
        }   // ()
    }   // class UserInfo
}   // class NTUsersCtx
