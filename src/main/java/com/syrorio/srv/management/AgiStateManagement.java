/*
 * Declares a lifecycle contract with six integer state codes and four operations, each of which
 * can throw AgoStateManagementException.
 */
package com.syrorio.srv.management;

public interface	AgiStateManagement {
	int	STATE_STARTING	= 0;
	int	STATE_RUNNING	= 1;
	int	STATE_STOPPING	= 2;
	int	STATE_STOPPED	= 3;
	int	STATE_DISABLED	= 4;
	int	STATE_FAILED		= 5;

	/**
	 * Indexed by the state codes above, so types[STATE_FAILED], which is types[5], gives
	 * "state.failed".
	 */
	String[] types = {
        "state.starting",
        "state.running",
        "state.stopping",
        "state.stopped",
        "state.disabled",
        "state.failed"
	};

	public void start() throws AgoStateManagementException;
	public void startRecursive() throws AgoStateManagementException;
	public void stop() throws AgoStateManagementException;
	public void terminate() throws AgoStateManagementException;
}
