/*
 * Represents a header field whose body is a main value followed by "; "-separated parameters.
 * write lets the superclass emit its part of the field first, then appends the value, the
 * parameters and CRLF.
 */
package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class AgoMIMEHeaderField extends AgoRFC822HeaderField {
    private String m_fieldvalue;
    /**
     * Keyed by attribute name, so setting the same attribute twice keeps only the last value;
     * Hashtable iteration fixes no parameter order on output.
     */
    private Hashtable m_parameters;

    public AgoMIMEHeaderField(String fieldname, String fieldvalue) {
      super(fieldname);
      m_fieldvalue = fieldvalue;
      m_parameters = new Hashtable();
    }

    public String value() {
        return(m_fieldvalue);
    }

    public void setParameter(String arrtibute, String value) {
      m_parameters.put(arrtibute, (Object)new Parameter(arrtibute, value));
    }

    public String getParameter(String arrtibute) {
      Parameter parameter = null;
      if (null == (parameter = (Parameter)m_parameters.get(arrtibute))) {
        return(null);
      }
      return(parameter.value());
    }

    private Enumeration parameters() {
      return(m_parameters.elements());
    }

    public void write(OutputStream out) throws IOException {
        super.write(out);
        StringBuffer buffer = new StringBuffer();
        buffer.append(m_fieldvalue);
        Enumeration parametersenum = m_parameters.elements();
        while(parametersenum.hasMoreElements()) {
          Parameter parameter = (Parameter)parametersenum.nextElement();
          // Each parameter is prefixed by "; " and rendered by Parameter.toString.
          buffer.append("; ");
          buffer.append(parameter.toString());
        }
        // CRLF ends the field line.
        buffer.append("\r\n");
        AgoStreamer.streamFromTo(buffer.toString(), out);
    }
}
