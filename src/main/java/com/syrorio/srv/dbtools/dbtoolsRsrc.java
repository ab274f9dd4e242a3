/*
 * Defines integer IDs for the messages of a registry command-line tool and looks up their text
 * through one shared AgoRsrcMgr. getString passes an ID to the manager, which getIC creates on its
 * first call and keeps in a static field.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgoRsrcMgr;

public class dbtoolsRsrc {

    /**
     * These consecutive numbers, 0 through 18, are the IDs passed to getString.
     */
    public static final int APP_ID_BUILDNUMBER = 0;
    public static final int AGDBREGISTRY_USAGE_VER = 1;
    public static final int AGDBREGISTRY_USAGE_ADD = 2;
    public static final int AGDBREGISTRY_USAGE_DEL = 3;
    public static final int AGDBREGISTRY_USAGE_PASS = 4;
    public static final int AGDBREGISTRY_MSG_OK = 5;
    public static final int AGDBREGISTRY_MSG_FAIL = 6;
    public static final int AGDBREGISTRY_MSG_NONE = 7;
    public static final int AGDBREGISTRY_MSG_DEFAULT = 8;
    public static final int AGDBREGISTRY_MSG_SHOW = 9;
    public static final int AGDBREGISTRY_MSG_HEADER = 10;
    public static final int AGDBREGISTRY_MSG_ADD = 11;
    public static final int AGDBREGISTRY_MSG_DEL = 12;
    public static final int AGDBREGISTRY_MSG_PASS = 13;
    public static final int AGDBREGISTRY_ERROR = 14;
    public static final int AGDBREGISTRY_ERROR_ARG = 15;
    public static final int AGDBREGISTRY_ERROR_INIT = 16;
    public static final int AGDBREGISTRY_ERROR_NUM_ARGS = 17;
    public static final int AGDBREGISTRY_ERROR_MISS_ARGS = 18;

    /**
     * The text comes from the shared manager, so the first call creates it.
     */
    static public String getString(int id) {
        return getIC().getString(id);
    }
     
    static private AgoRsrcMgr m_IC;
    static public AgoRsrcMgr getIC()
    {
	// The manager is built on first use, and every later call reuses that same instance.
	if (null == m_IC)
            m_IC = new AgoRsrcMgr("com/syrorio/srv/dbtools/", "dbtoolsRsrc%1.123");
	return (m_IC);
    }

}
