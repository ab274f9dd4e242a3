package com.syrorio.rt.application;

import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Menu;
import java.awt.MenuBar;

/**
 * A program run by the application (AgaApplication.main or launch): it reads its arguments
 * (processArguments), is given its frame, starts (startSubprogram, which puts its content in the
 * frame with addPrimaryComponent), then shows the frame (showSubprogramFrame). quit ends it; the
 * application ends with its last subprogram.
 */
public abstract class AgsSubprogram
{
    Frame m_frame;
    private AgiMessageDisplay m_messageDisplay;

    public abstract String getTitle();

    /** The menu bar of the subprogram's frame; none here. */
    public MenuBar getMenuBar(Menu windowMenu)
    {
        return null;
    }

    public abstract void processArguments(String[] args) throws AgoException;

    public abstract void startSubprogram() throws Exception;

    protected AgoCmdLine getCmdLine(String[] args, String flags, String valueSwitches)
    {
        return AgoCmdLine.getCmdLine(args, flags, valueSwitches);
    }

    /** The subprogram's frame; where there is no display, there is none (HeadlessException). */
    public Frame getFrame()
    {
        if (m_frame == null)
            throw new HeadlessException();
        return m_frame;
    }

    public void addPrimaryComponent(Component component)
    {
        getFrame().add(component, BorderLayout.CENTER);
    }

    /** Shows the frame at the middle of the screen; a subprogram without a window shows none. */
    protected void showSubprogramFrame(Frame frame)
    {
        if (frame == null)
            return;
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public void setMessageDisplay(AgiMessageDisplay display)
    {
        m_messageDisplay = display;
    }

    /** Shows a message on the message display, else on the standard output. */
    public void displayMessage(String message)
    {
        if (m_messageDisplay != null)
            m_messageDisplay.displayMessage(message);
        else
            System.out.println(message);
    }

    protected void quit()
    {
        AgaApplication.app().quit(this);
    }
}
