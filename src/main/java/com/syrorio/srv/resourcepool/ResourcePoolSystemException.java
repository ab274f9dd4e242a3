package com.syrorio.srv.resourcepool;

/**
 * <p>Description: All thrown extenders of this class are equivalent to
 * System errors (unforeseen errors not controlled by the user but by the
 * Programmer) and hence are derived from (extend) RuntimeException.
 * There should never be a case when a malfunction
 * resulting in this exception is ignored.
 * </p>
 */
public class ResourcePoolSystemException extends RuntimeException {

    /**
     * Unchecked, so pool methods throw it without declaring it; it carries no root.
     */
    public ResourcePoolSystemException() {
    }

    public ResourcePoolSystemException(String msg) {
    	super(msg);
    }

}
