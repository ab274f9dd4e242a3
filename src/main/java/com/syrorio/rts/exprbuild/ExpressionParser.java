/*
 * Turns expression text into a TreeExpression by recursive descent, one method per grammar level.
 * next() is the tokenizer: it advances m_pos and sets m_token and m_quoted, and each grammar
 * method inspects the current token, consumes it through next, accept or expect, and builds nodes
 * with node(). fromString creates a parser for one text, reads the first token, handles the
 * orderby form, and then demands that no token is left. Every syntax problem becomes an
 * ExprException carrying the position and the whole text.
 */
package com.syrorio.rts.exprbuild;

import com.syrorio.rts.expreval.Constants;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;

/**
 * Parses expression text into a TreeExpression. The language, lowest precedence first:
 * <pre>
 *   expr    := and { "or" and }
 *   and     := not { "and" not }
 *   not     := "not" not | compare
 *   compare := sum [ ("=" | "&lt;&gt;" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "*=") sum
 *                  | ["not"] "like" sum [ "escape" sum ]
 *                  | ("in" | "userin") "(" expr { "," expr } ")"
 *                  | "is" ["not"] "null" ]
 *   sum     := product { ("+" | "-" | "||") product }
 *   product := unary { ("*" | "/") unary }
 *   unary   := "-" unary | primary
 *   primary := number | 'string' | "string" | true | false | null | "(" expr ")"
 *            | function "(" [ expr { "," expr } ] ")" | name
 *   orderby := "orderby" "(" expr ["asc" | "desc"] { "," expr ["asc" | "desc"] } ")"
 * </pre>
 * Keywords and function names ignore case; a name may be qualified with dots (Orders.Amount).
 */
public class ExpressionParser
{
    private final String m_text;
    private final GetNamedVar m_gnv;
    /**
     * Index of the next unread character; after next() it points just past the current token, so
     * error positions report the end of that token.
     */
    private int m_pos;
    private String m_token;      // current token; null at the end
    /**
     * A quoted token is never taken as a keyword or operator, so 'and' or '(' in quotes stays a
     * literal.
     */
    private boolean m_quoted;    // the current token is a string literal

    /**
     * The parser is usable only after a first next() call, which fromString makes before any
     * grammar method runs.
     */
    private ExpressionParser(String text, GetNamedVar gnv)
    {
        m_text = text;
        m_gnv = gnv;
    }

    /**
     * @param text    the expression text
     * @param gnv     resolves the names used; when given, an unknown name is an error
     * @param flags   the caller's parse flags
     * @param context unused
     * @throws ExprException for text that is not a valid expression
     */
    public static TreeExpression fromString(String text, GetNamedVar gnv, int flags, Object context)
        throws ExprException
    {
        ExpressionParser p = new ExpressionParser(text, gnv);
        // Reads the first token; every grammar method expects the current token to be ready.
        p.next();
        TreeExpression e;
        if (p.isWord("orderby"))
        {
            p.next();
            p.expect("(");
            e = new TreeExpression(Constants.NODE_ORDERBY, null);
            do
            {
                TreeExpression item = p.expr();
                // The direction is optional and defaults to ascending; "orderby(Name desc, Id)"
                // gives ORDERITEM "DESC" over Name and ORDERITEM "ASC" over Id.
                boolean desc = p.isWord("desc");
                if (desc || p.isWord("asc"))
                    p.next();
                TreeExpression order = new TreeExpression(Constants.NODE_ORDERITEM, desc ? "DESC" : "ASC");
                order.appendChild(item);
                e.appendChild(order);
            }
            while (p.accept(","));
            p.expect(")");
        }
        else
            e = p.expr();
        // Any leftover token fails the parse, e.g. "a = 1 2" stops at "2", as does text after the
        // closing parenthesis of orderby.
        if (null != p.m_token)
            throw p.error("unexpected '" + p.m_token + "'");
        return e;
    }

    // ------------------------------------------------------------------ grammar

    private TreeExpression expr() throws ExprException
    {
        // A lone operand is returned unwrapped; "a or b or c" gives one OR node with three
        // children rather than nested ORs.
        TreeExpression e = and();
        if (!isWord("or"))
            return e;
        TreeExpression or = node(Constants.NODE_OR, e, null);
        while (isWord("or"))
        {
            next();
            or.appendChild(and());
        }
        return or;
    }

    private TreeExpression and() throws ExprException
    {
        TreeExpression e = not();
        if (!isWord("and"))
            return e;
        // Same flat shape as OR: one AND node holding every operand of the chain.
        TreeExpression and = node(Constants.NODE_AND, e, null);
        while (isWord("and"))
        {
            next();
            and.appendChild(not());
        }
        return and;
    }

    private TreeExpression not() throws ExprException
    {
        // "not" binds looser than comparison, so "not a = 1" gives NOT(EQ(a, 1)), and "not not x"
        // nests two NOT nodes.
        if (isWord("not"))
        {
            next();
            return node(Constants.NODE_NOT, not(), null);
        }
        return compare();
    }

