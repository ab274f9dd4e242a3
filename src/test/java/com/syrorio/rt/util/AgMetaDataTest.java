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
        db.setProperty("Name", "sales \"main\"\n");
        db.setProperty("Count", Integer.valueOf(-7));
        db.setProperty("Size", Long.valueOf(1L << 40));
        db.setProperty("Ratio", Double.valueOf(0.1));
        db.setValue("Quoted", true);
        db.setProperty("Created", new Date(1700000000123L));
        db.setProperty("TableNamePattern", new String[] { "Ag%", null, "x,y" });
        db.setProperty("Bounds", new int[] { 0, -1, 640 });
        db.setProperty("ByteData", new byte[] { 0, 1, (byte) 0xff });
        db.setProperty("Row", new Object[] { "a", Integer.valueOf(1), null, new Date(5) });
        Hashtable h = new Hashtable();
        h.put("k", Integer.valueOf(1));
        h.put(Integer.valueOf(2), "v");
        db.setProperty("OuterTables", h);
        AgMetaData nested = new AgMetaData("EXPRESSION");
        nested.setProperty("Name", "Read");
        nested.addChild().setProperty("Deep", Boolean.FALSE);
        db.setProperty("Nested", nested);
        db.setProperty("Price", new BigDecimal("12.50"));   // any Serializable
        db.setProperty("!TxtSrchCols", "a b");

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
        for (int flags : new int[] { 0, 0x10000 }) {
            byte[] bytes = MetaDataStreamer.toBytes(db, null, flags);
            AgMetaData back = MetaDataParser.fromStream(new ByteArrayInputStream(bytes));
            assertEquals(db, back, "flags " + flags);
            assertEquals("agadmin.abc", back.findChild("TABLE", null, null).getUnnormalizedNameProperty());
        }
        String text = db.toString();
        assertEquals(db, MetaDataParser.fromString(text, null));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(db);
        }
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(db, back);
    }

    @Test
    void streamHoldsNodeAndFollowingSiblings() throws Exception
    {
        AgMetaData db = sample();
        AgMetaData list = new AgMetaData();
        byte[] bytes = MetaDataStreamer.toBytes(db.getFirstChild(), null, 0);
        MetaDataParser.fromStream(new ByteArrayInputStream(bytes), list);
        assertEquals(2, list.getChildEntryCount());
        assertEquals("TABLE", list.getFirstChild().getType());
        assertNull(list.getFirstChild().getNextMetaData().getType());
    }

    @Test
    void handWrittenText() throws Exception
    {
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
        assertEquals(1, pf.findChild("SUPPORTED", null, null).getIntValue("SingleDatabase", 0));
        assertEquals("lds1", pf.findChild("DRIVER", null, null).getNameProperty());
        assertEquals("a.b.C", pf.getStringValue("DDLFactory", null));
    }

    @Test
    void findChildAndDefaults()
    {
        AgMetaData db = sample();
        AgMetaData table = db.findChild("TABLE", null, null);
        assertSame(table, db.findChild(null, "_DbName", null));
        assertSame(table, db.findChildIgnoreCase("table", "Name", "AGADMIN_ABC"));
        assertNull(db.findChild("TABLE", "Name", "AGADMIN_ABC"));
        assertNull(db.findChild("COLUMN", null, null));
        AgMetaData col = db.findChild("COLUMN", "Name", "ResID", true);
        assertEquals(1, col.getIntValue("_AutoInc", -1));
        assertFalse(col.getBooleanValue("_AutoInc", false));
        assertEquals(-1, col.getIntValue("State", -1));
        assertEquals("dflt", col.getStringValue("Missing", "dflt"));
        assertEquals("agadmin_abc", table.getUnnormalizedNameProperty().replace('.', '_'));
        assertEquals("ResID", col.getUnnormalizedNameProperty());
        db.setProperty("Count", null);
        assertEquals(-1, db.getIndex("Count"));
    }

    @Test
    void malformedText()
    {
        for (String bad : new String[] { "T { Name = }", "T { Name = \"x }", "T { A = 1", "T { A = 99999999999 }",
                                         "T { A = int[1, \"x\"] }", "T { A = word }", "= {", "" }) {
            assertThrows(MalformedMetaDataException.class, () -> MetaDataParser.fromString(bad, null), bad);
            assertNull(MetaDataParser.fromStreamNE(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8))));
        }
    }
}
