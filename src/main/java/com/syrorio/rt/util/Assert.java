package com.syrorio.rt.util;

/**
 * Checks of conditions the code relies on. A failed check is reported on standard error with
 * the stack where it failed; the caller then goes on.
 */
public class Assert
{
    public static void isTrue(boolean condition, String message)
    {
        if (!condition)
            condition(message);
    }

    public static void isNonNull(Object o, String message)
    {
        if (o == null)
            condition(message);
    }

    /** Reports a condition that should not have come about. */
    public static void condition(String message)
    {
        new Throwable("Assertion failed: " + message).printStackTrace();
    }

    /** Prints the stack of the caller. */
    public static void printStackTrace()
    {
        new Throwable("Stack trace").printStackTrace();
    }
}
