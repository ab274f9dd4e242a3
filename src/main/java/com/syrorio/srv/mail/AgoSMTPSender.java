/*
 * Sends mail over SMTP on top of the base client's line-oriented connection. connect reads the 220
 * greeting and sends HELO, and only after both succeed sets m_connected; submit requires that flag
 * and issues MAIL, one RCPT per recipient, then DATA, in that order; disconnect sends QUIT. Each
 * command goes out through sendLine and is answered by getReplyCode, which stores the reply text
 * and code in fields that the exception messages and per-recipient results read afterwards.
 */
package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgoEditBuffer;

import java.io.IOException;

public class AgoSMTPSender extends AgoInternetClient
{
	public static final int SMTP_PORT = 25;

	/**
	 * Null constructor.
	 */
	public AgoSMTPSender()
	{
	}

	/**
	 * Constructor taking a flag that determines whether debug output is enabled.
	 */
	public AgoSMTPSender(boolean debugon)
	{
		super(debugon);
	}

	/**
	 * Connect to an SMTP server.
	 */
	public void connect(String host, int port, String domain)throws AgoInternetClientException
	{
		// Checked before connecting so a second call cannot open another socket over the live
		// session.
		if( m_connected )
			throw new AgoInternetClientException(MailResources.ERR_ALREADY_CONNECTED);
		debug("AgoSMTPSender opening connection to '" + host + ":" + port + "'");
		super.connect(host, port);
		int greeting;
		try
		{
			greeting = getReplyCode();
		}
		catch( AgoInternetClientException error )
		{
			// super.disconnect is used rather than disconnect because m_connected is still false
			// here, so this class's disconnect would do nothing; no QUIT is sent on a session that
			// never finished opening.
			super.disconnect();
			throw error;
		}
		// Any greeting other than 220, for example 554, aborts the connection and puts the
		// server's text into the exception.
		if( greeting != 220 )
		{
			super.disconnect();
			throw new AgoInternetClientException(MailResources.ERR_SMTP_CONNECT_FAILURE_REPLY_CODE, host + ":" + port, m_lastreplytext);
		}
		if( !commandHELLO(domain) )
		{
			super.disconnect();
			throw new AgoInternetClientException(MailResources.ERR_SMTP_REPLY_CODE, m_lastreplytext);
		}
		// Set last, so a session where any step above failed is never treated as connected.
		m_connected = true;
	}

	/**
	 * Submit a mail object to the SMTP server for delivery.
	 */
	public void submit(AgoMIMEPart message, AgoRFC821Recipient reversepath, AgoRFC821RecipientList forwardpathlist)
	throws AgoInternetClientException
	{
		if( !m_connected )
			throw new AgoInternetClientException(MailResources.ERR_NOT_CONNECTED);
		// A null or empty reverse path is refused before anything is sent.
		if( reversepath == null || reversepath.addressLength() == 0 )
			throw new AgoInternetClientException(MailResources.ERR_SMTP_NO_REVERSE_PATH);

		if( forwardpathlist == null || forwardpathlist.count() == 0 )
			throw new AgoInternetClientException(MailResources.ERR_SMTP_NO_FORWARD_PATH_LIST);
		int entries;

		// Send MAIL command
		if( !commandMAIL(reversepath) )
		{
			// The session is fully open at this point, so the full disconnect sends QUIT before
			// closing.
			disconnect();
			throw new AgoInternetClientException(MailResources.ERR_SMTP_REPLY_CODE, m_lastreplytext);
		}

		// Send RCPT and DATA commands
		boolean atleastonerecipient = false;
		entries = forwardpathlist.count();
		for( int entry=0; entry < entries; entry++ )
		{
			AgoRFC821Recipient address = forwardpathlist.get(entry);
			// A rejected recipient does not stop the loop; submission goes on as long as the
			// server accepted at least one.
			if( commandRECIPIENT(address) )
				atleastonerecipient = true;
			// Each recipient keeps the text of the reply read after its own RCPT, such as "250
			// OK".
			address.setSMTPReplyCode(m_lastreplytext);
		}
		// When every RCPT failed, the exception carries only the last reply and DATA is never
		// sent.
		if( !atleastonerecipient )
			throw new AgoInternetClientException(MailResources.ERR_SMTP_REPLY_CODE, m_lastreplytext);
		if( !commandDATA(message) )
			throw new AgoInternetClientException(MailResources.ERR_SMTP_REPLY_CODE, m_lastreplytext);
	}

