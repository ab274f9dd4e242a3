package com.syrorio.rt.jform;

import javax.swing.JTextArea;

/**
 * A text area of a form.
 */
public class AgcJTextArea extends JTextArea
{
}
