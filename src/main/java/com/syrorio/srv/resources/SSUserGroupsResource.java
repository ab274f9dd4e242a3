/*
 * Lists the groups one user belongs to and answers per-name info queries. The user is found by
 * looking up this resource's identifier in the parent resource's context, and enumerateGroups
 * supplies the group names. getMeta sorts the names by locale, keeps only valid principal names
 * and caches the result in metaListing. get either streams that listing or, when the query gives a
 * name, streams a single record that getUserInfoMeta builds from the parent's context.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.SSUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Locale;

import javax.naming.NamingException;

/**
 * Handles the groups of a SilverStream user
 */
public class SSUserGroupsResource extends SecurityPrincipalResource
{

  public synchronized Enumeration enumerateResourceIdentifiers ()
  {
   Enumeration             eGroups = null;

    try
    {
      // The user's name is this resource's identifier, resolved in the parent's context rather
      // than this one. Failures are logged and leave null.
      SSUser                user      = (SSUser) (getSecParent().getContext().lookup(getIdentifier()));
      eGroups = user.enumerateGroups();
    }
    catch (Exception e)
    {
      logException(e, ResourcesRsrc.getIC(), 33, getIdentifier(), null);
    }

    return eGroups;
  }

  public AgMetaData getMeta (Locale locale, boolean bFullData ) throws NamingException
  {
    if (checkStaleTimeStamp() == true)
    {
      // now create the meta data objects.
      AgMetaData              dirMeta     = new AgMetaData();
      Enumeration             enumeration = enumerateResourceIdentifiers();

      // A null enumeration means the lookup failed; it is reported, and nothing is cached.
      if( enumeration != null )
      {
        StringSort              sorter      = new StringSort(locale);

        enumeration = sorter.sort(new UserNameEnumeration(enumeration), false);

        while (enumeration.hasMoreElements())
        {
          String              name        = (String) enumeration.nextElement();
          AgoPrincipalName    qualName    = new AgoPrincipalName(name);

          // Names that do not form a valid principal name are skipped, and the stored Name is the
          // qualified form rather than the raw string.
          if( qualName.isValid() )
          {

            AgMetaData entryMeta = new AgMetaData();

            entryMeta.setProperty("Name", qualName.getQualifiedNameString());
            entryMeta.setProperty("SecurityObjectType", "SilverGroupInstance");
            dirMeta.appendTail(entryMeta);
          }
        }
      }
      else
        throw new NamingException(getIdentifier());
      metaListing = dirMeta;
      setTimeStamps();
    }

    return metaListing;
  }

  public Reply get (Request request) throws HTTPException
  {
    Reply            reply  = null;
    InputStream      in     = null;
    AgMetaData       meta   = metaListing;

    try
    {
      String queryStr = request.getQueryString();
      if( queryStr != null )
      {
        AgoURLDecoder   d  = new AgoURLDecoder( new StringBufferInputStream(queryStr) );
        d.parse();

        String sName = parseString(d.getValue(g_name));
        String sAction = parseString(d.getValue(g_action));

        // A name in the query always leads to getUserInfo, whether the action is info, another
        // value or absent.
        if ( sName != null && sAction != null )
        {
          if( sAction.equalsIgnoreCase(g_info))
          {
            reply = getUserInfo( sName, request );
            return reply;
          }
        }
        if ( sName != null )
        {
          reply = getUserInfo( sName, request );
          return reply;
        }
      }

      // The single-argument getMeta is used, so only the session locale is passed.
      meta = getMeta(request.getClient().getSession().getLocale());
    }
    catch( URLDecoderException e )
    {
      handleException(request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);
    }
    catch( IOException e )
    {
      handleException(request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);
    }
    catch (NamingException e)
    {
      // Any naming failure, including the NamingException getMeta throws for a null enumeration,
      // is reported as 500.
      handleException(request, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, e);
    }

    if (checkIfModifiedSince(request) == 1)
    {
      reply = createDefaultReply(request, 304);
      return reply;
    }

    in = streamMeta(meta.getFirstChild() , 3, null, null, request, "SilverStream User Groups Data");
    // The listing always streams with flags 3; no access mode is read here.
    reply = createDefaultReply(request, 200);
    reply.setLastModified(lastMod_stamp);
    reply.setStream(in);
    return reply;
  }

  /**
   * Looks sName up in the parent's context and copies its fields into a flat record. Any
   * NamingException gives null rather than a partly filled record.
   */
  public synchronized AgMetaData  getUserInfoMeta( String sName )
  {
    SSUser   user;
    AgMetaData   meta   = new AgMetaData();

    try
    {
      user = (SSUser) (getSecParent().getContext().lookup(sName));
      meta.setProperty("Name", sName);
      meta.setProperty("FullyQualifiedName", sName);
      meta.setProperty("FullName", user.getFullName());
      meta.setProperty("Description", user.getDescription());
      meta.setProperty("Permissions", new Integer(user.getPermissions()).toString());
      meta.setProperty("SecurityObjectType", "SilverUser");
    }
    catch (NamingException e)
    {
      meta = null;
    }
    return meta;
  }

  public Reply getUserInfo( String sName, Request request ) throws HTTPException
  {
    InputStream      in     = null;
    AgMetaData       meta   = getUserInfoMeta( sName );
    Reply            reply  = null;

    // A name the parent's context cannot resolve is answered with 400 and code 31, not 404.
    if( meta == null )
      handleException(request, 400, ResourcesRsrc.getIC(), 31, sName, null, -1, null, null, null);

    in = streamMeta(meta, 3, null, null, request, "SilverStream User Data");
    // Unlike the listing reply, this reply carries no last-modified stamp.
    reply = createDefaultReply(request, 200);
    reply.setStream(in);
    return reply;
  }

}
