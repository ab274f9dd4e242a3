/*
 * Answers numbered questions for the Oracle 8 generator through queryDatabase. Most questions get
 * fixed Boolean answers; questions 3 and 4 take a ConvertInfo and return an adjusted value, and
 * unlisted questions return null. The m_isSSDriver flag, set by the setter below, turns off most
 * of the type narrowing in question 4.
 */
package com.syrorio.srv.sql.Oracle.Oracle8;

import com.syrorio.srv.dbutil.ConvertInfo;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class SqlQGenerator extends AgSqlQGenerator
{

    // a private member to keep track of whether SilverStream driver is used for the setting.
    private boolean m_isSSDriver = false;

    /**
     * Questions 3 and 4 also return null when ob is null.
     */
    public Object queryDatabase (int question, Object ob)
    {
	Object obResult = null;

	switch (question)
	{
            case 1:
		obResult = Boolean.TRUE;
		break;
            case 2:
		obResult = Boolean.TRUE;
		break;

            case 3:
		if (ob == null) break;
		{
		    ConvertInfo cinfo = (ConvertInfo) ob;
		    int type = cinfo.getType();
		    Object val = cinfo.getValue();
                    int width = cinfo.getWidth();
		    // CHAR values are right-padded with spaces to the declared width, and longer ones are
		    // left alone. For example, "ab" with width 5 becomes "ab" plus three spaces.
		    if( Types.CHAR == type && val != null )
                    {
                        // pad to width if necessary
                        int diff = width - ((String)val).length();
                        if( diff > 0 )
                        {
                            StringBuffer sb = new StringBuffer((String)val);
                            for( int i=0; i<diff; i++ ) sb.append(" ");
                            val = sb.toString();
                        }
                    }
		    obResult = val;	// no need for conversion here
		}
	 	break;

            case 4:
		if (ob == null) break;
		{
		    ConvertInfo  cin = (ConvertInfo) ob;
		    int  javaType = cin.getType ();
		    Object value = cin.getValue ();
                    obResult = value;

		    // Integer types truncate a BigDecimal with intValue. NUMERIC and DECIMAL turn Float or
		    // Double into BigDecimal through their string form, so 0.1f becomes 0.1 rather than
		    // its binary expansion. REAL narrows Double to Float, and DATE and TIME split a
		    // Timestamp into its date or time parts. All but NUMERIC and DECIMAL are skipped when
		    // m_isSSDriver is true, and any other value is returned unchanged.
		    switch (javaType)
		    {
			case Types.BIT :
			case Types.TINYINT :
			case Types.INTEGER :
			case Types.SMALLINT :
			   if (!m_isSSDriver && (value instanceof BigDecimal))
			   {
			         obResult = new Integer (((BigDecimal) value).intValue ());
			   }
			break;

			   case Types.NUMERIC :
			   case Types.DECIMAL :
			      if ((value instanceof Float))
			      {
		                 obResult = new BigDecimal (((Float) value).toString ());
                              }
                              else if ((value instanceof Double)) 
			      {
                                 obResult =  new BigDecimal (((Double) value).toString ());
			      }
				break;

			   case Types.REAL:
			   if (!m_isSSDriver && (value instanceof Double))
			   {obResult =  new Float (((Double) value).doubleValue ());}
			   break;

			   case Types.DATE:
			   if (!m_isSSDriver && (value instanceof Timestamp))
			   {obResult = new Date(((Timestamp) value).getYear(), ((Timestamp) value).getMonth(), ((Timestamp) value).getDate());}
			   break;

			   case Types.TIME:
			   if (!m_isSSDriver && (value instanceof Timestamp))
			   {obResult = new Time(((Timestamp) value).getHours(), ((Timestamp) value).getMinutes(), ((Timestamp) value).getSeconds());}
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
		obResult = Boolean.TRUE;
		break;

            case 10:
                obResult = Boolean.TRUE;
                break;

            // synonyms not supported here; see SqlQGeneratorSynonym
	    case 11:
	        obResult = Boolean.FALSE;
                break;

		default : obResult = null; // base class will be checked automatically here
	}
	
	return obResult;
    }

    /**
     * Only affects the conversions in question 4.
     */
    public void setSilverStreamDriver (boolean isSSDriver)
    {
        m_isSSDriver = isSSDriver;
    }


}
