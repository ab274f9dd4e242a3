/*
 * Presents the World group as a security principal resource with no child identifiers, whose
 * metadata is a single entry describing that group. getMeta rebuilds the entry only when
 * checkStaleTimeStamp reports it stale, caching it in metaListing and refreshing the timestamps.
 * get streams the cached entry and answers 304 when a conditional request finds it unchanged.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.WorldGroup;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class WorldResource extends SecurityPrincipalResource
{
     // object representing World
     WorldGroup m_world;


     public synchronized Enumeration enumerateResourceIdentifiers()
     {
	// There are no children, and callers get null rather than an empty enumeration.
	return null;
     }
     
     public AgMetaData getMeta(Locale defaultLoc, boolean worldRequest) 
                           throws NamingException

     {
       if (checkStaleTimeStamp())
       { 

         AgMetaData contrib = new AgMetaData();
         AgMetaData anEntry = new AgMetaData();
         anEntry.setProperty("Name", m_world.getUnqualifiedNameString());
         anEntry.setProperty("FullyQualifiedName", m_world.getFullyQualifiedNameString());
         anEntry.setProperty("Description", m_world.getDescription());
         // Permissions are stored as a decimal string, e.g. 5 becomes "5".
         anEntry.setProperty("Permissions", new Integer(m_world.getPermissions()).toString());
         anEntry.setProperty("SecurityObjectType", "World");
         contrib.appendTail(anEntry);
         metaListing = contrib;
         setTimeStamps();
       }

       return metaListing;
     }

     public Reply get(Request req) throws HTTPException
     {
       Reply reply = null; 
       InputStream in;
       // The cached listing remains the value streamed if the refresh below throws NamingException
       // and execution continues.
       AgMetaData metaInfo = metaListing;
       try
       {
         metaInfo = getMeta(req.getClient().getSession().getLocale());
       } catch (NamingException e )
       {
          handleException(req, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, e);
       }
       
     
       // The conditional check runs before any streaming, so an unchanged listing is never
       // streamed.
       if ( checkIfModifiedSince( req ) == 1 )
         return ( createDefaultReply( req, 304 ) );


       in = streamMeta(metaInfo.getFirstChild(), 3, null, null, req, "Certificate User Groups Data");

       reply = createDefaultReply( req, 200 );
       reply.setLastModified( lastMod_stamp );
       reply.setStream(in);
       return ( reply );

     } //get(Request)

     WorldResource(DirContext ctx, String ctxPath)
     {
        m_Ctx         = ctx;
        m_sCtxPath    = ctxPath;
        m_world = new WorldGroup();

     }
}
