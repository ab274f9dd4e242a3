/*
 * Business-object event raised on login that holds the newly logged-in user and the HTTP request.
 * getPrincipal and getAgUser return the same user object, once typed as a Principal and once as
 * its own type.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.security.AgUser;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public class AgoUserLoginEvent extends AgoBusinessObjectEvent {

	AgUser m_user = null;
	HttpServletRequest m_request = null;

	public AgoUserLoginEvent(AgiServerEventProducer sourceProducer, String boName, AgiSession l, AgUser newUser, HttpServletRequest req) {
		super(sourceProducer, boName,l);
		this.m_user = newUser;
		this.m_request = req;
	}
	
	public Principal getPrincipal() {
		return m_user;
	}

	public AgUser getAgUser() {
		return m_user;
	}

	public HttpServletRequest getRequest() {
		return m_request;
	}
}
