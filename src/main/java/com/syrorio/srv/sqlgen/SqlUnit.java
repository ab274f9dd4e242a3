package com.syrorio.srv.sqlgen;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rts.expreval.TreeExpression;

import java.util.ArrayList;

/**
 * A SqlUnit is a wrapper for a sql query but adds the following:
 * a list of after-where expressions, a list of aliases,
 * an optional java object, and an optional order list.
 */
public final class SqlUnit
{
    // This is the generated sql query string.
    private String m_sqlSyntax;

    // This is the list of after where expressions.
    private ArrayList m_afterWhere;

    // This is a list of string columns names in order by syntax.
    private ArrayList m_order;

    // This is the list of column id's that comprise the query.
    private int[] m_colIds;
    private int[] m_colBinds;
    
    private boolean m_distinct;

    // This is the java object to return.
    private Object m_ob;
    
    // the following describes the andable expression in the SQL
    private int m_splitAndableOffset = -1;
    private int m_splitAndableLength;
    private TreeExpression m_splitAndableExpression;

    //  This is the metadata object associated with the database this
    // SqlUnit will cause a query to be executed against.
    // It is used when the andable expression is converted back to syntax.
    private AgMetaData m_profile;
    
    /**
     * -1 is the initial value of m_splitAndableOffset and means no andable expression was
     * recorded. -2 means more than one was. Both are negative, so neither can collide with a real
     * offset into the SQL text.
     */
    private static final int NO_SPLIT_OFFSETS = -1;
    private static final int MORE_THAN_ONE_SPLIT_OFFSETS = -2;
    
    public static SqlUnit init()
    {
        SqlUnit su = new SqlUnit();
        return su;
    }

    private SqlUnit()
    {

    }

    /** Adds an order by entry */
    protected void addOrder(Object o)
    {
        // m_order is null until initOrder or setOrder is called, so adding before that throws
        // NullPointerException.
        m_order.add(o);
    }

    /** Adds after where expression */
    protected void addWhere(Object o)
    {
        // m_afterWhere is null until initWhere or setWhere is called, so adding before that throws
        // NullPointerException.
        m_afterWhere.add(o);
    }

    /**
     * Gets the order by.
     */
    public ArrayList getOrder()
    {
        return m_order;
    }

    /**
     * Returns a sql string.
     */
    public String getSql()
    {
        return m_sqlSyntax;
    }

    /**
     * Returns the java object.
     */
    public Object getObject()
    {
        return m_ob;
    }

    /**
     * Returns the after where expression list.
     */
    public ArrayList getWhere()
    {
        return m_afterWhere;
    }

    public int[] getColIds()
    {
        return m_colIds;
    }

    public int[] getColBinds()
    {
        return m_colBinds;
    }
    
    public int getColBound()
    {
        // A split column is reported only when exactly one andable expression was recorded.
        // Otherwise NO_SPLIT_OFFSETS (-1) doubles as the "no column" value.
        if (canOptimize() && null != m_splitAndableExpression )
            return m_splitAndableExpression.getSplitColID();
            
        return NO_SPLIT_OFFSETS;
    }
    
    /**
     * Indicates that the expression can be split based on push down support
     */
    public boolean canOptimize()
    {
        // True only after exactly one call to setAndableAttributes. No call leaves -1, and two or
        // more leave -2.
        return( m_splitAndableOffset != NO_SPLIT_OFFSETS &&
            m_splitAndableOffset != MORE_THAN_ONE_SPLIT_OFFSETS );
    }

    /** Inits the order by structure, if there is one */
    protected void initOrder(int size)
    {
        m_order = new ArrayList(size);
    }

    /** Inits the after where collection, if any */
    protected void initWhere(int size)
    {
        m_afterWhere = new ArrayList(size);
    }

    /**
     * Sets the order by syntax.
     */
    protected void setOrder(ArrayList order)
    {
        m_order = order;
    }

    /**
     * Sets the sql syntax.
     */
    protected void setSql(String sqlSyntax)
    {
        m_sqlSyntax = sqlSyntax;
    }

