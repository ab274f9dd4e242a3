package com.syrorio.rts.exprbuild;

import com.syrorio.rts.expreval.Constants;
import com.syrorio.rts.expreval.GetData;
import com.syrorio.rts.expreval.TreeExpression;

/**
 * Folds the parts of an expression whose value is known before any row is read.
 */
public class ResultOptimize
{
    private ResultOptimize()
    {
    }

    /**
     * Replaces each operand of AND and OR that names no column and evaluates (against gd) to
     * true or false by its value, then drops the operands that can't change the result: "true and
     * a = 1" becomes "a = 1", "false and a = 1" becomes false.
     */
    public static TreeExpression expressionOptimize(TreeExpression e, GetData gd)
    {
        if (null == e)
            return null;
        int type = e.getNodeType();
        if (Constants.NODE_AND != type && Constants.NODE_OR != type)
            return e;
        Boolean neutral = Boolean.valueOf(Constants.NODE_AND == type);
        TreeExpression result = new TreeExpression(type, null);
        int count = 0;
        TreeExpression last = null;
        for (TreeExpression t = e.getHead(); null != t; t = t.getNext())
        {
            TreeExpression o = expressionOptimize(t.copy(), gd);
            Boolean value = null == o.getExpressionNameRefs() && null == o.getExpressionArgs()
                ? o.evaluateExpressionBool(gd, null) : null;
            if (null != value)
            {
                if (!neutral.equals(value))
                    return new TreeExpression(Constants.NODE_LITERAL, value);
                continue;
            }
            result.appendChild(o);
            last = o;
            count++;
        }
        if (0 == count)
            return new TreeExpression(Constants.NODE_LITERAL, neutral);
        return 1 == count ? last : result;
    }
}
