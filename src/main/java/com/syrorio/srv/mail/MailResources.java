/*
 * Defines the integer ids of the mail package's error messages and resolves an id to its text
 * through a resource manager.
 */
package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgoRsrcMgr;

public class MailResources
{
	/**
	 * These are the ids passed to the exception constructors, as in AgoSMTPSender, and to
	 * getString; they run from 0 to 19 with no gaps.
	 */
	static public final int
		ERR_CREATE_SOCKET = 0,
		ERR_NOT_CONNECTED = 1,
		ERR_ALREADY_CONNECTED = 2,
		ERR_INTERNET_CLIENT_CONNECT_FAILURE = 3,
		ERR_INTERNET_CLIENT_READ_IO_FAILURE = 4,
		ERR_INTERNET_CLIENT_SEND_IO_FAILURE = 5,
		ERR_SMTP_CONNECT_FAILURE = 6,
		ERR_SMTP_CONNECT_FAILURE_REPLY_CODE = 7,
		ERR_SMTP_REPLY_CODE = 8,
		ERR_SMTP_NO_REVERSE_PATH = 9,
		ERR_SMTP_NO_FORWARD_PATH_LIST = 10,
		ERR_SMTP_SUBMIT_FAILURE = 11,
		ERR_POP3_CONNECT_FAILURE_RESPONSE = 12,
		ERR_POP3_AUTHORIZATION_FAILURE_RESPONSE = 13,
		ERR_POP3_REPLY_CODE = 14,
		ERR_POP3_MESSAGE_READ_IO_FAILURE = 15,
		ERR_MAIL_SEND_NULL_ADDRESS = 16,
	ERR_MAIL_SEND_NO_FROM = 17,
		ERR_MAIL_SEND_NO_TO_ADDRESS = 18,
		ERR_MAIL_SEND_PART_CREATION_FAILURE = 19;

	public static String getString(int id)
	{
		return getIC().getString(id);
	}

	public static AgoRsrcMgr getIC()
	{
		// The manager is built on the first call and reused by every later one.
		if( null == m_IC )
			m_IC = new AgoRsrcMgr("com/syrorio/srv/mail/", "MailResources%1.123");
		return m_IC;
	}

	private static AgoRsrcMgr m_IC;
}
