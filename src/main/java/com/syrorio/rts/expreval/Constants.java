/*
 * Integer codes for expression node types and for the value types an expression yields, with a few
 * tests on node codes. isCompareType and isBooleanType test ranges of codes, so the numeric order
 * of the node codes decides which nodes they accept.
 */
package com.syrorio.rts.expreval;

/**
 * Node types and value types of expression trees.
 */
public class Constants
{
    // node types
    public static final int NODE_LITERAL   = 1;
    public static final int NODE_NAME      = 2;
    public static final int NODE_BIND      = 3;
    public static final int NODE_FUNCTION  = 4;
    public static final int NODE_AND       = 5;
    public static final int NODE_OR        = 6;
    public static final int NODE_NOT       = 7;
    /**
     * TreeExpression picks operator text from a table by code minus NODE_EQ, so NODE_EQ through
     * NODE_CONCAT must stay consecutive and in that table's order.
     */
    public static final int NODE_EQ        = 8;
    public static final int NODE_NE        = 9;
    public static final int NODE_LT        = 10;
    public static final int NODE_LE        = 11;
    public static final int NODE_GT        = 12;
    public static final int NODE_GE        = 13;
    public static final int NODE_LIKE      = 14;
    public static final int NODE_IN        = 15;
    public static final int NODE_USERIN    = 16;
    public static final int NODE_ISNULL    = 17;
    public static final int NODE_ISNOTNULL = 18;
    /**
     * NODE_OUTERJOIN closes the boolean range, so a new boolean node must take a code between
     * NODE_AND and here.
     */
    public static final int NODE_OUTERJOIN = 19;
    public static final int NODE_ADD       = 20;
    public static final int NODE_SUB       = 21;
    public static final int NODE_MUL       = 22;
    public static final int NODE_DIV       = 23;
    public static final int NODE_NEG       = 24;
    public static final int NODE_CONCAT    = 25;
    public static final int NODE_ORDERBY   = 26;
    public static final int NODE_ORDERITEM = 27;

    // value types an expression yields
    public static final int TYPE_STRING  = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_DOUBLE  = 4;
    public static final int TYPE_DATE    = 5;
    public static final int TYPE_BOOLEAN = 6;
    public static final int TYPE_BYTES   = 7;
    public static final int TYPE_NULL    = 11;
    public static final int TYPE_UNKNOWN = 12;

    private Constants()
    {
    }

    public static boolean isNameType(int nodeType)
    {
        return NODE_NAME == nodeType;
    }

    public static boolean isEQType(int nodeType)
    {
        return NODE_EQ == nodeType;
    }

    /** The comparisons, whose operands are compared as values. */
    public static boolean isCompareType(int nodeType)
    {
        // Accepts the six codes 8 to 12 plus 13 (EQ to GE); LIKE, at 14, is evaluated on its own.
        return nodeType >= NODE_EQ && nodeType <= NODE_GE;
    }

    /** The node types whose value is boolean. */
    public static boolean isBooleanType(int nodeType)
    {
        // Codes 5 to 19 take in NOT, LIKE, IN, USERIN, both null tests and outer joins, so
        // getNativeExpressionType answers TYPE_BOOLEAN for them.
        return (nodeType >= NODE_AND && nodeType <= NODE_OUTERJOIN);
    }
}
