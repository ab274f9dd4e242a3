/*
 * Message indices for factory-manager errors, plus lazy access to the resource manager that turns
 * them into text.
 */
package com.syrorio.srv.rm;

import com.syrorio.rt.util.AgoRsrcMgr;

public class RMCFRsrc {

	// -- Exception messages
  public static final int FACTORY_ALREADY_EXISTS = 0;
  /**
   * These are the indices passed as msgIdx to FactoryManagerException and getString.
   */
  public static final int FACTORY_DOESNOT_EXIST = 1;
  public static final int FACTORY_NAME_NOT_SPECIFIED = 2;
  public static final int FACTORY_INSTANCE_IS_NULL = 3;
  public static final int FACTORY_PROPS_NOT_SPECIFIED = 4;
  public static final int ERROR_SHUTTING_DOWN_FACTORY = 5;
  
	private static AgoRsrcMgr m_IC;
	
	public static String getString(int msgIdx) { return getIC().getString(msgIdx); }
	
	/**
	 * Built on the first call from a resource path and bundle name, then reused for later lookups.
	 */
	public static AgoRsrcMgr getIC() {
		if (null == m_IC)
			m_IC = new AgoRsrcMgr("com/syrorio/srv/rm/", "RMCFRsrc%1.123");
		return m_IC;
	}

}
