/*
 * Exercises how EXCLUDE blocks in a driver's metadata become rules of type, property and values.
 * The rules are then applied two ways: filtering a vector of property values in place, and cloning
 * a schema without the children they match.
 */
package com.syrorio.shr.util;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ExclusionFilterTest
{
    @Test
    void platformRulesLeaveOutSystemTablesAndOwners() throws Exception
    {
        AgMetaData driver = MetaDataParser.fromString(
            "DRIVER { Name = \"MySQL\""
            + " EXCLUDE { Type = \"TABLE\"  Property = \"Owner\"  Values = [\"mysql\", \"sys\"] }"
            + " EXCLUDE { Type = \"TABLE\"  Property = \"Name\"  Values = [\"tmp_%\"] } }", null);
        // Each EXCLUDE block yields one rule.
        AgoMetaTypePropertyValueTuple[] rules = AgoMetaTypePropertyValueTuple.createTuples(driver);
        assertEquals(2, rules.length);

        // "MYSQL" is removed even though the rule says "mysql", so matching ignores case; the
        // vector is changed in place.
        Vector owners = new Vector(Arrays.asList("MYSQL", "shop", "sys"));
        new AgVectorTypePropertyValuesFilter(rules).filterPropertyValues("Owner", owners);
        assertEquals(Arrays.asList("shop"), owners);

        AgMetaData schema = MetaDataParser.fromString(
            "DATABASE { TABLE { Name = \"orders\" Owner = \"shop\" } TABLE { Name = \"user\" Owner = \"mysql\" }"
            + " TABLE { Name = \"tmp_x1\" Owner = \"shop\" } VIEW { Name = \"v\" Owner = \"sys\" } }", null);
        // The clone leaves out the table owned by mysql and the table matching "tmp_%". The view
        // owned by sys stays, because both rules name type TABLE.
        AgMetaData kept = schema.clone(new AgMetaExcludeTypePropertyValuesFilter(rules));
        String names = "";
        // The kept children are walked through their sibling links.
        for (AgMetaData m = kept.getFirstChild(); m != null; m = m.getNextMetaData())
            names += m.getStringValue("Name") + " ";
        assertEquals("orders v ", names);

        // A driver without EXCLUDE blocks gives null, not an empty array.
        assertNull(AgoMetaTypePropertyValueTuple.createTuples(MetaDataParser.fromString("DRIVER { Name = \"x\" }", null)));
    }
}
