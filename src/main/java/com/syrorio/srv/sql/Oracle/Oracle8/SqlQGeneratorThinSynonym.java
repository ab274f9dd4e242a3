package com.syrorio.srv.sql.Oracle.Oracle8;

/**
 This class extends the SqlQGeneratorThin
 class to return TRUE in response to synonym inquiries.
*/
public class SqlQGeneratorThinSynonym extends SqlQGeneratorThin
{
	/**
	* The constructor.
	*/
	public SqlQGeneratorThinSynonym()
	{
		super();
	}

	/**
	* Formulates a data source specific query and returns
	* a regular object, the type of which is defined by
	* the returnType code.
	* <p>
	* This version returns truth if synonyms are asked for.
	* <p>
	* @param returnType - the return type code of the query.
	* @param qparam - the sending parameter used to qualify the query
	* 									or null.
	* @return - an object containing the data for the query.
	*/
	public Object queryDatabase(int returnType, Object qparam)
	{
		Object o = null;		

		// Code 11 is answered with TRUE without looking at qparam. Every other code, including 4,
		// goes through the thin-driver handling.
		if (11 == returnType)
			o = Boolean.TRUE;
		else
			o = super.queryDatabase(returnType, qparam);

		return o;
	}
}
