package com.syrorio.rt.util;

import java.util.Locale;

/**
 * An exception that carries the exception it was raised from (its parent), and can give its
 * message in a caller's locale.
 */
public interface AgiParentedException
{
    Throwable getExceptionParent();

    String getMessage(Locale locale);
}
