/*
 * Platform hooks: an action before connecting, and terminal-exception classification.
 */
package com.syrorio.db.api;

import java.sql.SQLException;

public interface AgiJdbcConnMgr {

   public void doPreConnectAction() throws SQLException ;

   public boolean isTerminalException(SQLException x, Object extra) ;

}
