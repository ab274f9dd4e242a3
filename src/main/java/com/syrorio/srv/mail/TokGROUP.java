/*
 * Represents a named list of mailboxes: a phrase token plus mailbox tokens kept in insertion
 * order. It is built with setPhrase and either addMailbox or setMailboxes.
 */
package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgoEmptyEnumeration;

import java.util.Enumeration;
import java.util.Vector;

public class TokGROUP extends Tok
{
	private Tok m_phrase;
	private Vector m_mailboxes;

	public TokGROUP()
	{
	}

	public void setPhrase(Tok phrase)
	{
		m_phrase = phrase;
	}
	 
	public Tok getPhrase()
	{
		return m_phrase;
	}

	public void setMailboxes(Vector mailboxes)
	{
		m_mailboxes = mailboxes;
	}

	public void addMailbox(TokMAILBOX mailbox)
	{
		if (null == m_mailboxes)
			m_mailboxes = new Vector();

		m_mailboxes.addElement(mailbox);
	}

	public Enumeration mailboxes()
	{
		return (null == m_mailboxes) ? new AgoEmptyEnumeration() : m_mailboxes.elements();
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		// toString needs both the phrase and the mailbox list to be set, unlike mailboxes(), which
		// allows the list to be missing.
		buffer.append(m_phrase.toString());
		buffer.append(":");

		boolean first = true;
		Enumeration enumeration = m_mailboxes.elements();

		while (enumeration.hasMoreElements())
		{
			TokMAILBOX mailbox = (TokMAILBOX)enumeration.nextElement();
			// For example, phrase "Team" with mailboxes a and b renders as "Team: a, b;", and an
			// empty list gives "Team:;".
			if (!first)
				buffer.append(", ");
			else
			{
				first = false;
				buffer.append(" ");
			}
 
			buffer.append(mailbox.toString());
		}

		buffer.append(";");
		return buffer.toString();
	}
}
