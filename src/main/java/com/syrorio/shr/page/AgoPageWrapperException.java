package com.syrorio.shr.page;

import com.syrorio.rt.util.AgiParentedException;

import java.util.Locale;

/**
 * Carries a checked exception of a page's code out of a method that doesn't declare it. The
 * page invoker unwraps it and hands the exception inside to the page's handlePageException.
 */
public class AgoPageWrapperException extends RuntimeException implements AgiParentedException
{
    private Exception m_exception;

    public AgoPageWrapperException(Exception ex)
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
