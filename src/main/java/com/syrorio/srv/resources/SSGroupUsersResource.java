package com.syrorio.srv.resources;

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

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 *	Handler for all requests which pertain to a group's users.
 *	Requests like :
 *			GET   /SS/gentest/group/Demo.Group/AG_user							list of all users in the gentest_Demo.Group group
 *			GET   /SS/gentest/group/Demo.Group/AG_user?AG_Name=Demo.Group&AG_Action=INFO	info for the named group
 *
 */
public class SSGroupUsersResource extends SecurityPrincipalResource {

	/**
	 *	Get enumeration of all users (as String elements) which make up this resources parent group.  The names are all
	 *  fully-qualified names. e.g. 'gentest_jsmith'.
	 */
	public synchronized Enumeration enumerateResourceIdentifiers () {
		Enumeration eUsers = null;
		try {
			// The group is looked up under this resource's own identifier. Any failure is logged,
			// and null is returned.
			SSGroup group = (SSGroup) getSecParent().getContext().lookup (getIdentifier());
			eUsers = group.enumerateUsers();
		}
		catch (Exception e) { logException(e,ResourcesRsrc.getIC(),43,getIdentifier(),null); }
    	return eUsers;
	}

	/**
	 *	Return a the meta-data tree which represents the list of users which are members of this group.
	 */
	public AgMetaData getMeta (Locale locale, boolean bFullData) throws NamingException {
   		// The listing is rebuilt only when the timestamp check reports it stale. Otherwise the
   		// cached metaListing is returned as is, and it is null if no build has ever succeeded.
   		if ( checkStaleTimeStamp() == true ) {

   			Enumeration enumeration = enumerateResourceIdentifiers();
   			// A null enumeration means the group lookup failed and was logged. The cache and
   			// timestamps are left untouched, so the next call tries the rebuild again.
   			if ( enumeration != null ) {

   				AgMetaData dirMeta = new AgMetaData();

				StringSort sorter = new StringSort(locale);
				// Names are sorted with StringSort using the caller's locale, so the order of the
				// listing can differ between sessions.
				Enumeration list = sorter.sort(new UserNameEnumeration(enumeration),false);

   				while ( list.hasMoreElements() == true ) {
   					AgoPrincipalName qualName = new AgoPrincipalName((String)(list.nextElement()));
    				AgMetaData entryMeta = new AgMetaData();
    				// Name and FullyQualifiedName both hold the qualified form of the member's
    				// name.
    				entryMeta.setProperty("Name", qualName.getQualifiedNameString());
    				entryMeta.setProperty("FullyQualifiedName", qualName.getQualifiedNameString());
    				entryMeta.setProperty("SecurityObjectType", "SilverUserInstance");
        			dirMeta.appendTail(entryMeta);
    			}

        		metaListing = dirMeta;
        		setTimeStamps();
    		}
		}

		return metaListing;
	}

