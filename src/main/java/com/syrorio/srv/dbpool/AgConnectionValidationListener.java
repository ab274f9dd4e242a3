/*
 * Records whether any error event arrived on the connections it listens to and keeps the most
 * recent error's SQLException. Close events leave it valid.
 */
package com.syrorio.srv.dbpool;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

public class AgConnectionValidationListener implements ConnectionEventListener {

  /**
   * Starts valid and is never reset, so a single error marks it invalid for good.
   */
  private boolean m_isValid = true;
  private SQLException m_sqlException;
  
  public AgConnectionValidationListener() {
  }

  public void connectionClosed(ConnectionEvent evt) {
    // Close events are ignored by this listener
  }

  public void connectionErrorOccurred(ConnectionEvent evt) {
    m_isValid = false;
    m_sqlException = evt.getSQLException();
  }

  public boolean isValid() {
    return m_isValid;
  }
  
  public SQLException getSQLException() {
    return m_sqlException;
  }
}
