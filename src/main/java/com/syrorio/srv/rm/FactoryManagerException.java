/*
 * Factory-manager failure whose text is picked by an index into a resource manager, with an
 * optional cause and up to two message arguments.
 */
package com.syrorio.srv.rm;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

public class FactoryManagerException extends AgoException {

	public FactoryManagerException(Throwable parent, AgoRsrcMgr ic, int msgIdx) {
		super(parent, ic, msgIdx, null, null);
	}

	public FactoryManagerException(Throwable parent, AgoRsrcMgr ic, int msgIdx, String arg1, String arg2) {
		super(parent, ic, msgIdx, arg1, arg2);
	}

}
