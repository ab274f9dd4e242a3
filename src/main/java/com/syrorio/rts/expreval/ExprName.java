package com.syrorio.rts.expreval;

import com.syrorio.rts.exprbuild.NamedVariable;

/**
 * A name node: a column reference as written in the expression, bound to the named variable that
 * the parser's GetNamedVar gave for it (null when there was none).
 */
public class ExprName extends TreeExpression
{
    private final String m_name;
    private final NamedVariable m_nv;

    public ExprName(String name, NamedVariable nv)
    {
        super(Constants.NODE_NAME, null);
        m_name = name;
        m_nv = nv;
    }

    public String getName()
    {
        return m_name;
    }

    /** The qualified database name of the variable, null when unbound or not set. */
    public String getQualName()
    {
        return null == m_nv ? null : m_nv.getQualName();
    }

    public NamedVariable getNamedVariable()
    {
        return m_nv;
    }

    /** The column id of the variable, -1 when unbound. */
    public int getColid()
    {
        return null == m_nv ? -1 : m_nv.getColid();
    }

    TreeExpression copyNode()
    {
        return new ExprName(m_name, m_nv);
    }
}
