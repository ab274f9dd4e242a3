/*
 * Serves the realm's directory context over HTTP: it lists the names bound under it and resolves
 * each child name to a resource. lookup maps SilverGroups, ignoring case, to an SSGroupsResource
 * over that subcontext, and every other name to an SSUsersResource over SilverUsers. Each child is
 * cached under its parsed name. get builds the listing through getMeta and streams it in the
 * requested access mode; the listing stays in metaListing until checkStaleTimeStamp reports it
 * stale.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Handles the SilverStream realm context
 */
public class SSRealmResource extends SecurityResource
{

  /**
   * Any failure listing the context is logged and gives null, which getMeta turns into a
   * ConfigurationException.
   */
  public synchronized Enumeration enumerateResourceIdentifiers ()
  {
    Vector resources = new Vector();

    try
    {
      for (NamingEnumeration sList = getContext().list(""); sList.hasMoreElements();)
      {
        AgNameClassTuple item = (AgNameClassTuple)sList.next();
        resources.addElement(item.getName());
      }
    }
    catch (Exception e)
    {
      logException(e, ResourcesRsrc.getIC(), 25, getIdentifier(), null);
      return null;
    }

    return resources.elements();
  }

  public synchronized HTTPResource lookup (String name)
  {
    HTTPResource res = null;

    // The child cache is keyed by the parsed name, while the SilverGroups test below ignores case.
    // Lookup failures are logged and give null.
    name = parseString(name);

    if ((res = (HTTPResource)children.get(name)) == null)
    {
      try
      {
        if( name.equalsIgnoreCase("SilverGroups") )
        {
          DirContext ctx;

          ctx = getContext();
          ctx = (DirContext) ctx.lookup("SilverGroups");
          res = new SSGroupsResource(ctx,m_sCtxPath+"/"+"SilverGroups");
          registerResource(name, res, null);
        }
        else
        {
          DirContext ctx;

          // Else must be user context
          ctx = getContext();
          ctx = (DirContext) ctx.lookup("SilverUsers");
          res = new SSUsersResource(ctx,m_sCtxPath+"/"+"SilverUsers");
          registerResource(name, res, null);
        }
      }
      catch( Exception e )
      {
        logException(e, ResourcesRsrc.getIC(), 17, name, null);
      }
    }

    return res;
  }

  public AgMetaData getMeta (Locale locale, boolean bFullData ) throws NamingException
  {
    // Only staleness triggers a rebuild here. Locale and bFullData do not, so a listing sorted for
    // one locale is served to others until it goes stale.
    if (checkStaleTimeStamp() == true)
    {
      // now create the meta data objects.
      AgMetaData dirMeta = new AgMetaData();
      Enumeration enumeration = enumerateResourceIdentifiers();

      if (enumeration == null)
        throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String) null, null));

      StringSort sorter = new StringSort(locale);

      enumeration = sorter.sort(new UserNameEnumeration(enumeration), false);

      while (enumeration.hasMoreElements())
      {
        String name = (String)enumeration.nextElement();

        AgMetaData entryMeta = new AgMetaData();

          entryMeta.setProperty("Name", name);
          // The entry's SecurityObjectType is the child name itself, not a fixed type string.
          entryMeta.setProperty("SecurityObjectType", name);

          dirMeta.appendTail(entryMeta);
      }
      metaListing = dirMeta;
      setTimeStamps();
    }
    
    return metaListing;
  }

  public Reply get (Request request) throws HTTPException
  {
    Reply            reply   = null;
    InputStream      in      = null;
    String           sList   = null;
    String           sAction = null;
    AgMetaData       meta    = metaListing;

    try
    {
      // Naming failures, including a failed listing reported as ConfigurationException, are
      // answered with 500.
      meta = getMeta(request.getClient().getSession().getLocale());
    }
    catch(NamingException e)
    {
       handleException(request, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, e);
    }

    if (checkIfModifiedSince(request) == 1)
    {
      reply = createDefaultReply(request, 304);
      return reply;
    }

    AgRequestParameters agrequest = processRequestParameters(request);
    String accessMode = agrequest.getValue(g_accessMode);
    // Same flag rule as the groups listing: 3, plus 0x10000 for text or 0x40000 for XML.
    int flags = 3;

    if (g_accessModeText.equals(accessMode))
    {
       flags |= 0x10000;
    }
    else if (g_accessModeXML.equals(accessMode))
    {
       flags |= 0x40000;
    }
    in = streamMeta(meta.getFirstChild(), flags, null, null, request, "SilverStream Realm Data");
    reply = createDefaultReply(request, 200);
    reply.setLastModified(lastMod_stamp);
    reply.setStream(in);

    return reply;
  }


  /**
   * Package-private. m_Ctx is the context that lookup reads, and m_sCtxPath is the base of the
   * child paths built there.
   */
  SSRealmResource( DirContext ctx, String ctxPath )
  {
    m_Ctx = ctx;
    m_sCtxPath = ctxPath;
  }


}
