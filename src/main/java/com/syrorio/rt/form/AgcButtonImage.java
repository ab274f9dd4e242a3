package com.syrorio.rt.form;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * A push button of a form, its text filling its bounds. A button that is not bezeled draws no frame, but in hover mode it
 * shows one while the mouse is over it; a transparent one leaves its background unpainted.
 */
public class AgcButtonImage extends JButton
{
    private boolean m_bezeled = true;
    private boolean m_hoverMode;

    public AgcButtonImage()
    {
        setMargin(new Insets(0, 0, 0, 0));
        getModel().addChangeListener(e -> setBorderPainted(m_bezeled || (m_hoverMode && getModel().isRollover())));
    }

    public void setBezeled(boolean bezeled)
    {
        m_bezeled = bezeled;
        setBorderPainted(bezeled);
    }

    public void setHoverMode(boolean hover)
    {
        m_hoverMode = hover;
        setRolloverEnabled(hover);
    }

    public void setTransparent(boolean transparent)
    {
        setContentAreaFilled(!transparent);
        setOpaque(!transparent);
    }
}
