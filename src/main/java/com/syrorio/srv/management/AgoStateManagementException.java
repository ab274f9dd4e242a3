/*
 * Reports failures from the lifecycle operations, passing an optional message and cause straight
 * through to AgoException.
 */
package com.syrorio.srv.management;

import com.syrorio.rt.util.AgoException;

public class	AgoStateManagementException extends AgoException {
	public AgoStateManagementException() {
		super();
	}
	public AgoStateManagementException(String msg) {
		super(msg);
	}
	public AgoStateManagementException(Throwable thr, String msg) {
		super(thr, msg);
	}	
}
