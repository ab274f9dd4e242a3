package com.syrorio.shr.http;

/**
 * The value of one HTTP header: getValue gives it as an object, toExternalForm as header text.
 */
public abstract class HeaderValue
{
    public abstract Object getValue();

    public abstract String toExternalForm();

    public String toString()
    {
        return toExternalForm();
    }
}
