/*
 * Answers AgSqlQGenerator's numbered capability questions with fixed values for this platform:
 * questions 1, 2, 5 and 9 give Boolean.FALSE, 6 gives Boolean.TRUE, and any other number gives
 * null, without consulting the ob argument.
 */
package com.syrorio.srv.sql.Microsoft.Access;

import com.syrorio.srv.sql.AgSqlQGenerator;

public class SqlQGenerator extends AgSqlQGenerator
{
    /**
     * Written only through setSilverStreamDriver.
     */
    boolean m_isSSDriver;

    public SqlQGenerator()
    {
        super();
    }

    public Object queryDatabase( int question, Object ob )
    {
        Object obResult = null;

        switch (question)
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
            default:  // all other cases
            {
                obResult = null;
            }
        }
        
        return obResult;
    }

    public void setSilverStreamDriver( boolean isSSDriver )
    {
        m_isSSDriver = isSSDriver;
        
        return;
    }
}
