/*
 * Signals a web-archive configuration problem, built from plain text, a parent throwable or a
 * resource-manager message id. Both toString forms print the class name and message, then one
 * ":\n"-separated entry per parent, walking the chain only through AgiParentedException parents.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.util.Locale;

public class AgWarConfigurationException extends AgoException {

    public AgWarConfigurationException(String reason) {
        super(reason);
    }

    public AgWarConfigurationException() {
        super();
    }

    public AgWarConfigurationException(Throwable parent, String message) {
        super(parent, message);
    }

    public AgWarConfigurationException(AgoRsrcMgr rsrcMgr, int msgid) {
        this(null, rsrcMgr, msgid, null, null);
    }

    public AgWarConfigurationException(Throwable e, AgoRsrcMgr rsrcMgr,
                                       int msgid, String arg1, String arg2) {
        super(e, rsrcMgr, msgid, arg1, arg2);
    }

    /**
     * The colon appears only with a message, e.g. "…AgWarConfigurationException:bad path" followed
     * by ":\n" and the parent's text.
     */
    public String toString() {
        AgoEditBuffer s = new AgoEditBuffer();
        s.append(getClass().getName());
        String msg = getMessage();
        if (msg != null) {
            s.append(":");
            s.append(msg);
        }
        Throwable parent = m_parent;
	while (parent != null) {
	    s.append(":\n");
            s.append(parent.toString());
	    // The walk stops at the first parent that is not an AgiParentedException; its standard
	    // cause is not followed.
	    if (parent instanceof AgiParentedException) {
	        parent = ((AgiParentedException)parent).getExceptionParent();
            } else {
                parent = null;
            }
        }
	return s.toString();
    }

    public String toString(java.util.Locale locale) {
        AgoEditBuffer s = new AgoEditBuffer();
        s.append(getClass().getName());
        // Unlike the plain form, the colon after the class name is always written, even with no
        // localized message.
        s.append(":");
        String msg = getMessage(locale);
        if (msg != null) {
            s.append(msg);
        }
        Throwable parent = m_parent;
	while (parent != null) {
            s.append(":\n");
	    // Parented parents are printed as class name and localized message, so the whole chain
	    // follows the requested locale; any other throwable uses its own toString and ends the
	    // walk.
	    if (parent instanceof com.syrorio.rt.util.AgiParentedException) {
	        com.syrorio.rt.util.AgiParentedException agiParent = (com.syrorio.rt.util.AgiParentedException)parent;
                s.append(agiParent.getClass().getName());
		msg = agiParent.getMessage(locale);
		if (msg != null) {
		    s.append(":");
		    s.append(msg);
		}
		parent = agiParent.getExceptionParent();
            } else {
    	        s.append(parent.toString());
                parent = null;
            }
        }
	return s.toString();
    }
}
