/*
 * Prints the usage text of the SilverMasterInit program: one line for each message id from
 * first_line up to, but not including, last_line. The text is read from a string table created on
 * first use. With bounds 0 and 1, only UsageText1 (id 0) is printed.
 */
package com.syrorio.srv.dbboot;

import com.syrorio.rt.util.AgoRsrcMgr;

public class SilverMasterInitUsage 
{
    private static String ProgramName = "SilverMasterInit";    



    private static int first_line = 0;


    private static int last_line = 1;


    //Lines of usage text
                             
    public static final int UsageText1 = 0;


    //---------------------------------------------------------------------------------
    // Prints the usage text
    //---------------------------------------------------------------------------------
	public static void main(String[] args) 
	{
	     for (int msgid=first_line; msgid<last_line; msgid++)
	     {
	         System.out.println(displayUsage(msgid));
	     }
	}

	
	public static String displayUsage( int usage )
	{
	    return getString(usage);
	}


    public static String getString(int id)
    {
        return getIC().getString(id);
    }


    private static AgoRsrcMgr m_IC;
    public static AgoRsrcMgr getIC()
    {
        // Created on first call and reused afterwards.
        if (null == m_IC)  m_IC = new AgoRsrcMgr("com/syrorio/srv/dbboot/", "SilverMasterInitUsage%1.123");
        return m_IC;
    }
}
