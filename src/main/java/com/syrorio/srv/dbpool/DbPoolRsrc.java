/*
 * Defines integer message ids and lazily creates one shared resource manager that turns them into
 * text. The data source factory passes getIC() together with one of these ids when it builds a
 * FactoryManagerException, and getString resolves an id to text directly.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.rt.util.AgoRsrcMgr;

public class DbPoolRsrc
{
	/**
	 * Created on the first getIC call and reused by every later call.
	 */
	private static AgoRsrcMgr	m_IC = null;

    /**
     * Ids run consecutively from 0 to 55 and serve as lookup keys for the resource manager, so a
     * new message takes the next free number and needs matching text in the resource.
     */
    public static final int DBPOOL_CONN_TIMEOUT = 0;
    public static final int DBPOOL_DRIVER_NOT_FOUND = 1;
    public static final int DBPOOL_DRIVER_NOT_LOADED = 2;
    public static final int DBPOOL_DBENV_CORRUPT = 3;
    public static final int DBPOOL_DS_CANNOT_RECONFIGURE = 4;
    public static final int DBPOOL_SIZE_ERROR = 5;
    public static final int DBPOOL_CAN_T_GET_CONN = 6;
    public static final int DBPOOL_FAILED_AGUSER_CONN = 7;
    public static final int DBPOOL_CONN_GET_TIMEOUT = 8;
    public static final int DBPOOL_CONN_VERSION_MISMATCH = 9;
    public static final int DBPOOL_CONN_CLOSED = 10;
    public static final int DBPOOL_CONN_FAILED = 11;
    public static final int DBPOOL_ERORR_CONFIGURING_DATASOURCE = 12;
	public static final int DBPOOL_UNSUPPORTED_URL = 13;
	public static final int DBPOOL_DRIVER_CLASSCAST = 14;
	public static final int DBPOOL_DRIVER_CLASSNOTFOUND = 15;
	public static final int DBPOOL_DRIVER_INSTANTIATE_ERROR = 16;
    public static final int DBPOOL_UNEXPECTED_EXCEPTION_SETTING_LOG_WRITER = 17;
    public static final int DBPOOL_UNEXPECTED_EXCEPTION_GETTING_LOG_WRITER = 18;
    public static final int DBPOOL_UNEXPECTED_EXCEPTION_SETTING_LOGGING_TIMEOUT = 19;
    public static final int DBPOOL_UNEXPECTED_EXCEPTION_GETTING_LOGGING_TIMEOUT = 20;
    public static final int DBPOOL_UNEXPECTED_EXCEPTION_DESTROYING_CONNECTION = 21;
    public static final int DBPOOL_UNEXPECTED_EXCEPTION_CREATING_CONNECTION = 22;
    public static final int DBPOOL_VALIDATION_FAILURE_NO_HANDLE = 23;
    public static final int DBPOOL_NO_XARESOURCE = 24;
    /**
     * DSFACTORY ids report argument and configuration problems found by the data source factory's
     * create, update and getProperties.
     */
    public static final int DSFACTORY_NAME_NOT_SPECIFIED = 25;
    public static final int DSFACTORY_USER_NOT_SPECIFIED = 26;
    public static final int DSFACTORY_PWD_NOT_SPECIFIED = 27;
    public static final int DSFACTORY_PROPS_NOT_SPECIFIED = 28;
    public static final int DSFACTORY_XA_NOT_SPECIFIED = 29;
    public static final int DSFACTORY_AMBIGUOUS_CONN_SOURCE_CONFIG = 30;
    public static final int DSFACTORY_URL_AND_CONFIG_NOT_SPECIFIED = 31;
    public static final int DSFACTORY_AMBIGUOUS_CONN_SOURCE = 32;
    public static final int DSFACTORY_CONN_SOURCE_NOT_SPECIFIED = 33;
    public static final int DSFACTORY_DS_INIT_FAILED = 34;
    public static final int DSFACTORY_DS_NOT_SPECIFIED = 35;
    public static final int POOL_MGR_POOL_ALREADY_EXISTS = 36;
    public static final int POOL_MGR_POOL_DOESNOT_EXIST = 37;
    public static final int POOL_MGR_POOL_NAME_NOT_SPECIFIED = 38;
    public static final int POOL_MGR_POOL_PROPS_NOT_SPECIFIED = 39;
    public static final int DS_CONTAINER_SIGNON_CONFLICT = 40;
    public static final int DS_COMPONENT_SIGNON_CONFLICT = 41;
	public static final int DSFACTORY_SUBTYPE_NOT_SPECIFIED = 42;
    public static final int DSFACTORY_DBENV_CREATE_FAILURE = 43;
    public static final int DSFACTORY_OPTIONAL_PARAMETER_ERROR = 44;
    public static final int DSFACTORY_DATA_SOURCE_CREATE_FAILURE = 45;
    public static final int DSFACTORY_ERROR_CHANGING_PROPS = 46;

    /**
     * Ids for invalid property types, class loading and instantiation failures, and builder errors
     * raised by the factory's create.
     */
    public static final int DSFACTORY_INVALID_PROP_TYPE = 47;
    public static final int DSFACTORY_ERROR_CPDS_CLASSNOTFOUND = 48;
    public static final int DSFACTORY_ERROR_CPDS_CLASSCAST = 49;
    public static final int DSFACTORY_ERROR_INSTANTIAING_CPDS = 50;
    public static final int DSFACTORY_ERROR_XADS_CLASSNOTFOUND = 51;
    public static final int DSFACTORY_ERROR_XADS_CLASSCAST = 52;
    public static final int DSFACTORY_ERROR_INSTANTIAING_XADS = 53;
    public static final int DSFACTORY_ERROR_CREATING_DS = 54;

    public static final int ERROR_GETTING_DS_NAMES = 55;

    /**
     * Resolves an id to message text through the shared manager, creating the manager on first
     * use.
     */
    public static
	String getString(int id)
	{
		return getIC().getString(id);

	}
	public static
	AgoRsrcMgr getIC()
	{
		// The manager is built from a resource path and a bundle name on the first call and cached
		// in m_IC for later calls.
		if (null == m_IC)
		{
			m_IC = new AgoRsrcMgr("com/syrorio/srv/dbpool/","DbPoolRsrc%1.123");
		}
		return m_IC;
	}


}
