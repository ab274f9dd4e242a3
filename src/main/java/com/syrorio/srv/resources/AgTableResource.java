package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.ambry.AgVersionTable;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryTableException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.MDUtil;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * Ambry table resource.
  */
public class AgTableResource 
   extends AgFileResource
{

   /**
     * @return the access type of this resource
     */
   public int getAccessType ()
   {
      return 15;
   }

   /**
    * Get the table metadata.
     * @return The table metadata, or null if there is no webbase
     */
   private AgMetaData getTableMeta ()
   {
      AmbryWebbase webbase;
      if ( null != (webbase = getWebbase()) )
      {
         return webbase.getTableMeta(getIdentifier());
      }
      return null;
   }

   public void initialize (Hashtable defs)
   {
      super.initialize(defs);
      getTableMeta();  //return value not needed
   }

    /**
    * Get the base table definition.
    * @param request the request which prompted this action
    * @return An HTTP reply
    */
   public Reply get (Request request)
	  throws HTTPException
   {
      AgByteBuffer bb = null;
      Reply reply = null;
      getWebbase();

      if (isTrace())
      {
         trace("AgTableResource: get "+getIdentifier());
      }
      
	  checkDesignPort(request);
	  checkForceLogOn();
	  checkSecurityHttp(request, 1);
      
      try
      {
         /*
          * Inject foreign keys into meta data and return as a single document 
          */
         AgMetaData tableMeta = getTableMeta();
         if (null == tableMeta)
         {
            handleException( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                     465, null, null,
                     466, getIdentifier(), null,
                     null );
         }
         AgMetaData table = (AgMetaData) tableMeta.clone();
         for (AgMetaData m = getWebbase().getDBSchema().getFirstChild(); null != m; m = m.getNextMetaData())
         {
             if ("FOREIGNKEY".equalsIgnoreCase( m.getType() ))
             {
                 table.appendTail( (AgMetaData) m.clone() );
             }
         }
         bb = MetaDataStreamer.toByteBuffer(table,null,1);
      }
      catch (IOException x)
      {
         handleException( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                  465, null, null,
                  466, getIdentifier(), null,
                  x );
	  }

      reply = createDefaultReply(request,Reply.HTTP_OK);
      reply.setContent(bb);
      return reply;
   }

   /**
    * Create a new table.  This calls the webbase layer
    * @param tableSchema the new table's schema
    * @param create should a dbms table be created
    */
   public void createDBTable(AgMetaData tableSchema, boolean create)
	  throws AmbryTableException,AmbryInternalException
   {
	  AmbryWebbase webbase = getWebbase();

	  try
	  {
		 webbase.createTable(tableSchema,create);
         if ( AgVersionTable.versioningOn(tableSchema) )
         {
             createVersionTableResource(webbase,tableSchema);
         }
	  }
	  catch (AmbryTableException x)
	  {
		 super.delete();
		 throw x;
	  }
	  catch (AmbryInternalException x)
	  {
		 try
		 {
			deleteTable(tableSchema,true);
		 }
		 catch (AmbryTableException xx)
		 {
			//ignore any additional exceptions
		 }
		 throw x;
	  }
   }

   /**
    * Create a new table.  This calls the webbase layer.
    * @param request the resource creation request type
    * @param tableSchema the new table's schema
    * @param create should a dbms table be created
    * @return An HTTP reply
    */
   Reply createTable (Request request, AgMetaData tableSchema, boolean create)
			throws HTTPException
   {
	  getWebbase();
	  String tableName = tableSchema.getNameProperty();

	  try
	  {
         createDBTable(tableSchema,create);
	  }
	  catch (AmbryTableException x)
	  {
		 handleException( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                  467, tableName, null,
                  468, tableName, null,
                  x );
	  }
	  catch (AmbryInternalException x)
	  {
		 handleException( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                  467, tableName, null,
                  469, tableName, null,
                  x );
	  }

	  Reply reply = request.makeReply(Reply.HTTP_CREATED);
	  reply.setLocation(getURL());
	  reply.setContent(ResourcesRsrc.getIC().buildMessage(
         500, request.getClient().getSession().getLocale(),
         tableName, null
         ));

	  return reply;
   }
   
   /**
    * Alter the specified table.
    *
    * @param newTableSchema Its name specifies which table to alter and its current schema
    * specifies the new schema.
    *
    */
   public void alterDBTable(AgMetaData newTableSchema, Vector xMsgs)
	  throws AmbryTableException,AmbryInternalException
   {
	  AmbryWebbase webbase = getWebbase();
      AgMetaData curTableSchema = getTableMeta();
      boolean addVersioning = AgVersionTable.addVersioning(curTableSchema,newTableSchema);
	  webbase.alterTable(newTableSchema,xMsgs);
      if (addVersioning)
      {
         //create the new version table resource
         createVersionTableResource(webbase,curTableSchema);
      }
   }

   /**
    * Alter the specified table.
    *
    * @param newTableSchema Its name specifies which table to alter and its current schema
    * specifies the new schema.
    */
   public void alterTable(AgMetaData newTableSchema, Vector xMsgs)
	  throws AmbryTableException,AmbryInternalException
   {
	  alterDBTable(newTableSchema,xMsgs);
   }

   /**
    * Alter an existing table.
    * @param request the request which prompted this action
    * @return An HTTP reply
    */
   Reply alterTable (Request request, AgMetaData newTableSchema)
	  throws HTTPException
   {
	  Vector xMsgs = null;
	  getWebbase();
	  String url = getURL();
	  String tableName = newTableSchema.getNameProperty();

      //state -1: nothing to alter, report the table as current
      if ( -1 == MDUtil.getState(newTableSchema) )
      {
		 Reply reply = request.makeReply(Reply.HTTP_OK);
		 reply.setLocation(getURL());
		 reply.setContent(ResourcesRsrc.getIC().buildMessage(
			501,request.getClient().getSession().getLocale(),
            tableName,null
			));
		 return reply;
      }

	  try
	  {
         xMsgs = new Vector();
		 alterTable(newTableSchema,xMsgs);
	  }
	  catch (AmbryTableException x)
	  {
		 handleException( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                  470, tableName, null,
                  471, tableName, null,
                  x );
	  }
	  catch (AmbryInternalException x)
	  {
		 handleException( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                  472, tableName, null,
                  473, tableName, null,
                  x );
	  }

	  Reply reply = request.makeReply(Reply.HTTP_OK);
	  reply.setLocation(url);
      if ( 0 == xMsgs.size() )
      {
		 reply.setContent(ResourcesRsrc.getIC().buildMessage(
			502,request.getClient().getSession().getLocale(),
            tableName,null
			));
      }
      else
      {
         int i = 1;
         StringBuffer strBuf = new StringBuffer();
         Enumeration e = xMsgs.elements();
         while ( e.hasMoreElements() )
         {
            strBuf.append(i).append(".\t").append(e.nextElement()).append("\n");
            i++;
         }
		 reply.setContent(ResourcesRsrc.getIC().buildMessage(
			503,request.getClient().getSession().getLocale(),
            tableName,strBuf.toString()
			));
      }
      
	  return reply;
   }

   /**
    * Create a table or alter an existing table.
    * @param request the request which prompted this action
    * @return An HTTP reply
    */
   public synchronized Reply put (Request request)
	  throws HTTPException,ClientException
   {
      Reply reply = null;
	  AgMetaData meta = null;
	  String tableName = getIdentifier();
	  boolean createDBTable = true;
	  getWebbase();
	  AgMetaData tableSchema = getTableMeta();
	  boolean newTable = false;

      if (isTrace())
      {
         trace("AgTableResource::put - "+tableName);
      }

	  checkDesignPort(request);
	  
	  //Get the input parameters
	  try
	  {
		 AgRequestParameters params = AgRequestParameters.createParameters(request);
		 String str = params.getValue("createtable");

		 if ( null != str )
		 {
			createDBTable = false;
			if (isTrace())
			{
			   trace("AgTableResource::put - 'No Table Create' Specified");
			}
		 }
	  }
	  catch (URLDecoderException x)
	  {
		 handleException(request, Reply.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(),
			474, null, null,
			475, tableName, null,
			x);
	  }
	  catch (IOException x)
	  {
		 handleException(request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
			476, null, null,
			477, tableName, null,
			x);
	  }

	  //Get client confirmation to continue
	  sendContinue(request);

	  //Read the rest of the input data
	  try
	  {
		 InputStream in = request.getInputStream();
		 meta = MetaDataParser.fromStreamNE(in);
		 if (null == meta)
		 {
			if (null == tableSchema)
			{
			   super.delete();
			   handleException ( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                  478, null, null,
                  479, tableName, null,
                  null );
			}
			handleException ( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                  478, null, null,
                  479, tableName, null,
                  null );
		 }
	  }
	  catch (IOException ioX)
	  {
		super.delete();
		handleException(request, Reply.HTTP_BAD_REQUEST, ResourcesRsrc.getIC(),
               480, null, null,
               481, tableName, null,
               ioX);
	  }

      if (null == tableSchema)
      {
         reply = createTable(request, meta, createDBTable);
      }
      else
      {
         reply = alterTable(request, meta);
      }
      return reply;
   }

   /**
    * Create a table or alter an existing table.
    * @param request the request which prompted this action
    * @return An HTTP reply
    */
   public synchronized Reply post (Request request)
	  throws HTTPException,ClientException
   {
      if (isTrace())
      {
         trace("AgTableResource: post "+getIdentifier());
      }
	  return put(request);
   }

   /**
    * Delete the table directly on database
    * For complete deletion of table, use deleteTable instead.
    */
   public void deleteDBTable(AgMetaData tableSchema, boolean forceDeletion)
	  throws AmbryTableException
   {
      getWebbase().dropTable(tableSchema.getNameProperty(),forceDeletion,false);
   }

   /**
    * Delete the table from database and then from Resource layer
    */
   public void deleteTable(AgMetaData tableSchema, boolean forceDeletion)
	  throws AmbryTableException
   {
      boolean deleted = false;
	  try
	  {
         //Delete the version table
         String vTableName = tableSchema.getStringValue("^VersionedName",null);
         if ( null != vTableName )
         {
             try
             {
                 AgEntitiesResource entitiesResrc = (AgEntitiesResource) this.getParent();
                 AgTableResource versionResrc = (AgTableResource) entitiesResrc.lookup(vTableName);
                 if ( null != versionResrc )
                 {
                     versionResrc.deleteTable( versionResrc.getTableMeta(), true );
                 }
             }
             catch (AmbryTableException x)
             {
                 AgoException.printStackTrace(x);
                 this.dp("** [AgTableResource.deleteTable] AmbryTableException "+
                     " occurred while deleting Table Resource for Version Table.\n\t : "+
                     AgoException.getExceptionMessage(x) );
             }
         }
         deleteDBTable(tableSchema,forceDeletion);
         deleted = true;
	  }
	  finally
	  {
		 if (deleted)
		 {
			super.delete();
		 }
	  }
   }

   /**
    * Delete the base table.
    * @param request the request which prompted this action
    * @return An HTTP reply
    */
   public synchronized Reply delete (Request request)
	  throws HTTPException,ClientException
   {
      String tableName = getIdentifier();
	  String url = getURL();

      if (isTrace())
      {
         trace("AgTableResource::delete - "+tableName);
      }

      checkPutable(request);
      checkSecurityHttp(request, 2);

	  try
	  {
		 deleteTable(getTableMeta(),false);
	  }
	  catch (AmbryTableException x)
	  {
		 handleException( request, Reply.HTTP_INTERNAL_ERROR, ResourcesRsrc.getIC(),
                  486, tableName, null,
                  487, tableName, null,
                  x );
	  }

	  Reply reply = request.makeReply(Reply.HTTP_OK);
	  reply.setLocation(url);
	  reply.setContent(ResourcesRsrc.getIC().buildMessage(
         499, request.getClient().getSession().getLocale(),
         tableName, null
         ));
	  return reply;
   }


   public static AgTableResource createTableResource(HTTPResource rootResource, String tableName)
      throws AmbryInternalException
   {
      AgTableResource tableResrc = null;
      AgEntitiesResource entitiesResrc = (AgEntitiesResource) HTTPResource.lookupResource(
            rootResource, AGC.getEntitiesPath());
      if ( null != entitiesResrc )
      {
         tableResrc = entitiesResrc.createTableResource(tableName);
      }
      return tableResrc;
   }

   public static AgTableResource createVersionTableResource (AmbryWebbase webbase, AgMetaData bTableSchema)
       throws AmbryInternalException
   {
       AgTableResource vTableResrc = null;
       String vTableName = bTableSchema.getStringValue("^VersionedName",null);
       if ( null != vTableName )
       {
           vTableResrc = AgTableResource.createTableResource((HTTPResource) webbase.getRootResource(),vTableName);
       }
       return vTableResrc;
   }

}
