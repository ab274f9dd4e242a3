package com.syrorio.srv.sql.Informix.OnLineDynamicServer;

import com.syrorio.srv.dbutil.ConvertInfo;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * This class used to answer questions about the database
 * like "can this SQL string be input to database as a literal string"?
 *
 */
public class SqlQGenerator extends AgSqlQGenerator {

  /**
   * Answers numbered questions, and unknown numbers return null. Questions 3 and 4 expect a
   * ConvertInfo and return null when ob is null.
   */
  public Object queryDatabase(int question, Object ob) {
    int javaType;
    Object value;
    Date d;
    Object obResult=null;
    ConvertInfo cin;
    Timestamp ts;

    switch (question) {
      case 1:
        // informix supports batching
        obResult = Boolean.TRUE;
        break;
      case 2:
        obResult = Boolean.TRUE;
        break;
      // DATE keeps date objects as they are. TIME becomes unpadded H:M:S, e.g. 09:05:03 gives
      // "9:5:3". A TIMESTAMP Timestamp is returned at once and skips the BigDecimal step. Any
      // other value under these three types becomes its string.
      case 3:
        // ob can be a ConvertInfo object containing info about the
        //   java value to be converted.
        if (ob == null) return null;
        cin = (ConvertInfo)ob;
        javaType = cin.getType();
        value = cin.getValue();
        obResult = value;
        if (value == null) break;
        switch (javaType) {
          case Types.DATE:
            if ((value instanceof java.util.Date)
                    || (value instanceof java.sql.Date)
                    || (value instanceof Timestamp)) {
              d = (java.util.Date)value;
              obResult = d;
            } else {
              obResult = value.toString();
            }
            break;
          case Types.TIME:
            if ((value instanceof Time) || (value instanceof Timestamp)) {
              d = (java.util.Date)value;
              obResult = (d.getHours() + ":" + d.getMinutes()) + ":" + d.getSeconds();
            } else {
              obResult = value.toString();
            }
            break;
          case Types.TIMESTAMP:
            if ((value instanceof Timestamp)) {
              ts = (Timestamp)value;
              return ts;
            } else {
              obResult = value.toString();
            }
            break;
          default:
            break;
        } //switch (javaType)
        // BigDecimal values of any type are passed on as strings.
        if (obResult instanceof BigDecimal) {
          obResult = obResult.toString();
        }
        break;

      case 4:
        // ob can be a ConvertInfo object containing info about the
        //   java value to be converted.
        if (ob == null) return null;
        cin = (ConvertInfo)ob;
        javaType = cin.getType();
        value = cin.getValue();
        obResult = value;
        switch (javaType) {
          // Only a Float under FLOAT is widened to Double; everything else passes through
          // unchanged.
          case Types.FLOAT:
            if ((value != null)
                    && (value instanceof Float)) {
              obResult = new Double(((Number)value).doubleValue());
            }
          default:
            break;
        } //switch (javaType)
        break;

      case 5:
        obResult = Boolean.FALSE;
        break;
      case 6:
        obResult = Boolean.TRUE;
        break;
      case 9:
        obResult = Boolean.FALSE;
        break;
      default:
        obResult = null; //the default value returned for unknown questions
        break;
    }
    return obResult;
  }
}