	/**
	 *	This HTTP method basically fullfills a 'get a listing of the resources below this Resource' request.  All requests are mapped
	 *  to this method simply based upon the resource type.
	 *
	 *  This method will just return a listing of all users in this group.
	 *
	 *  An additional way this can be invoked is by to pass in a special URL query string.  The query carries a name and an
	 *  INFO action; in that case the attributes of the named group are returned instead of the listing.
	 */
	public Reply get (Request request) throws HTTPException {
    	Reply reply = null;
		// Starts as the cached listing so that meta still holds a value if getMeta is never
		// reached.
		AgMetaData meta = metaListing;

		try {

			String queryStr = request.getQueryString();
			if ( queryStr != null ) {

				// parse the URL query ; build up attribute value (containmentObject)
				//
				AgoURLDecoder decoder = new AgoURLDecoder(new StringBufferInputStream(queryStr));
				decoder.parse();

				String sName = parseString(decoder.getValue(g_name));
				String sAction = parseString(decoder.getValue(g_action));

				// Both a name and an action must be present, and the action is matched to INFO
				// ignoring case. Any other query falls through to the normal member listing.
				if ( sName != null && sAction != null && sAction.equalsIgnoreCase(g_info) == true )
				{
					return getGroupInfo(sName,request);
				}
			}

			meta = getMeta(request.getClient().getSession().getLocale());
		}
   		catch (URLDecoderException e) { handleException(request,400,ResourcesRsrc.getIC(),54,getURL(),null,-1,null,null,e); }
    	catch (java.io.IOException e) { handleException(request,400,ResourcesRsrc.getIC(),55,null,null,-1,null,null,e);}
    	catch (NamingException e) { handleException(request,500,ResourcesRsrc.getIC(),46,null,null,-1,null,null,e); }

		// check if there is a IF_MODIFIED_SINCE
		//
		if ( checkIfModifiedSince(request) == 1 ) {
			return createDefaultReply(request,304);
		}

		// Send back the standard parts of the listing.
		//
		if ( metaListing != null ) {
       		// Streaming starts at the first member entry under the listing root, not at the root
       		// itself.
       		InputStream in = streamMeta(meta.getFirstChild(),3,null,null,request,"Group Members Data");
			reply = createDefaultReply(request,200);
			reply.setLastModified(lastMod_stamp);
			reply.setStream(in);
		}
		else {
			// With no listing available, the reply is still 200 but carries no body.
			reply = createDefaultReply(request,200);
			reply.setLastModified(lastMod_stamp);
		}

		return reply;
	}

	/**
	 *	Return a meta data object which contains the contents of the group
	 *
	 *   return
	 *			null				if the group does not exists
	 */
	public synchronized AgMetaData getGroupInfoMeta (String sName)
	{
		AgMetaData meta = new AgMetaData();

		try {
			SSGroup group = (SSGroup) getSecParent().getContext().lookup(sName);
    		meta.setProperty("Name",sName);
    		meta.setProperty("FullyQualifiedName",group.getQualifiedNameString());
    		meta.setProperty("Description",group.getDescription());
    		// Permissions are stored as a decimal string, because metadata properties hold
    		// strings.
    		meta.setProperty("Permissions",(new Integer(group.getPermissions())).toString());
    		meta.setProperty("SecurityObjectType","SilverGroup");
		}
		catch (NamingException e)
		{ 
			// Any naming failure is reported to the caller as null, the same as a missing group.
			meta = null; 
		}
		return meta;
	}

	/**
	 *	Perform a lookup on the group and return all of the associated attributes that we
	 *	manage.
	 */

	public Reply getGroupInfo (String sName, Request request) throws HTTPException
	{
		AgMetaData meta = getGroupInfoMeta(sName);
		if ( meta == null ) {
			handleException(request, 400, ResourcesRsrc.getIC(),
								  39, sName, null, -1, null, null, null);
		}
      		InputStream in = streamMeta(meta,3,null,null,request,"SilverStream Group Data");
		Reply reply = createDefaultReply(request,200);
		reply.setStream(in);
		return reply;
	}

