/*
 * Checks that an AgoUUID rebuilt from its string form equals the original and has the same hash
 * code, so a HashSet holding one finds the other, while two generated ids differ.
 */
package com.syrorio.srv.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AgoUUIDTest
{
    @Test
    void wrappersOfTheSameUUIDAreEqualAndFoundAsKeys() throws Exception
    {
        AgoUUID id = AgoUUID.generate();
        AgoUUID same = AgoUUID.generateUUIDFromString(id.toString());
        assertEquals(id, same);
        assertNotEquals(id, AgoUUID.generate());
        Set<AgoUUID> ids = new HashSet<>();
        ids.add(id);
        assertTrue(ids.contains(same));
    }
}
