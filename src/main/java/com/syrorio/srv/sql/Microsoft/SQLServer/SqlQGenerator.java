/*
 * Answers numeric question codes with fixed answers or value conversions: codes 1 and 2 yield
 * TRUE, codes 5, 6 and 9 yield FALSE, and any code other than these and 3 and 4 yields null. Codes
 * 3 and 4 read a ConvertInfo parameter and return its value, rewritten for certain JDBC types.
 */
package com.syrorio.srv.sql.Microsoft.SQLServer;

import com.syrorio.srv.dbutil.ConvertInfo;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.math.BigDecimal;
import java.sql.Types;

public class SqlQGenerator extends AgSqlQGenerator
{

	/**
	 *	Ask Database a question.
	 *
	 *	@param whatToDo code for information to query
	 *	@param param optional parameter passed to dbQuery
	 */
	public Object queryDatabase( int whatToDo, Object param )
    {
        Object obResult = null;
        switch(whatToDo)
        {
        case 1:
            obResult = Boolean.TRUE;
            break;
        case 2:
            obResult = Boolean.TRUE;
            break;
        case 3:
            {
                // A null param leaves the result null; any other param must be a ConvertInfo or
                // the cast throws ClassCastException.
                if (null == param)
                    break;
                ConvertInfo cin = (ConvertInfo)param;
                int javaType = cin.getType();
                Object value = cin.getValue();
                obResult = value;
                switch(javaType)
                {
				case Types.DATE:
				case Types.TIME:
        		case Types.TIMESTAMP:
                    // DATE, TIME and TIMESTAMP values become their toString text; null values and
                    // all other types pass through unchanged.
                    if (value != null)
                        obResult = value.toString();
                    break;
                }
            }
            break;
        case 4:
            {
                if (null == param)
                    break;
                ConvertInfo cin = (ConvertInfo)param;
                int javaType = cin.getType();
                Object value = cin.getValue();
                obResult = value;
                switch(javaType)
                {
                case Types.BIT:
                case Types.INTEGER:
                    // Only BigDecimal values are narrowed, through intValue, shortValue or
                    // byteValue, which drop the fraction and keep the low bits: 2.9 as INTEGER
                    // gives 2, and 300 as TINYINT gives 44.
                    if (value instanceof BigDecimal)
                        obResult = new Integer(((BigDecimal)value).intValue());
                    break;
                case Types.SMALLINT:
                    if (value instanceof BigDecimal)
                        obResult = new Short(((BigDecimal)value).shortValue());
                    break;
                case Types.TINYINT:
                    if (value instanceof BigDecimal)
                        obResult = new Byte(((BigDecimal)value).byteValue());
                    break;
                }
            }
            break;
        case 5:
            obResult = Boolean.FALSE;
            break;
        case 6:
            obResult = Boolean.FALSE;
            break;
        case 9:
            obResult = Boolean.FALSE;
            break;
        default:
            obResult = null;
        }
        return obResult;
    }
}
