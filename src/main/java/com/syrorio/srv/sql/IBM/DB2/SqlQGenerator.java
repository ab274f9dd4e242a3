package com.syrorio.srv.sql.IBM.DB2;

import com.syrorio.srv.dbutil.ConvertInfo;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The Generator class for IBM's DB2 Universal Database.
 */
public class SqlQGenerator extends AgSqlQGenerator
{
	/**
	 * Set only through setSilverStreamDriver.
	 */
	private boolean m_isSSDriver = false; // do we have a 3rd party driver

	/**
	 * Gets information about the database so that valid SQL can be generated.
	 * @param 	question: one of the AgSqlQGenerator question codes
	 * @param	ob: supporting parameters that are required for specific questions
	 * @return	Object of type specific to the question asked
	 * @see com.syrorio.srv.sql.AgSqlQGenerator
	 */
	public Object queryDatabase(int question, Object ob)
	{
		Object obResult = null;

		switch (question)
		{
			// Fixed answers: codes 1, 5 and 9 give FALSE and 6 gives TRUE. 2 gives TRUE unless the
			// driver flag is set. Unlisted codes give null.
			case 1:
				obResult = Boolean.FALSE;
				break;
			case 2:
				obResult = (m_isSSDriver) ? Boolean.FALSE : Boolean.TRUE;
				break;
			case 4:
				// converts the value to the Java type expected for the column
				if (!m_isSSDriver && ob != null)
				{
					ConvertInfo cin = (ConvertInfo) ob;
					int javaType = cin.getType();
					Object value = cin.getValue();
					obResult = value;

					switch (javaType)
					{
						case Types.BIT :
						case Types.TINYINT :
						case Types.INTEGER :
						case Types.SMALLINT :
							// intValue drops the fraction, so 3.7 becomes 3.
							if (value instanceof BigDecimal)
								obResult = new Integer(((BigDecimal) value).intValue());
							break;
						case Types.REAL :
							if (value instanceof Double)
								obResult = new Float(((Double) value).doubleValue());
							break;
						case Types.DATE:
							// Only the year, month and day fields are kept from the Timestamp.
							if (value instanceof Timestamp)
								obResult = new Date(((Timestamp)value).getYear(),
									((Timestamp)value).getMonth(),
									((Timestamp)value).getDate());
							break;
						case Types.TIME:
							// Only hours, minutes and seconds are kept, so fractional seconds are
							// lost.
							if (value instanceof Timestamp)
								obResult = new Time(((Timestamp)value).getHours(),
									((Timestamp)value).getMinutes(),
									((Timestamp)value).getSeconds());
							break;
						default:
							break;
					}
				}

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
				;
		}

		return obResult;
	}
	/**
	 * Specifies that we are using a 3rd party (SilverStream) driver
	 * @param boolean: is the driver an SS driver?
	 */
	public void setSilverStreamDriver(boolean isSSDriver)
	{
		m_isSSDriver = isSSDriver;
	}
}
