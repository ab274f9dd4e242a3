package com.syrorio.srv.mail;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Group Address consists of a Name and a list of
 * <code>AgoMailAddressMailbox</code>es.
 *
 *  <p>
 *  Unlike a <code>AgoMailAddressMailbox</code>, the
 *  <code>AgoMailAddressGroup</code> can be created without a name.
 *
 *
 * See RFC 822 and RFC's 2047, 2048 and 2049 for details.
 *
 * @see <code>AgoMailAddress</code>
 * @see <code>AgoMailAddressMailbox</code>
 */
public class AgoMailAddressGroup extends AgoMailAddress {
    /**
	 * <code>Vector</code> contains <code>AgoMailAddressMailbox</code>es 
	 */
	private Vector m_mailboxes;
	/**
	 * Constructs an empty <code>AgoMailAddressGroup</code> without a name. The name can be
	 * set using {@link #setName}.
	 */
    public AgoMailAddressGroup() {
		// The name is left to the superclass no-argument constructor.
		m_mailboxes = new Vector();
    }
	/**
	 * Constructs an <code>AgoMailAddressGroup</code> with the specified name. The name can be
	 * retrieved using {@link #getName}.
	 * 
	 * @param name A String holding the name for the Group.
	 */  
    public AgoMailAddressGroup(String name) {
		super(name);
		m_mailboxes = new Vector();
    }

	/**
	 * Adds a <code>AgoMailAddressMailbox</code> to the Internal collection of Mailbox addresses that
	 * make up the list of mailboxes for the Group.   
	 * 
	 * @param mailbox the <code>AgoMailAddressMailbox</code> Object to be added.
	 */
	public void add(AgoMailAddressMailbox mailbox) {
    	// Order is kept and duplicates are allowed. Both matter to equals, which compares
    	// mailboxes position by position.
    	m_mailboxes.addElement(mailbox);
    }

  	/**
  	 * Returns an <code>Enumeration</code> containing all the <code>AgoMailAddressMailbox</code>es in
  	 * the <code>AgoMailAddressGroup</code>.
  	 * 
  	 * @return An <code>Enumeration</code> over the <code>AgoMailAddressMailbox</code>es in
  	 * the <code>AgoMailAddressGroup</code>.
  	 */
  	public Enumeration elements() {
    	return m_mailboxes.elements();
    }

  	/**
  	 * Returns a <code>String</code> representation of the object.
  	 *
  	 *  @return A String representation of the Object.
  	 */
	public String toString() {
	    StringBuffer buffer = new StringBuffer();
    	buffer.append(getName());
    	buffer.append(":");
    	boolean first = true;
		// For a group named "team" with mailboxes x and y, the result is "team: x, y;". An empty
		// group gives "team:;".
		for (Enumeration enumeration = m_mailboxes.elements(); enumeration.hasMoreElements(); ) {
	    	AgoMailAddressMailbox addressbox = (AgoMailAddressMailbox)enumeration.nextElement();
	    	if (!first)
	    		buffer.append(", ");
	    	else {
	    		buffer.append(" ");
	    		first = false;
	    	}
	    	buffer.append(addressbox.toString());
    	}
    	buffer.append(";");
    	return buffer.toString();		
    }
  	/**
  	 * Compares two <code>AgoMailAddressGroup</code> Objects. This means that the two Objects must
  	 * have the same number of <code>AgoMailAddressMailbox</code>es and each pair of mailboxes
  	 * must be equal according to the <code>AgoMailAddressMailbox.equals(...)</code> method.
  	 * It does not compare names.
  	 * 
  	 * @param object To which the comparison must be made. object can be of any type.
  	 * @return <code>true</code> if the specified Object can be considered equal to this one, <code>false</code> otherwise.
  	 */
	public boolean equals(Object object) {
    	// AgoMailAddressMailbox does not override equals, so each pair matches only when both
    	// positions hold the same object.
    	if (!(object instanceof AgoMailAddressGroup))
    		return false;
    	AgoMailAddressGroup group = (AgoMailAddressGroup)object;
    	Enumeration enum1 = elements();
    	Enumeration enum2 = group.elements();
      	// The comparison depends on order, so groups holding the same mailboxes in a different
      	// order are unequal.
      	while(enum1.hasMoreElements() && enum2.hasMoreElements()) {
      		AgoMailAddressMailbox aMailbox = (AgoMailAddressMailbox)enum1.nextElement();
      		AgoMailAddressMailbox aCompareMailBox = (AgoMailAddressMailbox)enum2.nextElement();
			if (!aMailbox.equals(aCompareMailBox)) {
        		return false;
	      	}
	    }
	    // if they are both at the end then they have the same number of mailboxes;
    	// if one is not at the end there are more elements.
    	return !(enum1.hasMoreElements() || enum2.hasMoreElements());
  	}
}
