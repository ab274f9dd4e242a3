/*
 * Serves the table listing of a webbase. A GET streams the database schema through this object,
 * which acts as its own metadata filter so that only designer-visible tables and their names are
 * written, in binary, text or XML form according to the request's access mode. A request for a
 * child name goes from createResource to createTableResource, which builds a putable
 * AgTableResource under this directory and adds it as a child.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.util.Hashtable;

/**
 *  Represents the Entities (TABLES) virtual resource
 *
 */
public class AgEntitiesResource extends AgDirectoryResource implements AgiMetaStreamFilter
{
   public AgEntitiesResource()
   {
      super();
   }

   /**
    * Create a resource for a table
    */
   public AgTableResource createTableResource(String resourcename)
   {
      AgTableResource tableResrc = null;
      Hashtable       defs = null;

      acquireChildren();

      /*
       * Prepare the table resource definitions
       */
      defs = new Hashtable(6);
      defs.put("identifier", resourcename);
      // The child URL is plain concatenation with no separator added, so a directory URL of
      // "/db/Entities/" and the name "Orders" give "/db/Entities/Orders".
      defs.put("url", new StringBuffer().append(getURL()).append(resourcename).toString());
      defs.put("putable", Boolean.TRUE);
      defs.put("server",getServer());
      defs.put("webmaster",getWebmaster());
      defs.put("parent",this);

      tableResrc = new AgTableResource();
      if(tableResrc != null)
      {
         tableResrc.initialize(defs);

         // The new table is added as a child, and when the negotiable flag is set the negotiable
         // resource for this name is updated as well.
         children.addResource(tableResrc);
         if ( getNegotiableFlag() )
            updateNegotiableResource(resourcename);
      }
      return tableResrc;
   }


   protected HTTPResource createResource(String resourcename,Request request)
   {
      if (isTrace())
      {
         StringBuffer sb = new StringBuffer();
         sb.append("AgEntitiesResource::createResource - ");
         sb.append(resourcename);
         trace(sb.toString());
      }

      // Any requested name becomes a table resource here; the request is used only for tracing.
      return createTableResource(resourcename);
   }


   // AgEntitiesResource::get
   //------------------------------------------------------------
   public Reply get(Request request)
      throws HTTPException
   {
      checkDirectoryListSecurity(request);

      // adjust the stream flags according to the request's 'accessMode'
      int metaflags = 3;
      // Flags start at 3, an accessMode of text adds bit 0x10000 and XML adds 0x40000; any failure
      // reading the parameters leaves the flags at 3.
      try {
         AgRequestParameters agrequest = new AgRequestParameters(request,false);
         String accessMode = agrequest.getValue(g_accessMode);
         if ( g_accessModeText.equals(accessMode) )
            metaflags |= 0x10000;
         else if ( g_accessModeXML.equals(accessMode) )
            metaflags |= 0x40000;
      }
      catch (Exception ee) {} // quietly default to binary

      // The walk starts at the schema's first child with this object as filter, so okToEmitNode
      // and emitProperties decide what is written.
      AgByteBuffer bb = streamMetaToByteBuffer(
            getWebbase().getDBSchema().getFirstChild(),
            metaflags, this, null, request, "Access Rights Data");
      // 0x50000 is the union of the text and XML bits, so either mode gives text/plain, while the
      // default flags of 3 give an octet stream.
      Reply reply = createDefaultReply(request,200);
      // text and XML modes are sent as plain text
      reply.setContentType( (0 != (metaflags & 0x50000))
         ? MimeType.TEXT_PLAIN : MimeType.APPLICATION_OCTET_STREAM );
      reply.setContent(bb);
      return reply;
   }


   // ---------------------- AgiMetaStreamFilter Interface overrides ------------


   // AgEntitiesResource::getHints
   //--------------------------------------------------------
   public int getHints()
   {
      return 3;
   }


   // AgEntitiesResource::okToEmitNode
   //------------------------------------------------------------
   public boolean okToEmitNode(AgMetaData meta)
   {
      AgMetaData m = meta;
      // Only nodes of type TABLE, in any letter case, can pass. A table without _VisibleInDesigner
      // defaults to 1 and is emitted, and any other value hides it.
      if ( "TABLE".equalsIgnoreCase(m.getType()) )
      {
         // only tables visible in the designer are emitted
         return ( 1 == m.getIntValue("_VisibleInDesigner",1) );
      }
      return false;
   }


   // AgEntitiesResource::emitProperties
   //------------------------------------------------------------
   public void emitProperties(MetaDataStreamer mds, AgMetaData meta)
   throws IOException
   {
      AgMetaData m = meta;
      String name = m.getNameProperty();
      // Only the Name property is written for each emitted table, and nothing is written when the
      // node has no name.
      if ( null != name )
         mds.putProperty("Name",name);
   }


   // AgEntitiesResource::okToEmitProperty
   //------------------------------------------------------------
   public boolean okToEmitProperty(AgMetaData meta, String propname)
   {
      return true;
   }
}
