/*
 * Holds the addresses added for one header field and, on write, joins their toString() forms with
 * ", " after "Name: ". The whole field, CRLF-terminated, goes out in a single streamFromTo call.
 */
package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class AgRFC822HeaderFieldMailboxList extends AgoRFC822HeaderField {

  private Vector m_addresses;

  public AgRFC822HeaderFieldMailboxList(String fieldname) {
    super(fieldname);
    m_addresses = new Vector();
  }

  public void add(AgoMailAddress address) {
    m_addresses.addElement(address);
  }

  public Enumeration elements() {
    return m_addresses.elements();
  }

  public void write(OutputStream outputstream) throws IOException {
    StringBuffer headerfield = new StringBuffer();

    headerfield.append(getName());
    headerfield.append(": ");

    int linelen = headerfield.length();

    final int entries = m_addresses.size();
    for (int entry=0;entry<entries;entry++) {
      String address = m_addresses.elementAt(entry).toString();

      // If this isn't the first entry, add a separator comma
      if (entry != 0) {
        headerfield.append(", ");
        linelen += 2;
      }

      // If this isn't the first value AND it won't fit, put it on a new line...
      if (entry != 0 && (linelen + address.length()) > 80) {
        headerfield.append("\r\n ");
        linelen = 3;
      }

      headerfield.append(address);
      linelen += address.length();
    }

    headerfield.append("\r\n");

    AgoStreamer.streamFromTo(headerfield.toString(), outputstream);
  }
}
