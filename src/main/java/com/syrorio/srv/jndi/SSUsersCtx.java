/*
 * Exposes the server's own users, read through UserHelper from its database, as a naming context
 * that can be listed, looked up, bound and unbound. The public lookup, bind and unbind methods
 * escape the name before the base class handles it. lookup_Ex wraps a resolved name in an SSUser.
 * bind_Ex and unbind_Ex add or delete the user and then update the "SubContext" default attribute
 * to match. enumerateChildren collects user names over a webmaster connection that it hands back
 * on every path.
 */
package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgBasicAttribute;
import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.security.SSUser;
import com.syrorio.srv.security.UserHelper;
import com.syrorio.srv.sql.AgConnection;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameClassPair;
import javax.naming.NamingException;

public class SSUsersCtx
extends AgCtx
{
    /*
     NYI:

     rebind(String a_sName, Object a_oDataObj)
     rename(String a_sNameOld, String a_sNameNew)
*/

    public Object
    lookup(String a_sName)
    throws NamingException
    {
        return super.lookup(AgCtx.escapeName(a_sName));
    }   // lookup()

    protected Object
    lookup_Ex(String a_sName) throws NamingException
    {
        AgNameClassTuple    nct;
        AgoPrincipalName    ppnName;

        // The user is built from the name lookup_nct returns, not from a_sName as passed in.
        nct = lookup_nct(a_sName, true);
        ppnName = new AgoPrincipalName(nct.getName());
        return new SSUser(ppnName);
    }   // lookup_Ex()

    public void
    bind(String a_sName, Object a_oDataObj)
    throws NamingException
    {
        super.bind(AgCtx.escapeName(a_sName), a_oDataObj);
    }   // bind()

    protected void
    bind_Ex(String a_sName, Object a_oDataObj)
    throws NamingException
    {
        AgBasicAttribute    attr;
        NameClassPair       nct;
        SSUser              oSSUser;

        try
        {
            // An object that is not an SSUser throws a ClassCastException that the catch below
            // does not handle, and nothing is stored.
            oSSUser = (SSUser)a_oDataObj;
            // The user is stored before the attribute changes. An AgoNameSpaceException here skips
            // the SubContext update, so the attribute does not list a user whose add failed.
            oSSUser.add();

            attr = (AgBasicAttribute)
                   m_defAttrs.get("SubContext");
            if (attr != null)
            {
    // The tuple takes the user's unqualified name from the object, not a_sName.
    nct =
       new AgNameClassTuple(oSSUser.getUnqualifiedNameString(),
                            "com.syrorio.srv.security.SSUser");
                attr.add(nct);
            }
        }
        catch (AgoNameSpaceException nse)
        {
            // Namespace failures are handed to the base class handler instead of escaping as
            // AgoNameSpaceException.
            handleAgoNameSpaceException(nse);
        }
    }   // bind_Ex()

    public void
    unbind(String a_sName)
    throws NamingException
    {
        super.unbind(AgCtx.escapeName(a_sName));
    }   // unbind()

    protected void
    unbind_Ex(String a_sName)
    throws NamingException
    {
        AgBasicAttribute    attr;
        boolean             bDeleted    = false;
        SSUser              oSSUser;

        // The name must resolve through lookup_Ex before delete is attempted.
        oSSUser = (SSUser)lookup_Ex(a_sName);
        try
        {
            oSSUser.delete();
            attr = (AgBasicAttribute)
                   m_defAttrs.get("SubContext");
            if (attr != null)
            {
                // Carries the same class name string as the tuple bind_Ex adds, so removal
                // corresponds to it.
                AgNameClassTuple nct =
                new AgNameClassTuple(a_sName,
                                     "com.syrorio.srv.security.SSUser");
                attr.remove(nct);
            }
        }
        catch (AgoNameSpaceException nse)
        {
            handleAgoNameSpaceException(nse);
        }
    }   // unbind_Ex()

    protected Enumeration
    enumerateChildren()
    {
        AgConnection        dbConn      = null;
        Enumeration         eChildren   = null;
        AgoPrincipalName    ppnTmp;
        Vector              vChildren;

        try
        {
            // The connection is released in the finally block on every path, including a thrown
            // exception.
            dbConn      =
     AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();
            // Yields AgoPrincipalName objects. A null result gives an empty list.
            eChildren   = UserHelper.enumerateUsers(dbConn);

            vChildren = new Vector();
            while (eChildren!=null && eChildren.hasMoreElements())
            {
                ppnTmp  = (AgoPrincipalName)(eChildren.nextElement());
                // Only the plain name is kept. The Vector copy means the returned enumeration does
                // not read the helper's enumeration after the connection has been released.
                vChildren.addElement(ppnTmp.getName());
            }
            eChildren = vChildren.elements();
        }
        catch (Exception e)
        {
            // The failure is passed to the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
        finally
        {
            if (dbConn != null)
            {
AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(dbConn);
            }
        }

        return eChildren;
    }   // enumerateChildren()
}   // class SSUsersCtx
