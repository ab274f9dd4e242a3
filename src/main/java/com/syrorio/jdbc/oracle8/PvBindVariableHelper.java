/*
 * Queues parameter values set before execution and replays them in the order they were set. They
 * go either onto an OraCursor through preparedBind or onto a CallableStatement through
 * callableBind. Each setValue overload wraps its value in a BindVariable subclass for its Java
 * type, with DONT_CARE as the type when the caller gives none. Entries stay until clear, so the
 * same queue can be replayed more than once.
 */
package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

class PvBindVariableHelper {
  /**
   * Type passed by the overloads that take no type argument.
   */
  private static final int DONT_CARE = -1000;
  /**
   * Entries keep insertion order. Setting the same position twice keeps both entries, and both are
   * bound, the later one last.
   */
  private ArrayList m_bindVars = null;

  public PvBindVariableHelper() {
    m_bindVars = new ArrayList();
  }

  //-------------------------------------------------------------------------------------------
  // Start bindVariable
  //
  public void setValue(int pos, int value, int type, boolean isNull)
                         throws SQLException
  {
    m_bindVars.add( new IntBindVariable(pos, value, type, isNull) );
  }

  public void setValue(int pos, int value, boolean isNull)
                         throws SQLException
  {
    setValue(pos, value, DONT_CARE, isNull);
  }

  public void setValue(int pos, double value, int type, boolean isNull)
                         throws SQLException
  {
    m_bindVars.add( new DoubleBindVariable(pos, value, type, isNull) );
  }

  public void setValue(int pos, double value, boolean isNull)
                         throws SQLException
  {
    setValue(pos, value, DONT_CARE, isNull);
  }

  public void setValue(int pos, String value, int type, boolean isNull)
                         throws SQLException
  {
    m_bindVars.add( new StringBindVariable(pos, value, type, isNull) );
  }

  public void setValue(int pos, String value, boolean isNull)
                         throws SQLException
  {
    setValue(pos, value, DONT_CARE, isNull);
  }

  /**
   * Only this overload keeps the ascii flag, and it uses DONT_CARE as the type. The typed byte[]
   * overload always passes ascii false.
   */
  public void setValue(int pos, byte[] value, boolean isNull, boolean ascii)
                         throws SQLException
  {
    m_bindVars.add( new BytesBindVariable(pos, value, DONT_CARE, isNull, ascii) );
  }

  public void setValue(int pos, byte[] value, int type, boolean isNull)
                         throws SQLException
  {
    m_bindVars.add( new BytesBindVariable(pos, value, type, isNull, false) );
  }

  public void setValue(int pos, Timestamp value, int type, boolean isNull)
                         throws SQLException
  {
    m_bindVars.add( new TimestampBindVariable(pos, value, type, isNull) );
  }

  public void setValue(int pos, Timestamp value, boolean isNull)
                         throws SQLException
  {
    setValue(pos, value, DONT_CARE, isNull);
  }

  /**
   * Blob and Clob entries carry no type at all.
   */
  public void setValue(int pos, java.sql.Blob value, boolean isNull)
                         throws SQLException
  {
    m_bindVars.add( new BlobBindVariable(pos, value, isNull) );
  }

  public void setValue(int pos, java.sql.Clob value, boolean isNull)
                         throws SQLException
  {
    m_bindVars.add( new ClobBindVariable(pos, value, isNull) );
  }

  public void setValue(int pos, Object value, int type, boolean isNull)
                         throws SQLException
  {
    m_bindVars.add( new ObjectBindVariable(pos, value, type, isNull) );
  }

  //-------------------------------------------------------------------------------------------
  // Start preparedBind
  //
  public void preparedBindAll(OraCursor cursor)throws SQLException {
    BindVariable bv   = null;

    if (null == m_bindVars) {
      return;
    }

    int size = m_bindVars.size();
    // Binding follows insertion order, and the list is not cleared afterwards, so a second call
    // binds the same values again.
    for (int i=0; i<size; i++) {
      bv = (BindVariable)m_bindVars.get(i);
      bv.preparedBind(cursor);
    }
  }

  //-------------------------------------------------------------------------------------------
  // Start callableBind
  //
  public void callableBindAll(CallableStatement stmt)throws SQLException{
    BindVariable bv   = null;

    if (null == m_bindVars) {
      return;
    }

    int size = m_bindVars.size();
    for (int i=0; i<size; i++) {
      bv = (BindVariable)m_bindVars.get(i);
      bv.callableBind(stmt);
    }
  }

  //-------------------------------------------------------------------------------------------
  public void clear() {
    // Removes every queued entry; the list object itself is kept for reuse.
    m_bindVars.clear();
  }
}
