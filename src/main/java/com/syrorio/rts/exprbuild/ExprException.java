package com.syrorio.rts.exprbuild;

import com.syrorio.rt.util.AgoException;

/**
 * Thrown by ExpressionParser for text that is not a valid expression.
 */
public class ExprException extends AgoException
{
    public ExprException(String message)
    {
        super(message);
    }
}
