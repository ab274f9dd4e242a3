package com.syrorio.rt.application;

import com.syrorio.rt.form.AgcButtonImage;
import com.syrorio.rt.form.AgcRectangle;
import com.syrorio.rt.form.AgfForm;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.SystemColor;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The dialogs of a form: messages, yes/no questions, and a form shown as a modal dialog. Where
 * there is no display, a message is written to the standard error and a question is answered no.
 */
public class AgaDialog
{
    private final Component m_owner;

    public AgaDialog(Component owner)
    {
        m_owner = owner;
    }

    /**
     * Shows form in a modal dialog over frame until the form calls closeDialog; returns what it
     * gave there (null when the dialog was closed otherwise).
     */
    public static Object showFormModally(Frame frame, AgfForm form, String title)
    {
        JDialog dialog = new JDialog(frame, title, true);
        dialog.getContentPane().add(form.getComponent());
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
        dialog.dispose();
        return form.getDialogResult();
    }

    public void showMessage(String message)
    {
        showMessage(null, message);
    }

    public void showMessage(String title, String message)
    {
        if (GraphicsEnvironment.isHeadless())
            System.err.println(((title != null) ? title + ": " : "") + message);
        else
            JOptionPane.showMessageDialog(m_owner, message, (title != null) ? title : "Message", JOptionPane.INFORMATION_MESSAGE);
    }

    public boolean showMessageYesNo(String title, String message)
    {
        if (GraphicsEnvironment.isHeadless())
        {
            System.err.println(title + ": " + message + " (no)");
            return false;
        }
        return JOptionPane.showConfirmDialog(m_owner, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /** Gives a dialog's button band and its buttons the system's dialog colors. */
    public void setDialogSystemColors(AgcRectangle band, AgcButtonImage ok, AgcButtonImage cancel)
    {
        band.setColor(SystemColor.control);
        ok.setForeground(SystemColor.controlText);
        cancel.setForeground(SystemColor.controlText);
    }
}