    /**
     * Parallel arrays: operator i builds node type i, and "<>" and "!=" both give NODE_NE. next()
     * reads "<=" as one token and isOp matches whole tokens, so the order of entries is not
     * significant.
     */
    private static final String[] s_compareOps = { "=", "<>", "!=", "<", "<=", ">", ">=", "*=" };
    private static final int[] s_compareTypes = {
        Constants.NODE_EQ, Constants.NODE_NE, Constants.NODE_NE, Constants.NODE_LT,
        Constants.NODE_LE, Constants.NODE_GT, Constants.NODE_GE, Constants.NODE_OUTERJOIN
    };

    private TreeExpression compare() throws ExprException
    {
        TreeExpression left = sum();
        for (int i = 0; i < s_compareOps.length; i++)
        {
            if (isOp(s_compareOps[i]))
            {
                next();
                // Only one comparison is taken, so "a = b = c" leaves the second "=" and
                // fromString rejects it.
                return node(s_compareTypes[i], left, sum());
            }
        }
        // After an operand, "not" is accepted only before "like"; "a not in (1)" fails just below.
        boolean not = isWord("not");
        if (not)
            next();
        if (isWord("like"))
        {
            next();
            TreeExpression like = node(Constants.NODE_LIKE, left, sum());
            if (isWord("escape"))
            {
                next();
                like.appendChild(sum());
            }
            // "x not like 'a%'" becomes NOT(LIKE(x, 'a%')); an escape clause adds a third child to
            // the LIKE node.
            return not ? node(Constants.NODE_NOT, like, null) : like;
        }
        if (not)
            throw error("'like' expected after 'not'");
        if (isWord("in") || isWord("userin"))
        {
            // The keyword is tested before next(), which would replace it.
            TreeExpression in = node(isWord("in") ? Constants.NODE_IN : Constants.NODE_USERIN, left, null);
            next();
            expect("(");
            // At least one item is required: "x in ()" fails in primary with "unexpected ')'".
            do
                in.appendChild(expr());
            while (accept(","));
            expect(")");
            return in;
        }
        if (isWord("is"))
        {
            next();
            boolean isNot = isWord("not");
            if (isNot)
                next();
            if (!isWord("null"))
                throw error("'null' expected");
            next();
            return node(isNot ? Constants.NODE_ISNOTNULL : Constants.NODE_ISNULL, left, null);
        }
        // No comparison follows, so the sum itself is the result.
        return left;
    }

    private TreeExpression sum() throws ExprException
    {
        TreeExpression e = product();
        // Left-associative: "a - b - c" gives SUB(SUB(a, b), c); next() reads "||" as one token.
        while (isOp("+") || isOp("-") || isOp("||"))
        {
            int type = isOp("+") ? Constants.NODE_ADD : isOp("-") ? Constants.NODE_SUB : Constants.NODE_CONCAT;
            next();
            e = node(type, e, product());
        }
        return e;
    }

    private TreeExpression product() throws ExprException
    {
        // Binds tighter than sum, so "a + b * c" gives ADD(a, MUL(b, c)).
        TreeExpression e = unary();
        while (isOp("*") || isOp("/"))
        {
            int type = isOp("*") ? Constants.NODE_MUL : Constants.NODE_DIV;
            next();
            e = node(type, e, unary());
        }
        return e;
    }

    private TreeExpression unary() throws ExprException
    {
        // The tokenizer never puts a sign on a number, so "-1" is NEG over literal 1 and "- -x"
        // nests two NEG nodes.
        if (isOp("-"))
        {
            next();
            return node(Constants.NODE_NEG, unary(), null);
        }
        return primary();
    }

    private TreeExpression primary() throws ExprException
    {
        // The text ended where an operand was needed, e.g. after "a +".
        if (null == m_token)
            throw error("unexpected end");
        String t = m_token;
        // Checked before charAt(0) below because only a quoted token can be empty, as with ''.
        if (m_quoted)
        {
            next();
            return new TreeExpression(Constants.NODE_LITERAL, t);
        }
        if (accept("("))
        {
            TreeExpression e = expr();
            expect(")");
            return e;
        }
        // Any token starting with a digit or '.' is a number: ".5" parses, while "1abc" fails in
        // number().
        if (Character.isDigit(t.charAt(0)) || '.' == t.charAt(0))
        {
            next();
            return new TreeExpression(Constants.NODE_LITERAL, number(t));
        }
        // An operator such as ")" or "*" where an operand belongs ends the parse.
        if (!isName(t))
            throw error("unexpected '" + t + "'");
        // Consumed first so the current token is the one after the name, which lets accept("(")
        // below detect a call.
        next();
        // Case is ignored, so "TRUE" gives Boolean true; true, false and null can therefore never
        // be names.
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
            return new TreeExpression(Constants.NODE_LITERAL, Boolean.valueOf(t.toLowerCase()));
        if (t.equalsIgnoreCase("null"))
            return new TreeExpression(Constants.NODE_LITERAL, null);
        if (accept("("))
        {
            // The function name is upper-cased, so "count(x)" gives FUNCTION "COUNT"; "now()" with
            // no arguments is allowed.
            TreeExpression f = new TreeExpression(Constants.NODE_FUNCTION, t.toUpperCase());
            if (!accept(")"))
            {
                do
                    f.appendChild(expr());
                while (accept(","));
                expect(")");
            }
            return f;
        }
        NamedVariable nv = null;
        // Without a resolver any name passes with a null variable; with one, an unresolved name
        // such as "Orders.Amount" is an error, the dotted name being looked up whole.
        if (null != m_gnv && null == (nv = m_gnv.getNamedVar(t)))
            throw error("unknown name '" + t + "'");
        return new ExprName(t, nv);
    }

