/*
 * Answers a capability question, given as an int, with a fixed Boolean: question 6 gets TRUE,
 * questions 1, 2, 5 and 9 get FALSE, and arg is never read, so the answer depends on the question
 * alone.
 */
package com.syrorio.srv.sql.MySQL;

import com.syrorio.srv.sql.AgSqlQGenerator;

public class SqlQGenerator 
extends AgSqlQGenerator
{
    boolean m_isSSDriver;
    
	public Object queryDatabase( int question, Object arg ) 
	{
	    Object obResult = null;
    switch ( question )
    {
        case 1:
        {
            obResult = Boolean.FALSE;
            break;
        }

        case 2:
        {
            obResult = Boolean.FALSE;
            break;
        }

        case 5:
        {
            obResult = Boolean.FALSE;
            break;
        }

        case 6:
        {
            obResult = Boolean.TRUE;
            break;
        }
        
        case 9:
        {
           obResult = Boolean.FALSE;
           break; 
        }

        // Any other question number returns null rather than throwing, so callers must handle a
        // null answer.
        default:
        {
            obResult = null;
        }
    }

	    return obResult;
	}
}
