/*
 * Base HTTP handling for resources that list security principals, where the only accepted change
 * is an update of a principal's permissions. post reads the action and name from the query string
 * and the metadata from the body, then postUpdate calls update and turns naming failures into 400
 * replies; put simply delegates to post. update chooses how to obtain the principal from the
 * concrete subclass type, and checkPermissionsUpdate gates any change to the Permissions value.
 * The user and group info methods return null here.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.AgPrincipal;
import com.syrorio.srv.security.LDAPGroup;
import com.syrorio.srv.security.LDAPUser;
import com.syrorio.srv.security.NisPlusGroup;
import com.syrorio.srv.security.NisPlusUser;

import java.io.InputStream;
import java.io.StringBufferInputStream;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public abstract class SecurityPrincipalResource extends SecurityResource
{

    /**
     * Only the update action is accepted, and the name may be missing only when the action matches
     * modify, ignoring case.
     */
    public Reply post(Request request)
        throws HTTPException, ClientException
    {
        String name = null;
        AgMetaData meta = null;
        String actStr = null;
        InputStream in = null;
        Reply reply = null;

        try
        {
            String queryStr = request.getQueryString();
            if(queryStr == null)
                handleException(request, 400, ResourcesRsrc.getIC(), 47, null, null, -1, null, null, null);
            AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
            d.parse();

            if((actStr = d.getValue(g_action)) == null)
                handleException(request, 400, ResourcesRsrc.getIC(), 48, null, null, -1, null, null, null);

            if(!actStr.equals(g_update))
                handleException(request, 400, ResourcesRsrc.getIC(), 49, actStr, null, -1, null, null,
                                null);

            name = parseString(d.getValue(g_name));

            if(name == null && !actStr.equalsIgnoreCase(g_modify))
                handleException(request, 400, ResourcesRsrc.getIC(), 51, null, null, -1, null, null, null);

            // Continue is sent before reading, so that a client waiting for it sends the body.
            sendContinue(request);

            in = request.getInputStream();

            if(in != null)
                meta = MetaDataParser.fromStreamNE(in);

            if(meta == null)
                handleException(request, 400, ResourcesRsrc.getIC(), 53, null, null, -1, null, null, null);

            reply = postUpdate(name, meta, request);
        }
        catch(URLDecoderException e)
        {
            handleException(request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);
        }
        catch(java.io.IOException e)
        {
            handleException(request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);
        }
        
        finally
        {
        	// The remaining body is drained and read errors are ignored, whichever path was taken.
        	if (in != null)
        	{
        		try
        		{
        			consumeInputStream(in);
        		}
        		catch(java.io.IOException e)
        		{
        		}
        		in = null;
        	}
        }
        
        return reply;
    }

    /**
     * Entry point with no request, so checkPermissionsUpdate skips its property and requester
     * checks.
     */
    public void update(String name, AgMetaData meta)
        throws NamingException, AgoNameSpaceException, HTTPException
    {
        update(name, meta, null);
    }

    public synchronized void update(String name, AgMetaData meta, Request request)
        throws NamingException, AgoNameSpaceException, HTTPException
    {
        int permissions = checkPermissionsUpdate(name, meta, request);
        AgPrincipal prin = null;
        // NT and certificate principals come from the context, while LDAP and NIS+ principals are
        // built from the name, the parent's identifier and a realm tag. Any other subclass leaves
        // prin null and gets the not-found error below.
        if(this instanceof NTUsersResource || this instanceof NTGroupsResource || this instanceof CertUsersResource)
        {
            prin = (AgPrincipal)getContext().lookup(name);
        }
        else
        if(this instanceof LDAPUsersResource)
        {
            AgoPrincipalName qualName = new AgoPrincipalName(name, getParent().getIdentifier(), "LDAP");
            prin = new LDAPUser(qualName);
        }
        else
        if(this instanceof LDAPGroupsResource)
        {
            AgoPrincipalName qualName = new AgoPrincipalName(name, getParent().getIdentifier(), "LDAP");
            prin = new LDAPGroup(qualName);
        }
        else
        if(this instanceof NisPlusUsersResource)
        {
            AgoPrincipalName qualName = new AgoPrincipalName(name, getParent().getIdentifier(), "NISPLUS");
            prin = new NisPlusUser(qualName);
        }
        else
        if(this instanceof NisPlusGroupsResource)
        {
            AgoPrincipalName qualName = new AgoPrincipalName(name, getParent().getIdentifier(), "NISPLUS");
            prin = new NisPlusGroup(qualName);
        }
        if(prin == null || !prin.verify())
            throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(44, name, null));
        // When the body has no Permissions field, nothing is set, but prin.update() still runs.
        if(-1 != permissions)
            prin.setPermissions(permissions);
        prin.update();
    }

    /**
     * Reports a principal that was not found as 400 with message 44, and other naming or namespace
     * failures as 400 with message 45.
     */
    protected Reply postUpdate(String name, AgMetaData meta, Request request)
        throws HTTPException
    {
        try
        {
            update(name, meta, request);
        }
        catch(NameNotFoundException e)
        {
            handleException(request, 400, ResourcesRsrc.getIC(), 44, name, null, -1, null, null, e);
        }
        catch(NamingException e)
        {
            handleException(request, 400, ResourcesRsrc.getIC(), 45, name, null, -1, null, null, e);
        }
        catch(AgoNameSpaceException e)
        {
            handleException(request, 400, ResourcesRsrc.getIC(), 45, name, null, -1, null, null, e);
        }
        return makeOKReply(request);
    }

    protected int checkPermissionsUpdate(String name, AgMetaData meta, Request request)
        throws HTTPException
    {
        int permissions = -1;
        if(-1 != meta.getIndex("Permissions"))
        {
            // Only bit 0x4000 is kept, so 0x4005 gives 16384 and 5 gives 0. A result of -1 means
            // the field is absent.
            permissions = meta.getIntValue("Permissions"	, 0)&0x4000;
            if(request != null)
            {
                // With a request, setting the value needs the server property to be enabled and a
                // requester who holds 16384. Without a request, both checks are skipped.
                if(!getServer().getProperties().getBoolean(getServer(), "com.syrorio.srv.SetLocksmithEnabled", false))
                    handleException(request, 403, ResourcesRsrc.getIC(), 56, null, null, -1, null, null, null);
                if(!request.getClient().getUser().checkPermission(16384))
                    handleException(request, 403, ResourcesRsrc.getIC(), 57, name, null, -1, null, null, null);
            }
        }
        return permissions;
    }

    public Reply put(Request request)
        throws HTTPException, ClientException
    {
        return post(request);
    }

    public AgMetaData getUserInfoMeta(String sName)
    {
        return null;
    }

    public AgMetaData getGroupInfoMeta(String sName)
    {
        return null;
    }

}
