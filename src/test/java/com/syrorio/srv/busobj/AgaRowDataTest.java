/*
 * Builds an update row with three columns of which only the first two are present, wraps it in an
 * agent row data store and an AgaRowData, and walks that one-row cursor through reads, a rejected
 * write, an accepted write and the update that copies the accepted value back into the row's own
 * value array.
 */
package com.syrorio.srv.busobj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.AgoUnsupportedOperationException;
import com.syrorio.srv.agents.AgentRowDataStore;
import com.syrorio.srv.ambry.AmbryUpdateRow;

import org.junit.jupiter.api.Test;

/**
 * The row a table listener gets: a cursor over the one row of an agent row data store. Values set
 * through it change a copy, and only the changed columns reach the table's row on update.
 */
public class AgaRowDataTest
{
    @Test
    public void changedColumnsReachTheRowOnUpdate() throws Exception
    {
        Object[] values = { "ann", Integer.valueOf(7), null };
        // The boolean array marks which columns the row holds, so note counts as absent even
        // though the value array has a slot for it.
        AmbryUpdateRow row = new AmbryUpdateRow(null, null, "1", new boolean[] { true, true, false }, values);
        AgaRowData d = new AgaRowData(new AgentRowDataStore(row, new String[] { "name", "age", "note" }));

        assertTrue(d.gotoFirst());
        assertFalse(d.gotoNext());
        assertEquals("ann", d.getProperty("name"));
        assertEquals(1, d.getPropertyIndex("age"));
        // Index 3 is one past the three column names, so the lookup yields null instead of
        // throwing.
        assertNull(d.getPropertyName(3));
        assertTrue(d.isPropertyPresent("age"));
        assertFalse(d.isPropertyPresent("note"));
        assertFalse(d.haveRowsChanged());

        // A name outside the store's columns is refused with false, and nothing is marked as
        // changed.
        assertFalse(d.setProperty("city", "x"));
        assertTrue(d.setProperty("age", Integer.valueOf(8)));
        assertTrue(d.haveRowsChanged());
        assertEquals(Integer.valueOf(8), d.getProperty("age"));
        // The row's own array still holds 7 here, because only updateRows writes the changed value
        // back.
        assertEquals(Integer.valueOf(7), values[1]);

        d.updateRows();
        assertArrayEquals(new Object[] { "ann", Integer.valueOf(8), null }, values);
        // Writing back the changed column leaves the presence flags as they were, so note stays
        // absent.
        assertFalse(d.isPropertyPresent("note"));
        assertThrows(AgoUnsupportedOperationException.class, () -> d.query("x"));
    }
}
