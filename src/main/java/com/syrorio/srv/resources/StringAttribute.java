package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A <CODE>StringAttribute</CODE> is a string. */

public class StringAttribute extends Attribute {

    public boolean checkValue(Object obj) {
        // null counts as a valid value for this attribute type.
        return((obj instanceof String) || (obj == null));
    }
    
    public void pickle(DataOutputStream out, Object i) throws IOException {
        // writeUTF prefixes a two-byte length, so the modified UTF-8 encoding must fit in 65535
        // bytes, otherwise UTFDataFormatException is thrown.
        out.writeUTF((String) i);
    }
        
    public Object unpickle(DataInputStream in) throws IOException {
        // Reads the length-prefixed form written by pickle; the two must stay symmetric.
        return(in.readUTF());
    }
    
    /** 
     * The constructor.
     *
     * @param name The attribute name.
     * @param def The default value.
     * @param flags The attribute flags.
     */
    public StringAttribute(String name, String def, int flags) {
        super(name, def, flags);
    }

}
