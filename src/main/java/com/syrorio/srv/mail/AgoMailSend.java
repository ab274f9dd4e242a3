package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgoURLHelper;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The class AgoMailSend is a general purpose e-mail sender. An e-mail message is sent by first constructing a message object. A "from" address is added (setFrom) and "to", "cc", and "bcc" addresses. The e-mail body is added in parts. Parts can be added as plain or HTML text, file attachments, or have other parts appended (one level).
 *<br>
 * The message object may be re-used. Multiple messages with different contents can be created and submitted without constructing new message objects.
 *<br>
 * The most basic use of AgoMailSend involves two basic steps:
 * <ol>
 * <li> Construct a message object
 * <li> Submit the message object to an e-mail relay
 * </ol>
 * 
 *<p><b>Construct Message Object</b>
 * <br>
 * A new message is constructed by establishing the "from" and "to" e-mail addresses, and the content of the message, one part at a time.
 * 
 *<p><b>Submit Message to e-mail Relay</b>
 * <br>
 * To submit an e-mail message to a relay first create an object of class AgoMailSend and then call the method <em>submitMessage(...)</em> with the appropriate arguments:
 * <p>
 * <code>
 * AgoMailSend msg = new AgoMailSend();
 * <br>
 * // construct message object
 * ...
 * <br>
 * String messageID = msg.submitMessage("&lt;mail_host_name&gt;");
 * <br>
 * </code>
 */
public class AgoMailSend
{
	// the default charset
  public static final String 	                    CHARSET_DEFAULT = null;
  
  /**
   * A null charset or mechanism is passed on unchanged to AgoCharSetIdentifier and
   * AgoEncodingIdentifier, so the null constants select whatever default those classes apply.
   */
  public static final String 	                    // US-ASCII
  													CHARSET_US_ASCII = "us-ascii"; 
  public static final String 	                    // Latin-1, West European
  													CHARSET_ISO_8859_1 = "iso-8859-1"; 
  public static final String 	                    // Latin-2, Central/Easter European
  													CHARSET_ISO_8859_2 = "iso-8859-2";
  public static final String 	                    // Latin-3, South European
  													CHARSET_ISO_8859_3 = "iso-8859-3";
  public static final String 	                    // Latin-4, North European
  													CHARSET_ISO_8859_4 = "iso-8859-4";
  public static final String 	                    // Latin, Cyrillic
  													CHARSET_ISO_8859_5 = "iso-8859-5"; 
  public static final String 	                    // Latin, Arabic
  													CHARSET_ISO_8859_6 = "iso-8859-6"; 
  public static final String 	                    // Latin, Greek
  													CHARSET_ISO_8859_7 = "iso-8859-7";
  /**
   * Latin, Hebrew
   */
  public static final String 	                    CHARSET_ISO_8859_8 = "iso-8859-8"; 
  public static final String 	                    // Latin-5, Turkish
  													CHARSET_ISO_8859_9 = "iso-8859-9";
  public static final String 	                    // JIS X 0208-1990 octets with two 7-bit escape sequences
  													CHARSET_ISO_2022_JP = "iso-2022-jp";

  public static final String 	                    // use default
                                                    MECHANISM_DEFAULT = null;
   // Data with only 7-bit octets
  public static final String                        MECHANISM_7BIT = "7bit";
  // Data using a limited number of octets outside the 7-bit range
  public static final String                        MECHANISM_QUOTED_PRINTABLE = "quoted-printable";
  // Arbitrary data encoded into 7-bit characters
  public static final String                        MECHANISM_BASE64 = "base64";
  // Line-oriented data using octets outside the 7-bit range
  public static final String                        MECHANISM_8BIT = "8bit";
  // Unencoded binary data
  public static final String                        MECHANISM_BINARY = "binary";
 
  /**
   * Sent as the X-Mailer header of every submitted message.
   */
  private static final String 	  			        MAILER_DESCRIPTION = "SilverStream Release 3.0 Mail Services";

