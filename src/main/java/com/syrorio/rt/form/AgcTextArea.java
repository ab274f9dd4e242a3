package com.syrorio.rt.form;

import java.awt.TextArea;

import javax.swing.JTextArea;

/**
 * A text area of a form, of rows and columns; with no horizontal scroll bar (scrollbars
 * TextArea.SCROLLBARS_NONE or SCROLLBARS_VERTICAL_ONLY) its lines wrap at its width.
 */
public class AgcTextArea extends JTextArea
{
    public AgcTextArea(String text, int rows, int columns, int scrollbars)
    {
        super(text, rows, columns);
        setLineWrap(scrollbars == TextArea.SCROLLBARS_NONE || scrollbars == TextArea.SCROLLBARS_VERTICAL_ONLY);
    }
}
