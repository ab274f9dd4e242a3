/*
 * Drives SqlGen over entity descriptions built in memory, checking the SELECT text it produces,
 * the column ids it reports, and how it handles always-false and malformed where clauses. orders()
 * builds the single Orders entity and also fills vars, the name-to-variable map that the resolver
 * lambda in generate reads. orders therefore has to run before the resolver is used, which
 * generate ensures.
 */
package com.syrorio.srv.sqlgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rts.exprbuild.NamedVariable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class SqlGenTest
{
    /**
     * NAMES and TYPES are parallel arrays: entry i of each describes the same column.
     */
    static final String[] NAMES = { "id", "customer", "amount" };
    static final int[] TYPES = { Types.INTEGER, Types.VARCHAR, Types.DECIMAL };

    /**
     * JUnit makes a new instance for each test by default, so vars starts empty every time.
     */
    final HashMap vars = new HashMap();

    ArrayList orders()
    {
        NamedVariable[] nv = new NamedVariable[NAMES.length];
        for (int i = 0; i < nv.length; i++)
        {
            // Column ids run from 1, i + 1, which is why the select reports {1, 2, 3}.
            nv[i] = new NamedVariable(NAMES[i], "Orders." + NAMES[i], null, TYPES[i], i + 1, 0, SqlVar.init(true));
            vars.put(NAMES[i], nv[i]);
        }
        ArrayList entities = new ArrayList();
        entities.add(Entity.init("Orders", null, false, null, nv, new int[] { 1 }, null, null, null, null, "Orders", null));
        return entities;
    }

    ArrayList generate(String where, String order) throws Exception
    {
        ArrayList entities = orders();
        // The resolver answers only names that orders() put into vars; any other name gives null.
        return SqlGen.init(entities, where, order, name -> (NamedVariable) vars.get(name), null, null, false);
    }

    @Test
    public void selectWithWhereAndOrder() throws Exception
    {
        // The expected SQL shows that "1 = 1" is dropped and every other term is qualified and
        // wrapped in parentheses.
        ArrayList units = generate("amount > 10 and customer = 'acme' and 1 = 1", "customer desc");
        assertEquals(1, units.size());
        SqlUnit unit = (SqlUnit) units.get(0);
        assertEquals(" select  Orders.id , Orders.customer , Orders.amount from  Orders"
            + " where (Orders.amount > 10) and (Orders.customer = 'acme') order by Orders.customer desc", unit.getSql());
        assertArrayEquals(new int[] { 1, 2, 3 }, unit.getColIds());
        assertNull(unit.getColBinds());
    }

    @Test
    public void distinctJoinOfTwoTablesNamesEachColumnOnce() throws Exception
    {
        ArrayList entities = new ArrayList();
        entities.add(Entity.init("Orders", null, false, null, new NamedVariable[] {
            new NamedVariable("id", null, "order_id", Types.INTEGER, 1, 0, SqlVar.init(true)) }, new int[] { 1 }, null, null, null, null, "ORD", null));
        entities.add(Entity.init("Items", null, false, null, new NamedVariable[] {
            new NamedVariable("sku", null, "sku", Types.VARCHAR, 2, 0, SqlVar.init(true)) }, new int[] { 1 }, null, null, null, null, "ITM", null));
        // With no where clause no name needs resolving, so a resolver that always returns null
        // works; the last argument true asks for distinct.
        ArrayList units = SqlGen.init(entities, null, null, name -> null, null, null, true);
        // Each column is qualified by its entity's table name argument (ORD, ITM) and uses the
        // third NamedVariable argument as its column name.
        assertEquals(" select  distinct  ORD.order_id , ITM.sku from  ORD , ITM", ((SqlUnit) units.get(0)).getSql());
    }

    @Test
    public void falseWhereGivesAnEmptyUnitAndBadWhereFails() throws Exception
    {
        // An always-false where still gives one unit, but that unit has null SQL.
        ArrayList units = generate("1 = 2", null);
        assertEquals(1, units.size());
        assertNull(((SqlUnit) units.get(0)).getSql());
        AgoException x = assertThrows(AgoException.class, () -> generate("amount >", null));
        // The message shows the where wrapped in parentheses, which is why the parser meets ')'
        // right after '>'.
        assertTrue(x.getMessage().endsWith("unexpected ')' in: (amount >)"), x.getMessage());
        // price is not in vars, so the resolver returns null and generation fails.
        assertThrows(AgoException.class, () -> generate("price > 1", null));
    }
}
