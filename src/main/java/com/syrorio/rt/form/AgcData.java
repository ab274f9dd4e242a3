package com.syrorio.rt.form;

import javax.swing.JComponent;

/**
 * The data control of a form (invisible): where the form's data comes from. Mode 3 is a form
 * with no data source, whose controls hold their own values.
 */
public class AgcData extends JComponent
{
    private int m_dataMode;

    public void setDataMode(int mode)
    {
        m_dataMode = mode;
    }
}
