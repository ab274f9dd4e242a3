/*
 * Holds integer ids for messages in the dbboot string table and looks them up through one shared
 * AgoRsrcMgr created on first use. The ids run consecutively from 0 to 35. BootStrapHelper passes
 * them either to getString for fixed messages or to getIC().buildMessage, which takes up to two
 * arguments such as a resource id, a file name, or an exception's class name and message.
 */
package com.syrorio.srv.dbboot;

import com.syrorio.rt.util.AgoRsrcMgr;

public class SilvermasterRsrc 
{
	public static final int ERROR_OPENING_ERROR_LOG       = 0;
	public static final int PROGRESS_CREATING_RESOURCES   = 1;
	public static final int PROGRESS_COMPLETED            = 2;
	public static final int ERROR_INSERTING_CERTIFICATE   = 3;
	public static final int ERROR_CERTIFICATE_PWD_UPDATE  = 4;
	public static final int ERROR_SERVER_CERTIFICATE      = 5;
	public static final int ERROR_INSERT_ACCESS_RIGHTS    = 6;
	public static final int ERROR_SET_ACCESS_RIGHTS       = 7;
	public static final int ERROR_INSERT_AGDBPING_ACCESS  = 8;
	public static final int ERROR_INSERT_AGDBPING_CLASS   = 9;
	public static final int ERROR_SET_ACCESS_AGDBPING     = 10;
	public static final int ERROR_FIND_AGENT              = 11;
	public static final int ERROR_INCORRECT_ACCESS_AGDBPING = 12;
	public static final int ERROR_CREATING_HEARTBEAT_AGENT = 13;
	public static final int ERROR_CREATING_HEARTBEAT_AGENT_PARAM = 14;
	public static final int ERROR_FINDING_PLATFORM_METADATA  = 15;
	public static final int ERROR_DROPING_ALL_TABLES         = 16;
	public static final int ERROR_DROPING_ALL_AG_TABLES      = 17;
	public static final int ERROR_DROPING_SPECIFIED_TABLES   = 18;
	public static final int ERROR_CREATE_TABLES              = 19;
	public static final int ERROR_NO_SUITABLE_DRIVER         = 20;
	public static final int ERROR_DRIVER_NOT_FOUND           = 21;
	public static final int ERROR_SETTING_ACCESS_RIGHTS_FOR_TABLE = 22;
	public static final int ERROR_SID_LOOKUP_FAILED          = 23;
	public static final int ERROR_NO_LDS_KEY_FOUND           = 24;
	public static final int ERROR_SETTING_LOCKSMITH          = 25;
	public static final int ERROR_SETTING_REQ_AUTH           = 26;
	public static final int ERROR_INITIALIZING_SERVER        = 27;
	public static final int ERROR_SECURE_SERVER              = 28;
	public static final int ERROR_ENUMERATE_CHILDREN         = 29;
	public static final int INVALID_ADMIN_NAME               = 30;
	public static final int ERROR_NO_ADMIN_NAME              = 31;
	public static final int ERROR_NO_ADMIN_PASSWORD          = 32;
	public static final int ERROR_NO_DBADMIN_NAME            = 33;
	public static final int ERROR_NO_DBADMIN_PASSWORD        = 34;
	public static final int ERROR_BAD_ARGS                   = 35;


	// Cached string table
	private static AgoRsrcMgr m_IC;


    /**
     * Return the string with the given id from the string table
     */
    public static String getString(int id)
    {
        // Delegates to the shared string table, creating it on the first call if needed.
        return getIC().getString(id);
    }
		    

   	/**
	* Implements a singleton to return the string table.
	*/
	public static AgoRsrcMgr getIC()
	{
    	// create the string table on first use
    	if (null == m_IC)
    	{
        	// Uses the same base path as the usage table but a different table name; the instance
        	// is kept in m_IC and reused for every later lookup.
        	m_IC = new AgoRsrcMgr("com/syrorio/srv/dbboot/", "SilvermasterRsrc%1.123");
    	}
    	return m_IC;
	}

}
