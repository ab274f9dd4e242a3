/*
 * Tests the boot-environment helpers of the dbboot package: printing the merged boot settings of a
 * props file, printing the boot tool's usage text, merging a boot file over the sminit file it
 * names, and listing .meta files below a directory. The printing tests swap System.out for an
 * in-memory buffer and restore it in a finally block, so a failing call cannot leave the stream
 * redirected for later tests. Each test reads the shipped conf files or builds its inputs in its
 * own JUnit temporary directory.
 */
package com.syrorio.srv.dbboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.AGC;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgBootEnvTest {

  /** AgBootEnv -p prints the boot settings of the shipped props, merged with their sminit file. */
  @Test
  void printsMergedBootSettings(@TempDir Path dir) {
    // The root property points at an empty temporary directory only for this call; it is cleared
    // in the finally block so later tests in the same JVM do not inherit it.
    System.setProperty(AGC.ROOT_PROPERTY, dir.toString());
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush is on so every line the tool prints is in the buffer before it is read.
    System.setOut(new PrintStream(buf, true));
    try {
      AgBootEnv.main(new String[] { "-p", "conf/dbboot/boot.props" });
    } finally {
      System.setOut(out);
      System.clearProperty(AGC.ROOT_PROPERTY);
    }
    // Runs of tabs between label and value collapse to one space, so the checks do not depend on
    // column alignment, e.g. "Database Name\t\t= Silvermaster" becomes "Database Name =
    // Silvermaster".
    String text = buf.toString().replaceAll("\t+", " ");
    assertTrue(text.contains("Database Name = Silvermaster"), text);
    assertTrue(text.contains("Master DB Ag Schema = conf/dbboot/masterschema.meta"), text);
    assertTrue(text.contains("Logical Data Source Key = MySQL"), text);
    assertTrue(text.contains("Minimum DB Connections = 1"), text);
  }

  /** SilverMasterInitUsage prints the boot tool's switches. */
  @Test
  void printsUsage() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      SilverMasterInitUsage.main(null);
    } finally {
      System.setOut(out);
    }
    String text = buf.toString();
    // Only the start and two switches are checked, not the whole text.
    assertTrue(text.startsWith("Usage: BootCreateWebbase -p") && text.contains("-U <user>") && text.contains("-r "), text);
  }

  /** The boot file's database keys replace the sminit file's; its other keys are not carried. */
  @Test
  void bootFileKeysWinOverSminit(@TempDir Path dir) throws Exception {
    Path sminit = dir.resolve("sminit.props");
    // Backslashes in the temp path are turned into forward slashes because a props file treats a
    // backslash as an escape and would drop it.
    Files.writeString(sminit, "http-server.Jdbc.URL=jdbc:mariadb://elsewhere/x\n"
        + "http-server.com.syrorio.dbboot.db.masterschema=schema.meta\n");
    Path boot = dir.resolve("boot.props");
    Files.writeString(boot, "http-server.com.syrorio.srv.sminit=" + sminit.toString().replace("\\", "/") + "\n"
        + "http-server.com.syrorio.srv.http.webmaster=dbboot_env\n"
        + "http-server.Jdbc.URL=jdbc:mariadb://localhost:3306/dbboot_env\n"
        + "http-server.com.syrorio.dbboot.db.baseschema=ignored.meta\n");

    // Both files set http-server.Jdbc.URL and the boot file's value comes back; the master schema
    // exists only in sminit and is still read; baseschema exists only in the boot file and reads
    // as null.
    AgBootEnv env = AgBootEnv.createBootEnv(null, boot.toString());
    assertEquals("jdbc:mariadb://localhost:3306/dbboot_env", env.getJdbcURL());
    assertEquals("dbboot_env", env.getSilverMaster());
    assertEquals("schema.meta", env.getDBSchemaFile());
    assertNull(env.getBaseDBSchemaFile());

    // With server id "other" none of the http-server keys match, so the silver master is the class
    // default.
    AgBootEnv other = AgBootEnv.createBootEnv("other", boot.toString());
    assertEquals(AgBootEnv.s_DefaultSilverMaster, other.getSilverMaster(), "another server id reads its own keys");
  }

  /** The lister finds the .meta files of the subdirectories, not of the directory itself. */
  @Test
  void listsPackedMetaFilesOfSubdirectories(@TempDir Path dir) throws Exception {
    // Layout: top.meta directly in the directory, one.meta in a, two.meta and a non-.meta file in
    // a/b.
    Files.createDirectories(dir.resolve("a/b"));
    Files.writeString(dir.resolve("top.meta"), "X {}");
    Files.writeString(dir.resolve("a/one.meta"), "X {}");
    Files.writeString(dir.resolve("a/b/two.meta"), "X {}");
    Files.writeString(dir.resolve("a/b/other.txt"), "");

    // Two directories, a and a/b; the starting directory itself is not counted.
    Vector dirs = AgSubDirsLister.listDirs(dir.toString(), null, null);
    assertEquals(2, dirs.size());
    // top.meta and other.txt are left out, and one.meta from a must come before two.meta from a/b.
    Vector files = AgPackedMetaLister.getList(dir.toString(), null, null);
    assertEquals(2, files.size(), files.toString());
    assertTrue(files.get(0).toString().endsWith("one.meta") && files.get(1).toString().endsWith("two.meta"));
    // A directory that does not exist gives null, not an empty Vector.
    assertNull(AgSubDirsLister.listDirs(dir.resolve("missing").toString(), null, null));
  }
}
