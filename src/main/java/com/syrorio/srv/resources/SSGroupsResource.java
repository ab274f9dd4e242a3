/*
 * Serves the groups directory context over HTTP. GET returns a sorted listing of group names,
 * optionally with each group's description and permissions. POST creates, updates or deletes
 * groups, or hands membership changes to a per-group child resource. lookup creates these children
 * on demand and caches them in children, and a GET or membership POST that names a group is
 * forwarded to its child. The listing is cached in metaListing, and getMeta rebuilds it as needed.
 * addNewGroup and delGroup perform the same create and delete for non-HTTP callers: failures come
 * back as AgoException, and each success calls notifyInvalidation.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.SSGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Handles the SilverStream groups context
 */
public class SSGroupsResource extends SecurityPrincipalResource
{

  /**
   * Collects the names bound directly under this resource's context, in listing order. Any failure
   * is logged and gives null, which getMeta turns into a ConfigurationException.
   */
  public synchronized Enumeration enumerateResourceIdentifiers ()
  {
    Vector resources = new Vector();

    try
    {
      for (NamingEnumeration sGroups = getContext().list(""); sGroups.hasMoreElements();)
      {
        AgNameClassTuple item = (AgNameClassTuple)sGroups.next();
        resources.addElement(item.getName());
      }
    }
    catch (Exception e)
    {
      logException(e, ResourcesRsrc.getIC(), 42, null, null);
      return null;
    }

    return resources.elements();
  }

  /**
   * Returns the cached child for a group name, or creates and registers one after the context
   * lookup confirms the group exists. Unknown groups and other failures are logged and give null,
   * which get and post answer with 404. The child is cached under the name string exactly as
   * passed.
   */
  public synchronized HTTPResource lookup (String name)
  {
    SSGroupUsersResource            resGroupUsers  = null;

    if ((resGroupUsers = (SSGroupUsersResource)children.get(name)) == null)
    {
      try
      {
        // the lookup fails for unknown groups
        SSGroup group = (SSGroup)getContext().lookup(name);

        resGroupUsers = new SSGroupUsersResource();

        registerResource(name, resGroupUsers, null);
      }
      catch (Exception e)
      {
        logException(e, ResourcesRsrc.getIC(), 17, name, null);
      }
    }

    return resGroupUsers;
  }


