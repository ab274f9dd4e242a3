package com.syrorio.srv.resourcepool;

/**
 * <p>Description: Throw when you try to create a new subpool that will
 * violate the maximum allowed number of subpools
 * </p>
 */
public class MaximumNumberOfSubpoolsException extends ResourcePoolException {

    /**
     * Without a message, getMessage returns null, since no root is set.
     */
    public MaximumNumberOfSubpoolsException() {
    }


    public MaximumNumberOfSubpoolsException(String msg) {
        super(msg);
    }


}
