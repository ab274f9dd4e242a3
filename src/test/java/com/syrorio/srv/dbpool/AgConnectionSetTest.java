/*
 * Checks that closing a connection taken from an AgConnectionSet removes it from the set's count.
 * Platform profiles are loaded first, then a dbEnv named "pool" is built from the shared
 * ToolTestDb settings, and a set is made with 0 and 1 as its first numeric arguments; closeAll
 * releases it at the end.
 */
package com.syrorio.srv.dbpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.srv.dbtools.ToolTestDb;
import com.syrorio.srv.dbutil.dbEnv;
import org.junit.jupiter.api.Test;

/** The connection set over a MariaDB database through the MySQL platform. */
class AgConnectionSetTest {

  @Test
  void closeConnectionTakesTheConnectionOutOfThePool() throws Exception {
    AgDBMSPlatformMgr.initialize(ToolTestDb.PLATFORMS);
    dbEnv env = dbEnv.create("pool", ToolTestDb.USER, ToolTestDb.PASSWORD, ToolTestDb.LDS_KEY, ToolTestDb.URL, null, null);
    AgConnectionSet set = new AgConnectionSet(env, 0, 1, null, false);
    set.closeConnection(set.getConnectionNoWait());
    assertEquals(0, set.getConnectionCount());
    set.closeAll();
  }
}