    /**
     * Assigns the java object.
     */
    protected void setObject(Object ob)
    {
        m_ob = ob;
    }

    /**
     * Sets the after where expressions list.
     */
    protected void setWhere(ArrayList afterWhere)
    {
        m_afterWhere = afterWhere;
    }

    protected void setColIds(int[] colIds)
    {
        m_colIds = colIds;
    }
    
    protected void setColBinds(int[] colBinds)
    {
        m_colBinds = colBinds;
        
    }
    
    /**
     * Sets the distinct indicator
     *
     * @param flag The table's distinct flag
     */
    protected void setDistinct(boolean flag)
    {
        m_distinct = flag;
    }
    
    /**
     * Sets the push-down optimization attributes of the SQL
     * statement should push-down optimization be possible.
     * A second call marks the statement as not optimizable.
     *
     * @param offset The offset from the beginning of the SQL statement
     * @param length The length of the optimizable expression alone
     * @param andable The AND-able expression
     * @param profile The metadata used to convert the expression to syntax
     */
    protected void setAndableAttributes(int offset, int length,
                                        TreeExpression andable,
                                        AgMetaData profile)
    {
        // Only the first call records the attributes. Any later call sets -2, and since this test
        // accepts only -1, the statement stays non-optimizable from then on.
        if (m_splitAndableOffset == NO_SPLIT_OFFSETS )
        {
            m_splitAndableOffset  = offset;
            m_splitAndableLength  = length;
            m_splitAndableExpression = andable;
            m_profile = profile;
        }
        else
        {
            m_splitAndableOffset = MORE_THAN_ONE_SPLIT_OFFSETS;
        }
    }

    /**
     * Indicates if the SQL statement is quantified by the DISTINCT keyword.
     *
     * @return boolean Is the table unique?
     */
    public boolean isDistinct()
    {
        return m_distinct;
    }

    /**
     * Returns the optimized SELECT statement based on the SELECT statement
     * without the optimized production in it.
     *
     * @param inCount The number of elements in the IN list
     * @return String The optimized SELECT statement
     */
    public String getOptimizedSelect(int inCount)
    {
        // Precondition: canOptimize() is true. Otherwise the expression may be null or the offset
        // negative, and substring throws. The result of setInCount replaces the stored expression,
        // so the next call starts from it.
        m_splitAndableExpression =
                m_splitAndableExpression.setInCount(inCount);

        // Replace the andable part of the current sql with the
        // regenerated expression.
        String andable = m_splitAndableExpression.expressionToSyntax(true, m_profile);

        // m_sqlSyntax itself is never modified, so every call splices into the original text. For
        // example, with offset 22 and length 10, characters 0..21 are kept, the regenerated
        // andable text is inserted, and the copy resumes at character 32.
        String newSQL = m_sqlSyntax.substring(0,m_splitAndableOffset);

        newSQL += andable;

        newSQL += m_sqlSyntax.substring(m_splitAndableOffset+m_splitAndableLength);

        return newSQL;
    }

    public void dumpSqlUnit()
    {
        System.out.println("This is sql: " + m_sqlSyntax);

        if (m_afterWhere != null)
        {
            for(int i = 0; i < m_afterWhere.size(); i++)
            {
                TreeExpression e = (TreeExpression) m_afterWhere.get(i);
                // Every after-where entry must be a TreeExpression for this cast.
                System.out.println("This is " + (i+1) + " afterWhere " + e.expressionToSyntax());
            }
        }
        else
            System.out.println("afterWhere is null");

        if (m_colIds != null)
        {
            for(int i = 0; i < m_colIds.length; i++)
                System.out.println("This is colid " + m_colIds[i]);
        }
        else
            System.out.println("colIds are null");

        if (m_colBinds != null)
        {
            for(int i = 0; i < m_colBinds.length; i++)
                System.out.println("This is colBind " + m_colBinds[i]);
        }
        else
            System.out.println("colBinds are null");
    }
}
