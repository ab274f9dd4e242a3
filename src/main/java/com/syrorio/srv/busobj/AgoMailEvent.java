/*
 * Event for a mail listener, holding the message both as an AgoMailMessage built from an
 * AgoMIMEPart and as a javax.mail Message; the two setters are independent and each getter returns
 * null until its setter runs.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.mail.AgoMIMEPart;
import com.syrorio.srv.mail.AgoMailMessage;

import javax.mail.Message;

public class AgoMailEvent extends AgoBusinessObjectEvent
{
    public  AgoMailEvent (Object o, String db, AgiSession s)
    {
	super(o, db, s);
    }

    private AgoMailMessage agMessage = null;
    public void setMessage(AgoMIMEPart msg)
    {
        agMessage = new AgoMailMessage(msg);
    }

    public AgoMailMessage getMessage()
    {
        return agMessage;
    }

    private Message mailMessage = null;
    public void setMailMessage(Message msg)
    {
	mailMessage = msg;
    }
    public Message getMailMessage()
    {
	return mailMessage;
    }
}