  /**
   * The listing is rebuilt when checkStaleTimeStamp reports it stale, or when this call passes a
   * locale or bFullData other than those the cached metaListing was built with.
   */
  public synchronized AgMetaData getMeta (Locale locale, boolean bFullData) throws NamingException
  {
    if (checkStaleTimeStamp() == true || otherFullData(bFullData) || otherLocale(locale))
    {
      // now create the meta data objects.
      AgMetaData dirMeta = new AgMetaData();
      Enumeration enumeration = enumerateResourceIdentifiers();

      // A null enumeration means listing the context failed. get maps the resulting
      // ConfigurationException to a 500 reply.
      if (enumeration == null)
        throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String) null, null));

      StringSort sorter = new StringSort(locale);

      // Names are wrapped in UserNameEnumeration and sorted with the collation of the requested
      // locale, so a rebuild under another locale can reorder the same groups.
      enumeration = sorter.sort(new UserNameEnumeration(enumeration), false);

      while (enumeration.hasMoreElements())
      {
        String name = (String)enumeration.nextElement();
        AgMetaData entryMeta = new AgMetaData();

        entryMeta.setProperty("Name", name);
        entryMeta.setProperty("FullyQualifiedName", name);
        // Full data costs one extra context lookup per group. A group that cannot be looked up
        // raises NamingException out of getMeta, which get answers with 404.
        if (bFullData)
        {
          SSGroup              group     = (SSGroup)getContext().lookup(name);

          entryMeta.setProperty("Description", group.getDescription());
          entryMeta.setProperty("Permissions", new Integer(group.getPermissions()).toString());
        }
        entryMeta.setProperty("SecurityObjectType", "SilverGroup");
        dirMeta.appendTail(entryMeta);
      }
      metaListing = dirMeta;
      // Recording the locale and bFullData with the timestamps is what lets a later call tell
      // whether the cached listing fits its arguments.
      setTimeStamps(locale, bFullData);
    }
    
    return metaListing;
  }

  public Reply get (Request request) throws HTTPException
  {
    Reply            reply  = null;
    InputStream      in     = null;
    String           sName  = null;
    String           sAction  = null;
    // meta starts as the cached listing and is replaced only when getMeta returns.
    AgMetaData       meta   = metaListing;

    AgRequestParameters agrequest = processRequestParameters(request);
    String accessMode = agrequest.getValue(g_accessMode);
    // Base stream flags are 3. The text access mode adds bit 0x10000 (giving 0x10003) and the XML
    // mode adds 0x40000 (giving 0x40003). Any other or absent mode leaves 3.
    int flags = 3;

    if (g_accessModeText.equals(accessMode))
    {
       flags |= 0x10000;
    }
    else if (g_accessModeXML.equals(accessMode))
    {
       flags |= 0x40000;
    }

    try
    {
      String queryStr = request.getQueryString();
      if( queryStr != null )
      {
        AgoURLDecoder   d  = new AgoURLDecoder( new StringBufferInputStream(queryStr) );
        d.parse();

        sName = parseString(d.getValue(g_name));
        sAction = parseString(d.getValue(g_action));

        // A name in the query is answered entirely by that group's child resource, so the action
        // and the listing are not used, and an unknown group gets a 404.
        if ( sName != null )
        {
          SSGroupUsersResource ssGU = (SSGroupUsersResource)lookup(sName);
          if (ssGU == null)
          {
            handleException(request, 404, ResourcesRsrc.getIC(), 17, sName, null, -1, null, null, null);
          }

          // A named group is answered by its group users resource
          reply = ssGU.get(request);
          return reply;
        }
      }

      boolean bFullData = false;
      // Only the info action, matched ignoring case, asks getMeta for descriptions and
      // permissions.
      if (sAction != null && sAction.equalsIgnoreCase(g_info))
        bFullData = true;

      meta = getMeta(request.getClient().getSession().getLocale(), bFullData);
    }
    catch (URLDecoderException e)
    {
      handleException(request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);
    }
    catch( IOException e )
    {
      handleException(request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);
    }
    catch (ConfigurationException e)
    {
      // This handler must come before the NamingException one because ConfigurationException is
      // its subclass. As a result, a failed listing yields 500 rather than 404.
      handleException(request, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, e);
    }
    catch (NamingException e)
    {
      // Did not find the group name.
      handleException(request, 404, ResourcesRsrc.getIC(), 17, sName, null, -1, null, null, null);
    }

    // When the If-Modified-Since check returns 1, the request ends with a 304 and no body.
    if (checkIfModifiedSince(request) == 1)
    {
      reply = createDefaultReply(request, 304);
      return reply;
    }

    in = streamMeta(meta.getFirstChild(), flags, null, null, request, "Silver Groups Data");
    reply = createDefaultReply(request, 200);
    // lastMod_stamp is sent with the listing so clients can make the conditional request checked
    // above.
    reply.setLastModified(lastMod_stamp);
    reply.setStream(in);
    return reply;
  }

  public Reply post(Request request) throws HTTPException, ClientException
  {
    InputStream              in        = null;
    AgMetaData               meta      = null;
    String                   actStr    = null;
    String                   name      = null;
    Reply                    reply     = null;

    AgoURLDecoder            decoder   = null;
    String                   queryStr  = null;

    // Every POST passes the admin resource's security check before the query is even read.
    AgAdminResource.getAdminResource().checkSecurityHttp(request, 2, 2);

    try {
      queryStr = request.getQueryString();

      if( queryStr == null )
        handleException(request, 400, ResourcesRsrc.getIC(), 47, null, null, -1, null, null, null);

      decoder = new AgoURLDecoder(new StringBufferInputStream(queryStr));
      decoder.parse();

      actStr = decoder.getValue(g_action);
      if(null == actStr)
        handleException(request, 400, ResourcesRsrc.getIC(), 48, null, null, -1, null, null, null);

      // name goes through parseString but actStr does not. The three checks require a query, then
      // an action, then a name, each with its own 400 message code.
      name = parseString(decoder.getValue(g_name));
      if(null == name)
        handleException(request, 400, ResourcesRsrc.getIC(), 51, null, null, -1, null, null, null);

      // The membership actions are matched ignoring case, while delete, new and update below must
      // match exactly. An action differing only in case from those three falls through to the
      // invalid-action reply.
      if( actStr.equalsIgnoreCase(g_adduser) ||
          actStr.equalsIgnoreCase(g_removeuser) )
      {
        // "adduser" and "removeuser" are handled by the group users resource
        SSGroupUsersResource ssGU = (SSGroupUsersResource)lookup(name);
        if (ssGU == null)
        {
          handleException(request, 404, ResourcesRsrc.getIC(), 17, name, null, -1, null, null, null);
        }

        reply = ssGU.post(request);
        return reply;
      }

      if( actStr.equals(g_delete) ||
          actStr.equals(g_new) ||
          actStr.equals(g_update) )
      {
        if( actStr.equals(g_delete) )
          reply = postDelete( name, request );
        else
        {
          // get the client to send the data
          sendContinue(request);

          in = request.getInputStream();

          // The body is read only after sendContinue. A missing stream, or a null result from the
          // parser, leaves meta null and gets a 400 with code 53.
          if( in != null )
            meta = MetaDataParser.fromStreamNE(in);

          if( meta == null )
            handleException(request, 400, ResourcesRsrc.getIC(), 53, null, null, -1, null, null, null);

          if( actStr.equals(g_new) )
            reply = postNew( name, meta, request );
          else
            reply = postUpdate( name, meta, request );
        }
      }
      else // Invalid action
        handleException(request, 400, ResourcesRsrc.getIC(), 49, actStr, null, -1, null, null, null);

    }
    catch( URLDecoderException e )
    {
      handleException(request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);
    }
    catch( IOException e )
    {
      handleException(request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);
    }
    finally
    {
      // Runs whether the action succeeded or failed. Read errors while draining are ignored, and
      // in is cleared afterwards.
      if( in != null )
      {
        // always consume entire stream
        try
        {
          consumeInputStream( in );
        }
        catch( IOException caughtE )
        {
        }

        in = null;
      }
    }

    return reply;
  }

  // Caller MUST be in a try block and handle HTTPException
  private synchronized Reply postNew( String name, AgMetaData meta, Request request ) throws HTTPException
  {
    // The value from checkPermissionsUpdate becomes the new group's permissions.
    final int permissions    = checkPermissionsUpdate(name, meta, request);

    getWebbase();

    AgoPrincipalName qualName = new AgoPrincipalName(name);
    String qnStr = qualName.getQualifiedNameString();
    // A name is accepted only if it yields a qualified name string, inSSRealm holds for it, and
    // that string has no backslash. Otherwise a 400 with code 36 is reported.
    if (qnStr == null ||
        !qualName.inSSRealm() ||
        qnStr.indexOf('\\') != -1)
    {
      NamingException en =
       new NamingException(ResourcesRsrc.getIC().buildMessage(790, null));
      handleException(request, 400, ResourcesRsrc.getIC(), 36, name, null, -1, null, null, en);
    }

    SSGroup group = new SSGroup(qualName,
                                meta.getStringValue("Description", null),
                                permissions);

    try
    {
      getContext().bind(name, group);
    }
    catch (NameAlreadyBoundException e)
    {
      // NameAlreadyBoundException is a NamingException subclass, so it is caught first to answer a
      // duplicate name with 409 instead of 400.
      handleException(request, 409, ResourcesRsrc.getIC(), 35, name, null, -1, null, null, e);
    }
    catch (NamingException e)
    {
      handleException(request, 400, ResourcesRsrc.getIC(), 36, name, null, -1, null, null, e);
    }

    return makeOKReply(request);
  }

  // Caller MUST be in a try block and handle HTTPException
  public synchronized void update( String name, AgMetaData meta, Request request ) throws NamingException, AgoNameSpaceException, HTTPException
  {
    final int permissions    = checkPermissionsUpdate(name, meta, request);

    SSGroup group = (SSGroup)getContext().lookup(name);

    // A group that is missing or fails verify is reported as NameNotFoundException to the caller.
    if (group == null || !group.verify())
      throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(34, name, null));

    // Description changes only when the metadata has that key, and permissions only when
    // checkPermissionsUpdate returns something other than -1. A partial update therefore leaves
    // the other field as it was.
    if( -1 != meta.getIndex("Description") )
      group.setDescription(meta.getStringValue("Description", null));

    if( -1 != permissions )
      group.setPermissions(permissions);

    group.update();      // update to JNDI
  }

  // Caller MUST be in a try block and handle HTTPException
  private synchronized Reply postDelete( String name, Request request ) throws HTTPException
  {
    AgUser    reqUser   = null;
    AgGroup   tgtGroup  = null;

    try
    {
      // Without a request there is no requesting user, and the permission check below is skipped.
      if (request != null)
        reqUser = request.getClient().getUser();

      tgtGroup = (SSGroup)getContext().lookup(name);

      if (tgtGroup == null || !tgtGroup.verify())
        throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(34, name, null));

      // Enforce that only Site Administrators can delete Site Admins
      if ((reqUser != null) &&
          tgtGroup.checkPermission(16384) &&
          !reqUser.checkPermission(16384))
        handleException(request, 403, ResourcesRsrc.getIC(), 59, name, null, -1, null, null, null);

      // The binding is removed before the cached child, so a failed unbind leaves the child
      // registered.
      getContext().unbind(name);
      unregisterResource(name);
    }
    catch (NameNotFoundException e)
    {
      // NameNotFoundException is caught before its superclass, so a missing group gets code 34
      // rather than 37.
      handleException(request, 400, ResourcesRsrc.getIC(), 34, name, null, -1, null, null, e);
    }
    catch (NamingException e)
    {
      handleException(request, 400, ResourcesRsrc.getIC(), 37, name, null, -1, null, null, e);
    }

    return makeOKReply(request);
  }


  /**
   * Non-HTTP counterpart of postNew with the same name syntax rule. Here permissions come straight
   * from the metadata's Permissions value, defaulting to -1, and failures are thrown as
   * AgoException. The catch order gives a duplicate name, any other naming error and any remaining
   * exception three different messages.
   */
  public synchronized boolean addNewGroup(String name, AgMetaData meta) throws AgoException
  {
    AgoPrincipalName qualName = new AgoPrincipalName(name);
    String qnStr = qualName.getQualifiedNameString();
    if (qnStr == null ||
        !qualName.inSSRealm() ||
        qnStr.indexOf('\\') != -1)
      throw new AgoException("Invalid group name syntax: "+name);

    SSGroup group = new SSGroup ( qualName,
                                  meta.getStringValue("Description", null),
                                  meta.getIntValue("Permissions", -1)
                                );
    try
    {
     getContext().bind(name, group);
     notifyInvalidation();
     return true;
    }
    catch (NameAlreadyBoundException eAB)
    {
      throw new AgoException("Group "+name+" already exists");
    }
    catch (NamingException e)
    {
      throw new AgoException("Insert failed for name " + name);
    }
    catch (Exception e)
    {
      throw new AgoException("Exception in SSGroupsResource addNewGroup:" + e.getMessage());
    }
  }

  /**
   * Unbinds the group, drops its cached child and signals invalidation, in that order. A missing
   * name and other naming errors become AgoException with different messages.
   */
  public synchronized boolean delGroup(String name) throws AgoException
  {
    try
    {
      getContext().unbind(name);
      unregisterResource(name);
      notifyInvalidation();
      return true;
    }
    catch (NameNotFoundException eNF)
    {
      throw new AgoException("Group "+name+" not found");
    }
    catch (NamingException e)
    {
      throw new AgoException("DELETE Failed for name " + name);
    }
  }

  /**
   * Package-private. SSRealmResource creates this resource over its SilverGroups subcontext, with
   * the realm path plus /SilverGroups.
   */
  SSGroupsResource( DirContext ctx, String ctxPath)
  {
    super();
    m_Ctx = ctx;
    m_sCtxPath = ctxPath;
  }
}
