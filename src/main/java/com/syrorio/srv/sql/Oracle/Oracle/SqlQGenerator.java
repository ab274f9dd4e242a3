/*
 * Answers capability questions identified by integer codes. Most codes get a fixed Boolean answer,
 * and unknown codes get null. For the conversion code, the value held in a ConvertInfo is
 * rewrapped into the Java class that matches its JDBC type. When the m_isSSDriver flag is set
 * through setSilverStreamDriver, the integer, REAL, DATE and TIME rewrappings are skipped, while
 * the NUMERIC/DECIMAL and DOUBLE rewrappings always run.
 */
package com.syrorio.srv.sql.Oracle.Oracle;

import com.syrorio.srv.dbutil.ConvertInfo;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class SqlQGenerator extends AgSqlQGenerator
{
	/**
	 * When true, values of integer, REAL, DATE and TIME types are returned unchanged.
	 */
	private boolean m_isSSDriver = false;

	/**
	 * Query the database for its connections abilities given the question and context. 
	 *
	 * @param question The type of question being asked.
	 * @param ob The context of the question to be answered.
	 * @return Object The answer to the question.
	 */
    public Object queryDatabase(int question, Object ob)
	{
		Object obResult = null;

		switch (question)
		{
		case 1:
			obResult = Boolean.FALSE;
			break;
		case 2:
			obResult = Boolean.TRUE;
			break;

		// data conversion request
		case 4:
		{
			// With no ConvertInfo the answer stays null.
			if (null == ob)
				break;

			ConvertInfo cin = (ConvertInfo)ob;

			int javaType = cin.getType();
			Object value = cin.getValue();
			// Types and value classes with no matching rule fall through, so the input value is
			// returned as it came.
			obResult = value;
			
			switch (javaType)
			{
			case Types.BIT:
			case Types.TINYINT: 
			case Types.INTEGER:
			case Types.SMALLINT:
                if (!m_isSSDriver) {
                    if (value instanceof BigDecimal)
                    {
                        // intValue drops any fraction, so 12.7 becomes 12, and values outside the
                        // int range wrap.
                        obResult = new Integer(((BigDecimal) value).intValue());
                    }
                }
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				if (value instanceof Float)
				{
					// Going through toString keeps the decimal form, so 0.1f becomes BigDecimal
					// 0.1 rather than the exact binary expansion of the float.
					obResult = new BigDecimal(((Float) value).toString());
				}
				else if (value instanceof Double)
				{
					obResult = new BigDecimal(((Double) value).toString());
				}
				break;
			case Types.REAL:
                if (!m_isSSDriver) {
				    if (value instanceof Double)
				    {
					    // Narrowing to float can lose precision and turns out-of-range values into
					    // infinity.
					    obResult = new Float(((Double) value).doubleValue());
				    }
                }
				break;
			case Types.DOUBLE:
				if (value instanceof BigDecimal)
				{
					obResult = new Double(((BigDecimal) value).doubleValue());
				}
				else if (value instanceof Float)
				{
					// The float is widened to double, so 0.1f becomes 0.10000000149011612.
					obResult = new Double(((Float) value).floatValue());
				}
                else if (value instanceof Integer)
                {
                    obResult = new Double(((Integer) value).intValue());
                }
				break;
			case Types.DATE:
                if (!m_isSSDriver)
                    if (value instanceof Timestamp)
                    {
                        // The deprecated getters return the year minus 1900 and a zero-based
                        // month, the same conventions the Date(int,int,int) constructor expects,
                        // so the calendar date is kept and the time of day is dropped.
                        obResult = new Date((((Timestamp) value).getYear()),
                                            (((Timestamp) value).getMonth()),
                                            (((Timestamp) value).getDate()));
                    }
				break;
			case Types.TIME:
                if (!m_isSSDriver)
				    if (value instanceof Timestamp)
				    {
					    // Only hours, minutes and seconds are kept; the date part and the
					    // nanoseconds are dropped.
					    obResult = new Time((((Timestamp) value).getHours()),
									     (((Timestamp) value).getMinutes()),
									     (((Timestamp) value).getSeconds()));
				    }
				break;
			default:
				break;
			} // switch (javaType)
			break;
		}
		case 5:
			obResult = Boolean.FALSE;
			break;
		case 6:
			obResult = Boolean.TRUE;
			break;
		case 9:
			obResult = Boolean.TRUE;
			break;
		
		default:
			obResult = null;
			break;
		} // End of switch (question)
		
		return obResult;
	} // End queryDatabase()

    public void setSilverStreamDriver(boolean isSSDriver) {
        m_isSSDriver = isSSDriver;
    }
}
