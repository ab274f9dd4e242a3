/*
 * Static entry point returning the shared manager held by AgDBMSPlatformMgr.
 */
package com.syrorio.db.api;

import com.syrorio.db.util.AgDBMSPlatformMgr;

public abstract class AgDBPlatformMgr implements AgiDBPlatformMgr {

  public static AgiDBPlatformMgr getDBPlatformMgr() {
    return AgDBMSPlatformMgr.getDBPlatformMgr();
  }
}
