/*
 * Runs AgDBRegMgr once with -add for two entries, -del for the first and -show, inside a temporary
 * root, capturing what it prints. The registry is read back through DBRegistry while still inside
 * that root, then the output is checked for the add and delete messages and a list that keeps only
 * tools_db2 with a masked password.
 */
package com.syrorio.srv.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rts.rtsutil.DBRegistry;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgDBRegMgrTest {

  @Test
  void addsShowsAndDeletesRegistryEntries(@TempDir Path dir) throws Exception {
    // A one-element array lets the lambda hand its captured output out.
    String[] shown = new String[1];
    ToolTestDb.inRoot(dir, () -> {
      shown[0] = ToolTestDb.out(() -> AgDBRegMgr.main(new String[] { "-add", "tools_db1", "alice", "pw1", "tools_db2", "bob", "pw2",
          "-del", "tools_db1", "-show" }));
      assertEquals("bob", DBRegistry.getDBUserPass("tools_db2")[0]);
      assertEquals("pw2", DBRegistry.getDBUserPass("tools_db2")[1]);
    });
    String s = shown[0];
    assertTrue(s.contains("Adding database tools_db1[ alice/**** ] OK"), s);
    assertTrue(s.contains("Deleting database tools_db1 ... OK"), s);
    assertTrue(s.contains("tools_db2                       bob(****)"), s);
    // The list is cut from its last header, so the earlier "Adding" line, which names tools_db1,
    // does not count.
    String list = s.substring(s.lastIndexOf("User(Password)"));
    assertFalse(list.contains("tools_db1"), s);
    assertFalse(list.contains("pw2"), "the list masks passwords");
  }
}