	/**
	 * Adds users to or removes users from the group, depending on the action given
	 * in the query string. The users are read as metadata from the request body.
	 */
	public Reply post (Request request) throws HTTPException, ClientException {
		String name = null;
		AgMetaData meta = null;
		String actStr = null;
		InputStream in = null;
		Reply reply = null;

		// The caller is checked before the query string or the body is read.
		AgAdminResource.getAdminResource().checkSecurityHttp(request,2,2);

		try {
			String queryStr = request.getQueryString();
			if ( queryStr == null ) {
				handleException (request, 400, ResourcesRsrc.getIC(),
								47, null, null, -1, null, null, null);
			}

			// parse the URL query ; build up attribute value (containmentObject)
			//
			AgoURLDecoder decoder = new AgoURLDecoder(new StringBufferInputStream(queryStr));
			decoder.parse();

			if ( null == (actStr = decoder.getValue(g_action))) {
				handleException(request,400,ResourcesRsrc.getIC(),48,null,null,-1,null,null,null);
			}

			// Unlike the INFO check in get, the action here is matched case-sensitively.
			if ((actStr.equals(g_adduser))==false && (actStr.equals(g_removeuser))==false) {
				handleException (request, 400, ResourcesRsrc.getIC(),
								49, actStr, null, -1, null, null, null);
			}

			if ( null == (name = parseString(decoder.getValue(g_name))))
				handleException(request,400,ResourcesRsrc.getIC(),51,null,null,-1,null,null,null);

			// The continue response goes out only after the query has been validated and before
			// the body is read.
			sendContinue(request);

			// 'in' stream is consumed explicitly in the finally block
			in = request.getInputStream();
			if ( in != null )
			meta = MetaDataParser.fromStreamNE(in);

			if ( meta == null )
				handleException(request,400,ResourcesRsrc.getIC(),53,null,null,-1,null,null,null);

			reply = null;
			if ( actStr.equals(g_adduser) )
				reply = postNew(name,meta,request);
			else if ( actStr.equals(g_removeuser) )
				reply = postDelete(name,meta,request);
		}
    	catch (URLDecoderException e) { handleException(request,400,ResourcesRsrc.getIC(),54,getURL(),null,-1,null,null,e); }
    	catch (java.io.IOException e) { handleException(request,400,ResourcesRsrc.getIC(),55,null,null,-1,null,null,e);}
		finally {
	      	// The body is drained whatever the outcome, so unread request bytes are not left on
	      	// the connection.
	      	if ( in != null ) {
    	    	try { consumeInputStream(in); } catch (java.io.IOException e) { /* if we cant consume, not much we can do */ }
				in=null;
			}
		}
		return reply;
	}

	/**
	 * Inserts new user(s) into the group.
	 *
	 * @param name The name of the group which gets the new user.
	 * @param meta The list of user metadata containing the user(s) information.
	 */
	private synchronized Reply postNew (String name, AgMetaData meta, Request request) throws HTTPException {
		AgoPrincipalName qualName = null;
		AgUser reqUser = null;
		AgGroup tgtGroup = null;

		try {

			// This is the user that is making this request. We will need this to figure out
			// if the requestor has permission to add/remove users for this group..
			if ( request != null ) {
				// With no request there is no requesting user, and the group permission check
				// below is skipped.
				reqUser = request.getClient().getUser();
			}

			tgtGroup = (SSGroup) getSecParent().getContext().lookup(name);
			// A lookup result that fails verify() is treated the same as a missing group.
			if ( tgtGroup == null || tgtGroup.verify() == false ) {
				throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(34,name,null));
			}

			// If the group requires adduser/removeuser permission and the requesting user lacks it...
			// throw an exception because this user is not allowed...
			//
			if ( reqUser != null && tgtGroup.checkPermission(16384) == true ) {
				if ( reqUser.checkPermission(16384) == false ) {
					handleException( request, 403, ResourcesRsrc.getIC(), 
									 59, name, null, -1, null, null, null );
				}
			}

			// meta is a chain of user entries linked through getNextMetaData. Each entry must
			// carry a FullyQualifiedName.
			while ( meta != null ) {

					qualName = new AgoPrincipalName(meta.getStringValue("FullyQualifiedName",null));
				AgUser user = AgUser.getUser(qualName);
				if ( user == null ) {
						handleException(request,400,ResourcesRsrc.getIC(),40,qualName.getQualifiedNameString(),name,-1,null,null,null);
				}
				tgtGroup.addUser(user);

				meta = meta.getNextMetaData();
			}
		}
		catch (NamingException e) {
			// qualName is still null when the failure came from the group lookup, before any user
			// entry was read.
			String userName = ( qualName == null ? (String)"<unknown>" : qualName.getQualifiedNameString() );
			handleException(request,400,ResourcesRsrc.getIC(),40,userName,name,-1,null,null,e);
		}
		catch (AgoNameSpaceException e) {
			String userName = ( qualName == null ? (String)"<unknown>" : qualName.getQualifiedNameString() );
			handleException(request,400,ResourcesRsrc.getIC(),40,userName,name,-1,null,null,e);
		}

