/*
 * Serves over HTTP the groups of one certificate user, whom the resource identifier names in the
 * parent security context. get decodes optional query parameters. A name plus an info action
 * returns that user's properties instead of the listing. Otherwise, getMeta rebuilds the cached
 * group listing only when its timestamp is stale. The listing is then streamed with a
 * Last-Modified stamp, or a 304 reply is sent when the client's copy is current.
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
import com.syrorio.srv.security.CertificateUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.NamingException;

/** This class represents the series of groups to which one Certificate User belongs.
 *
 */
public class CertUserGroupsResource extends SecurityPrincipalResource {

	// The identifier of this resource names the certificate user; its groups are
	// enumerated and listed by the two overrides below.
	public synchronized Enumeration enumerateResourceIdentifiers() {
		Enumeration eGroups = null;
		try {
			// Any lookup or enumeration failure is logged and null is returned, which getMeta
			// turns into a NamingException.
			CertificateUser user = (CertificateUser)getSecParent().getContext().lookup(getIdentifier());
			eGroups = user.enumerateGroups();
		} catch (Exception e) {
			logException(e,ResourcesRsrc.getIC(),33,getIdentifier(),null);
		}
		return eGroups;
	}

	public AgMetaData getMeta(Locale locale, boolean bFullData) throws NamingException {
		// While the timestamp is fresh, the cached metaListing is returned without a new lookup.
		if (checkStaleTimeStamp()) {
			AgMetaData dirMeta = new AgMetaData();
			Enumeration enumeration = enumerateResourceIdentifiers();
			if (enumeration != null) {
				StringSort sorter = new StringSort(locale);
				Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);
				while (list.hasMoreElements()) {
					AgoPrincipalName qualName = new AgoPrincipalName((String) list.nextElement());
					// Names that fail to parse are skipped silently, so the listing may be shorter
					// than the user's group enumeration.
					if (qualName.isValid()) {
						AgMetaData entryMeta = new AgMetaData();
						entryMeta.setProperty("Name", qualName.getQualifiedNameString());
						// The object type written for each group depends on whether its qualified
						// name lies in the certificate realm.
						if (qualName.inCertRealm()){
							entryMeta.setProperty("SecurityObjectType","CertificateGroupInstance");
						} else {
							entryMeta.setProperty("SecurityObjectType","SilverGroupInstance");
						}
						dirMeta.appendTail(entryMeta);
					}
				}
			} else {
				throw new NamingException(getIdentifier());
			}
			// Storing the listing and resetting the timestamps lets later calls reuse it until it
			// goes stale again.
			metaListing = dirMeta;
			setTimeStamps();
		}
		return metaListing;
	}

	public Reply get(Request request) throws HTTPException {
    Reply reply = null;
    // Starts from the cached listing, so that listing is what gets streamed if the rebuild below
    // does not complete.
    AgMetaData meta = metaListing;

    // see if they're passing query parameters, if so decode
		try {
			String queryStr = request.getQueryString();
			if (queryStr != null) {
        AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
        d.parse();

        // Return information about the named certificate user
				String sName = parseString(d.getValue(g_name));
				String sAction = parseString(d.getValue(g_action));

				// Both parameters must be present, and the action is compared ignoring case.
				if (sName != null && sAction != null && sAction.equalsIgnoreCase(g_info)) {
					return getUserInfo(sName, request);
				}
			}
      meta = getMeta(request.getClient().getSession().getLocale());

		} 
		catch (URLDecoderException ude) {
			handleException(request,400,ResourcesRsrc.getIC(),54,getURL(),null,-1,null,null,ude);
    } 
    catch (IOException e) {
    handleException(request,400,ResourcesRsrc.getIC(),55,null,null,-1,null,null,e);
    }
    catch (NamingException e) {
    handleException(request,500,ResourcesRsrc.getIC(),46,null,null,-1,null,null,e);
    }
    // A result of 1 from the conditional-request check means the client's copy is current, so only
    // a 304 reply is sent.
    if (checkIfModifiedSince(request) == 1) {
    	return createDefaultReply(request, 304);
		}

		
		// Serialize the entry data into a stream
    InputStream in = streamMeta(meta.getFirstChild(), 3, null, null, request,"Certificate User Groups Data");
    reply = createDefaultReply(request, 200);
    // The stamp sent here is what a later conditional request is checked against.
    reply.setLastModified(lastMod_stamp);
    reply.setStream(in);
    return reply;
	
	}
	

	public synchronized AgMetaData getUserInfoMeta(String sName) {
		AgMetaData meta = new AgMetaData();
		try {
			CertificateUser user = (CertificateUser) getSecParent().getContext().lookup(sName);
			meta.setProperty("Name",sName);
			meta.setProperty("FullyQualifiedName",user.getQualifiedNameString());
			// Permissions are stored as a decimal string, like every other property.
			meta.setProperty("Permissions",new Integer(user.getPermissions()).toString());
			meta.setProperty("SecurityObjectType","CertificateUser");
			// User attributes are copied after the fixed properties, under their own keys.
			Hashtable hProps = user.getAttributes();
			if (hProps != null) {
				Enumeration eProps = hProps.keys();
				while (eProps.hasMoreElements()) {
					String sKey = (String) eProps.nextElement();
					String sProp = (String) hProps.get(sKey);
					meta.setProperty(sKey,sProp);
				}
			}
		} catch (NamingException e) {
			// A failed lookup yields null, which getUserInfo reports as a 400 error.
			meta = null;
		}
		return meta;
	}
		
	public Reply getUserInfo(String sName, Request request) throws HTTPException {
		AgMetaData meta = getUserInfoMeta(sName);
		if (meta == null) {
			handleException(request, 400, ResourcesRsrc.getIC(), 31, sName, null, -1, null, null, null);
		}

    InputStream in = streamMeta(meta,3,null,null,request,"Certificate User Data");
 		Reply reply = createDefaultReply(request,200);
		reply.setStream(in);
		return reply;
	}

}
