package com.syrorio.srv.mail;

/**
 * A Mailbox Address contains an Address and, optionally, a Name.
 * The Address must be in conformance with RFC 822/2822. The Name is a
 * more free-flow and meaningful name, and can be given together with the
 * character set it is written in.
 *
 *
 * See RFC 822 and RFC's 2047, 2048 and 2049 for details.
 *
 *
 * @see AgoMailAddressGroup
 */
public class AgoMailAddressMailbox {
    /**
   	 * <code>String</code> holding the name for the Mailbox.
   	 */
	private String m_name;
	/**
	 * <code>String</code> holding the address for the Mailbox. 
	 */
    private String m_address;
	/**
	 * <code>String</code> holding the Character Set for the Name.
	 */
    private String m_namecharset;
	/**
	 * Constructs an empty <code>AgoMailAddressMailbox</code> without a name and address. 
	 */
    public AgoMailAddressMailbox() {}

	/**
	 * Constructs an <code>AgoMailAddressMailbox</code> with the specified name and address.
	 * No charset is given for the Name.
	 * 
	 * @param name A String holding the name for the Mailbox.
	 * @param address A String holding the address for the Mailbox.
	 */
    public AgoMailAddressMailbox(String name, String address) {
		// A null charset means the name is encoded by Util.encodePhrase without a charset.
		this(name, address, null);
    }

	/**
	 * Constructs an <code>AgoMailAddressMailbox</code> with the specified name and address, and the
	 * given charset for the Name.
	 * 
	 * @param name A String containing the Name.
	 * @param address A String containing the address
	 * @param charset A String specifying the charset for the name, or <code>null</code>
	 */
	public AgoMailAddressMailbox(String name, String address, String charset) {
		m_name = name;
		m_namecharset = charset;
		m_address     = address;
    }

	/**
	 * Returns the current name of the Mailbox or <code>null</code> if it does not have a name yet. 
	 * 
	 * @return The name of the Mailbox or <code>null</code>.
	 */
    public String getName() {
		return m_name;
    }

	/**
	 * Sets the name of the Mailbox to the specified String, without a charset.
	 * 
	 * @param name A String representing the Name of the Mailbox.
	 * @see Util#encodePhrase(String, String)
	 */
    public void setName(String name) {
		// This drops any charset set earlier, not just the name.
		setName(name, null);
    }

	/**
	 * Sets the name of the mailbox to the specified String, in the character set specified by
	 * the string <code>charset</code>. The <code>Util.encodePhrase</code> method is used to print
	 * the name.
	 * 
	 * @param name A String representing the Name of the Mailbox.
	 * @param charset A String specifying the charset for the name, or <code>null</code>
	 * @see Util#encodePhrase(String, String)
	 */
    public void setName(String name, String charset) {
		m_name = name;
		m_namecharset = charset;
    }

	/**
	 * Returns the current address of the Mailbox as a <code>String</code>.
	 * 
	 * @return The address of the Mailbox.
	 */
	public String getAddress() {
		return m_address;
    }

	/**
	 * Sets the address of the Mailbox to the specified <code>String</code>.
	 *
	 * @param address <code> String</code> representing the Address of the Mailbox.
	 */
    public void setAddress(String address) {
		m_address = address;
    }

	/**
	 * Returns the <code>String</code> representation of the Object. If the <code>AgoMailAddressMailbox</code>
	 * has an associated name, this will be put in front of the address in angle brackets,
	 * encoded with <code>Util.encodePhrase</code>.
	 *
	 * @return the <code>String</code> representation as described. 
	 */
    public String toString() {
		// A null or empty name yields the bare address, with no angle brackets.
		if ((m_name == null) || (m_name.length() == 0))
	  		return m_address;
		// With name "Ann" and address x, the result is the encoded phrase for "Ann" followed by "
		// <x>".
		return new StringBuffer().append(Util.encodePhrase(m_name, m_namecharset)).append(" <").append(m_address).append(">").toString();
    }
}
