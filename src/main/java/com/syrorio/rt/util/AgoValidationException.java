package com.syrorio.rt.util;

/**
 * A value that a form's validation test refuses; its message tells the user why.
 */
public class AgoValidationException extends AgoException
{
    public AgoValidationException(String message)
    {
        super(message);
    }
}