  // default character set for content messages
  private String	  		                        m_defaultcharset;  
  // the message/part itself belonging to this class (to be build), 
  // 1 level from root message, a MIMEParts need to be merged into 1 mime part
  private AgoMIMEPart 	  	                        m_message;       
  // "from e-mail address" header address
  private Address           	                    m_from;          
  // "replyto" e-mail address
  private Address		  	                        m_replyto;       
  /**
   * These hold Address objects and are created on the first add. The remove methods set them back
   * to null, and null and empty both mean no recipients of that kind.
   */
  private Vector		  	                        m_to;            
  private Vector		  	                        m_cc;            
  private Vector		  	                        m_bcc;       
  // "organization" (not part of standard) header  
  private String		  	                        m_organization;  
  // charset to use in organization header field
  private String		  	                        m_organizationcharset;
  // "subject" header field
  private String		  	                        m_subject;       
  // charset to use in subject header field           
  private String		  	                        m_subjectcharset;
  
  /**
   * Sets the "from" address of the email
   * 
   * @param name String representing name for "from" e-mail field
   * @param address String representing address for "from" e-mail field
   * @return void
   */
  public void setFrom(String name, String address) throws AgoMailSendException
  {
    setFrom(name, address, null);
  }

  /**
   * Sets the "from" address of the email
   * 
   * @param name String representing name for "from" e-mail field
   * @param address String representing address for "from" e-mail field
   * @param charset MIME character set to encode
   * @return void
   */
  public void setFrom(String name, String address, String charset) throws AgoMailSendException
  {
    // The address is required, but the name may be missing.
    if ((address == null) || (address.length() == 0))
    {
      // empty address
      throw new AgoMailSendException(16);
    }
    // An empty name is stored as null, so it is handled the same as no name at all.
    if ((name != null) && (name.length() == 0))
    {
      name = null;
    }
    // A later call replaces the earlier sender. prepMessage uses this address for both the From
    // header and the SMTP reverse path.
    m_from = new Address(name, address, charset, true, true);
  }
  
  /**
   * Set the organization for the message, organization charset = CHARSET_DEFAULT
   * @see #setOrganization(String,String)
   *
   * @param organization String
   * @return void
   */
  public void setOrganization(String organization) throws AgoMailSendException 
  {
    setOrganization(organization, null);
  }

  /**
   * Set the organization for the message
   *
   * @param organization String
   * @param charset MIME character set to encode
   * @return void
   */
  public void setOrganization(String organization, String charset) throws AgoMailSendException 
  {
    // An empty organization becomes null, and prepMessage writes no Organization header for null.
    if ((organization != null) && (organization.length() == 0))
    {
      organization = null;
    }
    m_organization = organization;
    m_organizationcharset = charset;
  }
  
  /**
   * Sets the "reply to" address of the email, using the default charset
   * 
   * @param name String representing name for "reply to" e-mail field
   * @param address String representing address for "reply to" e-mail field
   * @return void
   */
  public void setReplyTo(String name, String address) throws AgoMailSendException
  {
    setReplyTo(name, address, null);
  }

  /**
   * Sets the "reply to" address of the email
   * 
   * @param name String representing name for "reply to" e-mail field
   * @param address String representing address for "reply to" e-mail field
   * @param charset MIME character set to encode
   * @return void
   */
  public void setReplyTo(String name, String address, String charset) throws AgoMailSendException
  {
    if ((address == null) || (address.length() == 0))
    {
      // empty address
      throw new AgoMailSendException(16);
    }
    if ((name != null) && (name.length() == 0))
    {
      name = null;
    }
    // Reply-To is optional. When it was never set, prepMessage adds no Reply-To header.
    m_replyto = new Address(name, address, charset, true, true);
  }
  
  /**
   * Set the subject for the message
   * <br>
   * using the default charset
   * 
   * @param subject String representing the message subject
   * @return void
   */
  public void setSubject(String subject)
  {
    setSubject(subject, null);
  }

  /**
   * Set the subject for the message
   *
   * @param subject String
   * @param charset MIME character set to encode
   * @return void
   */
  public void setSubject(String subject, String charset)
  {
    // Stored as given. Unlike the organization, an empty subject is not turned into null.
    m_subject = subject;
    m_subjectcharset = charset;
  }
  
  /**
   * Adds the destination to the email (send to)
   * <br>
   * using the default charset
   * 
   * @param name String representing name for "to" e-mail field
   * @param address String representing address for "to" e-mail field
   * @return void
   */
  public void addToAddress(String name, String address) throws AgoMailSendException
  {
	addToAddress(name, address, null);
  }

