/*
 * Pool exception for adapter failures, built from a message, a root cause, or both.
 */
package com.syrorio.srv.resourcepool;

public class ResourceAdapterException extends ResourcePoolException {

	public ResourceAdapterException(String msg, Throwable root){
		super(msg, root);
	}

	public ResourceAdapterException(String msg){
		super(msg);
	}

	public ResourceAdapterException(Throwable root) {
		super(root);
	}

}
