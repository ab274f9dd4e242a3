package com.syrorio.srv.resourcepool;

/**
 * Thrown when a pooled resource fails its validation or cannot be created; the
 * pool destroys such a resource instead of handing it out.
 */
public class InvalidResourceException extends ResourcePoolException {

	public InvalidResourceException(String msg) {
		super(msg);
	}

	public InvalidResourceException(Throwable root) {
		super(root);
	}

}
