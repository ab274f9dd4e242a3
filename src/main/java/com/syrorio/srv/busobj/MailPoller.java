/*
 * Runs on the server's agent timer: each timer event reads every mail account and then registers
 * the next event, so polling repeats while the interval stays positive. readMail asks each account
 * to fire its mail listeners and logs failures instead of letting them escape.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgiTimerHandler;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.http.httpd;

import java.util.Enumeration;

// Periodically polls the mail accounts and fires their mail listeners.
public class MailPoller implements AgiTimerHandler
{
	private httpd m_server;
	private Object m_timer;
	
	public MailPoller(httpd server)
	{
		m_server = server;
	}

	public void handleTimerEvent(Object data, long time)
	{
		readMail();
		scheduleReadMail();
	}

	public void scheduleReadMail()
	{
		int interval = m_server.getPopPollInverval();
		if (m_timer != null)
			m_server.getAgentTimer().recallTimer(m_timer);
		if (interval > 0)
		{
			// Interval is in minutes: 5 becomes 5 * 60 * 1000 = 300000 ms. A zero or negative
			// interval registers nothing, which stops polling.
			m_timer = m_server.getAgentTimer().registerTimer(interval * 60 * 1000, this, null);
		}
	}

	private void readMail()
	{
		try
		{
			AgiServer server = m_server.getSession().getAgiServer();
			Enumeration mailAccounts = server.getMailAccounts();
			while (mailAccounts.hasMoreElements())
			{
				// Inner try lets one account's PvMailException be logged while the remaining
				// accounts are still polled; a security or unrecoverable error ends the whole
				// pass.
				try
				{
					AgiMailAccountEventProducer mailAccount = (AgiMailAccountEventProducer)mailAccounts.nextElement();
					mailAccount.fireMailListeners();
				}
				catch (PvMailException x)
				{
					m_server.errlog(x.getMessage());
				}
			}
		}
		catch (AgoSecurityException x)
		{
			m_server.errlog(x.getMessage());
		}
		catch (AgoUnrecoverableSystemException x)
		{
			m_server.errlog(x.getMessage());
		}
	}
}
