/*
 * Checks the metadata tree, whose nodes each carry a type, named values and a chain of children
 * and following siblings. The tree is written out by the streamer and read back by the parser
 * under both flag values, as hand-written text and through Java serialization. Further tests cover
 * lookup of children by type and value, typed getters with defaults, filters that prune nodes and
 * values when streaming or cloning, merging one tree into another, and sorting children. Several
 * tests change the sample tree, so each builds its own.
 */
package com.syrorio.rt.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class AgMetaDataTest
{
    /** A schema-like tree holding each kind of value that callers store. */
    static AgMetaData sample()
    {
        AgMetaData db = new AgMetaData("DATABASE");
        // The name holds a quote and a newline, so the text form's escaping is exercised.
        db.setProperty("Name", "sales \"main\"\n");
        db.setProperty("Count", Integer.valueOf(-7));
        // 1L << 40 is 1099511627776, beyond int range, so the round trip must keep it a Long.
        db.setProperty("Size", Long.valueOf(1L << 40));
        db.setProperty("Ratio", Double.valueOf(0.1));
        db.setValue("Quoted", true);
        db.setProperty("Created", new Date(1700000000123L));
        // Array elements include a null and a comma inside an element, which the text form has to
        // keep distinct.
        db.setProperty("TableNamePattern", new String[] { "Ag%", null, "x,y" });
        db.setProperty("Bounds", new int[] { 0, -1, 640 });
        db.setProperty("ByteData", new byte[] { 0, 1, (byte) 0xff });
        db.setProperty("Row", new Object[] { "a", Integer.valueOf(1), null, new Date(5) });
        // The table mixes String and Integer keys; the round trip reads back the value under
        // Integer 2, so key types must survive.
        Hashtable h = new Hashtable();
        h.put("k", Integer.valueOf(1));
        h.put(Integer.valueOf(2), "v");
        db.setProperty("OuterTables", h);
        // A whole node, with a child of its own, is stored as a value rather than as a child of
        // the tree.
        AgMetaData nested = new AgMetaData("EXPRESSION");
        nested.setProperty("Name", "Read");
        nested.addChild().setProperty("Deep", Boolean.FALSE);
        db.setProperty("Nested", nested);
        db.setProperty("Price", new BigDecimal("12.50"));   // a serialized value
        // A name starting with an exclamation mark, holding a value with a space, must also pass
        // through the text form.
        db.setProperty("!TxtSrchCols", "a b");

        // TABLE becomes the first child and gets a COLUMN child of its own. The untyped node is
        // appended after TABLE as a sibling, with an empty value under a name that contains a
        // space.
        AgMetaData table = new AgMetaData("TABLE");
        table.setProperty("Name", "agadmin_abc");
        table.setProperty("_DbName", "agadmin.abc");
        db.appendTail(table);
        AgMetaData col = new AgMetaData("COLUMN");
        col.setProperty("Name", "ResID");
        col.setValue("_AutoInc", 1);
        table.appendTail(col);
        AgMetaData untyped = new AgMetaData();
        untyped.setProperty("x y", "");
        db.appendTail(untyped);
        return db;
    }

    @Test
    void textAndBinaryRoundTrips() throws Exception
    {
        AgMetaData db = sample();
        // The parser is given no flags, so it must read the output of either flag value without
        // being told which was used.
        for (int flags : new int[] { 0, 0x10000 }) {
            byte[] bytes = MetaDataStreamer.toBytes(db, null, flags);
            AgMetaData back = MetaDataParser.fromStream(new ByteArrayInputStream(bytes));
            // the text form shows each value with its kind, so equal texts mean equal trees
            assertEquals(db.toString(), back.toString(), "flags " + flags);
            // 14 counts only the values set directly on the database node; its children's values
            // are not counted.
            assertEquals(14, back.getValueCount());
            assertEquals(Long.valueOf(1L << 40), back.getProperty("Size"));
            assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, (byte[]) back.getProperty("ByteData"));
            assertEquals("v", ((Hashtable) back.getProperty("OuterTables")).get(Integer.valueOf(2)));
            assertEquals(new BigDecimal("12.50"), back.getProperty("Price"));
            assertEquals("Read", ((AgMetaData) back.getProperty("Nested")).getNameProperty());
            // With a null value name and a null value, findChild matches the first child of that
            // type.
            assertEquals("agadmin.abc", back.findChild("TABLE", null, null).getUnnormalizedNameProperty());
        }
        String text = db.toString();
        assertEquals(text, MetaDataParser.fromString(text, null).toString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(db);
        }
        // Java serialization must round trip as well and produce the same text.
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(text, back.toString());
    }

    @Test
    void streamHoldsNodeAndFollowingSiblings() throws Exception
    {
        AgMetaData db = sample();
        AgMetaData list = new AgMetaData();
        // Streaming starts at TABLE, the first child. The stream holds TABLE and its following
        // sibling, the untyped node, but not the parent, so reading it into an empty node yields
        // two children.
        byte[] bytes = MetaDataStreamer.toBytes(db.getFirstChild(), null, 0);
        MetaDataParser.fromStream(new ByteArrayInputStream(bytes), list);
        assertEquals(2, list.getChildEntryCount());
        assertEquals("TABLE", list.getFirstChild().getType());
        assertNull(list.getFirstChild().getNextMetaData().getType());
    }

    @Test
    void handWrittenText() throws Exception
    {
        // The hand-written text has a comment line, values separated by a semicolon, a comma or
        // only whitespace, and nested blocks.
        String text = "# platforms\n"
            + "PLATFORMS {\n"
            + "  PLATFORM { Name = \"MySQL\"; DDLFactory = \"a.b.C\"\n"
            + "    SUPPORTED { SingleDatabase = 1 }\n"
            + "    DRIVER { Name = \"lds1\", Hint = \"jdbc:mysql://\" }\n"
            + "  }\n"
            + "}\n";
        AgMetaData root = MetaDataParser.fromString(text, null);
        AgMetaData pf = root.getFirstChild();
        assertEquals("MySQL", pf.getNameProperty());
        // The unquoted 1 reads as a number; 0 is the default only if the value is absent.
        assertEquals(1, pf.findChild("SUPPORTED", null, null).getIntValue("SingleDatabase", 0));
        assertEquals("lds1", pf.findChild("DRIVER", null, null).getNameProperty());
        assertEquals("a.b.C", pf.getStringValue("DDLFactory", null));
    }

    @Test
    void findChildAndDefaults()
    {
        AgMetaData db = sample();
        AgMetaData table = db.findChild("TABLE", null, null);
        // A null type matches a node of any type; the first child holding _DbName is the table.
        assertSame(table, db.findChild(null, "_DbName", null));
        // The case-insensitive search matches both type and value ignoring case, while the plain
        // search with the upper-case value finds nothing.
        assertSame(table, db.findChildIgnoreCase("table", "Name", "AGADMIN_ABC"));
        assertNull(db.findChild("TABLE", "Name", "AGADMIN_ABC"));
        // COLUMN sits under TABLE, so the plain search misses it, while the four-argument form
        // with true finds it.
        assertNull(db.findChild("COLUMN", null, null));
        AgMetaData col = db.findChild("COLUMN", "Name", "ResID", true);
        assertEquals(1, col.getIntValue("_AutoInc", -1));
        assertTrue(col.getBooleanValue("_AutoInc", false), "1 reads as true");
        assertEquals(-1, col.getIntValue("State", -1));
        assertEquals("dflt", col.getStringValue("Missing", "dflt"));
        // getUnnormalizedNameProperty answers _DbName when it is set, as for the table, and
        // otherwise Name, as for the column.
        assertEquals("agadmin_abc", table.getUnnormalizedNameProperty().replace('.', '_'));
        assertEquals("ResID", col.getUnnormalizedNameProperty());
        // Setting a value to null removes it, so its index becomes -1.
        db.setProperty("Count", null);
        assertEquals(-1, db.getIndex("Count"));
    }

    @Test
    void malformedText() throws Exception
    {
        // Each text breaks one rule: a missing value, an unclosed string, an unclosed block, a
        // number too large for int, a mixed int array, a bare word, a missing type, and empty
        // input. fromString throws on each, while fromStreamNE answers null.
        for (String bad : new String[] { "T { Name = }", "T { Name = \"x }", "T { A = 1", "T { A = 99999999999 }",
                                         "T { A = int[1, \"x\"] }", "T { A = word }", "= {", "" }) {
            assertThrows(MalformedMetaDataException.class, () -> MetaDataParser.fromString(bad, null), bad);
            assertNull(MetaDataParser.fromStreamNE(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8))));
        }
        // a serialized value of a class that no caller stores is not read, in either form
        AgMetaData other = new AgMetaData("T");
        other.setProperty("A", new java.util.ArrayList());
        for (int flags : new int[] { 0, 0x10000 }) {
            byte[] bytes = MetaDataStreamer.toBytes(other, null, flags);
            // assertThrows also accepts any subclass of IOException here.
            assertThrows(java.io.IOException.class, () -> MetaDataParser.fromStream(new ByteArrayInputStream(bytes)), "flags " + flags);
        }
    }

    /** Lists only TABLE nodes, each with its Name alone (hints 3), as a directory listing does. */
    static class NamesOnly implements AgiMetaStreamFilter
    {
        /**
         * Left writable so the test can lower it to 1 for the second pass.
         */
        int hints = 3;
        public int getHints() { return hints; }
        /**
         * Every other type is skipped, including the untyped sibling and the COLUMN.
         */
        public boolean okToEmitNode(AgMetaData meta) { return "TABLE".equals(meta.getType()); }
        public void emitProperties(MetaDataStreamer mds, AgMetaData meta) throws java.io.IOException
        {
            // Only Name is written; with hints 3 the table reads back with exactly one value.
            mds.putProperty("Name", meta.getNameProperty());
        }
        /**
         * Names starting with an underscore are refused, so _DbName is missing both from the
         * stream read back under hints 1 and from the clone.
         */
        public boolean okToEmitProperty(AgMetaData meta, String name) { return !name.startsWith("_"); }
    }

    @Test
    void filterChoosesNodesAndValues() throws Exception
    {
        AgMetaData db = sample();
        NamesOnly filter = new NamesOnly();
        byte[] bytes = MetaDataStreamer.toBytes(db.getFirstChild(), filter, 0x10000);
        AgMetaData table = MetaDataParser.fromStream(new ByteArrayInputStream(bytes));
        // The untyped sibling is not a TABLE, so the read-back table has no next node.
        assertNull(table.getNextMetaData());
        assertEquals(1, table.getValueCount());
        assertNull(table.getFirstChild());

        filter.hints = 1;
        bytes = MetaDataStreamer.toBytes(db.getFirstChild(), filter, 0);
        table = MetaDataParser.fromStream(new ByteArrayInputStream(bytes));
        assertNull(table.getProperty("_DbName"));
        assertNull(table.getFirstChild());

        // The clone uses the same filter, still at hints 1: one child survives, and it has no
        // _DbName.
        AgMetaData copy = db.clone(filter);
        assertEquals(1, copy.getChildEntryCount());
        assertEquals(-1, copy.findChild("TABLE", null, null).getIndex("_DbName"));
    }

    @Test
    void mergeAndSort()
    {
        AgMetaData target = sample();
        AgMetaData source = new AgMetaData("DATABASE");
        AgMetaData t = new AgMetaData("TABLE");
        t.setProperty("Name", "agadmin_abc");
        t.setProperty("_Visible", Integer.valueOf(0));
        source.appendTail(t);
        AgMetaData layout = new AgMetaData("RELSLAYOUT");
        layout.setProperty("Name", "L");
        source.appendTail(layout);
        // The source TABLE matches the target child with the same type and Name. It gains _Visible
        // and keeps its own _DbName and its COLUMN child, while the unmatched RELSLAYOUT is added
        // as a new child.
        AgMetaData.mergeMeta(source, target);
        AgMetaData merged = target.findChild("TABLE", "Name", "agadmin_abc");
        assertEquals("agadmin.abc", merged.getStringValue("_DbName"));
        assertEquals(0, merged.getIntValue("_Visible", 1));
        assertNotNull(merged.getFirstChild());

        AgMetaData replace = new AgMetaData("TABLE");
        replace.setProperty("Name", "agadmin_abc");
        // With State set to g_Replace, the target's node is replaced, so its COLUMN child is gone
        // and the child count stays at 3.
        replace.setValue("State", AgMetaData.g_Replace);
        source = new AgMetaData();
        source.appendTail(replace);
        AgMetaData.mergeMeta(source, target);
        merged = target.findChild("TABLE", "Name", "agadmin_abc");
        assertNull(merged.getFirstChild());
        assertEquals(3, target.getChildEntryCount());

        // The node without a Name sorts first, then agadmin_abc, then L. Plain String.compareTo
        // would put L before agadmin_abc, since upper case sorts before lower case there.
        target.sortChildren("Name");
        assertNull(target.getFirstChild().getNameProperty());
        assertEquals("agadmin_abc", target.getFirstChild().getNextMetaData().getNameProperty());
        assertEquals("L", target.getFirstChild().getNextMetaData().getNextMetaData().getNameProperty());
    }
}