	/**
	 * Close the current connection with the SMTP server.
	 */
	public void disconnect()
	{
		if( m_connected )
		{
			try
			{
				commandQUIT();
			}
			catch( AgoInternetClientException error )
			{
				debug("AgoSMTPSender QUIT failed: " + error);
			}
			super.disconnect();
			m_connected = false;
		}
	}

	private boolean commandHELLO(String domain)throws AgoInternetClientException
	{
		// String.valueOf turns a null domain into the text "null" instead of throwing; a CR or LF
		// is refused so the value cannot add a second command line.
		if( containsLineBreak(String.valueOf(domain)) )
			return false;
		sendLine("HELO " + domain);
		return getReplyCode() == 250;
	}

	private boolean commandQUIT()throws AgoInternetClientException
	{
		sendLine("QUIT");
		return getReplyCode() == 221;
	}

	private boolean commandMAIL(AgoRFC821Recipient reversepath)throws AgoInternetClientException
	{
		String address = String.valueOf(reversepath.getAddress());
		if( containsLineBreak(address) )
			return false;
		sendLine("MAIL FROM:<" + address + ">");
		return getReplyCode() == 250;
	}

	private boolean commandRECIPIENT(AgoRFC821Recipient forwardpath)throws AgoInternetClientException
	{
		String address = String.valueOf(forwardpath.getAddress());
		if( containsLineBreak(address) )
			return false;
		sendLine("RCPT TO:<"+address+">");
		int replycode = getReplyCode();
		return replycode == 250 ||
			   replycode == 251;
	}

	private boolean commandDATA(AgoMIMEPart part)throws AgoInternetClientException
	{
		sendLine("DATA");
		if( getReplyCode() != 354 )
			return false;
		try
		{
			part.write( new AgByteStuffedOutputStream(getOutputStream()));
		}
		catch( IOException error )
		{
			System.out.println("AgoSMTPSender.commandDATA got IOException: " + error);
			// After a failure partway through the body the session state is unknown, so the socket
			// is closed without QUIT and the flag is cleared.
			super.disconnect();
			m_connected = false;
			return false;
		}
		// end data with <CRLF>.<CRLF>
		sendLine(END_OF_DATA);
		int replycode = getReplyCode();

		debug("Received " + m_lastreplycode);
		return replycode == 250;
	}

	private static boolean containsLineBreak(String value)
	{
		return value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0;
	}

	private static final String END_OF_DATA = "\r\n.";
	static String linesep =  System.getProperties().getProperty("line.separator");
	private boolean m_connected;
	private String m_lastreplytext;
	private int m_lastreplycode;

	/*
	   Reads a possibly multi-line reply ("xyz-text" continuation lines up to
	   a final "xyz text" line), records its text and code and returns the code.
	*/
	private int getReplyCode()throws AgoInternetClientException
	{
		int code = 0;
		AgoEditBuffer text = new AgoEditBuffer(80);

		String line;
		line = readLine();
		// a space after the code marks the last line of the reply
		while( line != null && line.length() > 3 && line.charAt(3) != ' ' )
		{
			// Example: "250-host greets you" followed by "250 OK" gives code 250 and the text "250
			// host greets you", a line separator, then "OK".
			text.append(line.substring(4));
			text.append(linesep);
			line = readLine();
		}
		// the server closed the connection
		if( line == null )
			throw new AgoInternetClientException(MailResources.ERR_INTERNET_CLIENT_READ_IO_FAILURE);

		text.append(line.length() > 4 ? line.substring(4) : "");

		String codestr = line.substring(0,3);
		try
		{
			code = Integer.parseInt(codestr);
		}
		catch( Exception x )
		{	// non-numeric code leaves 0
		}
		text.insert(0, codestr + " ");

		m_lastreplytext = text.toString();
		m_lastreplycode = code;

		return code;
	}

	protected void sendLine(String line)throws AgoInternetClientException
	{
		super.sendLine(line);
	}

	protected String clientName()
	{
		return "AgoSMTPSender";
	}
}
