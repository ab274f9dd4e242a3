package com.syrorio.rt.util;

/**
 * A content type with an optional subtype parameter, "type/kind; subtype=NAME" (the server marks
 * kinds of directories so).
 */
public class ContentType
{
    private static final String SUBTYPE = "subtype=";

    /** The type without its parameters. */
    public static String getBasicType(String contentType)
    {
        int semi = contentType.indexOf(';');
        return (semi < 0) ? contentType.trim() : contentType.substring(0, semi).trim();
    }

    /** The value of the subtype parameter, or null when there is none. */
    public static String getSubtype(String contentType)
    {
        int semi = contentType.indexOf(';');
        while (semi >= 0) {
            int next = contentType.indexOf(';', semi + 1);
            String param = ((next < 0) ? contentType.substring(semi + 1) : contentType.substring(semi + 1, next)).trim();
            if (param.regionMatches(true, 0, SUBTYPE, 0, SUBTYPE.length()))
                return param.substring(SUBTYPE.length()).trim();
            semi = next;
        }
        return null;
    }

    /** The basic type of contentType with the subtype parameter subtype. */
    public static String setSubtype(String contentType, String subtype)
    {
        return getBasicType(contentType) + "; " + SUBTYPE + subtype;
    }
}
