/*
 * Business-object event for logout, holding the session being logged out, which is kept apart from
 * the session handed to the superclass.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;

public class AgoUserLogoutEvent extends AgoBusinessObjectEvent {

	private AgiSession m_userSession = null;

	public AgoUserLogoutEvent(AgiServerEventProducer sourceProducer, String boName, AgiSession l, AgiSession userSession) {
		super(sourceProducer, boName, l);
		m_userSession = userSession;
	}

	public AgiSession getUserSession() {
		return m_userSession;
	}
}
