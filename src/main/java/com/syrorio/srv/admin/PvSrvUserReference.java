/*
 * Represents one user's membership in a group, with the URL of that member under the group's
 * resource. delete recovers the group name from the member URL and asks the group's member
 * resource to remove that member, identified by fully qualified name.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmUserReference;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.resources.SSGroupUsersResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;

class PvSrvUserReference extends PvSrvElement 
	implements AgiAdmUserReference, Principal {

	private URL m_parentURL;

	PvSrvUserReference(String name, String type, String groupName, AgiServer server)
		throws Exception, AgoException, MalformedURLException {
		super();

		// All three names must be non-empty, and the type must be "UserReference".
		if (		StringMisc.isEmpty(name)
			||	StringMisc.isEmpty(type) 
			||	StringMisc.isEmpty(groupName) ) {
			throw new AgoException(null, m_IC, 0, "", null);
		}

		if ( !type.equals("UserReference") ) {
			throw new AgoException(null, m_IC, 0, type, null);
		}

		// Escaping keeps the group name a single path segment, and delete later unescapes it.
		String strDir = "SilverStream/Security/SilverSecurity/SilverGroups/" + AgoHTTPHelper.escape(groupName);

		URL url = AGC.buildRelativeUrl(
				server.getURL(),
				strDir + "/" + AgoHTTPHelper.escape(name));

		m_parentURL = AGC.buildRelativeUrl(
				server.getURL(),
				strDir);
		init(name, type, url, server);
	}

	public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException {
		// the member is passed to the group resource
		// under the key "FullyQualifiedName"

		String[] strings = PvSrvHelper.parseURL(m_url.toString());
		if (strings == null) {
			throw new AgoUnrecoverableSystemException(null, m_IC, 0, m_url.toString(), null);
		}

		// the group name is the second to last part of the url
		String group = strings[strings.length - 2];
		group = AgoHTTPHelper.unescape(group);

		SSGroupUsersResource ssGU = (SSGroupUsersResource) lookupResource(m_parentURL.getFile());
		if (ssGU == null) {
			throw new AgoApplicationException(null, m_IC, 70, m_name, null);
		}

		AgMetaData userMeta = new AgMetaData();
		// The reference's own name is passed as the member's fully qualified name.
		userMeta.setProperty("FullyQualifiedName", m_name);

		try {
			ssGU.delGroupUser(group, userMeta);
		} catch (Exception ex) {
			// Any removal failure is wrapped with message code 51.
			throw new AgoUnrecoverableSystemException(ex, m_IC, 51);
		}
	}

	public boolean equals(Object obj) {	
			boolean eq = false;
			if ( obj != null && obj instanceof PvSrvUserReference ) {
				PvSrvUserReference info = (PvSrvUserReference) obj;
				// Equality is based only on the unique name.
				if ( getUniqueName().equals(info.getUniqueName()) ) {
					eq = true;
				}
			}
			return eq;
		}

	public String toString() {
		String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
		String[] summary = new String[4];
		summary[0] = m_name;
		summary[1] = m_IC.getString(210);
		summary[2] = m_server.getUniqueName();
		summary[3] = m_url.toString();
		str += m_IC.buildMessage(124, summary);
		return str;
	}
}
