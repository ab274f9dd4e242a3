package com.syrorio.shr.util;

/**
 * Reads variables of the program's environment.
 */
public class EnvVarHelper
{
    /** The value of the environment variable name, or null when it is not set. */
    public static String getEnvVar(String name)
    {
        return System.getenv(name);
    }
}
