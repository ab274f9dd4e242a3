package com.syrorio.srv.dbutil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilterBrainDeadInputStream extends FilterInputStream {

    protected FilterBrainDeadInputStream (InputStream in) {
    	super(in);
    }

    /**
     * Reads into a temporary buffer and copies what was read into b at off.
     */
    public int read (byte[] b, int off, int len) throws IOException {
	    // The buffer is sized to len on every call. The stream may fill fewer bytes, so only count
	    // bytes are copied into b at off.
	    byte[] buf = new byte[len];
    	int count = in.read(buf);

        if ( count > 0 )
	        System.arraycopy(buf, 0, b, off, count);

        // Returns -1 at end of stream, unchanged from the underlying read.
        return count;
    }

    public int available () throws IOException {
		try {
	    	return in.available();
		}
		/**
		 * If the underlying stream fails, report that nothing is available.
		 */
		catch ( IOException t ) {
            return 0;
		}
    }
}