    private Object number(String t) throws ExprException
    {
        try
        {
            // A '.', 'e' or 'E' makes a Double: "1.5" gives 1.5 and "2e3" gives 2000.0.
            if (t.indexOf('.') >= 0 || t.indexOf('e') >= 0 || t.indexOf('E') >= 0)
                return Double.valueOf(t);
            long l = Long.parseLong(t);
            // "42" gives Integer 42, while "3000000000" exceeds int and gives a Long; text beyond
            // long range fails with "bad number".
            return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
        }
        catch (NumberFormatException x)
        {
            throw error("bad number '" + t + "'");
        }
    }

    /**
     * A null second operand makes a node with a single child, as for NOT, NEG and the IS NULL
     * forms.
     */
    private static TreeExpression node(int type, TreeExpression a, TreeExpression b)
    {
        TreeExpression n = new TreeExpression(type, null);
        n.appendChild(a);
        if (null != b)
            n.appendChild(b);
        return n;
    }

    // ------------------------------------------------------------------ tokens

    private static boolean isName(String t)
    {
        char c = t.charAt(0);
        return Character.isLetter(c) || '_' == c || '$' == c;
    }

    private boolean isWord(String word)
    {
        // Keywords ignore case, so "AND" and "and" are the same, but a quoted 'and' is not.
        return null != m_token && !m_quoted && m_token.equalsIgnoreCase(word);
    }

    private boolean isOp(String op)
    {
        // Operators must match the whole token exactly, so isOp("<") is false on the token "<=".
        return null != m_token && !m_quoted && m_token.equals(op);
    }

    private boolean accept(String op) throws ExprException
    {
        if (!isOp(op))
            return false;
        next();
        return true;
    }

    private void expect(String op) throws ExprException
    {
        if (!accept(op))
            throw error("'" + op + "' expected");
    }

    private ExprException error(String what)
    {
        return new ExprException("Expression error at " + m_pos + ": " + what + " in: " + m_text);
    }

    private void next() throws ExprException
    {
        String s = m_text;
        int n = s.length();
        while (m_pos < n && Character.isWhitespace(s.charAt(m_pos)))
            m_pos++;
        // Reset for every token; only the string branch sets it again.
        m_quoted = false;
        if (m_pos >= n)
        {
            m_token = null;
            return;
        }
        int start = m_pos;
        char c = s.charAt(m_pos);
        if ('\'' == c || '"' == c)
        {
            StringBuffer buf = new StringBuffer();
            for (m_pos++; ; m_pos++)
            {
                if (m_pos >= n)
                    throw error("unterminated string");
                char d = s.charAt(m_pos);
                if (d == c)
                {
                    // A doubled quote inside a string is one quote character: 'it''s' gives it's;
                    // the other quote character needs no doubling.
                    if (m_pos + 1 < n && s.charAt(m_pos + 1) == c)
                        m_pos++;
                    else
                        break;
                }
                buf.append(d);
            }
            // Steps past the closing quote so the next token starts after it.
            m_pos++;
            m_token = buf.toString();
            m_quoted = true;
        }
        else if (Character.isLetterOrDigit(c) || '_' == c || '$' == c || '.' == c)
        {
            // Names and numbers share one character set including '.', so "Orders.Amount" and
            // "1.5" are single tokens; for numbers a sign right after e or E is kept, so "1e-3" is
            // one token while "x-1" splits at '-'.
            boolean number = Character.isDigit(c) || '.' == c;
            while (m_pos < n)
            {
                char d = s.charAt(m_pos);
                if (Character.isLetterOrDigit(d) || '_' == d || '$' == d || '.' == d)
                    m_pos++;
                else if (number && ('+' == d || '-' == d) && ('e' == s.charAt(m_pos - 1) || 'E' == s.charAt(m_pos - 1)))
                    m_pos++;
                else
                    break;
            }
            m_token = s.substring(start, m_pos);
        }
        else
        {
            // Two-character operators are tried first so "<=" is not split into "<" and "="; any
            // other character becomes a one-character token, and one such as '#' is rejected by
            // the grammar.
            String two = m_pos + 1 < n ? s.substring(m_pos, m_pos + 2) : "";
            if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")
                || two.equals("*=") || two.equals("||"))
                m_pos += 2;
            else
                m_pos++;
            m_token = s.substring(start, m_pos);
        }
    }
}