  /**
   * Adds the destination to the email (send to)
   * 
   * @param name String representing name for "to" e-mail field
   * @param address String representing address for "to" e-mail field
   * @param charset MIME character set to encode
   * @return void
   */
  public void addToAddress(String name, String address, String charset) throws AgoMailSendException
  {
	if(m_to == null)
	{
	  m_to = new Vector();    
	}
	// With these default flags the address appears in the To header and is also an SMTP recipient.
	addAddress(name, address, m_to, charset, true, true);
  }

  /**
   * Adds the destination to the email (send to), including flags
   * to determine whether or not to include address in header and/or SMTP envelope
   * <br>
   * using the default charset
   * 
   * @param name String representing name for "to" e-mail field
   * @param address String representing address for "to" e-mail field
   * @param inheader specify whether email address should be included in header (To:), or not (not or bcc)
   * @param inenvelope specify whether email address should be included in SMTP transmission envelope (rcpt to), or not
   * @return void
   */
  public void addToAddress(String name, String address, boolean inheader, boolean inenvelope) throws AgoMailSendException
  {
	addToAddress(name, address, null, inheader, inenvelope);
  }

  /**
   * Adds the destination to the email (send to), including flags
   * to determine whether or not to include address in header and/or SMTP envelope
   * 
   * @param name String representing name for "to" e-mail field
   * @param address String representing address for "to" e-mail field
   * @param charset MIME character set to encode
   * @param inheader specify whether email address should be included in header (To:), or not (not or bcc)
   * @param inenvelope specify whether email address should be included in SMTP transmission envelope (rcpt to), or not
   * @return void
   */
  public void addToAddress(String name, String address, String charset, boolean inheader, boolean inenvelope) throws AgoMailSendException
  {
	if(m_to == null)
	{
	  m_to = new Vector();    
	}
	// With inheader false the address still receives the message but is left out of To. With
	// inenvelope false it shows in To but is not sent to. prepMessage requires at least one To
	// address with inheader true.
	addAddress(name, address, m_to, charset, inheader, inenvelope);
  }

  /**
   * Adds the address to the cc list of the email
   * <br>
   * using the default charset
   * 
   * @param name String representing name for "cc" e-mail field
   * @param address String representing address for "cc" e-mail field
   * @return void
   */
  public void addCcAddress(String name, String address) throws AgoMailSendException
  {
    addCcAddress(name, address, null);
  }

  /**
   * Adds the address to the cc list of the email
   * 
   * @param name String representing name for "cc" e-mail field
   * @param address String representing address for "cc" e-mail field
   * @param charset MIME character set to encode
   * @return void
   */
  public void addCcAddress(String name, String address, String charset) throws AgoMailSendException
  {
    if(m_cc == null)
    {
      m_cc = new Vector();    
    }
    addAddress(name, address, m_cc, charset, true, true);
  }

  /**
   * Adds the address to the cc list of the email and allows control over inheader and inenvelope
   * <br>
   * using the default charset
   * 
   * @param name String representing name for "cc" e-mail field
   * @param address String representing address for "cc" e-mail field
   * @param inheader specify whether email address should be included in header (cc:), or not
   * @param inenvelope specify whether email address should be included in SMTP transmission envelope (rcpt to), or not
   * @return void
   */
  public void addCcAddress(String name, String address, boolean inheader, boolean inenvelope) throws AgoMailSendException
  {
    addCcAddress(name, address, null, inheader, inenvelope);
  }

  /**
   * Adds the address to the cc list of the email
   *
   * @param name String representing name for "cc" e-mail field
   * @param address String representing address for "cc" e-mail field
   * @param charset MIME character set to encode
   * @param inheader specify whether email address should be included in header (cc:), or not
   * @param inenvelope specify whether email address should be included in SMTP transmission envelope (rcpt to), or not
   * @return void
   */
  public void addCcAddress(String name, String address, String charset, boolean inheader, boolean inenvelope) throws AgoMailSendException
  {
    if(m_cc == null)
    {
      m_cc = new Vector();
    }
    addAddress(name, address, m_cc, charset, inheader, inenvelope);
  }

