/*
 * Prints the tool's usage text from a lazily created resource manager, one message per id from
 * first_line up to but not including last_line, which covers only UsageText1.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AgRemoveDBUsage
{
	private static String	ProgramName	= "AgRemoveDB";

	private	static int first_line	= 0;
	private	static int last_line	= 1;
	private	static AgoRsrcMgr	m_IC	= null;

	//
	// Usage text messages
	//
	public static final int	UsageText1	= 0;

	public static void main(String args[])
	{
		for (int msgid = first_line; msgid < last_line; ++msgid)
		{
			System.out.println(displayUsage(msgid));
		}
	}
	public static String displayUsage(int usage)
	{
		return getString(usage);
	}
	public static String getString(int id)
	{
		return getIC().getString(id);
	}
	public static AgoRsrcMgr getIC()
	{
		// Created on first use and reused by every later lookup.
		if (null==m_IC)
		{
			m_IC = new AgoRsrcMgr("com/syrorio/srv/dbtools/", "AgRemoveDBUsage%1.123");
		}
		return m_IC;
	}
}
