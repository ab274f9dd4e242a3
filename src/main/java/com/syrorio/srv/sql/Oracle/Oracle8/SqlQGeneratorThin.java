package com.syrorio.srv.sql.Oracle.Oracle8;

import com.syrorio.srv.dbutil.ConvertInfo;

import java.math.BigDecimal;

/**
 This class extends the SqlQGenerator
 class and implements database specific queries for
 querying number &amp; object types.
*/
public class SqlQGeneratorThin extends SqlQGenerator
{

	/**
	* The constructor.
	*/
	public SqlQGeneratorThin()
	{
		super();
	}

	/**
	* Formulates a data source specific query and returns
	* a regular object, the type of which is defined by
	* the returnType code.
	* <p>
	* @param returnType - the return type code of the query.
	* @param qparam - the sending parameter used to qualify the query
	* 									or null.
	* @return - an object containing the data for the query.
	*/
	public Object queryDatabase(int returnType, Object qparam)
	{
		Object o = null;		

		// Only return code 4 with a non-null parameter is handled here, and qparam must then be a
		// ConvertInfo or the cast fails. Every other call goes to the superclass.
		if (4 == returnType && null != qparam)
		{
			ConvertInfo cinfo = (ConvertInfo)qparam;
			int type = cinfo.getType();
			Object val = cinfo.getValue();
			
			// java type 6 (FLOAT): BigDecimal values are returned as Double
			if (6 == type)
			{
				// For type 6, values that are not BigDecimal, including null, are returned
				// unchanged and never reach the superclass.
				o = val;
				
				if (val instanceof BigDecimal)
					o = new Double(((BigDecimal)val).doubleValue());

				return o;
			}
		}
		
		o = super.queryDatabase(returnType, qparam);
		return o;
	}
}
