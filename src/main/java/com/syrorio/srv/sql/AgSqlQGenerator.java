/*
 * Answers integer-coded questions with fixed values: codes 1, 2 and 9 give FALSE, 5 and 6 give
 * TRUE, and 8 or any other code gives null; the second argument is ignored.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiSqlQGenerator;

public class AgSqlQGenerator implements AgiSqlQGenerator {

    public Object queryDatabase(int question, Object ob)
    {
	Object obResult = null;

	switch (question)
	{
	    case 1:
		obResult = Boolean.FALSE;
		break;

	    case 2:
		obResult = Boolean.FALSE;
		break;

	    case 5:
		obResult = Boolean.TRUE;
		break;

	    case 6:
		obResult = Boolean.TRUE;
		break;

	    case 8:
		break;

	    case 9:
		obResult = Boolean.FALSE;
		break;

	    default:
		obResult = null;
		break;
	}

	return obResult;
    }

    public void setSilverStreamDriver(boolean isSSDriver) {}
}
