package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * MalformedDBEnvException is for errors that 
 * occur during the process of constructing a DBEnv object.
 *
 * @see    AgoException
 */

public class MalformedDBEnvException extends AgoException {

	/**
	 * Constructs a MalformedDBEnvException with 
	 * null as its error detail message.  
	 */
    public MalformedDBEnvException() {
    }

    /**
     * Constructs a MalformedDBEnvException with the specified detail message.
     *
     * @param s the detail message
     */
    public MalformedDBEnvException(String s) {
	    // Chains to the two-argument constructor with no cause.
	    this(null, s);
    }

    /**
     * @param e	    a chaining exception to be included in this exception.
     * @param s     the detail message.
     */
    public MalformedDBEnvException(Throwable e, String s) {
    	super(e, s);
    }

    /**
     * The message comes from the resource manager under msgid, with no cause and no format
     * arguments.
     */
    public MalformedDBEnvException(AgoRsrcMgr rsrcMgr, int msgid) {
    	// Both format slots are null, so the message is used without any substitution.
    	this(null, rsrcMgr, msgid, null, null);
    }

    /**
     * @param e     a chaining exception to be included in this exception.
     * @param rsrcMgr       the IC to use for resources
     * @param msgid the resource id within the rsrc mgr to be used.
     * @param arg1  the formatting string for slot 1
     * @param arg2  the formatting string for slot 2
     */
    public MalformedDBEnvException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2) {
    	super(e, rsrcMgr, msgid, arg1, arg2);
    }
}
