/*
 * Turns an admin action on a named pool into one notification on the matching pool system manager.
 * The type string picks the JDBC manager for FloatingConnectionPool or the connector manager for
 * ConnectorConnectionPool. The action string then picks added, removed, updated, shut down or
 * restart. Both strings are compared without regard to case, and an unknown type or action does
 * nothing.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgoException;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.http.httpd;

class AdminRsrcPoolInvalidator extends AdminRsrcInvalidator {
  private String m_name;
  private String m_type;
  private String m_action;

  public AdminRsrcPoolInvalidator(String name, String type, String action) {
    m_name = name;
    m_type = type;
    m_action = action;
  }

  public void performInvalidation(httpd server) throws AgoException {

    // The constant is the receiver here, so a null type matches neither branch and no manager is
    // called.
    if ("FloatingConnectionPool".equalsIgnoreCase(m_type)) {
      AgJDBCPoolSystemManager mgr = 
          AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
      // The action is matched the same way in both branches. For example, type
      // "floatingconnectionpool" with action "DELETECP" calls notifyConnectionPoolRemoved on the
      // JDBC manager.
      if (m_action.equalsIgnoreCase("createCp")) {
        mgr.notifyConnectionPoolAdded (m_name);
      } else if (m_action.equalsIgnoreCase("deleteCp")) {
        mgr.notifyConnectionPoolRemoved(m_name);
      } else if (m_action.equalsIgnoreCase("setCpProperties")) {
        mgr.notifyConnectionPoolUpdated(m_name);
      } else if (m_action.equalsIgnoreCase("shutdownCp")) {
        mgr.notifyConnectionPoolShutDown (m_name);
      } else if (m_action.equalsIgnoreCase("restartCp")) {
        mgr.notifyConnectionPoolRestart  (m_name);
      }
    } else if ("ConnectorConnectionPool".equalsIgnoreCase(m_type)) { 
      AgConnectorPoolSystemManager mgr = 
        AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
      if (m_action.equalsIgnoreCase("createCp")) {
        mgr.notifyConnectionPoolAdded (m_name);
      } else if (m_action.equalsIgnoreCase("deleteCp")) {
        mgr.notifyConnectionPoolRemoved(m_name);
      } else if (m_action.equalsIgnoreCase("setCpProperties")) {
        mgr.notifyConnectionPoolUpdated(m_name);
      } else if (m_action.equalsIgnoreCase("shutdownCp")) {
        mgr.notifyConnectionPoolShutDown (m_name);
      } else if (m_action.equalsIgnoreCase("restartCp")) {
        mgr.notifyConnectionPoolRestart  (m_name);
      }
    }
  }

  public boolean useCachedLookup() {
    return false;
  }
}
