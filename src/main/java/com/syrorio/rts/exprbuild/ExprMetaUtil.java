package com.syrorio.rts.exprbuild;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rts.expreval.TreeExpression;

/**
 * Keeps expressions in metadata: one child per named expression, holding its text as
 * "Expression".
 */
public class ExprMetaUtil
{
    private ExprMetaUtil()
    {
    }

    /**
     * Parses the expression and stores its text in the child of meta with the given Name, adding
     * the child when there is none.
     *
     * @return the parsed tree, its text and the child
     * @throws ExprException when the expression is not valid
     */
    public static Object[] updateExpression(AgMetaData meta, GetNamedVar gnv, int type, String name,
                                            String expression, Object context, int state, int flags)
        throws ExprException
    {
        TreeExpression tree = ExpressionParser.fromString(expression, gnv, flags, context);
        String text = tree.expressionToSyntax();
        AgMetaData child = meta.findChild(null, "Name", name);
        if (null == child)
        {
            child = meta.addChild();
            child.setValue("Name", name);
        }
        child.setValue("Expression", text);
        return new Object[] { tree, text, child };
    }
}
