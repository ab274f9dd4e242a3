/*
 * Prints the step-two usage text. main fetches each message id from first_line up to, but not
 * including, last_line (here only id 0) through a resource manager built on first use.
 */
package com.syrorio.tools.csr;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AgDigitalIDStep2Usage
{
	private static String ProgramName = "AgDigitalIDStep2";
	private static int first_line = 0;
	private static int last_line = 1;

	// Usage messages in resources
	public static final int UsageText1=0;

	// Main routine
	public static void main( String[] args )
	{
		for(int msgid=first_line;msgid<last_line;msgid++)
		{
			System.out.println(displayUsage(msgid));
		}
	}


	/**
	* Display a Usage string
	*/
	public static String displayUsage( int usage )
	{
		return(getString(usage));
	}

	public static String getString( int id)
	{
		return(getIC().getString(id));
	}

	private static AgoRsrcMgr m_IC;
	public static AgoRsrcMgr getIC()
	{
		// Created on the first lookup and reused for every later one.
		if(null == m_IC)
		{
			m_IC = new AgoRsrcMgr("com/syrorio/tools/csr/","AgDigitalIDStep2Usage%1.123");
		}
		return(m_IC);
	}

}
