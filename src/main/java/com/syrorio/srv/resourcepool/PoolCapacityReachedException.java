package com.syrorio.srv.resourcepool;

/**
 * <p>Description:
 *  It is thrown when a request to create a new resource cannot be granted
 * since no more resources are allowed to be created because of one of the
 * system limitations.
 * E.g. already maximum allowed total pool size (number of resources) or
 * per subpool size (number of resources) has been reached.
 * </p>
 */
public class PoolCapacityReachedException extends ResourcePoolException {

	/**
	 * Checked exception, unlike ResourcePoolSystemException; without a message getMessage returns
	 * null.
	 */
	public PoolCapacityReachedException() {
	}

	public PoolCapacityReachedException(String msg){
		super(msg);
	}

}
