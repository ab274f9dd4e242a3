package com.syrorio.srv.net.xssswresource;

import com.syrorio.rt.util.AgoRsrcMgr;

public class XSSSWRsrc{

	/**
	 * Message ids passed to buildMessage when a URL cannot be served.
	 */
	public final static int INVALID_URL = 0;
	public final static int RESOURCE_LOCK_FAILED = 1;
	public final static int PROTOCOL_NOT_SUPPORTED = 2;
	public final static int DATABASE_ERROR = 3;

	private static AgoRsrcMgr m_IC;

    /**
     * Get a message from the resource bundle.
     * @param id unique ID of the message
     * @return a String containing the message
     */

	public static String getString(final int id){
		return getIC().getString(id);
	}

	public static AgoRsrcMgr getIC(){
		// The manager is created on first use and then reused.
		if(null == m_IC){
			m_IC = new AgoRsrcMgr("com/syrorio/srv/net/xssswresource/", "XSSSWRsrc%1.123");
		}
		return m_IC;
	}
}
