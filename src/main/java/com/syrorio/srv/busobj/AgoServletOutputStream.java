/*
 * Output stream a servlet writes its response body to, sending it on to the client's network
 * stream. Writes collect in a byte buffer that is flushed when full, or go straight out when the
 * reply event's buffer size is zero or less and not infinite. The first flush or direct write
 * commits the reply: headers are emitted, and the reply decides whether the body uses chunked
 * transfer coding, in which case each flush becomes one chunk and close appends the terminating
 * chunk. Bytes sent are added to the reply's emitted content. setNoFlush turns writes and flushes
 * into no-ops, and after close writes are ignored.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.EmittedReplyContent;
import com.syrorio.srv.http.Reply;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Class AgoServletOutputStream.  This overides ServletOutputStream
 * to handle the close() case.
 */
class AgoServletOutputStream extends ServletOutputStream
{
    private AgoHttpReplyEvent m_repevt;
    private OutputStream      m_out = null;
    /**
     * Set once headers have been emitted and never cleared; reset does not undo it.
     */
    private boolean           m_committed = false;
    private boolean           m_writtenTo = false;
    private boolean           m_closed = false;
    /**
     * Decided once, by commit, from the reply's header emission.
     */
    private boolean           m_mustChunk = false;
    // if true, ignore write()'s and flush()'s.
    private boolean           m_noFlush = false;
    private int               m_debugLevel = 0;
    private AgByteBuffer      m_buf;
    /**
     * Captured at commit; it is null before then, so every path that counts bytes commits first.
     */
    private EmittedReplyContent m_rc;

    AgoServletOutputStream(AgoHttpReplyEvent repevt)
    {
        m_repevt = repevt;

        Client client = repevt.getReply().getClient();
        m_debugLevel = client.getServer().getAgentDebug();

        m_out = client.getNetworkOutputStream();
        if (m_out == null)
            throw new IllegalStateException("No client OutputStream available for servlet!");

        // The buffer is created once, from the buffer size in effect at construction.
        m_buf = initBuf();
    }

    protected boolean isCommitted()
    {
        return m_committed;
    }

    protected boolean writtenTo()
    {
        return m_writtenTo;
    }

    protected void setNoFlush(boolean noFlush)
    {
        m_noFlush = noFlush;
    }

    /**
     * Discards buffered bytes not yet sent; headers and bytes already written to the network stay
     * sent.
     */
    protected void reset()
    {
        if (m_buf != null) {
            m_buf.reset();
        }
        m_writtenTo = false;
    }

    public void flush() throws IOException
    {
        if (agentDebug(3))
            dp("AgoServletOutputStream.flush m_committed=" +
               m_committed + " m_noflush=" + m_noFlush);

        if (m_noFlush) {
            return;
        }

        m_repevt.getReply();
        // Commits even with an empty buffer, so the first flush always sends the headers.
        if (!m_committed) {
            commit();
        }

        // headers are sent even when no body is to be emitted
        if(!m_repevt.shouldEmitBody())
        {
            if(m_buf!=null) m_buf.reset();  // reset the buffer, ignore the contents
            return;
        }
        
        // Only buffered modes hold pending bytes; unbuffered writes were already sent.
        if (getBufferSize() > 0 ||
            getBufferSizeInfinite()) {
            flushByteBuffer();
        }
    }

    public void close() throws IOException
    {
        if (agentDebug(3))
            dp("AgoServletOutputStream.close");
        
        if (m_closed) {
            return;
        }

        // Flushing first puts headers and buffered bytes ahead of the last chunk; m_closed is set
        // only afterwards, so if flush throws, a later close tries again.
        flush();

		if (m_mustChunk)
			sendLastChunk();

        m_closed = true;
    }

    public void write(int i) throws IOException
    {
        if (agentDebug(5)) {
            dp("AgoServletOutputStream.write(), m_noFlush=" + m_noFlush);
            dp("AgoServletOutputStream.write(" + i + ")");
            if (agentDebug(6)) Thread.dumpStack();
        }

        if (m_noFlush) {
            return;
        }

        if (m_closed) {
            return;
        }
        // Unbuffered path: each call commits if needed and flushes the network stream itself.
        if (getBufferSize() <= 0 &&
            !getBufferSizeInfinite()) {
            flushIt(i);
        } else {
            m_buf.write(i);
            // With a buffer size of 4, the fourth buffered byte makes size 4 >= 4 and the buffer
            // is sent.
            if (isBufferFull())
                flushByteBuffer();
        }
        m_writtenTo = true;
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        if (agentDebug(5)) {
            dp("AgoServletOutputStream.write(), m_noFlush=" + m_noFlush);
            dp(new StringBuffer()
               .append("AgoServletOutputStream.write(")
               .append(new String(b, off, len))
               .append(")")
               .toString());
            if (agentDebug(6)) Thread.dumpStack();
        }

        if (m_noFlush) {
            return;
        }

        if (m_closed) {
            return;
        }
        if (getBufferSize() <= 0 &&
            !getBufferSizeInfinite()) {
            flushIt(b, off, len);
        } else {
            m_buf.write(b, off, len);
            if (isBufferFull())
                flushByteBuffer();
        }
        m_writtenTo = true;
    }

