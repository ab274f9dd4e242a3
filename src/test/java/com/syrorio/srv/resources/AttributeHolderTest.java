/*
 * Defines two AttributeHolder subclasses whose attributes are registered in static initializers.
 * It then checks default values and the index order of inherited attributes. It also covers round
 * trips through pickle and unpickle, with a DONTSAVE attribute filled from a runtime table.
 * Finally it reads bytes written by a subclass as its superclass, and checks that ill-typed or
 * unknown values are refused.
 */
package com.syrorio.srv.resources;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class AttributeHolderTest
{
    public static class Base extends AttributeHolder
    {
        /**
         * Each registration returns the index the tests later pass to getInt, getValue and
         * setValue.
         */
        static int NAME = AttributeRegistry.registerAttribute(Base.class, new StringAttribute("name", null, 2));
        static int SIZE = AttributeRegistry.registerAttribute(Base.class, new IntegerAttribute("size", new Integer(3), 2));
        /**
         * DONTSAVE keeps this attribute's value out of the pickled bytes.
         */
        static int CACHE = AttributeRegistry.registerAttribute(Base.class, new StringAttribute("cache", null, Attribute.DONTSAVE));
    }

    public static class Derived extends Base
    {
        /**
         * Registered against Derived, so its index comes right after Base's three.
         */
        static int FLAG = AttributeRegistry.registerAttribute(Derived.class, new BooleanAttribute("flag", Boolean.FALSE, 2));
    }

    private static byte[] pickle(AttributeHolder h) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        h.pickle(out);
        // Closing the DataOutputStream flushes it before the bytes are taken.
        out.close();
        return bytes.toByteArray();
    }

    @Test
    void pickledHolderComesBackAsItsClassWithItsSavedValues() throws Exception
    {
        Derived d = new Derived();
        Hashtable defs = new Hashtable();
        defs.put("name", "index.html");
        defs.put("cache", "transient");
        defs.put("flag", Boolean.TRUE);
        // initialize fills attributes by name from the table; size is left out, so its default of
        // 3 applies.
        d.initialize(defs);
        assertEquals(3, d.getInt(Base.SIZE, -1), "default of an attribute left unset");
        assertEquals(Base.CACHE + 1, Derived.FLAG, "a subclass's attributes follow its superclass's");

        // unpickle takes DONTSAVE values from this table, because the stored bytes lack them.
        Hashtable runtime = new Hashtable();
        runtime.put("cache", "from defs");
        AttributeHolder back = AttributeHolder.unpickle(
            new DataInputStream(new ByteArrayInputStream(pickle(d))), runtime);
        assertSame(Derived.class, back.getClass());
        assertEquals("index.html", back.getValue("name", null));
        assertEquals(Boolean.TRUE, back.getValue(Derived.FLAG, null));
        assertEquals("from defs", back.getValue(Base.CACHE, null), "DONTSAVE values are not stored");
        // With no runtime table, the DONTSAVE attribute comes back null even though it was set
        // before pickling.
        assertNull(AttributeHolder.unpickle(new DataInputStream(new ByteArrayInputStream(pickle(d))), null)
                       .getValue(Base.CACHE, null));
    }

    @Test
    void storedValuesOfAttributesAClassNoLongerHasAreSkipped() throws Exception
    {
        Derived d = new Derived();
        d.initialize(new Hashtable());
        d.setValue("name", "a");
        byte[] bytes = pickle(d);
        // Read the same bytes as a Base: the "flag" value is skipped, the rest is read.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // Skips the leading string that pickle writes before the values, so that unpickleInstance
        // starts at the values.
        in.readUTF();
        Base b = new Base();
        b.unpickleInstance(in, null);
        assertEquals("a", b.getValue("name", null));
        // lookupAttribute returns -1 for a name the class never registered.
        assertEquals(-1, b.lookupAttribute("flag"));
    }

    @Test
    void valuesOfTheWrongTypeAndUnknownAttributesAreRefused()
    {
        Derived d = new Derived();
        d.initialize(new Hashtable());
        // SIZE holds Integers, so a String is refused; an unknown name and an index past the
        // registered ones are refused too.
        assertThrows(IllegalAttributeAccess.class, () -> d.setValue(Base.SIZE, "three"));
        assertThrows(IllegalAttributeAccess.class, () -> d.setValue("no-such", "x"));
        assertThrows(IllegalAttributeAccess.class, () -> d.getValue(99, null));
    }
}
