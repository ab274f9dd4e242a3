package com.syrorio.srv.sqlgen;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * An accessor class for the SqlGen resource
 * manager, which provides internationalized
 * locale specific message strings.
 */
public class SqlGenRsrc
{
    /** The markers into the ARB table
    */
    public static final int ERR_INVALID_KEYS = 0;
    /**
     * These values are the IDs passed to getString, so each one must stay in step with the
     * resource entry it names.
     */
    public static final int ERR_INTERNAL_ANDABLES = 1;
    public static final int ERR_INTERNAL_ORDERBY = 2;
    public static final int ERR_UNMATCHED_COLUMN = 3;
    public static final int ERR_INVALID_COLUMN = 4;
    public static final int ERR_INVALID_ORDERBY = 5;
    public static final int ERR_INVALID_WHERE = 6;
    public static final int ERR_GENERATING_OUTER_JOIN = 7;
    public static final int ERR_AMBIGUOUS_COLUMN = 8;
    public static final int ERR_EXPRESSION_NOT_BOOLEAN = 9;

    /** The members of this class */
    private static AgoRsrcMgr m_IC = null;

    /**
     * Convenience function that returns the ARB string
     * specified by the ID argument.
     *
     * @param ID The ID of the ARB string to load.
     * @return The ARB string.
     */
    public static String getString( int ID )
    {
        return getIC().getString( ID );
    };

    public static AgoRsrcMgr getIC()
    {
        // The resource manager is built on first use and reused by every later call.
        if ( null == SqlGenRsrc.m_IC )
            SqlGenRsrc.m_IC =
                new AgoRsrcMgr(
                    "com/syrorio/srv/sqlgen/",
                    "SqlGenRsrc%1.123" );

        return SqlGenRsrc.m_IC;
    }
}
