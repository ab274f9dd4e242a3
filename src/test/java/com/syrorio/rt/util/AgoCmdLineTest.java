/*
 * Checks the command-line parser: the second string lists flag switches, and the third lists
 * switches that take a value, given either joined to the switch or as the next argument.
 */
package com.syrorio.rt.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AgoCmdLineTest
{
    @Test
    void switchesValuesAndArguments()
    {
        // -vx sets both v and x, though x is in neither list. -dsales gives d the value sales, -U
        // takes admin from the next argument, and -- ends the switches, so -notaswitch is an
        // argument.
        AgoCmdLine c = AgoCmdLine.getCmdLine(
            new String[] { "-vx", "-dsales", "server", "-U", "admin", "--", "-notaswitch" }, "?v", "dUP");
        assertTrue(c.hasSwitch('v'));
        assertTrue(c.hasSwitch('x'));
        assertFalse(c.hasSwitch('?'));
        assertEquals("sales", c.getSwitchString('d'));
        assertEquals("admin", c.getSwitchString('U'));
        assertNull(c.getSwitchString('P'));
        assertEquals(2, c.getArgCount());
        assertEquals("server", c.getNextArgString());
        assertEquals("-notaswitch", c.getNextArgString());
        assertNull(c.getNextArgString());
    }

    @Test
    void valueSwitchAtTheEndHasAnEmptyValue()
    {
        // A value switch given as the last argument still counts as present, with an empty value
        // rather than null.
        AgoCmdLine c = AgoCmdLine.getCmdLine(new String[] { "-p" }, "", "p");
        assertTrue(c.hasSwitch('p'));
        assertEquals("", c.getSwitchString('p'));
    }
}
