package com.syrorio.des.impl.build;

import com.syrorio.des.impl.desutil.MessageHandler;

import java.net.URL;

/**
 * STAND-IN for the designer's builder (the designer, with its code generators and compiler, is a
 * separate program, not rebuilt here): it compiles nothing and says so as a warning.
 */
public class Builder
{
    private final URL m_webbase;
    private final MessageHandler m_handler;

    public Builder(URL webbase, Object project, MessageHandler handler, Object listener, boolean ignoreErrors)
    {
        m_webbase = webbase;
        m_handler = handler;
    }

    public void resetStatus()
    {
    }

    public void build(int type, boolean replacePackageNames)
    {
        m_handler.displayWarning("The designer's builder is not part of this program: objects of type " + type
                                 + " in " + m_webbase + " are not recompiled");
    }
}
