package com.syrorio.srv.mail;

import java.util.Vector;

/**
 * List of 1+ mail reipients 
 */
public class AgoRFC821RecipientList
{
  private Vector m_list = new Vector();
  
  public AgoRFC821RecipientList()
  {
  }
  
  /**
   * return a recipient, 0 based
   */
  public AgoRFC821Recipient get(int index)
  {
	// Indexes run from 0 to count() - 1. Any other index makes Vector throw
	// ArrayIndexOutOfBoundsException.
	return (AgoRFC821Recipient)m_list.elementAt(index);
  }
  
  public void add(AgoRFC821Recipient address)
  {
	m_list.addElement(address);
  }
  
  public void add(String address)
  {
	m_list.addElement(new AgoRFC821Recipient(address));
  }
  
  /**
   * return 0 if none in the list; otherwise # in the list 
   */
  public int count()
  {
	return m_list.size();
  }
}
