/*
 * An exception for the resource layer that leaves construction to AgoException and overrides
 * toString. The output is the class name and message, followed by the chain of parent exceptions,
 * each after a colon and newline. The Locale variant builds the same chain, with messages looked
 * up for the given locale.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.util.Locale;

public class
AgResourceException extends AgoException {

    public
    AgResourceException ( String reason )
    {
        super(reason);
    }

    public
    AgResourceException ()
    {
    }


    public
    AgResourceException ( Throwable parent, String message )
    {
        super(parent, message);
    }


    /**
     * Delegates to the five-argument constructor with no parent and null for both message
     * arguments.
     */
    public
    AgResourceException ( AgoRsrcMgr rsrcMgr, int msgid )
    {
        this(null, rsrcMgr, msgid, null, null);
    }

    public
    AgResourceException ( Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2 )
    {
        super(e, rsrcMgr, msgid, arg1, arg2);
    }


    public String
    toString()
    {
        AgoEditBuffer           s = new AgoEditBuffer();

        s.append(getClass().getName());
        String msg = getMessage();
        if (msg != null) {
            s.append(":");
            s.append(msg);
        }

        // m_parent is inherited. The loop follows getExceptionParent only through
        // AgiParentedException links, so the first parent of any other type is printed and ends
        // the chain.
        Throwable parent = m_parent;

        while (parent != null) {
            s.append(":\n");
            s.append(parent.toString());
            if (parent instanceof AgiParentedException)
                parent = ((AgiParentedException)parent).getExceptionParent();
            else
                parent = null;
        }

        return s.toString();
    }

    public String toString(Locale locale)
    {
        AgoEditBuffer s = new AgoEditBuffer();

        s.append(getClass().getName());
        // Unlike toString(), this appends the colon even when the localized message is null.
        s.append(":");

        String msg = getMessage(locale);
        if (msg != null) {
            s.append(msg);
        }

        Throwable parent = m_parent;

        while (parent != null) {
            s.append(":\n");
            // Parented links print their class name and localized message instead of calling
            // toString, so every parented level uses the same locale.
            if (parent instanceof AgiParentedException) {
                AgiParentedException agiParent = ((AgiParentedException)parent);
                s.append(agiParent.getClass().getName());
                msg = agiParent.getMessage(locale);
                if (msg != null) {
                    s.append(":");
                    s.append(msg);
                }
                parent = agiParent.getExceptionParent();
            }
            else {
                s.append(parent.toString());
                parent = null;
            }
        }

        return s.toString();
    }
}
