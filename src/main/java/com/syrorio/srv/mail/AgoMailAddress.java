package com.syrorio.srv.mail;

/**
 * An address of a mail header (RFC 822): a group of mailboxes has a name (see
 * AgoMailAddressGroup).
 */
public class AgoMailAddress
{
	private String m_name;

	public AgoMailAddress()
	{
	}

	public AgoMailAddress(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}
}
