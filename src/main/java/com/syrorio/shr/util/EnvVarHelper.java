package com.syrorio.shr.util;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;

import java.io.IOException;

/**
 * Reads variables of the program's environment. A name may be written "${NAME}"; "${key/path,value}"
 * reads the named value of a registry key of the machine (the toolkit's registry).
 */
public class EnvVarHelper
{
    /** The value of the variable or registry value, or null when it is not set. */
    public static String getEnvVar(String name)
    {
        if (name.startsWith("${") && name.endsWith("}"))
            name = name.substring(2, name.length() - 1);
        int comma = name.indexOf(',');
        if (comma < 0)
            return System.getenv(name);
        try {
            AgiRegKey key = AgToolkit.getToolkit().openRegKey(name.substring(0, comma).replace('/', '\\'),
                                                              AgToolkit.ROOT_MACHINE, AgToolkit.OPEN_READ);
            try {
                return key.getStringValue(name.substring(comma + 1));
            }
            finally {
                key.close();
            }
        }
        catch (IOException e) {
            return null;
        }
    }
}
