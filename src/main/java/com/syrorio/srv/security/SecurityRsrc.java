/*
 * Holds the integer message ids for the security package, numbered 0 to 20 in a row, and one
 * shared resource manager that turns an id into text. Callers either format a message with
 * getIC().buildMessage(id, ...) or fetch plain text with getString(id).
 */
package com.syrorio.srv.security;

import com.syrorio.rt.util.AgoRsrcMgr;

public class SecurityRsrc
{
	// Exception errors
	public static final int ENUMERATE_USERS_EXCEPTION = 0;
	/**
	 * Used by SSUser.enumerateGroups, with the user's fully qualified name as the message
	 * argument.
	 */
	public static final int ENUMERATE_GROUPS_EXCEPTION = 1;
	public static final int GET_UUID_EXCEPTION = 2;
	public static final int VERIFY_NAME_EXCEPTION = 3;
	public static final int LOOKUP_ACCOUNT_EXCEPTION = 4;
	/**
	 * Shared by SSUser.verify and SSUser.verifyCredentials for database errors during a check.
	 */
	public static final int VERIFY_EXCEPTION = 5;
	public static final int EXTRACT_ATTRIBUTES_EXCEPTION = 6;
	public static final int GET_SHORT_NAME_EXCEPTION = 7;

	// Security exceptions
	public static final int NT_ACT_AS_PART_OF_OS = 8;
	public static final int NT_DLL_LOAD_ERROR = 9;
	public static final int OPERATION_NOT_SUPPORTED = 10;

	// Other exceptions
	public static final int WORLD_GROUP_DESCRIPTION = 11;
	/**
	 * Logged by SSUser.UpdateUsersResource when the users resource cannot be found, with no name
	 * argument.
	 */
	public static final int SSUSERRESOURCE_EXCEPTION = 12;
	public static final int SSGROUPRESOURCE_EXCEPTION = 13;
    public static final int CERTUSERRESOURCE_EXCEPTION = 14;
    public static final int SECURITYREALMRESOURCE_EXCEPTION = 15;
	public static final int SSUSERGROUPSRESOURCE_EXCEPTION = 16;

	public static final int LOGIN_ERROR_NO_CALLBACK = 17;
	public static final int LOGIN_ERROR_BAD_CALLBACK = 18;

	//Jaas Login errors
	public static final int ERROR_LOGGING_ERROR_SERVER_NOT_INITIALIZED = 19;
	public static final int ERROR_LOGGING_EXCEPTION_SERVER_NOT_INITIALIZED = 20;


	/////////////////////////////////////////////////////////////////////////
	////////////////// Support functions for security ///////////////////////
	/////////////////////////////////////////////////////////////////////////
	public static String getString(int id)
	{ return getIC().getString(id); }
	public static AgoRsrcMgr getIC()
	{
		// Created on the first call and reused after that; every id above is resolved through this
		// one instance.
		if (null == m_IC)
			m_IC = new AgoRsrcMgr("com/syrorio/srv/security/", "SecurityRsrc%1.123");
		return m_IC;
	}
	//////////////////////////////////////////////////////////////
	// Lazily created resource manager
	private static AgoRsrcMgr m_IC = null;
}
