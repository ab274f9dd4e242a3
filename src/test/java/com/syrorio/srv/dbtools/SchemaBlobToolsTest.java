/*
 * Exercises AgDBSchemaUtil and AgCopySoftRel against a throwaway MariaDB database holding a
 * one-row AgInfo table. The tools are called in-process with the JDBC switches from conn. stored
 * then reads the DBSchema blob back, checks SchemaSize against it and parses it. The first test
 * saves a text schema with -s and reads it back to a file with -g. The second stores a base
 * schema, then merges a relationship file into it.
 */
package com.syrorio.srv.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AgDBSchemaUtil and AgCopySoftRel on the DBSchema blob of an AgInfo row. */
class SchemaBlobToolsTest {
  static final String DB = "tools_schema_" + ProcessHandle.current().pid(); // runs of other checkouts may overlap

  @BeforeAll
  static void setUp() throws Exception {
    // Only Name is set, so DBSchema and SchemaSize stay null until a tool writes them.
    ToolTestDb.create(DB,
        "CREATE TABLE AgInfo (Name VARCHAR(64), DateModified DATETIME, SchemaSize INT, DBSchema LONGBLOB)",
        "INSERT INTO AgInfo (Name) VALUES ('" + DB + "')");
  }

  @AfterAll
  static void tearDown() throws Exception {
    ToolTestDb.drop(DB);
  }

  /**
   * Puts the driver, URL, user and password switches first and appends the tool's own switches;
   * conn("-d", DB, "-s", file) gives a 12-element array.
   */
  static String[] conn(String... more) {
    String[] base = { "-D", "org.mariadb.jdbc.Driver", "-L", ToolTestDb.URL + DB, "-U", ToolTestDb.USER, "-P", ToolTestDb.PASSWORD };
    String[] all = new String[base.length + more.length];
    System.arraycopy(base, 0, all, 0, base.length);
    System.arraycopy(more, 0, all, base.length, more.length);
    return all;
  }

  /**
   * rs.next() is not checked because setUp always inserts this row. The parse runs only after
   * SchemaSize has been checked against the blob's length.
   */
  static AgMetaData stored() throws Exception {
    try (Connection c = ToolTestDb.connect(DB);
        PreparedStatement s = c.prepareStatement("SELECT DBSchema, SchemaSize FROM AgInfo WHERE Name=?")) {
      s.setString(1, DB);
      try (ResultSet rs = s.executeQuery()) {
        rs.next();
        byte[] b = rs.getBytes(1);
        assertEquals(b.length, rs.getInt(2), "SchemaSize is the blob's length");
        return MetaDataParser.fromStream(new java.io.ByteArrayInputStream(b));
      }
    }
  }

  @Test
  void schemaUtilSavesAndGetsTheSchema(@TempDir Path dir) throws Exception {
    Path in = dir.resolve("in.sdl");
    Files.writeString(in, "DATABASE { Name = \"" + DB + "\" TABLE { Name = \"Orders\" } }");
    // -s reads the text schema from the file and stores it in the DBSchema blob of the row named
    // DB.
    AgDBSchemaUtil.main(conn("-d", DB, "-s", in.toString()));
    // The stored schema's first child is the one TABLE from the file.
    assertEquals("Orders", stored().getFirstChild().getNameProperty());

    Path out = dir.resolve("out.sdl");
    // -g does the reverse: it writes the stored blob out as a text schema that MetaDataParser can
    // read.
    AgDBSchemaUtil.main(conn("-d", DB, "-g", out.toString()));
    AgMetaData back = MetaDataParser.fromFile(out.toString());
    assertEquals(DB, back.getNameProperty());
    assertEquals("TABLE", back.getFirstChild().getType());

    // A name with no AgInfo row writes no file.
    Path none = dir.resolve("none.sdl");
    AgDBSchemaUtil.main(conn("-d", "tools_nosuchdb", "-g", none.toString()));
    assertFalse(Files.exists(none));
  }

  @Test
  void copySoftRelMergesOnlyRelationships(@TempDir Path dir) throws Exception {
    Path base = dir.resolve("base.sdl");
    Files.writeString(base, "DATABASE { TABLE { Name = \"A\" } TABLE { Name = \"B\" } }");
    // The first run stores a base schema with tables A and B, so the later merge has something to
    // keep.
    AgCopySoftRel.main(new String[] { "-nb", "-f", base.toString(), "-dd", DB, "-dD", "org.mariadb.jdbc.Driver",
        "-dL", ToolTestDb.URL + DB, "-dU", ToolTestDb.USER, "-dP", ToolTestDb.PASSWORD });

    Path rels = dir.resolve("rels.sdl");
    Files.writeString(rels, "DATABASE { TABLE { Name = \"X\" } RELATIONSHIP { Name = \"A_B\" From = \"A\" To = \"B\" } }");
    // -r takes a file whose TABLE X and RELATIONSHIP A_B are both candidates; only the
    // relationship should reach the stored schema.
    AgCopySoftRel.main(new String[] { "-nb", "-r", rels.toString(), "-dd", DB, "-dD", "org.mariadb.jdbc.Driver",
        "-dL", ToolTestDb.URL + DB, "-dU", ToolTestDb.USER, "-dP", ToolTestDb.PASSWORD });

    AgMetaData schema = stored();
    // The relationship is added while the base table B is still there, so the merge did not
    // replace the schema.
    assertNotNull(schema.findChild("RELATIONSHIP", "Name", "A_B"));
    assertNotNull(schema.findChild("TABLE", "Name", "B"));
    assertNull(schema.findChild("TABLE", "Name", "X"), "tables of the relationship file are not copied");
  }
}
