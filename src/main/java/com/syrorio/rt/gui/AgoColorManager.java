package com.syrorio.rt.gui;

import java.awt.Color;
import java.util.Hashtable;

/**
 * The colors the forms use, one shared object for each RGB value.
 */
public class AgoColorManager
{
    private static final Hashtable g_colors = new Hashtable();

    public static synchronized Color getColor(int red, int green, int blue)
    {
        Integer rgb = Integer.valueOf((red << 16) | (green << 8) | blue);
        Color c = (Color) g_colors.get(rgb);
        if (c == null)
        {
            c = new Color(red, green, blue);
            g_colors.put(rgb, c);
        }
        return c;
    }
}
