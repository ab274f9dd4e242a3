/*
 * Checks the admin layer's property conversion. Server settings given as strings become typed
 * values, with unknown names dropped, and a pool's stored metadata becomes a table of typed
 * values, filtered by the names and access a property manager declares.
 */
package com.syrorio.rts.adminclient;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AgMetaData;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PvAdmPropertiesTest
{
    /** The server's settings reach the admin API typed, unknown names left out. */
    @Test
    void serverSettingsAreTypedAndFiltered()
    {
        Properties p = new Properties();
        p.setProperty("com.syrorio.srv.port_rt", "8080");
        p.setProperty("com.syrorio.srv.http.trace", "TRUE");
        p.setProperty("com.syrorio.srv.http.sessionTimeout", "soon");
        p.setProperty("com.syrorio.srv.LDAPUserFilter.srv1", "(uid=*)");
        p.setProperty("DB.Password", "secret");
        // The valid number becomes an Integer and TRUE a Boolean, while soon, not a number, stays
        // a string. A name with a suffix under the LDAPUserFilter prefix is accepted, and
        // DB.Password, not a known name, is left out.
        Hashtable h = PvAdmServerProps.convertProperties(p);
        assertEquals(Integer.valueOf(8080), h.get("com.syrorio.srv.port_rt"));
        assertEquals(Boolean.TRUE, h.get("com.syrorio.srv.http.trace"));
        assertEquals("soon", h.get("com.syrorio.srv.http.sessionTimeout"));
        assertEquals("(uid=*)", h.get("com.syrorio.srv.LDAPUserFilter.srv1"));
        assertFalse(h.containsKey("DB.Password"));
        // The bare prefix with nothing after it gives null, and webmaster is recognized only when
        // the boolean argument is true.
        assertNull(PvAdmServerProps.isValidProperty("com.syrorio.srv.LDAPUserFilter.", false));
        assertNotNull(PvAdmServerProps.isValidProperty("com.syrorio.srv.http.webmaster", true));
        assertNull(PvAdmServerProps.isValidProperty("com.syrorio.srv.http.webmaster", false));
    }

    /** A pool's stored metadata comes back typed; the flags leave out read-only and unknown names. */
    @Test
    void poolMetadataConversion()
    {
        // Declares a read-only string, a write-only string and a read-write integer; the remaining
        // constructor arguments are 1 and null.
        PvAdmPropertyMgr mgr = new PvAdmPropertyMgr(new PvAdmProperty[] {
            new PvAdmProperty("User", PvAdmProperty.READ_ONLY.intValue(), PvAdmProperty.PROPVAL_TYPE_STRING.intValue()),
            new PvAdmProperty("Passwd", PvAdmProperty.WRITE_ONLY.intValue(), PvAdmProperty.PROPVAL_TYPE_STRING.intValue()),
            new PvAdmProperty("MaxConns", PvAdmProperty.READ_WRITE.intValue(), PvAdmProperty.PROPVAL_TYPE_INTEGER.intValue()) },
            1, null, 1, null, 1);
        AgMetaData meta = new AgMetaData();
        meta.setValue("User", "sa");
        meta.setValue("Passwd", "pw");
        // MaxConns is stored as the string 10, and DBDriverList is not declared to the manager.
        meta.setValue("MaxConns", "10");
        meta.setValue("DBDriverList", new String[0]);

        // With both flags false, every value comes back, MaxConns converted to Integer 10, and the
        // undeclared DBDriverList is kept.
        Hashtable all = mgr.propsFromMetaData(meta, false, false);
        assertEquals(Integer.valueOf(10), all.get("MaxConns"));
        assertEquals("pw", all.get("Passwd"));
        assertTrue(all.containsKey("DBDriverList"));

        // With both flags true, the read-only User and the undeclared DBDriverList are dropped,
        // leaving Passwd and MaxConns.
        Hashtable writable = mgr.propsFromMetaData(meta, true, true);
        assertFalse(writable.containsKey("User"));
        assertFalse(writable.containsKey("DBDriverList"));
        assertEquals(2, writable.size());

        // When the value has the wrong type, here a String for an integer, the expected type's
        // name comes back; a value that fits gives null.
        assertEquals("Integer", mgr.isValidValueType("MaxConns", "10"));
        assertNull(mgr.isValidValueType("MaxConns", Integer.valueOf(10)));
        // Writing back turns Integer 10 into the string 10 in the metadata.
        assertEquals("10", mgr.propsToMetaData(all, false, false).getStringValue("MaxConns"));
    }
}
