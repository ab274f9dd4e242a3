package com.syrorio.rt.jform;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field of a form that takes at most its maximum length of characters
 * (Integer.MAX_VALUE: any number).
 */
public class AgcJTextField extends JTextField
{
    final Limits m_limits = new Limits();

    public AgcJTextField()
    {
        ((AbstractDocument) getDocument()).setDocumentFilter(m_limits);
    }

    public void setMaxLength(int length)
    {
        m_limits.m_maxLength = length;
    }

    /** The length the value should have at least (Integer.MAX_VALUE: no such limit). */
    public void setMinLength(int length)
    {
        m_limits.m_minLength = length;
    }

    /** Refuses edits that would make the text longer than the maximum or unlike the pattern. */
    static class Limits extends DocumentFilter
    {
        int m_maxLength = Integer.MAX_VALUE;
        int m_minLength = Integer.MAX_VALUE;
        String m_pattern;

        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
        {
            replace(fb, offset, 0, text, attr);
        }

        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException
        {
            String now = fb.getDocument().getText(0, fb.getDocument().getLength());
            String then = now.substring(0, offset) + (text == null ? "" : text) + now.substring(offset + length);
            if (then.length() <= m_maxLength && (m_pattern == null || then.matches(m_pattern)))
                fb.replace(offset, length, text, attr);
        }
    }
}
