package com.syrorio.srv.sql.Sybase.SQLServer;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgSqlQGenerator;

/**
 *	SqlQGenerator is a concrete implementation of AgSqlQGenerator.
 *	This class provides Query statement generation for 
 *	SQLServer databases.
 *	<br>
 */
public class SqlQGenerator extends AgSqlQGenerator
{
	/**
	 *	This method implements an AgSqlQGenerator.
	 *	Returns information about queries based on the information supplied by the caller.
	 *
	 *	@param question The question to ask about the query.
	 *	@param input The input information.  Input is based on the value of the first parameter.
	 *	@return Result object - its meaning is based on the value of the first parameter.
	 */
	public Object queryDatabase(int question, Object input)
	{
		AgMetaData metaCol;
		Object obResult = null;

		// Question codes without a case here, and code 8 with null input, return null.
		switch (question)
		{
		case 1:										// boolean
		case 2:										// boolean
		case 5:										// boolean
			obResult = Boolean.FALSE;
			break;
		case 6:										// boolean
			obResult = Boolean.TRUE;
			break;
		case 8:										// AgMetaData based on param string as type name
			if (input == null)
			{
				break;
			}
			String typeName = (String)input;
			// Both money types are described as _ColType 2 with scale 4. money gets width 19 and
			// smallmoney width 10, and any other type name yields null.
			if ((typeName.equalsIgnoreCase("money") || (typeName.equalsIgnoreCase("smallmoney"))))
			{
				metaCol = new AgMetaData();
				metaCol.setValue(	"_ColType", new Integer(2));
				metaCol.setValue(	"_Scale",	new Integer(4));
				if (typeName.equalsIgnoreCase("money"))
				{
					metaCol.setValue( "_Width", new Integer(19) );
				}
				else
				{
					metaCol.setValue("_Width", new Integer(10));
				}

				obResult = metaCol;
			}
			break;
		case 9:										// boolean
			obResult = Boolean.FALSE;
			break;
		default:
			obResult = null;
			break;
		}
		return obResult;
	}
}
