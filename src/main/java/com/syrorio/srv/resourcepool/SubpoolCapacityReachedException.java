package com.syrorio.srv.resourcepool;

/**
 * <p>Description: Indicates that an operation could not be performed
 * because maximum allowed Subpool size has been reached
 * </p>
 */
public class SubpoolCapacityReachedException extends ResourcePoolException {

	/**
	 * Without a message and descriptor, getMessage and getResourceDescriptor both return null.
	 */
	public SubpoolCapacityReachedException() {
	}

	public SubpoolCapacityReachedException(String msg, AgiResourceDescriptor descriptor) {
		super(msg);
		m_descriptor = descriptor;
	}

	public AgiResourceDescriptor getResourceDescriptor(){
		return m_descriptor;
	}

	private AgiResourceDescriptor m_descriptor;

}
