package com.syrorio.srv.resourcepool;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * <p>Description:
 * This class is the resource manager for the resource pool. It has the
 * resource keys and localizes all resource pool messages.
 * </p>
 */
public class PoolRsrc {

	/**
	 * Thrown if you are trying to put a resource into pool in which you
	 * want to place it while the maximum (allowed) number of resources in the
	 * pool has been reached.
	 */
	public static final int POOL_CAPACITY_EXCEEDED = 0;

	/**
	 * It is thrown when a request to shrink the pool is rejected.
	 */
	public static final int POOL_CANNOT_SHRINK = 1;

	/**
	 * Thrown if you are trying to create more subpools than allowed.
	 */
	public static final int POOL_MAXIMUM_SUBPOOLS = 2;

	/**
	 * Thrown if you are trying to create a resource for a particular descriptor
	 * while such number of resources already exists in that subpool in which you
	 * want to place the newly created one.
	 */
	public static final int POOL_SUBPOOL_SIZE_REACHED = 3;

	/**
	 * Thrown if you are trying to restart (unpause) the pool when this could
	 * not be done either because it is already running or it is in the
	 * intermediate process of shutting down.
	 */
	public static final int POOL_CANNOT_RESTART = 4;

	/**
	 * It is thrown when the system is unable to support the requested operation.
	 */
	public static final int POOL_OPERATION_NOT_SUPPORTED = 5;

	/**
	 * Thrown when a pooled resource needs to be put in the pool but this
	 * needs to be done in a different pool.
	 */
	public static final int POOL_SYS_WRONG_POOL = 6;

	/**
	 * Thrown if you are trying to put a resource in the pool but no pool
	 * instance has been associated with this resource.
	 */
	public static final int POOL_SYS_NO_POOL = 7;

	/**
	 * Thrown if you are trying to create more subpools than allowed.
	 */
	public static final int POOL_SYS_MAX_SUBPOOLS_EXCEEDED = 8;

	/**
	 * Thrown if caller tries to put back a resource that has
	 * already been put (i.e. it is already available)
	 */
	public static final int POOL_SYS_RETURNING_NOT_TAKEN = 9;


	/**
	 * Thrown if caller tries to return a resource that has
	 * been previously destroyed.
	 */
	public static final int POOL_SYS_RETURNING_DESTROYED = 10;

	/**
	 * It is thrown if a hard shut down has failed as a result of corrupt data.
	 */
	public static final int POOL_SYS_SHUTDOWN_CORRUPT = 11;

	/**
	 * It is thrown if a returned to the pool resource is freed but there is
	 * no corresponding free slot indicating a state that should not exist.
	 */
	public static final int POOL_SYS_FREE_SLOT_ERROR = 12;

	/**
	 * Thrown when you invoke AgiResourceDescriptor.getCollection()
	 * and the returned value is null which is not allowed.
	 */
	public static final int POOL_SYS_SUBPOOL_COLLECTION_NOT_SPECIFIED = 13;

   /**
    * Thrown when a shut down cannot be initiated because it is invoked when the
    * pool is during a shut down process.
    */
	public static final int POOL_SHUTTING_DOWN = 14;

   /**
    * Thrown when a shut down cannot be initiated because it is invoked when the
    * pool is already shut down.
    */
	public static final int POOL_SHUT_DOWN = 15;

   /**
    * Thrown when an illegal shut down switch is given.
    */
	public static final int POOL_ILLEGAL_SHUT_DOWN_SWITCH = 16;

	/**
	 * Thrown when a shut down fails to stop.
	 */
	public static final int POOL_SHUT_DOWN_STOP_ERROR = 17;

	/**
	 * Thrown when no resource for validating a pooled resource is specified.
	 */
	public static final int POOL_NO_VALIDATION_RESOURCE = 18;

	/**
	 * Returns the localized message string for the given ID.
	 * @param id The message ID.
	 * @return The value of the message.
	 */
	public static String getString(int id) {
		// The ID is one of the constants above, looked up through the shared manager from getIC.
		AgoRsrcMgr mgr = getIC();
		return (mgr.getString(id));
	}

    /**
     * Returns the resource manager, creating it on first use.
     */
    public static AgoRsrcMgr getIC() {
			if (null == m_IC) {
				// The bundle path names this package.
				m_IC = new AgoRsrcMgr("com/syrorio/srv/resourcepool/", "PoolRsrc%1.123");
			}
			return (m_IC);
    }

    /**
     * Built on the first getIC call and kept for the life of the class.
     */
    private static AgoRsrcMgr m_IC;
}
