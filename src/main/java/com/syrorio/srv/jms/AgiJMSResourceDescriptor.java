/*
 * Describes the session to pool: its transaction and acknowledge modes, the provider session in
 * plain and XA form, and its connection wrapper.
 */
package com.syrorio.srv.jms;

import com.syrorio.srv.resourcepool.AgiResourceDescriptor;

import javax.jms.Session;
import javax.jms.XASession;

public interface AgiJMSResourceDescriptor extends AgiResourceDescriptor
{
    boolean getTxMode();
    int getAckMode();
	XASession getXASession();
	Session getSession();
    AgJMSConnection getConnectionWrapper();
}
