/*
 * Serves the top of the security tree: it lists which security realms this server has enabled and
 * resolves a realm name in a request path to a child resource bound to that realm's directory
 * context. Each realm is gated by a validity check that reads server properties, and the NT and
 * NIS+ checks also test the operating system. A child resource is created on its first lookup,
 * registered in the inherited children table and reused after that. getMeta caches the realm
 * listing until checkStaleTimeStamp reports it stale, and get serves that listing as HTML, text or
 * XML.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.NTSystem;
import com.syrorio.srv.security.WorldGroup;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class SecurityRealmResource extends SecurityResource
{
   SecurityRealmResource()
   {
      // The path is relative to the initial naming context, and child realm paths are built from
      // it, so "LDAPSecurity" gets "Security/LDAPSecurity".
      m_sCtxPath = "Security";
   }


    /**
     * Identifiers come out in a fixed order and include only the realms whose checks pass; World
     * is never listed here, because getMeta appends it separately.
     */
    public synchronized Enumeration enumerateResourceIdentifiers()
    {
        Vector rezList = new Vector();
        if(isSSValid())
            rezList.addElement("SilverSecurity");
        if(isNTValid())
            rezList.addElement("NTSecurity");
        if(isLDAPValid())
            rezList.addElement("LDAPSecurity");
        if(isNisPlusValid())
            rezList.addElement("NISPLUSSecurity");
        if(isCertValid())
            rezList.addElement("CertificateSecurity");
        return rezList.elements();
    }



   public boolean lookup( LookupState ls, LookupResult lr ) throws HTTPException
   {
      // With no path left, this realm list is itself the target, and no permission check runs on
      // this branch.
      if ( ls.hasMoreComponents() == false )
      {
         lr.setTarget( this );
         return true;
      }

      String  name = ls.getNextComponent();
      if ( isTrace())
         trace("SecurityRealmResource: lookup "+getURL() + "["+name+"]");

      checkAdminPort(ls.getRequest());
      checkListSecurityInfo( ls.getRequest() );
      HTTPResource rez = lookup( name );
      lr.setTarget( rez );
      // The child consumes the remaining components; an unknown or failed name leaves a null
      // target and returns false.
      return ( rez != null ) ? (rez.lookup( ls, lr )) : false;
   }




    public synchronized HTTPResource lookup(String name)
    {

       HTTPResource res = null;
       DirContext ctx = null;
       // The cache is keyed by the parsed name as given, so matching below ignores case, but a
       // name in a different case is created and cached as a separate child.
       name = parseString(name);
       if((res = (HTTPResource) children.get(name)) != null)
           return res;
       try
       {
          // Each enabled realm gets the subcontext of the shared context named after it, wrapped
          // in its own resource type with path m_sCtxPath + "/" + realm; a disabled realm falls
          // through to the error branch.
          if(name.equalsIgnoreCase("SilverSecurity") && isSSValid())
          {
             ctx = getContext();
             ctx = (DirContext)ctx.lookup("SilverSecurity");
             res = new SSRealmResource(ctx, new StringBuffer().append(m_sCtxPath).append("/").append("SilverSecurity").toString());
             registerResource(name, res, null);
          }
          else if(name.equalsIgnoreCase("NTSecurity") && isNTValid())
          {
              ctx = getContext();
              ctx = (DirContext)ctx.lookup("NTSecurity");
              res = new NTDomainResource(ctx,  new StringBuffer().append(m_sCtxPath).append("/").append("NTSecurity").toString());
              registerResource(name, res, null);
          }
          else if(name.equalsIgnoreCase("LDAPSecurity") && isLDAPValid())
          {
              ctx = getContext();
              ctx = (DirContext)ctx.lookup("LDAPSecurity");
              res = new LDAPRealmResource(ctx, new StringBuffer().append(m_sCtxPath).append("/").append("LDAPSecurity").toString());
              registerResource(name, res, null);
          }
          else if(name.equalsIgnoreCase("NISPLUSSecurity") && isNisPlusValid())
          {
              ctx = getContext();
              ctx = (DirContext)ctx.lookup("NISPLUSSecurity");
              res = new NisPlusRealmResource(ctx, new StringBuffer().append(m_sCtxPath).append("/").append("NISPLUSSecurity").toString());
              registerResource(name, res, null);
          }
          else if(name.equalsIgnoreCase("CertificateSecurity") && isCertValid())
          {
              ctx = getContext();
              ctx = (DirContext)ctx.lookup("CertificateSecurity");
              res = new CertUsersResource(ctx, new StringBuffer().append(m_sCtxPath).append("/").append("CertificateSecurity").toString());
              registerResource(name, res, null);
          }
          else if(name.equalsIgnoreCase("World"))
          {
              // World is not gated by any property: it takes the root of the shared context
              // through an empty name and keeps this resource's own path.
              ctx =  (DirContext)getContext().lookup("");
              res = new WorldResource(ctx, m_sCtxPath);
              registerResource(name, res, null);
          }
          else
              logError(ResourcesRsrc.getIC(), 24, name, null);
       }
       catch(Exception e)
       {
           // Any failure, including a NamingException or a ClassCastException from the lookups, is
           // logged with message 17 and gives null; nothing is registered, so the next lookup
           // tries again.
           logException(e, ResourcesRsrc.getIC(), 17, name, null);
           return null;
       }
       return res;

    }


   public AgMetaData getMeta(Locale locale, boolean bFullData) throws NamingException
   {
       // A rebuild happens only when there is no cached listing or the resource was modified after
       // the last build; locale and bFullData play no part in this check, and locale only sets the
       // sort order of a rebuild.
       if(checkStaleTimeStamp())
       {
           AgMetaData dirMeta = new AgMetaData();
           Enumeration enumeration = enumerateResourceIdentifiers();
           StringSort sorter = new StringSort(locale);
           Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);
           while (list.hasMoreElements())
           {
                String name = (String) list.nextElement();
                AgMetaData entryMeta = new AgMetaData();
                // Name and SecurityObjectType both carry the realm identifier.
                entryMeta.setProperty("Name", name);
                entryMeta.setProperty("SecurityObjectType", name);
                dirMeta.appendTail(entryMeta);
           }
           // add the World group entry
           WorldGroup world = new WorldGroup();
           // World is appended after the sorted realms, so it is always the last entry, and it
           // carries both its short and its fully qualified name.
           AgMetaData entryMeta = new AgMetaData();
           entryMeta.setProperty("Name", world.getUnqualifiedNameString());
           entryMeta.setProperty("FullyQualifiedName", world.getFullyQualifiedNameString());
           entryMeta.setProperty("SecurityObjectType", "World");
           dirMeta.appendTail(entryMeta);
           metaListing = dirMeta;
           // Records the last-modified value this listing matches, which checkStaleTimeStamp and
           // checkIfModifiedSince compare against.
           setTimeStamps();
       }
       return metaListing;
   }


   public Reply get(Request request) throws HTTPException {
      Reply rep = null;

      // Starting from the cached listing means that if handleException returns after a naming
      // failure, the reply uses the previous listing.
      AgMetaData meta = metaListing;
      checkAdminPort(request);
      checkListSecurityInfo( request );
      try { meta = getMeta(request.getClient().getSession().getLocale()); }
      catch(NamingException e){
          handleException(request, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, e);
      }
      // A result of 1 means the client's copy is current, so 304 is sent before any body is built.
      if ( checkIfModifiedSince( request ) == 1 )
         return createDefaultReply( request, 304 );
      AgRequestParameters reqPar = processRequestParameters( request );
      String accessMode = reqPar.getValue( g_accessMode );
      if ( accessMode == null )
         return getDirectoryListing( request, meta );

      // The base flags are 3; text mode gives 0x10003, XML mode gives 0x40003, and any other mode
      // value keeps 3.
      int flags = 3;
      if ( g_accessModeText.equals( accessMode ) )
         flags |= 0x10000;
      else if ( g_accessModeXML.equals( accessMode ) )
         flags |= 0x40000;

      InputStream istream = streamMeta(meta.getFirstChild(), flags, null, null, request, "Realm List" );
      rep = createDefaultReply( request, 200 );
      rep.setLastModified(lastMod_stamp);
      rep.setStream( istream );
      return rep;

   }




   protected void checkListSecurityInfo( Request request ) throws HTTPException
   {
      if ( request != null )
      {
         try
         {
            AgiSession  session = request.getClient().getSession();
            checkSecurityReadPermission( session );
         }
         catch ( java.sql.SQLException sql_e )
         {
            // Database and I/O failures during the check map to status 400 with message 640, and
            // an access violation maps to 403 with message 639.
            handleException( request, 400, ResourcesRsrc.getIC(), 640, null, null, -1, null, null, sql_e );
         }
         catch ( java.io.IOException io_e )
         {
            handleException( request, 400, ResourcesRsrc.getIC(), 640, null, null, -1, null, null, io_e );
         }
         catch ( AccessRightsViolation ar_e )
         {
            handleException( request, 403, ResourcesRsrc.getIC(), 639, null, null, -1, null, null, ar_e );
         }
      }
   }

   protected void checkSecurityReadPermission( AgiSession session ) throws SQLException, IOException, AccessRightsViolation
   {
      ResourceAccessRights rar = getAccess();
      // Rights are enforced only when an access record exists and its first access ID is positive;
      // otherwise reading is allowed.
      if ( ( rar != null ) && ( rar.getAccessID( 0 ) > 0 ) )
      {
         if ( !getWebbase().checkResourceSecurity( rar, 1) )
         {
            throw new AccessRightsViolation( null, ResourcesRsrc.getIC(),
            7, getURL(), null);
         }

      }
   }

   private boolean isSSValid()
   {
       boolean bIgnore = getServer().getProperties().getBoolean( getServer(), "com.syrorio.srv.IgnoreSilverSecurity", false );
       // The realm is enabled unless its ignore property is true, with no further probing.
       return bIgnore ? false : true;
   }

   private boolean isNTValid()
   {
       boolean bValid = false;
       boolean bIgnore = getServer().getProperties().getBoolean( getServer(), "com.syrorio.srv.IgnoreNTSecurity", false );
       // NT security needs a Windows server OS and the NT native library; each check creates a new
       // NTSystem to ask whether that library is loaded.
       if(bIgnore || (! AGC.isOS_AnyWindowsServer))
           return false;

       NTSystem ntSys = new NTSystem();
       if(ntSys.isNTSystemLibLoaded())
           bValid = true;
       else
           bValid = false;

       return bValid;
   }

   private boolean isLDAPValid()
   {
       boolean bValid = false;
       boolean bIgnore = getServer().getProperties().getBoolean( getServer(), "com.syrorio.srv.IgnoreLDAPSecurity", false );
       if(!bIgnore)
       {
           String[] servers = getServer().getProperties().getStringArray( getServer(), "com.syrorio.srv.LDAPServers", null );
           // Only the first configured server is tested, so a list whose first entry is empty
           // counts as unconfigured even if later entries are set.
           if(servers != null && servers.length > 0 && servers[0].length() > 0)
               bValid = true;
       }
       return bValid;
   }

   private boolean isNisPlusValid()
   {
      boolean bValid = false;
      boolean bIgnore = getServer().getProperties().getBoolean( getServer(), "com.syrorio.srv.IgnoreNisPlusSecurity", false );
      // NIS+ is offered only on Solaris and, as with LDAP, only when the first configured server
      // name is non-empty.
      if(!bIgnore && AGC.isOS_SunSolaris)
      {
          String[] nispluslist = getServer().getProperties().getStringArray( getServer(), "com.syrorio.srv.NisPlusServers", null );
          if(nispluslist != null && nispluslist.length > 0 && nispluslist[0].length() > 0)
              bValid = true;
      }
      return bValid;
   }

   private boolean isCertValid()
   {
       boolean bIgnore = getServer().getProperties().getBoolean( getServer(), "com.syrorio.srv.IgnoreCertificateSecurity", false );
       return bIgnore ? false : true;
   }
}
