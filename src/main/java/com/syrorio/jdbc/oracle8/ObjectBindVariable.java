/*
 * Holds one parameter value with its JDBC type and null flag. On callableBind it writes that value
 * into the statement's input holder at its position and sets the indicator, either from the null
 * flag or from the external type the holder reports.
 */
package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;

class ObjectBindVariable extends BindVariable {
  private Object m_value = null;
  private int m_type;

  //-------------------------------------------------------------------------------------------
  public ObjectBindVariable(int pos, Object value, int type, boolean isNull) {
    super(pos, isNull);
    m_value = value;
    m_type = type;
  }

  //-------------------------------------------------------------------------------------------
  public void callableBind(CallableStatement stmt) throws SQLException{
    stmt.initializeInput(m_pos, m_type);

    if (m_isNull) { // Bind as null
      stmt.getInputHolder(m_pos).markNull();
      stmt.setInIndicator(m_pos);
    } else {
      OraInput bind = stmt.getInputHolder(m_pos);
      // setValue converts the value according to the JDBC type. The indicator is checked against
      // the external type the holder reports after that conversion.
      bind.setValue(m_value, m_type);
      stmt.setAndCheckIndicator(m_pos, bind.getExternalDataType());
    }
  }
}
