package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AgDBRegistryUsage 
{
    private static String ProgramName = "AgDBRegistry";
    // 
    // guide this loop with the # of usages you have
    //
    private static int first_line = 0;
    /**
     * The upper bound is exclusive, so only id 0 is printed. Raise this value when adding usage
     * texts.
     */
    private static int last_line  = 1;

    // 
    // each usage has a code which is also it's index identification
    //
    public final static int UsageText1   = 0;

    // resource manager used to store or retrieve resources
    private static AgoRsrcMgr m_IC;

    /**
     * \brief main entry point to generate usage for AgDBRegistry
     *
     */
    public static void main(String[] args) 
    {
        // print each usage line
        int msgid;
        for (msgid = first_line; msgid < last_line; msgid++)
     	    System.out.println(displayUsage(msgid));
    }

    /**
     * \brief method for generating usages.
     * Uses the code to look up the usage text to display.
     *
     */
     public static String displayUsage(int usage)
     {
 		//
 		// just return the raw one
 		//
 		return getString(usage);
     }


    /**
     * @param id message id which identifies the message to return
     * @return informational character string
     */
    public static String getString(int id)
    {
        return getIC().getString(id);
    }

    /**
     * @return Resource Message Manager for the usage text
     */
    public static AgoRsrcMgr getIC()
    {
        // Created on first use and kept for all later lookups.
        if (null == m_IC)
        {
           m_IC = new AgoRsrcMgr("com/syrorio/srv/dbtools/", "AgDBRegistryUsage%1.123");
        }
        return m_IC;
    }


}