    private AgByteBuffer initBuf()
    {
        AgByteBuffer buf = null;
        int bufferSize = getBufferSize();

        if (getBufferSizeInfinite()) {
            // An infinite buffer with no positive size starts at 32768 bytes.
            buf = new AgByteBuffer(bufferSize > 0 ? bufferSize : 32768);
        } else if (bufferSize > 0) {
            buf = new AgByteBuffer(bufferSize);
        }
        return buf;
    }

    private boolean isBufferFull()
    {
        // An infinite buffer is never full, so its contents go out only on flush or close.
        if (getBufferSizeInfinite()) return false;

        if (m_buf != null) {
            return m_buf.size() >= getBufferSize();
        }

        return false;
    }

    private void commit() throws IOException
    {
        if (agentDebug(3)) {
            dp("AgoServletOutputStream.commit entered");
            if (agentDebug(6)) Thread.dumpStack();
        }
        Reply r = m_repevt.getReply();
        // The content length is handed to the reply, and the returned flag decides chunking for
        // the rest of the stream.
        m_mustChunk = r.emitAllHeadersAndMark(m_out, r.getContentLength());
        m_rc = (EmittedReplyContent)r.getReplyContent();
        
        if (agentDebug(3)) {
            dp("AgoServletOutputStream.commit m_mustChunk set to " + m_mustChunk);
        }
        m_committed = true;
    }

    private void flushByteBuffer() throws IOException
    {
        if (!m_committed) {
            commit();
        }
		// When chunked, the whole buffer becomes one chunk through flushIt, which also counts the
		// bytes; otherwise they are counted here and copied directly, and both paths empty the
		// buffer.
		if (m_mustChunk)
		{
            byte[] buf = m_buf.toByteArray();
			flushIt(buf, 0, buf.length);
        }
        else
        {
            m_rc.addToBytesWritten (m_buf.size());
            m_buf.writeTo(m_out);
        }
        m_buf.reset();
	}

	private void flushIt(int i) throws IOException
	{
        if (!m_committed) {
            commit();
        }
        m_rc.addToBytesWritten (1);
        if (m_mustChunk)
            sendChunk(i);
        else
		{
            m_out.write(i);
        }
        m_out.flush();
	}

	private void flushIt(byte[] b, int off, int len) throws IOException
	{
        if (!m_committed) {
            commit();
        }
        m_rc.addToBytesWritten (len);
        if (m_mustChunk)
            sendChunk(b, off, len);
        else
		{
            m_out.write(b, off, len);
        }
        m_out.flush();
	}

	private void sendChunk(int b) throws IOException
	{
        if (agentDebug(5)) {
            dp(new StringBuffer()
               .append("AgoServletOutputStream.sendChunk(")
               .append(b)
               .append(")")
               .toString());
            if (agentDebug(6)) Thread.dumpStack();
        }

        // A one-byte chunk: size "1", CRLF, the byte, CRLF.
        byte[] buf = new byte[6];
        buf[0] = '1';
        buf[1] = 0x0d;
        buf[2] = 0x0a;
        buf[3] = (byte)b;
        buf[4] = 0x0d;
        buf[5] = 0x0a;

        m_out.write(buf, 0, buf.length);
        m_out.flush();
	}

    static final byte[] hexdigits = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'
    };

	private void sendChunk(byte[] b, int off, int len) throws IOException
	{
        if (agentDebug(5)) {
            dp(new StringBuffer()
               .append("AgoServletOutputStream.sendChunk(")
               .append(new String(b, off, len))
               .append(")")
               .toString());
            if (agentDebug(6)) Thread.dumpStack();
        }

        // An empty write is skipped because a zero-size chunk ends a chunked body; only
        // sendLastChunk writes one.
        if (len == 0) return;

        /* print len in natural hex */
        int hsize = 16;
        // The size is written backwards from the end after CRLF; for len 300: 300%16=12 gives 'C',
        // n=18; 18%16=2 gives '2', n=1; then '1', so "12C\r\n" is sent. 16 bytes fit the eight hex
        // digits of any int plus CRLF.
        byte[] hex = new byte[hsize];
        int i = hsize;
        int n = len;
        hex[--i] = '\n';
        hex[--i] = '\r';
        do {
            hex[--i] = hexdigits[n%16];
        } while ((n/=16) > 0);

        m_out.write(hex, i, hsize-i);
        m_out.write(b, off, len);
        byte[] crlf = {'\r','\n'};
        m_out.write(crlf, 0, crlf.length);
        m_out.flush();
	}

    private void sendLastChunk() throws IOException
	{
        if (agentDebug(5)) {
            dp("AgoServletOutputStream.sendLastChunk");
        }

        // Terminating chunk: "0", CRLF, then the CRLF that ends the body with no trailers.
        byte[] buf = new byte[5];
        buf[0] = '0';
        buf[1] = 0x0d;
        buf[2] = 0x0a;
        buf[3] = 0x0d;
        buf[4] = 0x0a;

        m_out.write(buf, 0, buf.length);
        m_out.flush();
	}

    /**
     * Read from the reply event on every call, not cached.
     */
    private int getBufferSize()
    {
        return m_repevt.getBufferSize();
    }

    private boolean getBufferSizeInfinite()
    {
        return m_repevt.getBufferSizeInfinite();
    }

    /**
     * The level comes from the server's agent debug setting at construction; 3 traces commit and
     * flush, 5 traces writes and chunks, 6 adds stack dumps.
     */
    private final boolean agentDebug(int level)
    {
        return (m_debugLevel >= level);
    }

    private void dp(String s)
    {
        System.out.println(s);
    }
}
