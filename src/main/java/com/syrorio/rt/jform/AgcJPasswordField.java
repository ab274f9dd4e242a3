package com.syrorio.rt.jform;

import javax.swing.JPasswordField;
import javax.swing.text.AbstractDocument;

/**
 * A password field of a form (its characters are not shown) that takes at most its maximum
 * length of characters (Integer.MAX_VALUE: any number).
 */
public class AgcJPasswordField extends JPasswordField
{
    private final AgcJTextField.Limits m_limits = new AgcJTextField.Limits();

    public AgcJPasswordField()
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
}
