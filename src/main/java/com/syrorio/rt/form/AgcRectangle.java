package com.syrorio.rt.form;

import java.awt.Color;

/**
 * A rectangle of a form, filled with its color unless transparent.
 */
public class AgcRectangle extends AgcLabel
{
    public void setColor(Color color)
    {
        setBackground(color);
    }
}
