package com.syrorio.des.impl.desutil;

import com.syrorio.rt.application.AgiMessageDisplay;

import java.io.PrintWriter;

/**
 * STAND-IN for the designer's message handler (the designer is a separate program, not rebuilt
 * here): writes each message to the console and to the log, and counts the errors and warnings.
 */
public class MessageHandler implements AgiMessageDisplay
{
    private final PrintWriter m_console;
    private final PrintWriter m_log;
    private int m_errors;
    private int m_warnings;

    public MessageHandler(PrintWriter console, PrintWriter log)
    {
        m_console = console;
        m_log = log;
    }

    public void displayMessage(String message)
    {
        m_console.println(message);
        m_log.println(message);
    }

    public void displayError(String message)
    {
        m_errors++;
        displayMessage("ERROR: " + message);
    }

    /** The exception behind an error already told. */
    public void displayError(Exception e)
    {
        displayMessage("    " + e);
    }

    public void displayWarning(String message)
    {
        m_warnings++;
        displayMessage("WARNING: " + message);
    }

    /** The exception behind a warning already told. */
    public void displayWarning(Exception e)
    {
        displayMessage("    " + e);
    }

    public int getErrorCount()
    {
        return m_errors;
    }

    public int getWarningCount()
    {
        return m_warnings;
    }

    public void resetErrorWarningCounts()
    {
        m_errors = 0;
        m_warnings = 0;
    }
}
