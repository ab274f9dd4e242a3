/*
 * Checks the expression engine. Text is parsed into a tree that can be turned back into text, into
 * bytes and back, optimized, rendered as SQL under a database profile held in metadata, and
 * evaluated against a GetData source. In security expressions, translation replaces user and group
 * names with ids taken from the source, and evaluation then checks the current user's membership.
 */
package com.syrorio.rts.expreval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.exprbuild.ExprException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.ResultOptimize;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class TreeExpressionTest
{
    /**
     * The ids are new on each run, so assertions build their expected text from these fields.
     */
    static final UUID ADMINS = UUID.generate();
    static final UUID ALICE = UUID.generate();

    /** Alice, member of Administrators; no other users or groups. */
    static class Directory implements GetData
    {
        /**
         * Column 1 answers acme and every other column answers null.
         */
        public Object getData(int colid) { return 1 == colid ? "acme" : null; }
        public UUID getUserID() { return ALICE; }
        public UUID getUserID(String userName) { return "alice".equals(userName) ? ALICE : null; }
        public String getUserName() { return "alice"; }
        public UUID getGroupID(String groupName) { return "Administrators".equals(groupName) ? ADMINS : null; }
        public String getGroupName(UUID uuid) { return ADMINS.equals(uuid) ? "Administrators" : null; }
        public String[] getGroupUsers(String groupName) { return "Administrators".equals(groupName) ? new String[] { "alice" } : null; }
    }

    static TreeExpression parse(String text) throws ExprException
    {
        // Passes null, 0 and null for the remaining arguments; the last test shows a second
        // argument answering null together with 16 refusing even valid text.
        return ExpressionParser.fromString(text, null, 0, null);
    }

    @Test
    public void securityExpressionTranslatesToIdsAndChecksMembership() throws Exception
    {
        // groupID('Administrators') becomes the quoted group id, and userID() keeps its call,
        // written in lower case.
        TreeExpression e = parse("userID() userin (groupID('Administrators'))").translateExpressionToUUIDs(new Directory());
        assertEquals("userid() userin ('" + ADMINS + "')", e.expressionToSyntax());
        // the stored form is read back from a larger, zero-padded buffer
        TreeExpression stored = TreeExpression.fromByteArray(Arrays.copyOf(e.toByteArray(), 4096));
        // The directory's user belongs to the group, so the stored expression is true; a freshly
        // generated id matches no group, so the next expression is false.
        assertEquals(Boolean.TRUE, stored.evaluateExpressionBool(new Directory(), null));
        assertEquals(Boolean.FALSE, parse("userID() userin ('" + UUID.generate() + "')").evaluateExpressionBool(new Directory(), null));
        // A group the directory does not know makes translation throw instead of keeping the name.
        assertThrows(AgoException.class, () -> parse("userID() userin (groupID('Nobody'))").translateExpressionToUUIDs(new Directory()));
    }

    @Test
    public void evaluationIsThreeValued() throws Exception
    {
        // 1 + 2 * 3 is 7 only if * binds tighter than +, and a_% matches abc as a, one character,
        // then anything.
        assertEquals(Boolean.TRUE, parse("1 + 2 * 3 = 7 and 'abc' like 'a_%' and not 'a' > 'b'").evaluateExpressionBool(null, null));
        // an unbound column is unknown: unknown AND true stays unknown, unknown OR true is true
        assertNull(parse("x = 1 and 1 = 1").evaluateExpressionBool(null, null));
        assertEquals(Boolean.TRUE, parse("x = 1 or 1 = 1").evaluateExpressionBool(null, null));
        // With ! as the escape, a!%% means a, a literal percent sign, then anything: a%c matches
        // but abc does not, so the and is false.
        assertEquals(Boolean.FALSE, parse("'a%c' like 'a!%%' escape '!' and 'abc' like 'a!%%' escape '!'").evaluateExpressionBool(null, null));
    }

    @Test
    public void rightOperandOfSubtractionKeepsItsParentheses() throws Exception
    {
        // Without the parentheses, 10 - 4 - 1 would be 5 and 12 / 6 / 2 would be 1. The output
        // keeps them, and the byte round trip still evaluates to true.
        TreeExpression e = parse("10 - (4 - 1) = 7 and 12 / (6 / 2) = 4");
        assertEquals("10 - (4 - 1) = 7 and 12 / (6 / 2) = 4", e.expressionToSyntax());
        assertEquals(Boolean.TRUE, TreeExpression.fromByteArray(e.toByteArray()).evaluateExpressionBool(null, null));
    }

    @Test
    public void optimizerDropsKnownAndables() throws Exception
    {
        // A conjunct known to be true is dropped, and one known to be false makes the whole and
        // false.
        assertEquals("a = 1", ResultOptimize.expressionOptimize(parse("1 = 1 and a = 1"), null).expressionToSyntax());
        assertEquals("false", ResultOptimize.expressionOptimize(parse("a = 1 and 2 < 1"), null).expressionToSyntax());
    }

    @Test
    public void sqlFollowsTheProfile() throws Exception
    {
        // The profile turns on backslash escaping and maps LENGTH to CHAR_LENGTH.
        AgMetaData mysql = MetaDataParser.fromString(
            "DBMS { SUPPORTED { BackslashEscapes = 1 }  FUNCTIONS { LENGTH = \"CHAR_LENGTH\" } }", null);
        TreeExpression e = parse("length(name) > 2 and name = 'it''s\\' or true");
        // With the profile, the function is renamed and the literal's backslash is doubled. In
        // both forms the doubled quote stays doubled, true becomes 1 = 1, and keywords are upper
        // case.
        assertEquals("CHAR_LENGTH(name) > 2 AND name = 'it''s\\\\' OR 1 = 1", e.expressionToSyntax(true, mysql));
        assertEquals("LENGTH(name) > 2 AND name = 'it''s\\' OR 1 = 1", e.expressionToSyntax(true, null));
    }

    @Test
    public void badTextIsRefused()
    {
        // A missing right operand and an unclosed string are both refused.
        assertThrows(ExprException.class, () -> parse("a = "));
        assertThrows(ExprException.class, () -> parse("a = 'open"));
        assertThrows(ExprException.class, () -> ExpressionParser.fromString("a = 1", name -> null, 16, null));
    }
}
