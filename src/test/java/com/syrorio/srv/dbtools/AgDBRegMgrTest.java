package com.syrorio.srv.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.AGC;
import com.syrorio.rts.rtsutil.DBRegistry;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgDBRegMgrTest {

  @Test
  void addsShowsAndDeletesRegistryEntries(@TempDir Path dir) throws Exception {
    String old = System.getProperty(AGC.ROOT_PROPERTY);
    System.setProperty(AGC.ROOT_PROPERTY, dir.toString());
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(buf, true));
      AgDBRegMgr.main(new String[] { "-add", "partf_db1", "alice", "pw1", "partf_db2", "bob", "pw2", "-del", "partf_db1", "-show" });
      System.setOut(out);
      assertEquals("bob", DBRegistry.getDBUserPass("partf_db2")[0]);
      assertEquals("pw2", DBRegistry.getDBUserPass("partf_db2")[1]);
    } finally {
      System.setOut(out);
      if (old == null)
        System.clearProperty(AGC.ROOT_PROPERTY);
      else
        System.setProperty(AGC.ROOT_PROPERTY, old);
    }
    String shown = buf.toString();
    assertTrue(shown.contains("Adding database partf_db1[ alice/pw1 ] OK"), shown);
    assertTrue(shown.contains("Deleting database partf_db1 ... OK"), shown);
    assertTrue(shown.contains("partf_db2                       bob(****)"), shown);
    String list = shown.substring(shown.lastIndexOf("User(Password)"));
    assertFalse(list.contains("partf_db1"), shown);
    assertFalse(list.contains("pw2"), "the list masks passwords");
  }
}
