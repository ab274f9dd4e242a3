package com.syrorio.rt.form;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A text label of a form. Word-wrapped text breaks into lines within the label's width, from its
 * top; justification 0 is left, 1 centered, 2 right; border style 0 draws no border, any other a
 * line in the text color; a transparent label lets the form show through. The text style 0 is the
 * plain text (the shadow and highlight colors belong to the raised and sunken styles).
 */
public class AgcLabel extends JLabel
{
    private String m_text = "";
    private boolean m_wordWrap;
    private int m_textStyle;
    private Color m_textShadowColor;
    private Color m_textHighlightColor;

    public AgcLabel()
    {
        setVerticalAlignment(SwingConstants.TOP);
    }

    public void setText(String text)
    {
        m_text = (text == null) ? "" : text;
        super.setText(m_wordWrap ? "<html>" + m_text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>" : m_text);
    }

    public void setWordWrap(boolean wrap)
    {
        m_wordWrap = wrap;
        setText(m_text);
    }

    public void setJustification(int justification)
    {
        setHorizontalAlignment(justification == 1 ? SwingConstants.CENTER
                             : justification == 2 ? SwingConstants.RIGHT : SwingConstants.LEFT);
    }

    public void setBorderStyle(int style)
    {
        setBorder(style == 0 ? null : BorderFactory.createLineBorder(getForeground()));
    }

    public void setTransparent(boolean transparent)
    {
        setOpaque(!transparent);
    }

    public void setTextStyle(int style)
    {
        m_textStyle = style;
    }

    public void setTextShadowColor(Color c)
    {
        m_textShadowColor = c;
    }

    public void setTextHighlightColor(Color c)
    {
        m_textHighlightColor = c;
    }
}