  /**
   * Adds the destination to the email (send bcc)
   * <br>
   * using the default charset
   * 
   * @param name String representing name for "bcc" e-mail field
   * @param address String representing address for "bcc" e-mail field
   * @return void
   */
  public void addBccAddress(String name, String address) throws AgoMailSendException
  {
	if(m_bcc == null)
	{
	  m_bcc = new Vector();    
	}
	// inheader is always false here, so bcc addresses only reach the SMTP envelope. The bcc header
	// built in prepMessage never gets entries from this method.
	addAddress(name, address, m_bcc, null, false, true);
  }
  
  
  /**
   * Remove destination(s) to the email (send to)
   */
  public void removeToAddresses()
  {
    // The next add starts a new Vector. After the To addresses are removed, submitMessage fails
    // until a To address is added again.
    if(m_to != null)
    {
      m_to = null;
    }
  }
  
  /**
   * Remove destination(s) to the email-cc.
   */
  public void removeCcAddresses()
  {
    if(m_cc != null)
    {
      m_cc = null;
    }
  }
  
  /**
   * Remove destination(s) to the email-bcc
   */
  public void removeBccAddresses()
  {
    if(m_bcc != null)
    {
      m_bcc = null;
    }
  }
  
  /**
   * Adds the destination to the address list provided (to,cc,bcc), with character handling for character
   * set name 
   * 
   * @param name String representing name for email field
   * @param address String representing address for email address field
   * @param addresslist address Vector to add address item to
   * @param charset MIME character set
   * @param inheader email address should be included in email header
   * @param inenvelope email address should be included in email SMTP envelope data
   * @return void
   */
  private final void addAddress(String name, String address, Vector addresslist, String charset, boolean inheader, boolean inenvelope) throws AgoMailSendException
  {
    // Duplicates are not detected, so the same address added twice is stored twice.
    if ((address == null) || (address.length() == 0))
    {
      // empty address
      throw new AgoMailSendException(16);
    }
    if ((name != null) && (name.length() == 0))
    {
      name = null;
    }
    addresslist.addElement(new Address(name, address, charset, inheader, inenvelope));
  }
  
  public void addPlainTextPart(String content) throws AgoMailSendException
  {
	// Without explicit arguments, text parts are labelled us-ascii with 7bit encoding. Pass a
	// charset and mechanism for other content.
	addPlainTextPart(content, CHARSET_US_ASCII, MECHANISM_7BIT);
  }
  
  public void addPlainTextPart(String content, String charset, String encmechanism) throws AgoMailSendException
  {
	try
	{
	  // StringReader throws NullPointerException for null content, and this happens before any
	  // part is added.
	  addTextPart("plain", new AgoCharStoreDyna(new StringReader(content)), charset, encmechanism);
	}
	catch(IOException ioex)
	{
	  // part could not be added
	  throw new AgoMailSendException(ioex, 19);	  
	}
  }
  
  public void addPlainTextPart(Reader contentreader) throws AgoMailSendException
  {
	try
	{
      addTextPart("plain", new AgoCharStoreDyna(contentreader), CHARSET_US_ASCII, MECHANISM_7BIT);
	}
	catch (IOException ioex)
	{
	  throw new AgoMailSendException(ioex, 19);	  
	}	
  }
  
  public void addPlainTextPart(Reader contentreader, String charset, String encmechanism) throws AgoMailSendException
  {
	try
	{
      addTextPart("plain", new AgoCharStoreDyna(contentreader), charset, encmechanism);
	}
	catch(IOException ioex)
	{
	  throw new AgoMailSendException(ioex, 19);	  
	}	  
  }
  
  public void addPlainTextPartFromFile(String filename) throws AgoMailSendException
  {
	addPlainTextPartFromFile(filename, CHARSET_US_ASCII, MECHANISM_7BIT);
  }
  
  public void addPlainTextPartFromFile(String filename, String charset, String encmechanism) throws AgoMailSendException
  {
	try
	{
      // FileReader decodes the file with the platform default encoding, whatever charset label is
      // given here. Every exception, including a missing file, is wrapped with code 19.
      addTextPart("plain", new AgoCharStoreDyna(new FileReader(filename)), charset, encmechanism);
    }
	catch (Exception ex)
	{
      throw new AgoMailSendException(ex, 19);
    }
  }
  
  public void addHTMLTextPart(String content) throws AgoMailSendException
  {
	addHTMLTextPart(content, CHARSET_US_ASCII, MECHANISM_7BIT);
  }
  
  public void addHTMLTextPart(String content, String charset, String encmechanism) throws AgoMailSendException
  {
	try
	{
  	  addTextPart("html", new AgoCharStoreDyna(new StringReader(content)), charset, encmechanism);
	}
	catch(IOException ioex)
	{
	  throw new AgoMailSendException(ioex, 19);	  
	}
  }
  
