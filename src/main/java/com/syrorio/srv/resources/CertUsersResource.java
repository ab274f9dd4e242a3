/*
 * Exposes the certificate users bound in a naming context as an HTTP container resource. A GET
 * with a name in the query hands the request to that user's CertUserGroupsResource, which lookup
 * creates and registers the first time the name resolves. A GET without a name streams a sorted
 * metadata listing, which getMeta rebuilds only when checkStaleTimeStamp or otherFullData calls
 * for it. A POST passes an admin security check, reads the action from the query string and
 * dispatches to postNew, postUpdate or postDelete. addNewUser and delUser bind or unbind directly
 * and fire an invalidation. Listing, lookup and change methods are synchronized and share the
 * children table and the metaListing cache.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.StringSort;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.mail.AgDecodedInputStreamBase64;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.CertificateUser;
import com.syrorio.srv.security.UserHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

public class CertUsersResource extends SecurityPrincipalResource
{
	/**
	 * Stores the context and path in fields inherited from the superclass; the constructor is
	 * package-private.
	 */
	CertUsersResource(DirContext ctx, String ctxPath)
		{
			m_Ctx = ctx;
			m_sCtxPath = ctxPath;
		}

	/**
	 * Lists the names bound directly in the context. On any failure it logs and returns null
	 * instead of a partial enumeration, and getMeta turns that null into a ConfigurationException.
	 */
	public synchronized Enumeration enumerateResourceIdentifiers()
	{
		Vector	resources=new Vector();
		try
		{
			NamingEnumeration sUsers = getContext().list("");
			while (sUsers.hasMoreElements())
			{
				// Each listed element is cast to AgNameClassTuple; any other element type throws
				// ClassCastException, which the catch below handles.
				AgNameClassTuple item = (AgNameClassTuple) sUsers.next();
				resources.addElement(item.getName());
			}
		}
		catch(Exception e)
		{
			logException(e, ResourcesRsrc.getIC(), 32, null, null);
			return null;
		} // try ...
		return resources.elements();
	}

	public synchronized HTTPResource lookup(String name)
	{
		 // Hand back CertUserGroupsResource if we can, do our
		 // best to cons one up on the fly for DM trawling
		 // purposes
		name=parseString(name);
		CertUserGroupsResource resUserGroups = null;
		// A cached child is reused, so the context is queried only for names not yet registered.
		if ((resUserGroups = (CertUserGroupsResource) children.get(name)) == null)
		{
			try
			{
				// The result is used only to prove that the name resolves. A failed lookup, or a
				// bound object that is not a CertificateUser, falls into the catch, which logs and
				// leaves the result null.
				CertificateUser user = (CertificateUser) getContext().lookup(name);
				// Spawn off a new CertUserGroupsResource and add it as a child
				resUserGroups = new CertUserGroupsResource();
				registerResource(name, resUserGroups, null);
			}
			catch(Exception e)
			{
				logException(e, ResourcesRsrc.getIC(), 17, name, null);
		 		}
	  	}
		// Null means neither the cache nor the context had the name; get answers that with 404.
		return resUserGroups;
	}

	public synchronized AgMetaData getMeta(Locale locale, boolean bFullData) throws NamingException
	{
		if (checkStaleTimeStamp() || otherFullData(bFullData)) {
			AgMetaData dirMeta = new AgMetaData();
			Enumeration enumeration = enumerateResourceIdentifiers();
			if (enumeration != null) {
				StringSort sorter = new StringSort(locale);
				Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);
				while (list.hasMoreElements()) {
					// Each sorted name is wrapped as an AgoPrincipalName with a null second
					// argument and "CERT", and the listing shows both its plain and qualified
					// forms.
					AgoPrincipalName qualName = new AgoPrincipalName((String) list.nextElement(), null, "CERT");
					AgMetaData entryMeta = new AgMetaData();
					entryMeta.setProperty("Name", qualName.getName());
					entryMeta.setProperty("FullyQualifiedName", qualName.getQualifiedNameString());
					// Full data costs one context lookup per user and adds full name, description
					// and the permissions as a decimal string.
					if (bFullData)
					{
						CertificateUser user = (CertificateUser) getContext().lookup(qualName.getName());
						entryMeta.setProperty("FullName", user.getFullName());
						entryMeta.setProperty("Description", user.getDescription());
						entryMeta.setProperty("Permissions", new Integer(user.getPermissions()).toString());
					}
					entryMeta.setProperty("SecurityObjectType", "CertificateUser");
					dirMeta.appendTail(entryMeta);
				}
				// The cache is replaced only after the whole listing is built, so a lookup failure
				// part way through keeps the previous listing.
				metaListing = dirMeta;
			} else {
				throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String) null, null));
			} // if we got an enum back
			setTimeStamps(locale, bFullData);
		} // if stale
		return metaListing;
	}


	public Reply get(Request r) throws HTTPException
	{
		Reply reply = null;
		String sName = null ;
		String sAction = null;
		// Defaults to the cached listing; it is replaced only when getMeta returns normally.
		AgMetaData meta = metaListing;
		try
		{
			String queryStr = r.getQueryString();
			if(queryStr!=null)
			{
				AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
				d.parse();
				sName = parseString(d.getValue(g_name));
				sAction = parseString(d.getValue(g_action));
				
				if (sName != null) {
					// With a name present, the whole reply comes from that user's groups resource
					// and no listing is built.
					CertUserGroupsResource certUG = (CertUserGroupsResource) lookup(sName);
					if (certUG == null)
					{
						handleException(r, 404, ResourcesRsrc.getIC(), 17, sName, null, -1, null, null, null);
					}
					return certUG.get(r);
				}
			}
			// Any other action, or none, gives the summary listing with names only. Only g_info,
			// compared ignoring case, asks for full data.
			boolean bFullData = (sAction!=null && sAction.equalsIgnoreCase(g_info));
			meta = getMeta(r.getClient().getSession().getLocale(), bFullData);
		}
		catch(URLDecoderException e)
		{	handleException(r, 400, ResourcesRsrc.getIC(), 54,  getURL(), null, -1, null, null, e);	}
		catch(IOException e)
		{	handleException(r, 400, ResourcesRsrc.getIC(), 55,  null, null, -1, null, null, e);	}
		catch (ConfigurationException ce)
			{	handleException(r, 500, ResourcesRsrc.getIC(), 46,  null, null, -1, null, null, ce);	}
		catch (NamingException eNF)
		{	handleException(r, 404, ResourcesRsrc.getIC(), 17,  sName, null, -1, null, null, null);    }

		// A result of 1 from checkIfModifiedSince answers 304 without streaming the listing.
		if (checkIfModifiedSince(r) == 1) return createDefaultReply(r, 304);
		// Streams from the first child of the listing root, so the root container node itself is
		// not sent.
		InputStream in = streamMeta(meta.getFirstChild(), 3, null, null, r, "Certificate Users Data");
		reply = createDefaultReply(r, 200);
		reply.setLastModified(lastMod_stamp);
		reply.setStream(in);
		return reply;
	}

	/**
	 * The security check runs before the query is read. The action must be g_delete, g_update or
	 * g_new, and delete and update also need a name. Only new and update read a metadata body.
	 */
	public Reply post(Request r) throws HTTPException, ClientException
	{
		String	name=null;
		AgMetaData 	meta=null;
		String			actStr=null;
		InputStream		in=null;
		Reply 	reply=null;
		AgAdminResource.getAdminResource().checkSecurityHttp(r, 2, 2);
		try{
			
			String	queryStr=r.getQueryString();
			if(queryStr==null){
				handleException(r, 400, ResourcesRsrc.getIC(), 47,  null, null, -1, null, null, null);
			}			
			AgoURLDecoder	d=new AgoURLDecoder(new StringBufferInputStream(queryStr));
			d.parse();

			if(null==(actStr=d.getValue(g_action))){
				handleException(r, 400, ResourcesRsrc.getIC(), 48,  null, null, -1, null, null, null);
			}

			// The name is read only for delete and update; a new user takes its name from the
			// uploaded certificate instead.
			if(actStr.equals(g_delete)||actStr.equals(g_update)){
				name=parseString(d.getValue(g_name));
				if(name==null){
					handleException(r, 400, ResourcesRsrc.getIC(), 51,  null, null, -1, null, null, null);
				}
			} else {
				if( ! actStr.equals(g_new) ) {
					handleException(r, 400, ResourcesRsrc.getIC(), 49,  actStr, null, -1, null, null, null);
				}
			}
			if(actStr.equals(g_delete)) {
				reply = postDelete(name, r);
			} else {
				// The body is read only after sendContinue. Delete never reads a body.
				sendContinue(r);
				in=r.getInputStream();
				if(in!=null){
					// A missing input stream leaves meta null, so it gets the same 400 as an
					// unparsable body.
					meta = MetaDataParser.fromStreamNE(in);
				}
				if(meta==null){
					handleException(r, 400, ResourcesRsrc.getIC(), 53,  null, null, -1, null, null, null);
				}
				if(actStr.equals(g_new)) {
					reply = postNew(meta, r);
				} else if (actStr.equals(g_update)) {
					reply = postUpdate(name, meta, r);
				}
			} // if method checking
		}catch(URLDecoderException e){
			handleException(r, 400, ResourcesRsrc.getIC(), 54,  getURL(), null, -1, null, null, e);
		}catch(IOException e){
			handleException(r, 400, ResourcesRsrc.getIC(), 55,  null, null, -1, null, null, e);
		}finally{
			// Any unread part of the body is drained even after an error, and a failure while
			// draining is ignored.
			if(in!=null) {
				try {consumeInputStream(in);} catch (IOException eIO){}
				in = null;
			}
		}
		return reply;

	} // post()

	/**
	 * Parses the uploaded Value bytes as a certificate and derives the user name from it with
	 * UserHelper.makeCertName. It then binds a new CertificateUser under the qualified name. An
	 * existing binding maps to 409, and other naming failures or unreadable bytes map to 400.
	 */
	private synchronized Reply postNew(AgMetaData meta, Request r) throws HTTPException
	{
		String name = null;
		try
		{
			AgX509 userCert = getUserCert((byte[]) meta.getObjectValue("Value"));
			if (userCert == null) handleException(r, 400, ResourcesRsrc.getIC(), 55,  null, null, -1, null, null, null);
			name = UserHelper.makeCertName(userCert, true);
			AgoPrincipalName qualName = new AgoPrincipalName(name, null, "CERT");
			// The parsed certificate is written back out instead of storing the uploaded bytes. A
			// Base64 upload is therefore stored in the form that AgX509.output produces.
			ByteArrayOutputStream certStream = new ByteArrayOutputStream();
			userCert.output(certStream);
			CertificateUser user = new CertificateUser(certStream.toByteArray(),qualName);
			getContext().bind(qualName.getQualifiedNameString(), user);
	 }
	 catch(IOException e)
	 {	handleException(r, 400, ResourcesRsrc.getIC(), 55,  null, null, -1, null, null, e);    }
	 catch(NameAlreadyBoundException eAB)
			{
				handleException(r, 409, ResourcesRsrc.getIC(), 27,  name, null, -1, null, null, eAB);    }
	 catch(NamingException eNF)
	 {	handleException(r, 400, ResourcesRsrc.getIC(), 28,  name, null, -1, null, null, eNF);    }
		
	 return makeOKReply(r);
	}

	/**
	 * Checks permissions, then looks up and verifies the user before changing anything. New
	 * certificate bytes replace the user's certificate and rename the entry to the name the user
	 * then reports, moving the child resource and firing an invalidation. A change to permissions
	 * alone saves through user.update without any rename.
	 */
	public synchronized void update(String name, AgMetaData meta, Request r) throws NamingException, AgoNameSpaceException, HTTPException
	{
		 // Don't forgot to fire a change notification if we do anything here
 
		int perms = checkPermissionsUpdate(name, meta, r); 

		// Allow updates on the cert itself. For that matter, allow
		// an update to a new cert (which we'll use to trigger renaming)
		byte[] certBytes = (byte[]) meta.getObjectValue("Value");

		 //perform the update
		CertificateUser user = (CertificateUser) getContext().lookup(name);
		// A missing user, or one that fails verify, is reported as NameNotFoundException.
		if (user == null || !user.verify()) {
			throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(26,name,null));
		}

		// If setNativeBytes returns false, the method throws before user.update, so nothing is
		// saved.
		if ( certBytes != null && !user.setNativeBytes(certBytes) ) {
				throw new AgoNameSpaceException(ResourcesRsrc.getIC().buildMessage(30,name,null));
		}
		
		// A value of -1 from checkPermissionsUpdate leaves the stored permissions as they are.
		if (-1 != perms) user.setPermissions(perms);

		// and do the update
		user.update();
		// The rename follows user.update, so the stored entry already holds the new certificate
		// when it moves.
		if (certBytes != null) {
			String newName = user.getUnqualifiedNameString();
			getContext().rename(name, newName);	// Does the rename
			// Fake out this children resource by taking it out and re-inserting
			// it with its new name. 
			unregisterResource(name);
			CertUserGroupsResource resUserGroups = null;
			// After the old name is dropped, a child is created for the new name only if none is
			// registered there already.
			if ((resUserGroups = (CertUserGroupsResource) children.get(newName)) == null)
			{
				resUserGroups = new CertUserGroupsResource();
				registerResource(newName, resUserGroups, null);
			}
			notifyInvalidation();
		}
	}

	/**
	 * Looks up and verifies the target user. It refuses with 403 when the target holds permission
	 * 16384 and the requester does not. Otherwise it unbinds the name and unregisters its child
	 * resource.
	 */
	private synchronized Reply postDelete(String name, Request r) throws HTTPException
	{	
		AgUser reqUser = null, tgtUser = null;
		try
		{
			if (r != null) reqUser = r.getClient().getUser();
			tgtUser = (CertificateUser) getContext().lookup(name);
			if (tgtUser==null || !tgtUser.verify()) {
				throw new NameNotFoundException(ResourcesRsrc.getIC().buildMessage(26,name,null));
			}
			// With no request, or no user on the request, the permission comparison is skipped.
			if (reqUser != null && tgtUser.checkPermission(16384) && !reqUser.checkPermission(16384)) {
				handleException(r, 403, ResourcesRsrc.getIC(), 58,  name, null, -1, null, null, null);
			}
			getContext().unbind(name);
			unregisterResource(name);
		}
		catch(NameNotFoundException eFNF)
			{	handleException(r, 400, ResourcesRsrc.getIC(), 26,  name, null, -1, null, null, eFNF);    }
		catch(NamingException eNF)
			{	handleException(r, 400, ResourcesRsrc.getIC(), 29,  name, null, -1, null, null, eNF);    }
		return makeOKReply(r);
	} // postDelete


	  /**
	   * Builds a CertificateUser straight from the given bytes, binds it under the qualified name
	   * and fires an invalidation. Naming failures become AgoException, with a separate message
	   * for a name that is already bound.
	   */
	  public synchronized CertificateUser addNewUser(AgoPrincipalName qualName, byte[] certBytes) throws AgoException
  {
    CertificateUser user = null;
    user = new CertificateUser (certBytes, qualName);

    try
		 {
      getContext().bind(qualName.getQualifiedNameString(), user);
      notifyInvalidation();
    }
    catch (NameAlreadyBoundException eAB)
		 {  
				user = null;
				throw new AgoException("User " + qualName +" already exists");
    }
    catch (NamingException eNot)
		{  user = null;
			throw new AgoException("Insert failed for name "+qualName);
    }
    return user;
  }

  /**
   * Returns true whenever it returns at all; every failure is thrown as AgoException instead.
   */
  public synchronized boolean delUser(String name) throws AgoException
  {
    boolean ret = true;
  	try
    {  
			getContext().unbind(name);
			unregisterResource(name);
			notifyInvalidation();
    }
    catch (NameNotFoundException eNF)
		{  throw new AgoException("User "+name+" not found");
    }
    catch (NamingException eNP)
    {  throw new AgoException("DELETE Failed for name "+name );
    }
    return ret;
  }
	
	/**
	 * First tries the bytes as a raw certificate, then as Base64 text, and swallows any exception
	 * from either attempt. Null means neither parse worked. A null array makes both
	 * ByteArrayInputStream constructors throw, so it also yields null.
	 */
	private AgX509 getUserCert(byte[] certBytes) {
		AgX509 userCert = null;
		try { userCert = new AgX509(new ByteArrayInputStream(certBytes)); } catch (Exception e) {}
		if (userCert != null) return userCert;
		try {
			AgDecodedInputStreamBase64 encStream = new AgDecodedInputStreamBase64(new ByteArrayInputStream(certBytes));
			userCert = new AgX509(encStream);
		} catch (Exception e) {}
		if (userCert != null) return userCert;
		return null;
	}

}
