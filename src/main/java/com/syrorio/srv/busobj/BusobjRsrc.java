/*
 * Holds the numeric message ids for this package and a resource manager, built on first use, that
 * turns them into text; the executor passes these ids to buildMessage when it logs or raises
 * errors.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoRsrcMgr;

public class BusobjRsrc
{
	/**
	 * Ids run from 0 to 8 with no gaps; the resource manager looks each one up by its number.
	 */
	public static final int WAR_SERVLET_UNAVAILABLE                   = 0;
	public static final int WAR_CLASS_NOT_FOUND                      = 1;
	public static final int WAR_RESOURCE_NOT_FOUND                    = 2;
	public static final int WAR_EXECUTOR_THREAD_COUNT_ERROR           = 3;
	public static final int WAR_EXECUTOR_TASK_UNHANDLED_EXCEPTION     = 4;
	public static final int WAR_EXECUTOR_SEC_ERROR                    = 5;
	public static final int WAR_EXECUTOR_TASK_SETUP_ERROR             = 6;
	public static final int WAR_EXECUTOR_RESOURCE_LOCK_ERROR          = 7;
	public static final int INVALID_RUNTIME_CONTEXT      = 8;
	
	private static AgoRsrcMgr m_IC;

	static public String getString(int id)
	{
		return getIC().getString(id);
	}

	static public AgoRsrcMgr getIC()
	{
		// Created on the first call and then reused for every later one.
		if (null == m_IC)
			m_IC = new AgoRsrcMgr("com/syrorio/srv/busobj/", "BusobjRsrc%1.123");
		return m_IC;
	}
}
