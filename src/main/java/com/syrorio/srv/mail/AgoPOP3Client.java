package com.syrorio.srv.mail;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Extension of AgoInternetClient implementing the POP3 protocol for reading messages from a POP3 server
 * <br>
 * A single POP3 server can be connected to at any one time. For reading messages on more than one
 * POP3 server at a time use multiple instances of this class.
 *
 * <p><b>Example - simple use of AgoPOP3Client:</b>
 * <br>
 * <code>
 * Connect to server "&lt;pop3_host_name&gt;" as user "&lt;user&gt;" with password "&lt;password&gt;":<br>
 * AgoPOP3Client client = new AgoPOP3Client();<br>
 * client.connect("&lt;pop3_host_name&gt;", AgoPOP3Client.POP3_PORT, "&lt;user&gt;", "&lt;password&gt;");
 * <br><br>
 * Get all messages on server<br>
 * for (int i = 0; i &lt; client.getMessageCount(); i++)<br>
 * 	AgoByteStore message = client.getMessage(i);<br>
 * 	// process the message<br>
 * 	// delete the message if processing went successful (e.g. put in database)<br>
 * client.deleteMessage(i);<br><br>
 * Close the connection (saves transfering the earlier deleted<br>
 * messages if a new session is started.<br>
 * client.disconnect();<br>
 * </code>
 */
public class AgoPOP3Client extends AgoInternetClient
{
  /** POP3 well known port number. Default port to use when connecting to a POP3 server */
  public final static int POP3_PORT = 110;

  /** Is this client connected to a server at present? */
  private boolean m_connected = false;
  /** When the server replies its reply text is stored here */
  private String m_lastresponsetext;

  public AgoPOP3Client()
  {
  super();
  }

  /**
   * Construct client with transcript on or off
   *
   * @param debugon True turns on transcript
   */
  public AgoPOP3Client (boolean debugon)
  {
  super(debugon);
  }
  
  /**
   * Establish connection with POP3 server on the given host and port for the specified user and
   * with the given password. Should an error occur, the connection attempt is cleaned up and
   * an appropriate exception thrown.
   *
   * @param host the name of the POP3 server
   * @param port the POP3 port number, usually POP3_PORT
   * @param user user identity, aka login id or account
   * @param password POP3 authentication passphrase
   * @throws AgoInternetClientException
   * @throws AgoPOP3ClientException connection could not be established because of an error
   */
  public void connect(String host, int port, String user, String password) throws 
	 AgoInternetClientException, AgoPOP3ClientException
   {
	 // A second connect on an open session is refused. disconnect must come first.
	 if (m_connected)
     {
       // already connected
       throw new AgoPOP3ClientException(2);
	 }
	 debug("AgoPOP3Client opening connection to '" + host + ":" + port + "'");
	 // let the ancestor open the socket
	 super.connect(host, port);
	 
	 // get the server greeting, clean up if this fails
	 try
	 {
	 if (!getResponse())
	 {
  	   super.disconnect();
       // The socket is closed before the exception is thrown. Because m_connected is still false,
       // connect can be retried on this object.
       throw new AgoPOP3ClientException(12, host + ":" + port, m_lastresponsetext);
	 }
	 // identify and authenticate ourselves, close the session socket if either fails
	 if (!commandUSER(user))
	 {
	   super.disconnect();
       throw new AgoPOP3ClientException(13, host + ":" + port, m_lastresponsetext);
	 }
	 // USER and PASS failures share code 13. The password travels in plain text in the PASS
	 // command.
	 if (!commandPASS(password))
	 {
	   super.disconnect();
       throw new AgoPOP3ClientException(13, host + ":" + port, m_lastresponsetext);
	 }
	 }
	 catch (AgoInternetClientException e)
	 {
	   super.disconnect();
	   throw e;
	 }
	 // everything done and we are in sync
	 m_connected = true;
   }
   
  /**
   * Returns the number of messages available on the connected POP3 host server.
   *
   * @return number of messages left on the server to receive
   * @throws AgoInternetClientException
   * @throws AgoPOP3ClientException unrecoverable error, e.g. server sent unexpected response
   */
  public int getMessageCount() throws AgoInternetClientException, AgoPOP3ClientException
  {
	// a session has to be established before server commands can be used to retrieve messages
	if (!m_connected)
	{
      throw new AgoPOP3ClientException(1);
	}
	if (!commandSTAT())
    {
      throw new AgoPOP3ClientException(14, m_lastresponsetext);
    }
	// extract the number of messages currently available for retrieval from server 
	// and return to caller
	StringTokenizer st = new StringTokenizer(m_lastresponsetext);
    // skip the status indicator in the first token
    st.nextToken(); 
    // extract number of messages, 0 if missing or not a number
    int m,nummessages;
	// For a STAT reply "+OK 3 1205", the second token gives 3. A missing or non-numeric count
	// yields 0, not an exception.
	m = 0;
    try
    {
      String sm;

      if ((sm = st.nextToken()) != null)
      {
        m = Integer.parseInt(sm);
      }
    }
    catch (NumberFormatException sx)
    {
      m = 0;
    }
    catch (NoSuchElementException sx)
    {
      m = 0;
    }
	nummessages = m;
	
	return nummessages;
  }
  
  /**
   * Returns an AgoByteStore representing the message the messagenum value provides.
   * Note that messages remain on the server unless you issue the deleteMessage(int) 
   * call. 
   *
   * @param messagenum message number to retrieve, NOT message ID, e.g. 0 is first message retrieved
   * @return AgoByteStore the message
   * @throws AgoInternetClientException
   * @throws AgoPOP3ClientException unrecoverable error, e.g. server sent unexpected response
   * @see #disconnect
   * @see #deleteMessage(int)
   */
  public AgoByteStore getMessage(int messagenum) throws AgoInternetClientException, AgoPOP3ClientException
  { 
	// a session has to be established before server commands can be used to retrieve messages
	if (!m_connected)
	{
      throw new AgoPOP3ClientException(1);
	}
	// messagenum is zero based, so getMessage(0) sends "RETR 1".
	if (!commandRETR(messagenum))
	{
      throw new AgoPOP3ClientException(14, m_lastresponsetext);
	}
	// read the byte-stuffed message up to the terminating "."
	try
	{
	  AgoByteStoreDyna messagestore = new AgoByteStoreDyna(new AgByteStuffedInputStream(getInputStream()));
	  
	  return messagestore;
	}
	catch (IOException ioex)
	{
      throw new AgoPOP3ClientException(ioex, 15);
    }
  }
  
  /**
   * Marks a message for deletion on the connected POP3 host server.
   *
   * @return boolean true if the server accepted the deletion
   * @throws AgoInternetClientException
   * @throws AgoPOP3ClientException unrecoverable error, e.g. no session established
   * @see #getMessage 
   */
  public boolean deleteMessage(int messagenum) throws AgoInternetClientException, AgoPOP3ClientException
  {
	// a session has to be established before server commands can be used to retrieve messages
	if (!m_connected)
	{
      throw new AgoPOP3ClientException(1);
	}
		  
    // If the server rejects DELE, this returns false instead of throwing. Under POP3 a marked
    // message is only removed when QUIT ends the session, and RSET can undo the mark before then.
    return commandDELE(messagenum);
  }
    
  /**
   * Reset the state of all messages marked as deleted, designed for use once a transaction is 
   * started with the getMessage and deleteMessage(int) methods
   * 
   * @return boolean status resets performed successfully
   * @throws AgoInternetClientException
   * @throws AgoPOP3ClientException unrecoverable error, e.g. no session established
   */
  public boolean resetDeletedMessages() throws AgoInternetClientException, AgoPOP3ClientException
  {
	// a session has to be established before server commands can be used to reset message
	if (!m_connected)
	{
      throw new AgoPOP3ClientException(1);
	}
	
	return commandRSET();
  }
  
  /**
   * Disconnect with the POP3 host server. Quietly disconnects if errors occur.
   *
   */
  public void disconnect()
  {
	// m_connected is cleared even when QUIT or the close fails, so a later connect is allowed.
	if (m_connected)
	{
	  try
	  {
	    // attempt to disconnect from POP3 server
	    try
	    {
		  commandQUIT();
	    }
	    finally
	    {
	      // close primary session socket
		  super.disconnect();
	    }
	  }
	  // errors while quitting or closing are ignored
	  catch (AgoPOP3ClientException thatwejustignore)
	  {
	  }
	  catch (AgoInternetClientException thatwejustignore)
	  {
	  }
	  m_connected = false;
	}
  }  
   
  private boolean commandUSER(String user) throws AgoInternetClientException
  {
	sendLine("USER " + user);

    return getResponse();
  }
  
  private boolean commandPASS(String passwd) throws AgoInternetClientException
  {
	sendLine("PASS " + passwd);

    return getResponse();
  }
  
  private boolean commandSTAT() throws AgoInternetClientException
  {
	sendLine("STAT");

    return getResponse();
  }
  
  private boolean commandRETR(int message) throws AgoInternetClientException
  {
    // +1 to nth message vs. 0 based system 
	sendLine("RETR " + Integer.toString(message + 1));

    return getResponse();
  }
  
  private boolean commandDELE(int message) throws AgoInternetClientException
  {
    // +1 to nth message vs. 0 based system 
	sendLine("DELE " + Integer.toString(message + 1));

    return getResponse();
  }
  
  private boolean commandRSET() throws AgoInternetClientException
  {
	sendLine("RSET");

    return getResponse();
  }
    
  private boolean commandQUIT() throws AgoInternetClientException
  {
	sendLine("QUIT");

    return getResponse();
  }

  /**
   * Returns boolean status of whether or not a server response starts with a '+'
   */
  private boolean getResponse() throws AgoInternetClientException
  {
	String replytext;
	// A null line means the stream ended, and that counts as a failed reply.
	if ((replytext = readLine()) == null)
	{
      return false;
	}
	debug("Server replied '" + replytext + "'");
	// Kept so callers can put the server's text into the exception when a command fails.
	m_lastresponsetext = replytext;
	
	// POP3 replies start with "+OK" or "-ERR", so only the first character is tested.
	return replytext.charAt(0) == '+';
  }
    
  protected String clientName()
  {
	return "AgoPOP3Client";
  }
}
