package com.syrorio.rts.expreval;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.NamedVariable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;

/**
 * A node of a parsed expression; the node the parser returns stands for the whole expression.
 * Operands are the node's children (getHead, then getNext). The node writes itself back as
 * expression text, or as SQL for a database profile, evaluates itself against a GetData, and
 * answers the questions SqlGen asks to place it in a query.
 */
public class TreeExpression
{
    private final int m_type;
    private Object m_value;
    private TreeExpression m_head;
    private TreeExpression m_tail;
    private TreeExpression m_next;

    /**
     * @param type  one of the Constants.NODE_ values
     * @param value the literal value, the function name, "DESC" for a descending order item or
     *              the Integer column id of a bind parameter
     */
    public TreeExpression(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public void appendChild(TreeExpression child)
    {
        if (null == m_head)
            m_head = child;
        else
            m_tail.m_next = child;
        m_tail = child;
    }

    public TreeExpression getHead()
    {
        return m_head;
    }

    public TreeExpression getNext()
    {
        return m_next;
    }

    public int getNodeType()
    {
        return m_type;
    }

    public Object getValue()
    {
        return m_value;
    }

    TreeExpression copyNode()
    {
        return new TreeExpression(m_type, m_value);
    }

    /** A deep copy of this node and its operands, without its siblings. */
    public TreeExpression copy()
    {
        TreeExpression c = copyNode();
        for (TreeExpression t = m_head; null != t; t = t.m_next)
            c.appendChild(t.copy());
        return c;
    }

    private TreeExpression child(int i)
    {
        TreeExpression t = m_head;
        while (null != t && i-- > 0)
            t = t.m_next;
        return t;
    }

    // ------------------------------------------------------------------ structure

    /** The operands of a top-level AND, each as an expression of its own; else this one. */
    public ArrayList getExpressionAndables()
    {
        ArrayList list = new ArrayList();
        if (Constants.NODE_AND == m_type)
        {
            for (TreeExpression t = m_head; null != t; t = t.m_next)
                list.addAll(t.getExpressionAndables());
        }
        else
            list.add(copy());
        return list;
    }

    /** The order items of an orderby expression (each one's head is the ordered expression). */
    public ArrayList getExpressionOrderby()
    {
        if (Constants.NODE_ORDERBY != m_type)
            return null;
        ArrayList list = new ArrayList();
        for (TreeExpression t = m_head; null != t; t = t.m_next)
            list.add(t.copy());
        return list;
    }

    /** Every name the expression refers to, in the order written; null when there is none. */
    public ExprName[] getExpressionNameRefs()
    {
        ArrayList list = new ArrayList();
        collect(list, Constants.NODE_NAME);
        return list.isEmpty() ? null : (ExprName[]) list.toArray(new ExprName[list.size()]);
    }

    private void collect(ArrayList list, int type)
    {
        if (type == m_type)
            list.add(this);
        for (TreeExpression t = m_head; null != t; t = t.m_next)
            t.collect(list, type);
    }

    /** The column ids of the bind parameters, in the order their ? appear; null when none. */
    public int[] getExpressionArgs()
    {
        ArrayList list = new ArrayList();
        collect(list, Constants.NODE_BIND);
        if (list.isEmpty())
            return null;
        int[] args = new int[list.size()];
        for (int i = 0; i < args.length; i++)
            args[i] = ((Integer) ((TreeExpression) list.get(i)).m_value).intValue();
        return args;
    }

    /** The column id of the first bind parameter, -1 when there is none. */
    public int getSplitColID()
    {
        int[] args = getExpressionArgs();
        return null == args ? -1 : args[0];
    }

    public boolean isExpressionOuterJoin()
    {
        return Constants.NODE_OUTERJOIN == m_type;
    }

    /** The outer joins (a *= b) inside the expression; an empty list when there is none. */
    public ArrayList getExpressionOuters()
    {
        ArrayList list = new ArrayList();
        collect(list, Constants.NODE_OUTERJOIN);
        for (int i = 0; i < list.size(); i++)
            list.set(i, ((TreeExpression) list.get(i)).copy());
        return list;
    }

    /** True when the expression calls the full text search function contains(column, text). */
    public boolean isExpressionFullText()
    {
        if (Constants.NODE_FUNCTION == m_type && "CONTAINS".equals(m_value))
            return true;
        for (TreeExpression t = m_head; null != t; t = t.m_next)
            if (t.isExpressionFullText())
                return true;
        return false;
    }

    /** True when the expression refers to a long value (LONGVARCHAR, LONGVARBINARY) column. */
    public boolean isExpressionLVC()
    {
        ExprName[] names = getExpressionNameRefs();
        for (int i = 0; null != names && i < names.length; i++)
        {
            NamedVariable nv = names[i].getNamedVariable();
            int type = null == nv ? Types.OTHER : nv.getType();
            if (Types.LONGVARCHAR == type || Types.LONGVARBINARY == type
                || Types.CLOB == type || Types.BLOB == type)
                return true;
        }
        return false;
    }

    /**
     * The operators the database must support to run the expression: function names, USERIN,
     * CONCAT, and LIKEEXPR, LIKEESCAPE or LIKEEXPRESCAPE for a LIKE whose pattern is not a literal
     * or that has an escape. Null when the expression has none of these.
     */
    public String[] getExpressionOperators(AgMetaData profile)
    {
        ArrayList list = new ArrayList();
        addOperators(list);
        return list.isEmpty() ? null : (String[]) list.toArray(new String[list.size()]);
    }

    private void addOperators(ArrayList list)
    {
        if (Constants.NODE_FUNCTION == m_type)
            list.add(m_value);
        else if (Constants.NODE_USERIN == m_type)
            list.add("USERIN");
        else if (Constants.NODE_CONCAT == m_type)
            list.add("CONCAT");
        else if (Constants.NODE_LIKE == m_type)
        {
            boolean expr = Constants.NODE_LITERAL != child(1).m_type;
            boolean escape = null != child(2);
            if (expr || escape)
                list.add(expr ? (escape ? "LIKEEXPRESCAPE" : "LIKEEXPR") : "LIKEESCAPE");
        }
        for (TreeExpression t = m_head; null != t; t = t.m_next)
            t.addOperators(list);
    }

    /** The Constants.TYPE_ value of what the expression yields. */
    public int getNativeExpressionType()
    {
        if (Constants.isBooleanType(m_type))
            return Constants.TYPE_BOOLEAN;
        switch (m_type)
        {
        case Constants.NODE_LITERAL:
            if (m_value instanceof Boolean) return Constants.TYPE_BOOLEAN;
            if (m_value instanceof String)  return Constants.TYPE_STRING;
            if (m_value instanceof Integer || m_value instanceof Long) return Constants.TYPE_INTEGER;
            if (m_value instanceof Number)  return Constants.TYPE_DOUBLE;
            return null == m_value ? Constants.TYPE_NULL : Constants.TYPE_UNKNOWN;
        case Constants.NODE_NAME:
            NamedVariable nv = ((ExprName) this).getNamedVariable();
            return null == nv ? Constants.TYPE_UNKNOWN : typeOfSQLType(nv.getType());
        case Constants.NODE_CONCAT:
            return Constants.TYPE_STRING;
        case Constants.NODE_ADD:
        case Constants.NODE_SUB:
        case Constants.NODE_MUL:
        case Constants.NODE_DIV:
        case Constants.NODE_NEG:
            return Constants.TYPE_DOUBLE;
        case Constants.NODE_FUNCTION:
            if ("UPPER".equals(m_value) || "LOWER".equals(m_value) || "TRIM".equals(m_value)
                || "USERNAME".equals(m_value))
                return Constants.TYPE_STRING;
            if ("LENGTH".equals(m_value))
                return Constants.TYPE_INTEGER;
            return Constants.TYPE_UNKNOWN;
        default:
            return Constants.TYPE_UNKNOWN;
        }
    }

    private static int typeOfSQLType(int sqlType)
    {
        switch (sqlType)
        {
        case Types.BIT: case Types.BOOLEAN:
            return Constants.TYPE_BOOLEAN;
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
            return Constants.TYPE_STRING;
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            return Constants.TYPE_INTEGER;
        case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
            return Constants.TYPE_DOUBLE;
        case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
            return Constants.TYPE_DATE;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
            return Constants.TYPE_BYTES;
        default:
            return Constants.TYPE_UNKNOWN;
        }
    }

    // ------------------------------------------------------------------ rewriting

    /**
     * For an equality between a name of this request and split, a name of another request: the
     * same equality with split turned into a bind parameter of its column, which the other
     * request's rows fill. Null for any other expression.
     */
    public TreeExpression getExpressionJoin(ExprName split)
    {
        if (Constants.NODE_EQ != m_type)
            return null;
        TreeExpression join = new TreeExpression(Constants.NODE_EQ, null);
        for (TreeExpression t = m_head; null != t; t = t.m_next)
        {
            if (Constants.NODE_NAME == t.m_type && ((ExprName) t).getName().equals(split.getName()))
                join.appendChild(new TreeExpression(Constants.NODE_BIND, Integer.valueOf(split.getColid())));
            else
                join.appendChild(t.copy());
        }
        return join;
    }

    /**
     * For "a = ?": "a in (?, ?, ...)" with count parameters of the same column, so one query
     * serves count rows of the other request. Any other expression comes back unchanged.
     */
    public TreeExpression setInCount(int count)
    {
        if (Constants.NODE_EQ != m_type)
            return this;
        TreeExpression bind = Constants.NODE_BIND == m_head.m_type ? m_head : m_head.m_next;
        TreeExpression other = bind == m_head ? m_head.m_next : m_head;
        if (Constants.NODE_BIND != bind.m_type)
            return this;
        TreeExpression in = new TreeExpression(Constants.NODE_IN, null);
        in.appendChild(other.copy());
        for (int i = 0; i < count; i++)
            in.appendChild(bind.copyNode());
        return in;
    }

    /**
     * A copy in which userID('name') and groupID('name') stand replaced by the id of that user or
     * group as a string literal.
     * @throws AgoException when the user or group is unknown
     */
    public TreeExpression translateExpressionToUUIDs(GetData gd) throws AgoException
    {
        if (Constants.NODE_FUNCTION == m_type && null != m_head
            && Constants.NODE_LITERAL == m_head.m_type && null == m_head.m_next
            && ("GROUPID".equals(m_value) || "USERID".equals(m_value)))
        {
            String name = String.valueOf(m_head.m_value);
            UUID id = "GROUPID".equals(m_value) ? gd.getGroupID(name) : gd.getUserID(name);
            if (null == id)
                throw new AgoException("Unknown " + ("GROUPID".equals(m_value) ? "group" : "user") + ": " + name);
            return new TreeExpression(Constants.NODE_LITERAL, id.toString());
        }
        TreeExpression c = copyNode();
        for (TreeExpression t = m_head; null != t; t = t.m_next)
            c.appendChild(t.translateExpressionToUUIDs(gd));
        return c;
    }

    // ------------------------------------------------------------------ evaluation

    /**
     * The value of a boolean expression: null when it can't be told (a value it needs is
     * unknown, or the expression isn't boolean).
     */
    public Boolean evaluateExpressionBool(GetData gd, Object context)
    {
        Object v = evaluate(gd);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    /** The value of the expression, null when unknown. */
    public Object evaluate(GetData gd)
    {
        switch (m_type)
        {
        case Constants.NODE_LITERAL:
            return m_value;
        case Constants.NODE_NAME:
            int colid = ((ExprName) this).getColid();
            return (null == gd || -1 == colid) ? null : gd.getData(colid);
        case Constants.NODE_BIND:
            return null == gd ? null : gd.getData(((Integer) m_value).intValue());
        case Constants.NODE_AND:
        case Constants.NODE_OR:
        {
            Boolean decisive = Boolean.valueOf(Constants.NODE_OR == m_type);
            boolean unknown = false;
            for (TreeExpression t = m_head; null != t; t = t.m_next)
            {
                Object v = t.evaluate(gd);
                if (decisive.equals(v))
                    return decisive;
                unknown |= !(v instanceof Boolean);
            }
            return unknown ? null : Boolean.valueOf(!decisive.booleanValue());
        }
        case Constants.NODE_NOT:
        {
            Object v = m_head.evaluate(gd);
            return v instanceof Boolean ? Boolean.valueOf(!((Boolean) v).booleanValue()) : null;
        }
        case Constants.NODE_ISNULL:
        case Constants.NODE_ISNOTNULL:
            if (Constants.NODE_NAME == m_head.m_type && (null == gd || -1 == ((ExprName) m_head).getColid()))
                return null;
            return Boolean.valueOf((null == m_head.evaluate(gd)) == (Constants.NODE_ISNULL == m_type));
        case Constants.NODE_LIKE:
        {
            Object v = m_head.evaluate(gd);
            Object p = child(1).evaluate(gd);
            Object e = null == child(2) ? null : child(2).evaluate(gd);
            if (null == v || null == p)
                return null;
            return Boolean.valueOf(like(v.toString(), p.toString(), null == e ? -1 : e.toString().charAt(0)));
        }
        case Constants.NODE_IN:
        {
            Object v = m_head.evaluate(gd);
            if (null == v)
                return null;
            for (TreeExpression t = m_head.m_next; null != t; t = t.m_next)
            {
                Object w = t.evaluate(gd);
                if (null != w && 0 == compare(v, w))
                    return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        case Constants.NODE_USERIN:
            return userIn(gd);
        case Constants.NODE_FUNCTION:
            return function(gd);
        case Constants.NODE_NEG:
        {
            Object v = m_head.evaluate(gd);
            return v instanceof Number ? (Object) toDecimal(v).negate() : null;
        }
        case Constants.NODE_CONCAT:
        {
            Object a = m_head.evaluate(gd);
            Object b = child(1).evaluate(gd);
            return null == a || null == b ? null : a.toString() + b.toString();
        }
        default:
            if (Constants.isCompareType(m_type))
            {
                Object a = m_head.evaluate(gd);
                Object b = child(1).evaluate(gd);
                if (null == a || null == b)
                    return null;
                int c = compare(a, b);
                switch (m_type)
                {
                case Constants.NODE_EQ: return Boolean.valueOf(0 == c);
                case Constants.NODE_NE: return Boolean.valueOf(0 != c);
                case Constants.NODE_LT: return Boolean.valueOf(c < 0);
                case Constants.NODE_LE: return Boolean.valueOf(c <= 0);
                case Constants.NODE_GT: return Boolean.valueOf(c > 0);
                default:                return Boolean.valueOf(c >= 0);
                }
            }
            if (m_type >= Constants.NODE_ADD && m_type <= Constants.NODE_DIV)
                return arithmetic(m_head.evaluate(gd), child(1).evaluate(gd));
            return null;
        }
    }

    private Object arithmetic(Object a, Object b)
    {
        if (null == a || null == b)
            return null;
        if (Constants.NODE_ADD == m_type && (a instanceof String || b instanceof String))
            return a.toString() + b.toString();
        if (!(a instanceof Number) || !(b instanceof Number))
            return null;
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (m_type)
        {
        case Constants.NODE_ADD: return x.add(y);
        case Constants.NODE_SUB: return x.subtract(y);
        case Constants.NODE_MUL: return x.multiply(y);
        default:
            return 0 == y.signum() ? null : (Object) Double.valueOf(x.doubleValue() / y.doubleValue());
        }
    }

    private Object function(GetData gd)
    {
        Object arg = null == m_head ? null : m_head.evaluate(gd);
        if ("USERID".equals(m_value))
            return null == gd ? null : (null == m_head ? gd.getUserID() : (null == arg ? null : gd.getUserID(arg.toString())));
        if ("USERNAME".equals(m_value))
            return null == gd ? null : gd.getUserName();
        if ("GROUPID".equals(m_value))
            return null == gd || null == arg ? null : gd.getGroupID(arg.toString());
        if (null == arg)
            return null;
        if ("UPPER".equals(m_value))
            return arg.toString().toUpperCase();
        if ("LOWER".equals(m_value))
            return arg.toString().toLowerCase();
        if ("TRIM".equals(m_value))
            return arg.toString().trim();
        if ("LENGTH".equals(m_value))
            return Integer.valueOf(arg.toString().length());
        return null;
    }

    /**
     * True when the user (left) is one of the listed users or groups, or a member of one of the
     * listed groups. Entries are ids, as UUIDs or in their string form.
     */
    private Object userIn(GetData gd)
    {
        Object user = m_head.evaluate(gd);
        if (null == user || null == gd)
            return null;
        String userName = gd.getUserName();
        for (TreeExpression t = m_head.m_next; null != t; t = t.m_next)
        {
            Object id = t.evaluate(gd);
            if (null == id)
                continue;
            if (id.toString().equalsIgnoreCase(user.toString()))
                return Boolean.TRUE;
            String group;
            try
            {
                group = gd.getGroupName(id instanceof UUID ? (UUID) id : UUID.generateUUIDFromString(id.toString()));
            }
            catch (IllegalArgumentException x)
            {
                group = null;
            }
            String[] users = null == group ? null : gd.getGroupUsers(group);
            for (int i = 0; null != users && null != userName && i < users.length; i++)
                if (userName.equalsIgnoreCase(users[i]))
                    return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private static BigDecimal toDecimal(Object n)
    {
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    /** Numbers by value, Booleans and strings as such, anything else by its text. */
    private static int compare(Object a, Object b)
    {
        if (a instanceof Number && b instanceof Number)
            return toDecimal(a).compareTo(toDecimal(b));
        if (a instanceof Boolean && b instanceof Boolean)
            return a.equals(b) ? 0 : 1;
        if (a instanceof java.util.Date && b instanceof java.util.Date)
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        return a.toString().compareTo(b.toString());
    }

    /** SQL LIKE: % matches any run of characters, _ one character, escape quotes the next one. */
    static boolean like(String s, String p, int escape)
    {
        return like(s, 0, p, 0, escape);
    }

    private static boolean like(String s, int i, String p, int j, int escape)
    {
        for (; j < p.length(); j++)
        {
            char c = p.charAt(j);
            if (c == escape && j + 1 < p.length())
            {
                if (i >= s.length() || s.charAt(i) != p.charAt(++j))
                    return false;
                i++;
            }
            else if ('%' == c)
            {
                for (int k = i; k <= s.length(); k++)
                    if (like(s, k, p, j + 1, escape))
                        return true;
                return false;
            }
            else if (i >= s.length() || ('_' != c && s.charAt(i) != c))
                return false;
            else
                i++;
        }
        return i == s.length();
    }

    // ------------------------------------------------------------------ syntax

    /** The expression as expression text, which ExpressionParser reads back. */
    public String expressionToSyntax()
    {
        return expressionToSyntax(false, null);
    }

    /**
     * @param sql     true for SQL: names become their qualified database names, functions the
     *                names the profile's FUNCTIONS section gives them, bind parameters ?, and
     *                backslashes in literals are doubled where its SUPPORTED BackslashEscapes is 1
     * @param profile the database platform profile, may be null
     */
    public String expressionToSyntax(boolean sql, AgMetaData profile)
    {
        StringBuffer buf = new StringBuffer();
        write(buf, sql, profile);
        return buf.toString();
    }

    private static int precedence(int type)
    {
        switch (type)
        {
        case Constants.NODE_ORDERBY:
        case Constants.NODE_ORDERITEM: return 0;
        case Constants.NODE_OR:        return 1;
        case Constants.NODE_AND:       return 2;
        case Constants.NODE_NOT:       return 3;
        case Constants.NODE_ADD:
        case Constants.NODE_SUB:
        case Constants.NODE_CONCAT:    return 5;
        case Constants.NODE_MUL:
        case Constants.NODE_DIV:       return 6;
        case Constants.NODE_NEG:       return 7;
        case Constants.NODE_LITERAL:
        case Constants.NODE_NAME:
        case Constants.NODE_BIND:
        case Constants.NODE_FUNCTION:  return 8;
        default:                       return 4;
        }
    }

    private static final String[] s_ops = {
        " = ", " <> ", " < ", " <= ", " > ", " >= ", " like ", " in ", " userin ", " is null",
        " is not null", " *= ", " + ", " - ", " * ", " / ", "-", " || "
    };

    private void writeOperand(StringBuffer buf, TreeExpression t, boolean sql, AgMetaData profile)
    {
        boolean paren = precedence(t.m_type) < precedence(m_type)
            || (precedence(t.m_type) == precedence(m_type) && 4 == precedence(m_type))
            || (precedence(t.m_type) == precedence(m_type) && t != m_head
                && (Constants.NODE_SUB == m_type || Constants.NODE_DIV == m_type));
        if (paren)
            buf.append('(');
        t.write(buf, sql, profile);
        if (paren)
            buf.append(')');
    }

    private void writeList(StringBuffer buf, TreeExpression first, boolean sql, AgMetaData profile)
    {
        for (TreeExpression t = first; null != t; t = t.m_next)
        {
            if (t != first)
                buf.append(", ");
            t.write(buf, sql, profile);
        }
    }

    private void write(StringBuffer buf, boolean sql, AgMetaData profile)
    {
        switch (m_type)
        {
        case Constants.NODE_LITERAL:
            if (m_value instanceof String)
            {
                String text = ((String) m_value).replace("'", "''");
                // a database that reads \ in a literal as an escape gets it doubled
                AgMetaData supported = sql && null != profile ? profile.findChild("SUPPORTED", null, null) : null;
                if (null != supported && 1 == supported.getIntValue("BackslashEscapes", 0))
                    text = text.replace("\\", "\\\\");
                buf.append('\'').append(text).append('\'');
            }
            else if (m_value instanceof Boolean)
                buf.append(sql ? (((Boolean) m_value).booleanValue() ? "1 = 1" : "1 = 0") : m_value.toString());
            else
                buf.append(null == m_value ? (sql ? "NULL" : "null") : m_value.toString());
            break;
        case Constants.NODE_NAME:
            String qual = ((ExprName) this).getQualName();
            buf.append(sql && null != qual && qual.length() > 0 ? qual : ((ExprName) this).getName());
            break;
        case Constants.NODE_BIND:
            buf.append('?');
            break;
        case Constants.NODE_FUNCTION:
            String name = (String) m_value;
            AgMetaData functions = sql && null != profile ? profile.findChild("FUNCTIONS", null, null) : null;
            buf.append(null != functions ? functions.getStringValue(name, name) : sql ? name : name.toLowerCase());
            buf.append('(');
            writeList(buf, m_head, sql, profile);
            buf.append(')');
            break;
        case Constants.NODE_AND:
        case Constants.NODE_OR:
            String op = Constants.NODE_AND == m_type ? (sql ? " AND " : " and ") : (sql ? " OR " : " or ");
            for (TreeExpression t = m_head; null != t; t = t.m_next)
            {
                if (t != m_head)
                    buf.append(op);
                writeOperand(buf, t, sql, profile);
            }
            break;
        case Constants.NODE_NOT:
            buf.append(sql ? "NOT " : "not ");
            writeOperand(buf, m_head, sql, profile);
            break;
        case Constants.NODE_NEG:
            buf.append('-');
            writeOperand(buf, m_head, sql, profile);
            break;
        case Constants.NODE_IN:
        case Constants.NODE_USERIN:
            writeOperand(buf, m_head, sql, profile);
            buf.append(s_ops[m_type - Constants.NODE_EQ]).append('(');
            writeList(buf, m_head.m_next, sql, profile);
            buf.append(')');
            break;
        case Constants.NODE_ISNULL:
        case Constants.NODE_ISNOTNULL:
            writeOperand(buf, m_head, sql, profile);
            buf.append(s_ops[m_type - Constants.NODE_EQ]);
            break;
        case Constants.NODE_LIKE:
            writeOperand(buf, m_head, sql, profile);
            buf.append(" like ");
            writeOperand(buf, child(1), sql, profile);
            if (null != child(2))
            {
                buf.append(" escape ");
                writeOperand(buf, child(2), sql, profile);
            }
            break;
        case Constants.NODE_ORDERBY:
            if (!sql)
                buf.append("orderby (");
            writeList(buf, m_head, sql, profile);
            if (!sql)
                buf.append(')');
            break;
        case Constants.NODE_ORDERITEM:
            m_head.write(buf, sql, profile);
            if ("DESC".equals(m_value))
                buf.append(" desc");
            break;
        default:
            writeOperand(buf, m_head, sql, profile);
            buf.append(s_ops[m_type - Constants.NODE_EQ]);
            writeOperand(buf, child(1), sql, profile);
            break;
        }
    }

    // ------------------------------------------------------------------ byte form

    /** The stored form of the expression: its expression text, length first. */
    public byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeUTF(expressionToSyntax());
        data.flush();
        return out.toByteArray();
    }

    /**
     * Reads the form toByteArray makes; bytes after it (a larger read buffer) are ignored.
     */
    public static TreeExpression fromByteArray(byte[] bytes) throws IOException
    {
        String text = new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
        try
        {
            return ExpressionParser.fromString(text, null, 0, null);
        }
        catch (AgoException x)
        {
            throw new IOException(x.getMessage());
        }
    }

    public String toString()
    {
        return expressionToSyntax();
    }
}
