package com.syrorio.rt.jform;

import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * A text field of a form for a whole number: it takes only digits (and a leading minus), shows
 * its value in its display pattern (a java.text.DecimalFormat pattern such as "######"), and
 * gives 0 while it holds none.
 */
public class AgcJIntegerField extends AgcJTextField
{
    private DecimalFormat m_format = new DecimalFormat("#");

    public AgcJIntegerField()
    {
        m_limits.m_pattern = "-?[0-9]*";
    }

    public void setDisplayPattern(String pattern)
    {
        m_format = new DecimalFormat(pattern);
    }

    public int getValue()
    {
        Number n = m_format.parse(getText().trim(), new ParsePosition(0));
        return (n == null) ? 0 : (int) n.doubleValue();
    }

    public void setValue(int value)
    {
        setText(m_format.format(value));
    }
}
