package com.syrorio.jdbc.mss.odbc;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds the date/time fields of a timestamp.
 * Not thread safe: all instances share one static Calendar.
 */
 class AgOdbcTimestamp {
  int year;
  int month;		// 1 ... 12
  int day;			// 1 ... 31
  int hour;
  int minute;
  int second;
  int nanos;
  static final Calendar cal = Calendar.getInstance();

  /**
   * Uses the shared calendar in the default time zone. nanos are stored as given, separately from
   * the Date's milliseconds.
   */
  void setDate(Date date, int nanoValue) {
    cal.setTime(date);
    
    // Calendar always gives year > 0; years BC are stored negated here.
    year   = cal.get(Calendar.YEAR);
    if (cal instanceof GregorianCalendar && cal.get(Calendar.ERA) == GregorianCalendar.BC)
      year = -year;

    // In Calendar, months range from 0 to 11
    // Here from 1 to 12
    month  = cal.get(Calendar.MONTH) + 1;
    day    = cal.get(Calendar.DATE);
    hour   = cal.get(Calendar.HOUR_OF_DAY);
    minute = cal.get(Calendar.MINUTE);
    second = cal.get(Calendar.SECOND);
    nanos  = nanoValue;
  }

  /**
   * Negative years select BC, for example -44 sets ERA BC and YEAR 44. MILLISECOND is taken from
   * nanos; finer digits of nanos are not applied.
   */
  Date getDate() {
    if (year >= 0) {
      if (cal instanceof GregorianCalendar)
        cal.set(Calendar.ERA, GregorianCalendar.AD);
      cal.set(Calendar.YEAR, year);
    } else {
      if (cal instanceof GregorianCalendar)
        cal.set(Calendar.ERA, GregorianCalendar.BC);
      cal.set(Calendar.YEAR, -year);
    }
    cal.set(Calendar.MONTH, month-1);
    cal.set(Calendar.DATE, day);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, second);
    cal.set(Calendar.MILLISECOND, nanos / 1000000);
    return cal.getTime();
  }

  void setTime(long time, int nanoValue) {
    setDate(new Date(time), nanoValue);
  }
  
  long getTime() {
    return getDate().getTime(); 
  }

  AgOdbcTimestamp () {
  }
  
  AgOdbcTimestamp(long time, int nanoValue) {
    setTime(time, nanoValue);
  }
  
  AgOdbcTimestamp(Date date) {
    setDate(date, 0);
  }
  
  AgOdbcTimestamp(Timestamp timestamp) {
    // The Timestamp is used as a Date for its fields, and its nanos are taken separately.
    setDate(timestamp, timestamp.getNanos());
  }
}
