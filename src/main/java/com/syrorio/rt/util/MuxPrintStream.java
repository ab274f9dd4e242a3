package com.syrorio.rt.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * A print stream that writes what it is given to each of its streams. The server makes System.out
 * and System.err such multiplexers, so that a log file or a remote console can follow them.
 */
public class MuxPrintStream extends PrintStream
{
    private final Vector m_streams = new Vector();

    public MuxPrintStream(PrintStream first)
    {
        super(OutputStream.nullOutputStream());
        m_streams.addElement(first);
    }

    /** Makes System.out and System.err multiplexers of what they are now, once. */
    public static synchronized void makeSystemOutErrMultiplexer()
    {
        if (!(System.out instanceof MuxPrintStream))
            System.setOut(new MuxPrintStream(System.out));
        if (!(System.err instanceof MuxPrintStream))
            System.setErr(new MuxPrintStream(System.err));
    }

    public void addStream(PrintStream ps)
    {
        m_streams.addElement(ps);
    }

    public void removeStream(PrintStream ps)
    {
        m_streams.removeElement(ps);
    }

    private PrintStream[] streams()
    {
        synchronized (m_streams) {
            PrintStream[] a = new PrintStream[m_streams.size()];
            m_streams.copyInto(a);
            return a;
        }
    }

    public void write(int b)
    {
        PrintStream[] a = streams();
        for (int i = 0; i < a.length; i++)
            a[i].write(b);
    }

    public void write(byte[] b, int off, int len)
    {
        PrintStream[] a = streams();
        for (int i = 0; i < a.length; i++)
            a[i].write(b, off, len);
    }

    public void flush()
    {
        PrintStream[] a = streams();
        for (int i = 0; i < a.length; i++)
            a[i].flush();
    }
}
