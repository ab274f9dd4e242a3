package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * A print stream to a connection (a remote console) whose input side is watched: when the other
 * end closes it, the stream takes itself out of the multiplexers it was added to and closes.
 */
public class MonitoredPrintStream extends PrintStream
{
    private final Vector m_listeners = new Vector();

    public MonitoredPrintStream(final InputStream in, PrintStream out)
    {
        super(out, true);
        Thread t = new Thread("MonitoredPrintStream") {
            public void run()
            {
                try {
                    while (in.read() != -1)
                        ;
                }
                catch (IOException e) {
                    // The connection broke: that ends it as well.
                }
                detach();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void addListener(MuxPrintStream mux)
    {
        m_listeners.addElement(mux);
    }

    private void detach()
    {
        synchronized (m_listeners) {
            for (int i = 0; i < m_listeners.size(); i++)
                ((MuxPrintStream)m_listeners.elementAt(i)).removeStream(this);
            m_listeners.removeAllElements();
        }
        close();
    }
}
