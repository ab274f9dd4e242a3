package com.syrorio.srv.mail;

/**
 * An object representing an e-mail recipient, either an envelope reverse path, a foward path, or a header 
 * e-mail address.
 *<br>
 * Can contain the address of the recipient, and if an error occured during a send the SMTP reply code sent
 * by the server (e.g. 550 Invalid Address). It is necessary to expose this data to the caller of
 * methods in AgoSMTPClient so indications about which recipients succeeded (250 OK).
 */
public class AgoRFC821Recipient 
{
  /** Server reply code */
  private String m_smtpreplycode;
  /** E-mail address of recipient */
  private String m_address;
  
  /**
   * only constructor for class. The address is the standard format of an address,
   * e.g. user@host
   *
   * @param address address of the recipient to identify from the caller
   */
  public AgoRFC821Recipient(String address)
  {
	// Unlike setAddress, the constructor accepts null. In that case addressLength throws
	// NullPointerException.
	m_address = address;
  }
  
  /** 
   * get the recipients address data <p>
   */
  public String getAddress()
  {
	return m_address;
  }
  
  public void setAddress(String address)
  {
	if (address == null)
	{
	throw new NullPointerException();
	}
	m_address = address;
  }
  
  /**
   * Length of the address
   */
  public int addressLength()
  {
	// Throws NullPointerException when the address is null.
	return m_address.length();
  }
  
  /**
   * Get the SMTP reply code text 
   */
  public String getSMTPReplyCode()
  {
	// Null until setSMTPReplyCode is called, and the setter rejects null.
	return m_smtpreplycode;
  }
  
  public void setSMTPReplyCode(String smtpreplycode)
  {
	if (smtpreplycode == null)
	{
	throw new NullPointerException();
	}
	m_smtpreplycode = smtpreplycode;
  }
}
