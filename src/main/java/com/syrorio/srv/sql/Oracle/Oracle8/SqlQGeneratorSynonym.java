/*
 * Answers TRUE for question 11, which SqlQGenerator answers FALSE, and passes all other questions
 * to it.
 */
package com.syrorio.srv.sql.Oracle.Oracle8;

public class SqlQGeneratorSynonym extends SqlQGenerator
{
    public Object queryDatabase (int question, Object ob)
    {
	Object obResult = null;

	// question 11: synonym support
	if (question == 11)
	    obResult = Boolean.TRUE;
	else
	    obResult = super.queryDatabase(question, ob);

	return obResult;
    }
}
