package com.syrorio.rts.rtsutil;

import java.util.HashSet;

/**
 * Checks and makes SQL identifiers for one name space (the tables of a database, the columns of a
 * table): an identifier starts with a letter, holds letters, digits, '_' and the database's extra
 * name characters, fits the database's length limit and is not yet taken. Names are compared in
 * the case the database stores them, unless it preserves case.
 */
public class PvSQLIdentifierManager
{
    /** isIdentifierOK results. */
    public static final int OK = 0;
    public static final int TOO_LONG = 1;
    public static final int BAD_CHARACTER = 2;
    public static final int TAKEN = 3;

    private final int m_maxLength;
    private final String m_extraChars;
    private boolean m_lower;
    private boolean m_upper;
    private boolean m_preserve;
    private final HashSet m_taken = new HashSet();

    /**
     * maxLength 0 or less means no limit; extraChars may be null.
     */
    public PvSQLIdentifierManager(int maxLength, String extraChars)
    {
        m_maxLength = maxLength;
        m_extraChars = (null == extraChars) ? "" : extraChars;
    }

    /**
     * How the database stores unquoted identifiers: folded to lower or to upper case.
     */
    public void setCase(boolean lower, boolean upper)
    {
        m_lower = lower;
        m_upper = upper;
    }

    public void setPreserveCase(boolean preserve)
    {
        m_preserve = preserve;
    }

    private String key(String id)
    {
        return m_preserve ? id : id.toUpperCase();
    }

    private boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || '_' == c || m_extraChars.indexOf(c) >= 0;
    }

    /**
     * OK, or why the identifier cannot be used as it is.
     */
    public int isIdentifierOK(String id)
    {
        if (null == id || id.length() == 0 || !Character.isLetter(id.charAt(0)))
            return BAD_CHARACTER;
        for (int i = 1; i < id.length(); i++)
            if (!isNameChar(id.charAt(i)))
                return BAD_CHARACTER;
        if (m_maxLength > 0 && id.length() > m_maxLength)
            return TOO_LONG;
        if (m_taken.contains(key(id)))
            return TAKEN;
        return OK;
    }

    public void addIdentifier(String id)
    {
        m_taken.add(key(id));
    }

    /**
     * A usable identifier made from id: other characters become '_', a leading non-letter gets an
     * "X" in front, the result is cut to the length limit and numbered when taken.
     */
    public String makeNewIdentifier(String id)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; null != id && i < id.length(); i++)
            buf.append(isNameChar(id.charAt(i)) ? id.charAt(i) : '_');
        if (buf.length() == 0 || !Character.isLetter(buf.charAt(0)))
            buf.insert(0, 'X');
        String base = buf.toString();
        if (m_lower)
            base = base.toLowerCase();
        else if (m_upper)
            base = base.toUpperCase();
        String candidate = cut(base, "");
        for (int n = 1; m_taken.contains(key(candidate)); n++)
            candidate = cut(base, Integer.toString(n));
        return candidate;
    }

    private String cut(String base, String suffix)
    {
        if (m_maxLength > 0 && base.length() + suffix.length() > m_maxLength)
            base = base.substring(0, Math.max(0, m_maxLength - suffix.length()));
        return base + suffix;
    }

    /**
     * The identifier as it must be written in SQL: quoted when it is not a plain identifier or
     * when its case differs from the case the database folds unquoted identifiers to.
     */
    public static String quoteSQLIdentifier(String id, boolean upperCase, boolean lowerCase)
    {
        if (id.length() > 0 && '"' == id.charAt(0))
            return id;
        boolean plain = id.length() > 0 && Character.isLetter(id.charAt(0));
        for (int i = 1; plain && i < id.length(); i++)
            plain = Character.isLetterOrDigit(id.charAt(i)) || '_' == id.charAt(i);
        if (plain && upperCase && !id.equals(id.toUpperCase()))
            plain = false;
        if (plain && lowerCase && !id.equals(id.toLowerCase()))
            plain = false;
        return plain ? id : '"' + id + '"';
    }
}