  public void addHTMLTextPart(Reader contentreader) throws AgoMailSendException
  {
	try
	{
      addTextPart("html", new AgoCharStoreDyna(contentreader), CHARSET_US_ASCII, MECHANISM_7BIT);
	}
	catch (IOException ioex)
	{
	  throw new AgoMailSendException(ioex, 19);	  
	}	
  }
  
  public void addHTMLTextPart(Reader contentreader, String charset, String encmechanism) throws AgoMailSendException
  {
	try
	{
      addTextPart("html", new AgoCharStoreDyna(contentreader), charset, encmechanism);
	}
	catch(IOException ioex)
	{
	  throw new AgoMailSendException(ioex, 19);	  
	}	  
  }

  public void addHTMLTextPartFromFile(String filename) throws AgoMailSendException
  {
	addHTMLTextPartFromFile(filename, CHARSET_US_ASCII, MECHANISM_7BIT);
  }

  public void addHTMLTextPartFromFile(String filename, String charset, String encmechanism) throws AgoMailSendException
  {
	try
	{
      addTextPart("html", new AgoCharStoreDyna(new FileReader(filename)), charset, encmechanism);
    }
	catch (Exception ex)
	{
      throw new AgoMailSendException(ex, 19);
    }
  }
  
  /**
   * Every text part goes through addPart. The first part becomes the root, and later parts turn
   * the message into multipart/mixed.
   */
  private final void addTextPart(String subtype, AgoCharStore charstore, String charset, String encmechanism)
  {
	AgoMIMEPartText tmp = new AgoMIMEPartText(subtype, null, new AgoCharSetIdentifier(charset), new AgoEncodingIdentifier(encmechanism),
	                                          charstore);
  	addPart(tmp);
  }
  
  /**
   * Add a file attachment, base64 encoded, typed by its file extension
   *   
   * @param filepath String the path to the file to be attached
   * @return void
   */
  public void addFileAttachment(String filepath) throws AgoMailSendException
  {
    // An attachment with no extension, or with a type lacking '/', stays application/octet-stream.
    AgoMIMEPart attachmentpart;
    String majortype = "application";
    String minortype = "octet-stream";
    
    // convert the file extension to mimetype using the system method
    int lastindex = filepath.lastIndexOf('.');
    if (lastindex != -1)
    {
      // The extension keeps its dot. For "photo.gif", ".gif" is looked up, and a result of
      // "image/gif" gives majortype "image" and minortype "gif".
      String fileextension = filepath.substring(lastindex);
      String filetype = AgoURLHelper.getContentTypeFromExtension(fileextension);
      int typedividerindex = filetype.indexOf("/");
      if (typedividerindex != -1)
      {
        majortype = filetype.substring(0, typedividerindex);
        minortype = filetype.substring(typedividerindex + 1);
      }
    }
    
    try
    {
      if (majortype.equals("image"))
      {
        attachmentpart = new AgoMIMEPartImage(minortype, null, new AgoEncodingIdentifier("base64"), new AgoByteStoreFile(filepath));
      }
      else if (majortype.equals("audio"))
      {
        attachmentpart = new AgoMIMEPartAudio(minortype, null, new AgoEncodingIdentifier("base64"), new AgoByteStoreFile(filepath));
      }
      else if (majortype.equals("video"))
      {
        attachmentpart = new AgoMIMEPartVideo(minortype, null, new AgoEncodingIdentifier("base64"), new AgoByteStoreFile(filepath));
      }
      else
      {
        // Every major type other than image, audio and video, text included, becomes an
        // application part. The subtype is kept.
        attachmentpart = new AgoMIMEPartApplication(minortype, null, new AgoEncodingIdentifier("base64"), new AgoByteStoreFile(filepath));
      }
    }
    catch (IOException ioex)
	{
	  throw new AgoMailSendException(ioex, 19);	  
	}

  	addPart(attachmentpart);
  }
  
   public String submitMessage(String server) throws AgoMailSendException
   {
	 // The short forms pass the fixed local host name "mail.example" to the relay.
	 return submitMessage(server, "mail.example", false);
   }
   
   public String submitMessage(String server, boolean debug) throws AgoMailSendException
   {
	 return submitMessage(server, "mail.example", debug);
   }
   
