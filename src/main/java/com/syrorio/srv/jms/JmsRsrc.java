/*
 * Maps integer message keys to localized strings through one AgoRsrcMgr that is created the first
 * time a message is needed.
 */
package com.syrorio.srv.jms;

import com.syrorio.rt.util.AgoRsrcMgr;

public class JmsRsrc
{
	/**
	 * The values of these keys are passed straight to the resource manager as the identifiers of
	 * the messages.
	 */
	public static final int WRONG_USERNAME_PASSWORD = 0;
	public static final int NOT_IMPLEMENTED = 1;
	public static final int PROVIDER_SESSION_ACCESS_EXCEPTION = 2;	
	public static final int CONNECTION_CLOSING_EXCEPTION = 3;
	public static final int GET_PROV_CONN_FACTORY_EXCEPTION = 4;
    public static final int INITIAL_CTX_CLOSE_EXCEPTION = 5;
    public static final int CONN_FAC_NAME_NOT_FOUND_EXCEPTION = 6;
	public static final int NO_XARESOURCE = 7;
	public static final int NON_XA_CONN_FAC_NOT_SUPPORTED = 8;
	public static final int GET_USER_NAME_PASSWORD_EXCEPTION = 9;
	public static final int CHECK_FOR_SIGN_ON_EXCEPTION = 10;

	private static AgoRsrcMgr m_IC;

	/**
	 * @return the localized string for the specified key
	 */
	public static String getString(int key)
	{
		return getIC().getString(key);
	}

	/**
	 * @return the JmsRsrc instance of the IC
	 */
	public static AgoRsrcMgr getIC()
	{
		// Without synchronization, two threads calling this at the same moment may each create a
		// manager; the last one assigned is kept.
		if (null == m_IC)
		{
			m_IC = new AgoRsrcMgr("com/syrorio/srv/jms/", "JmsRsrc%1.123");
		}
		
		return m_IC;
	}	
}
