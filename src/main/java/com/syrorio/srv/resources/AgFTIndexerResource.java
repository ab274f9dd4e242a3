package com.syrorio.srv.resources;

import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.Serializable;

/**
 * Represents the FTIndexer resource.
 * Provides one method of notification of status changes
 */

public class AgFTIndexerResource extends HTTPResource
{
	/**
	 * Expects a String[] of action, database and table. Null, a wrong type, a short array, an
	 * unknown action or an indexer failure are all ignored without error.
	 */
	public void unload(Serializable param)	
	{
		if (param == null)
			return;
		
		try
		{
			String[] params = (String[])param;
			
			// "index" and "index-partial" differ only in the partial flag passed to
			// cacheMarkDirty.
			if (params[0].equals("index"))
				FullTextIndexer.cacheMarkDirty(params[1], params[2], false);
			else
			if (params[0].equals("index-partial"))
				FullTextIndexer.cacheMarkDirty(params[1], params[2], true);
			else
			if (params[0].equals("indexed"))
				FullTextIndexer.cacheMarkIndexed(params[1], params[2]);
			else
			if (params[0].equals("force-index"))
				FullTextIndexer.cacheForceIndex(params[1], params[2]);
			else
			if (params[0].equals("indexing"))
				FullTextIndexer.cacheMarkIndexing(params[1], params[2]);
		}
		catch (Exception e)
		{/* eat all problems */}		
	}	
  
	/** 
	 * Check the request and update the Full-Text Search Indexer.
	 *
	 * @param  request  the request to process.
	 * @exception  HTTPException on error.
	 * @exception  ClientException on error.
	 * @return  the reply.
	 */
	public Reply post(Request request)
 	throws HTTPException, ClientException
	{
		// POST is handled exactly like PUT.
		return put(request);
	}	

	/** 
	 * Check the request and update the Full-Text Search Indexer.
	 *
	 * @param  request  the request to process.
	 * @exception  HTTPException on error.
	 * @exception  ClientException on error.
	 * @return  the reply.
	 */
	public Reply put(Request request)
 	throws HTTPException, ClientException
	{
		// first read all the Content sent to FTIndexerResource (protocol)
		int SID = -1;
		// Sent before the body parameters are read.
		sendContinue(request);

      AgRequestParameters agrequest = processRequestParameters(request);

      String [] params= new String[3];
      
      params[0] = agrequest.getValue(g_action);
      params[1] = agrequest.getValue("database");
      params[2] = agrequest.getValue("table");
       
      // All three of action, database and table are required; otherwise a 400 with a localized
      // message is thrown.
      if ( params[0] != null  
        && params[1] != null  
        && params[2] != null  )      
		{
			// The reply is 200 even for an unknown action or a failed update, since unload
			// swallows both.
			this.unload(params);
	      return createDefaultReply(request,200);
		}
		
		{ // error no valid param	
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(
		           48, request.getClient().getSession().getLocale() ));
			throw new HTTPException(error);
		}
	}
}