   public String submitMessage(String server, String myhost) throws AgoMailSendException
   {
	 return submitMessage(server, myhost, false);
   }

  /**
   * Submits this email to the specified outgoing SMTP server.
   * 
   * @param server Name of host that will receive the message submission, a relay host
   * <br>
   * @param myhost String representing the host name of the local system
   * <br>
   * @param debugon True turns on the SMTP transcript
   * <br>
   * @return the generated Message-ID of the submitted message
   */
  public String submitMessage(String server, String myhost, boolean debugon) throws AgoMailSendException
  {
    // prepMessage must run first. It throws when no sender or To address is set, and without that
    // check m_from.getAddress() below would fail on null.
    String messageid = prepMessage();

	// sender, message author, where errors go, bounce messages to
	AgoRFC821Recipient reversepath = new AgoRFC821Recipient(m_from.getAddress());
	
    // Forward paths are collected in To, cc, bcc order, and only for addresses with inenvelope
    // true. prepMessage checks only header To addresses, so this list can be empty.
    AgoRFC821RecipientList forwardpathlist = new AgoRFC821RecipientList();
    
    // add the To: recipient list
    addRecipients(m_to, forwardpathlist);    
    // add the cc: recipient list
    addRecipients(m_cc, forwardpathlist);    
    // add the bcc: recipient list
    addRecipients(m_bcc, forwardpathlist);
	    
	AgoSMTPSender sender = new AgoSMTPSender(debugon);

    // The SMTP port is fixed at 25. If connect fails, no disconnect is attempted and the server
    // name is passed into the exception.
    try
    {
   	  // standard SMTP port
   	  sender.connect(server, 25, myhost);
    } 
    catch(AgoInternetClientException ice)
    {
      throw new AgoMailSendException(ice, 6, server);
    }
    
    try
    {
      // Any Throwable from submit, runtime errors included, is wrapped with code 11. The finally
      // block closes the connection on success and on failure.
      sender.submit(m_message, reversepath, forwardpathlist);
    }
    catch (Throwable tx)
    {
      throw new AgoMailSendException(tx, 11);
    }
    finally
    {
      sender.disconnect();
    }
    
    // This is the same value written into the Message-ID header by prepMessage.
    return messageid;
  }
  
  private String prepMessage() throws AgoMailSendException
  {
    if(m_from == null)
    {
      // no from address
      throw new AgoMailSendException(17);
    }
    if(!toAddressPresent())
    {
      // no to address
      throw new AgoMailSendException(18);
    }
    
    // A message with no parts is sent as an empty text/plain part, so the headers still have a
    // part to attach to.
    if(m_message == null)
    {
	  m_message = new AgoMIMEPartText("plain");
    }
    
    // Each call installs a fresh header set. A reused object therefore replaces the previous
    // headers and gets a new Message-ID and Date on every submit.
    m_message.setHeaderFieldSet(new AgoRFC822HeaderFieldSet());
    // add the default Header Fields, no Received at this time
    
    // generate Message-ID field
    String messageid = Util.makeMessageID();
    addHeaderField("Message-ID", messageid, null);
    // generate the Date: field
    addHeaderField("Date", Util.getTimeDateString(), null);
    // generate From: field headerfield
    addFromHeaderField();      
    // generate Reply-To: headerfield
    addReplyToHeaderField();
    // add Organization header field
    if(m_organization != null)
    {
      addHeaderField("Organization", m_organization, m_organizationcharset);
    }
    // generate To: headerfield
    addAddressHeaderField("To", m_to);
    // generate cc: headerfield
    addAddressHeaderField("cc", m_cc);
    // generate bcc: headerfield
    addAddressHeaderField("bcc", m_bcc);
    // generate subject header field
    addHeaderField("Subject", m_subject, m_subjectcharset);    
    // remaining MIME related header fields
    m_message.setHeaderField("MIME-Version", "1.0");    

    // add the following to identify the mailer
    addHeaderField("X-Mailer", MAILER_DESCRIPTION, null);    
    
    return messageid;
  }
  
  /**
   * True only when at least one To address is marked for the header. cc or bcc addresses alone, or
   * To addresses that only go to the envelope, do not count.
   */
  private final boolean toAddressPresent()
  {
    if(m_to == null)
    {
      return false;
    }
    else if (m_to.size() == 0)
    {
      return false;
    }
    else
    {
      for (Enumeration e = m_to.elements() ; e.hasMoreElements() ;) 
      {
        Address tmp = (Address)e.nextElement();
        if(tmp.inHeader())
        {
          return true;      
        }
      }
      // means only envelope To address is present
      return false;      
    }
  }
  
