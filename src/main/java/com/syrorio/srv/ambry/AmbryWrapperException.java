package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiParentedException;

import java.util.Locale;

/**
 * Carries a checked exception through code whose signature does not allow it.
 */
public class AmbryWrapperException extends RuntimeException implements AgiParentedException
{
    private Exception m_exception;

    public AmbryWrapperException(Exception ex)
    {
        super(ex == null ? null : ex.getMessage());
        m_exception = ex;
    }

    public String getMessage(Locale locale)
    {
        return getMessage();
    }

    public Throwable getExceptionParent()
    {
        return m_exception;
    }
}
