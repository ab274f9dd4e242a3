package com.syrorio.rts.exprbuild;

/**
 * Gives the parser the variable behind a name used in an expression.
 */
public interface GetNamedVar
{
    /** The variable the name stands for, null when the name is unknown. */
    public NamedVariable getNamedVar(String name);
}
