/*
 * Keeps the server's CSIv2 settings. These are a policy table keyed by the CSI information object,
 * and the two realm-name maps that translate between local and CSIv2 realms, read by
 * AgoCsiv2Authenticator and AgoLoginContextStack. It also holds a counter handing out secure ports
 * from the server's unreserved IIOP SSL range.
 */
package com.syrorio.srv.security;

import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.srv.api.AgiCsiv2SecurityPolicyMgr;
import com.syrorio.srv.api.AgiHttpd;

import java.util.HashMap;
import java.util.Map;

public class AgoCsiv2SecurityPolicyMgr implements AgiCsiv2SecurityPolicyMgr {
	private AgiHttpd                m_server;
	private SecurityCurrent         m_securityCurrent;
	private Map                     m_securityPolicies;
	private Map                     m_localToCsiv2RealmMap;
	private Map                     m_csiv2ToLocalRealmMap;
	private int						m_securePortNext;
	private int						m_securePortMax;

	public AgoCsiv2SecurityPolicyMgr(AgiHttpd server, SecurityCurrent securityCurrent) {
		m_server = server;
		m_securityCurrent = securityCurrent;
		m_securityPolicies = new HashMap();
		m_securePortNext = m_server.getUnreservedIiopSslPortMin();
		m_securePortMax = m_server.getIiopSslPortMax();
	}

//-----------------------------------------------------------------------//
// Implementation of the com.syrorio.srv.api.AgiCsiv2SecurityPolicyMgr      //
//-----------------------------------------------------------------------//

	public synchronized Object getSecurityPolicy(Object csiInfo) {
		return m_securityPolicies.get(csiInfo);
	}

	/**
	 * Only the first policy registered for a key is kept; later calls with the same key leave it
	 * unchanged.
	 */
	public synchronized void addSecurityPolicy(Object csiInfo, Object policy) {
		if (m_securityPolicies.get(csiInfo) == null)
			m_securityPolicies.put(csiInfo,policy);
	}

	public Map getLocalToCsiv2RealmMap() {
		return m_localToCsiv2RealmMap;
	}

	public Map getCsiv2ToLocalRealmMap() {
		return m_csiv2ToLocalRealmMap;
	}

	public void setLocalToCsiv2RealmMap(Map realmMap) {
		m_localToCsiv2RealmMap = realmMap;
	}

	public void setCsiv2ToLocalRealmMap(Map realmMap) {
		m_csiv2ToLocalRealmMap = realmMap;
	}


    /**
     * Returns the next secure port and advances the counter.
     * @return the next secure port, or 0 if none is available
     */
	public synchronized int getNextSecurePort() {
		// -1 acts as a sentinel: a start of -1 means no port is ever given out, and a maximum of
		// -1 means no upper bound. With start 5000 and maximum 5001, calls return 5000, then 5001,
		// then 0 from then on.
		if (m_securePortNext == -1 || 
			(m_securePortMax != -1 && m_securePortNext > m_securePortMax)) {
			return 0;
		}
				
		return m_securePortNext++;
	}
	
}
