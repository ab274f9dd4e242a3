/*
 * Maps database-utility error and diagnostic conditions to integer message ids and looks their
 * text up through one shared AgoRsrcMgr. Callers either pass an id to getString, or pair getIC()
 * with an id when building exceptions such as MalformedDBEnvException or JDBCDriverNotFound, whose
 * constructors take a resource manager and a message id.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgoRsrcMgr;

public class DbUtilRsrc {
    // General
    public static final int EXECUTE_UPDATE_ERROR              =  0;
    public static final int INVALID_NAME                      =  1;
    public static final int NAME_ALREADY_EXISTS               =  2;

    // Certificates
    public static final int ERR_CERT_CORRUPT                  =  3;
    public static final int ERR_CERT_ACCESS                   =  4;
    public static final int ERR_CERT_INVALID_X509             =  5;
    public static final int ERR_CERT_KEYSIZE                  =  6;
    public static final int ERR_CERT_USER_DECRYPT             =  7;

    // Diagnostics
    public static final int DIAG_TESTALL_EXCEPTION            =  8;
    public static final int DIAG_SECURITY_EXCEPTION           =  9;
    public static final int DIAG_FOLDER_NOTFOUND              = 10;
    public static final int DIAG_FOLDER_NOTFOUNDINPATH        = 11;
    public static final int DIAG_FOLDER_INVALIDPATHORDERING   = 12;
    public static final int DIAG_FOLDER_ACCESSERROR           = 13;
    public static final int DIAG_ENVVARIABLE_NOTFOUND         = 14;
    public static final int DIAG_ENVVARIABLE_NOTMATCH         = 15;
    public static final int DIAG_PASSED                       = 16;

    // Control
    public static final int DUPLICATE_OBJECT_NAMES            = 17;
    public static final int DUPLICATE_COLUMN_NAMES            = 18;
    public static final int QUOTED_IDENTIFIERS_REQUIRED       = 19;
    public static final int USERNAME_NOT_FOUND                = 20;

    // Database Environment
    public static final int DBENV_DBNAME_NOT_SPECIFIED        = 21;
    public static final int DBENV_USER_NOT_SPECIFIED          = 22;
    public static final int DBENV_PASSWD_NOT_SPECIFIED        = 23;
    public static final int DBENV_TYPE_NOT_SPECIFIED          = 24;
    public static final int DBENV_SUBTYPE_NOT_SPECIFIED       = 25;
    public static final int DBENV_DRIVER_NOT_SPECIFIED        = 26;
    public static final int DBENV_LDSKEY_NOT_SPECIFIED        = 27;
    public static final int DBENV_CONFIG_NOT_SPECIFIED        = 28;
    public static final int DBENV_CPDS_NOT_SPECIFIED          = 29;
    public static final int DBENV_XADS_NOT_SPECIFIED          = 30;
    public static final int DBENV_CPOBJ_IS_NULL               = 31;
    public static final int DBENV_XADS_IS_NULL                = 32;
    public static final int DBENV_LDSKEY_NOTFOUND             = 33;
    public static final int DBENV_NO_CPDS_IN_LDSKEY           = 34;
    public static final int DBENV_NO_XADS_IN_LDSKEY           = 35;
    public static final int DBENV_NO_XADS_OR_CPDS_IN_LDSKEY   = 36;
    public static final int DBENV_JDBCURL_FAILURE             = 37;
    public static final int DBENV_CLONE_FAILURE               = 38;
    public static final int DBENV_CORRUPT                     = 39;
    public static final int DBENV_CPDS_INSTANCE_FAILURE       = 40;
    public static final int DBENV_XADS_INSTANCE_FAILURE       = 41;
    public static final int DBENV_INVALID_PARAMETER           = 42;
    public static final int DBENV_XA_NOT_SPECIFIED            = 43;
    public static final int DBENV_INVALID_SUBTYPE             = 44;
    public static final int DBENV_CREATE_FAILURE              = 45;

    /**
     * The resource manager is created lazily whenever it is first needed,
     * so users of this class need not set it before making calls.
     */

    public static String getString(int id) {
	    // Goes through getIC rather than reading m_IC directly, so even a lookup made before any
	    // other use of this class finds a manager instead of null.
	    return getIC().getString(id);
    }

    /**
     * @return AgoRsrcMgr uses the resource key = com/syrorio/srv/dbutil
     */
    public static AgoRsrcMgr getIC() {
	    // The first call builds the manager from the resource path and key string shown, and every
	    // later call returns that same instance, so all lookups and exceptions share one manager.
	    if ( null == m_IC )
	        m_IC = new AgoRsrcMgr("com/syrorio/srv/dbutil/", "DbUtilRsrc%1.123");
    	return m_IC;
    }
    /**
     * Null until the first getIC call; no code here assigns it again after that.
     */
    private static AgoRsrcMgr m_IC;
}