		return makeOKReply(request);
	}

	/**
	 * Deletes user(s) from the group.
	 *
	 * @param name The name of the group to delete members from.
	 * @param meta The list of user metadata containing the user(s) information.
	 */
	private synchronized Reply postDelete (String name, AgMetaData meta, Request request) throws HTTPException {
		AgoPrincipalName qualName = null;
		AgUser reqUser = null;
		AgGroup tgtGroup = null;

		try {

			// This is the user that is making this request. We will need this to figure out
			// if the requestor has permission to add/remove users for this group..
			if ( request != null ) {
				reqUser = request.getClient().getUser();
			}

			tgtGroup = (SSGroup) getSecParent().getContext().lookup(name);
			if ( tgtGroup == null || tgtGroup.verify() == false ) {
				throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(34,name,null));
			}

			// If the group requires adduser/removeuser permission and the requesting user lacks it...
			// throw an exception because this user is not allowed...
			//
			if ( reqUser != null && tgtGroup.checkPermission(16384) == true ) {
				if ( reqUser.checkPermission(16384) == false ) {
					handleException( request, 403, ResourcesRsrc.getIC(), 
									 59, name, null, -1, null, null, null );
				}
			}

			// Same walk as in postNew, except each user found is removed from the group.
			while ( meta != null ) {

					qualName = new AgoPrincipalName(meta.getStringValue("FullyQualifiedName",null));
				AgUser user = AgUser.getUser(qualName);
				if ( user == null ) {
						handleException(request,400,ResourcesRsrc.getIC(),41,qualName.getQualifiedNameString(),name,-1,null,null,null);
				}
				tgtGroup.deleteUser(user);
				meta = meta.getNextMetaData();
			}
		}
		catch (NamingException e) {
			// qualName is still null when the failure came from the group lookup, before any user
			// entry was read.
			String userName = ( qualName == null ? (String)"<unknown>" : qualName.getQualifiedNameString() );
			handleException(request,400,ResourcesRsrc.getIC(),41,userName,name,-1,null,null,e);
		}
		catch (AgoNameSpaceException e) {
			String userName = ( qualName == null ? (String)"<unknown>" : qualName.getQualifiedNameString() );
			handleException(request,400,ResourcesRsrc.getIC(),41,userName,name,-1,null,null,e);
		}
		return makeOKReply(request);
	}

	/**
	 *	Associate a user with this resource's group.
	 */
	public synchronized boolean addGroupUser(String groupName, AgMetaData meta) throws AgoException {
		try  {
			SSGroup group = (SSGroup) getSecParent().getContext().lookup(groupName);
			AgoPrincipalName qname = new AgoPrincipalName(meta.getStringValue("FullyQualifiedName",null));
            AgUser user = AgUser.getUser(qname);
            if (user == null)
    			throw new AgoException("INSERT Failed - user:"+qname.getQualifiedNameString()+" not found. groupname:"+groupName);
			group.addUser(user);
			// Signals invalidation after the membership change so cached listings can be rebuilt.
			notifyInvalidation();
		}
		catch (NamingException e) {
			// Every naming failure, including a failed group lookup, is reported with only the
			// group name.
			throw new AgoException("INSERT Failed for name "+groupName);
		}
		return true;
	}

	/**
	 *	Dis-associate a user with this resource's group.
	 */
	public synchronized boolean delGroupUser(String groupName, AgMetaData meta) throws AgoException {
		try  {
			SSGroup group = (SSGroup) getSecParent().getContext().lookup(groupName);
			AgoPrincipalName qname = new AgoPrincipalName(meta.getStringValue("FullyQualifiedName",null));
            AgUser user = AgUser.getUser(qname);
            if (user == null)
    			throw new AgoException("DELETE Failed - user:"+qname.getQualifiedNameString()+" not found. groupname:"+groupName);
			group.deleteUser(user);
			// Signals invalidation after the membership change so cached listings can be rebuilt.
			notifyInvalidation();
		}
		catch (NamingException e) {
			throw new AgoException("DELETE Failed for name "+groupName);
		}
		return true;
	}
}