  /**
   * The field is written only when at least one address has inheader true. Otherwise it is left
   * out entirely instead of being written empty.
   */
  private final void addAddressHeaderField(String headerfieldname, Vector addresslist) throws AgoMailSendException
  {
    if(addresslist != null)
    {
      if(addresslist.size() != 0)
      {
        AgoRFC822HeaderFieldList headerfield = new AgoRFC822HeaderFieldList(headerfieldname);
        int itemsadded = 0;
  
        for (Enumeration e = addresslist.elements() ; e.hasMoreElements() ;) 
        {
          Address tmp = (Address)e.nextElement();

          if(tmp.inHeader())
          {
            itemsadded++;
            headerfield.add(tmp);
          }
        }
        
        if(itemsadded != 0)
        {
          m_message.setHeaderField(headerfield);
        }    
      }
    }
  } 
  
  /**
   * Construct a From: headerfield to the outgoing message
   * 
   * @return void
   */
  private final void addFromHeaderField() throws AgoMailSendException
  {
	// m_from is never null here, because prepMessage checks it before this is called.
	AgoRFC822HeaderFieldList headerfield = new AgoRFC822HeaderFieldList("From");

    headerfield.add(m_from);
    
    m_message.setHeaderField(headerfield);
  }
  
  /**
   * Add an optional Reply-To: field if set
   * 
   * @return void
   */
  private final void addReplyToHeaderField() throws AgoMailSendException
  {
    // add only if not null
    if(m_replyto != null)
    {
	  AgoRFC822HeaderFieldList headerfield = new AgoRFC822HeaderFieldList("Reply-To");

      headerfield.add(m_replyto);
      
      m_message.setHeaderField(headerfield);
    }    
  }

  /**
   * Add a field to the header, encoded with the given charset
   *
   * @param fieldname String
   * @param fieldbody String
   * @param charset MIME character set
   * @return void
   */
  private final void addHeaderField(String fieldname, String fieldbody, String charset) throws AgoMailSendException
  {
    m_message.setHeaderField(new AgoRFC822HeaderFieldString(fieldname, fieldbody, charset));
  }
  
  /**
   * Add address list elements to the supplied forward path list
   * 
   * @param addresslist address Vector addresses to add to forward path list
   * @param forwardpath AgoRFC821RecipientList 
   * @return void
   */
  private final void addRecipients(Vector addresslist, AgoRFC821RecipientList forwardpath) throws AgoMailSendException
  {
    // A null list adds nothing. Addresses with inenvelope false appear at most in the headers and
    // receive nothing.
    if(addresslist != null)
    {
      for (Enumeration e = addresslist.elements() ; e.hasMoreElements() ;) 
      {
        Address tmp = (Address)e.nextElement();

        if(tmp.inEnvelope())
        {
          forwardpath.add(tmp.getAddress());
        }
      }
    }
  }   

  /**
   * Add a part to the message, if a multipart message then only a single level of 
   * multiparts are allowed.
   * 
   * @param newpart AgoMIMEPart MIME part to be added to message
   * @return void
   */
  public void addPart(AgoMIMEPart newpart)
	{
	// m_message will be null if no part has been added, initially,
	// if only one part has been added to the message, it will be the rootpart
	if (m_message == null)
	{
	  // A single part is sent as the whole message without a multipart wrapper. A second part
	  // wraps the root in multipart/mixed with the root as its first child. If the first part
	  // added was itself a multipart, later parts go into it and are not wrapped again.
	  m_message = newpart;
	}
	else
	{
	  // root message part is not multipart
	  if (!(m_message instanceof AgoMIMEPartMultipart))
	  {
		// make new root m_message from the multi-part
		AgoMIMEPartMultipart multipart = new AgoMIMEPartMultipart("mixed");
		// add current part to make m_message part of multipart set
		multipart.addPart(m_message);
		// set rootpart to be a multipart
		m_message = multipart;
	  }
	  // add next part to the multipart m_message or the new current m_message, 
	  // one level of multi parts allowed 
	  ((AgoMIMEPartMultipart)m_message).addPart(newpart);
	}
  }
}
