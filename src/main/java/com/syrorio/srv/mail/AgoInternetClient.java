package com.syrorio.srv.mail;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**<p>
 * The <code>AgoInternetClient</code> base class provides functionality
 * for making socket connections and performing basic read and write
 * operations.
 * </p>
 *
 */


public abstract class AgoInternetClient {
    /**
     * Set true only after socket and both streams exist; disconnect() acts only while it is true.
     */
    private boolean m_connected;

    private Socket m_socket;

    private boolean m_debugon = false;

    private DataInputStream m_inputstream;
    private OutputStream m_outputstream;

    public AgoInternetClient() {
       // debugging stays off
    }

    /***
     * Constructs an <code>AgoInternetClient</code> with the given debugon
     * flag (true causes debugging messages to be sent to
     * System.out).
     */

    public AgoInternetClient(boolean debugon) {
        this.m_debugon = debugon;
    }

    protected abstract String clientName();

    /**
     * Connects to port <code>portnumber</code> on a machine identified
     * by <code>serverAddress</code>.
     * @param serverAddress the address of the host to connect to.
     * @param portnumber the port number for the connection.
     * @throws AgoInternetClientException If the socket or its streams
     * cannot be set up.
     */
    protected void connect(String serverAddress, int portnumber)
        throws AgoInternetClientException {
        try {
            // The host and port go into the exception ids.
            m_socket = new Socket(serverAddress, portnumber);
        } catch (IOException ioexception) {
            throw new AgoInternetClientException(ioexception, 3, serverAddress, String.valueOf(portnumber));
        }
        debug("Socket created for '" + serverAddress + "' on port " + portnumber);

        try {
            // 0x8000 is a 32768-byte read buffer in front of the socket stream.
            m_inputstream =
                new DataInputStream(new BufferedInputStream(m_socket.getInputStream(), 0x8000));
            debug("InputStream created...");

            m_outputstream = m_socket.getOutputStream();
            debug("OutputStream created...");

            // Set last, so a failure while opening a stream leaves the client marked unconnected.
            m_connected = true;
        }
        catch (IOException ioexception) {
            // Closed here: disconnect() would find the client unconnected and do nothing.
            try {
                m_socket.close();
            }
            catch (IOException thatwejustignore) {
            }
            throw new AgoInternetClientException(ioexception, 3, serverAddress, String.valueOf(portnumber));
        }
        debug("Connected to '" + serverAddress + "' port " + portnumber + " successfully");
    }

    /**
     * Closes the sockets to the remote host.
     */
    protected void disconnect() {
        // Does nothing unless connected, so repeated calls have no effect. Close errors are
        // ignored, and the fields are reset regardless.
        if (m_connected) {
           try {
              m_socket.close();
              if (m_inputstream != null) {
                  m_inputstream.close();
              }
              if (m_outputstream != null) {
                  m_outputstream.close();
              }
           }
    	   catch (Exception thatwejustignoretoo) {
           }
           m_socket = null;
           m_connected = false;
           m_inputstream = null;
           m_outputstream = null;
           debug("Disconnect");
        }
    }

    /**
     * Reads a line of text from the input stream of the
     * underlying <code>Socket</code>.
     *
     * @return A string terminated by EOL or <code>null</code> if EOF.
     * @exception AgoInternetClientException If an I/O error occurs reading data.
     */
    protected String readLine() throws AgoInternetClientException {
        try {
            // Returns null at end of stream. Calling before connect() throws NullPointerException
            // because the stream field is still null.
            return m_inputstream.readLine();
        }
        catch (IOException ioexception) {
            throw new AgoInternetClientException(ioexception, 4);
        }
    }

    /**
     * Writes a line of text to an mail client's output
     * stream. Appends <CR> and <LF> characters.
     *
     * @param string the data to send.
     * @exception AgoInternetClientException If an I/O error occurs writing data.
     */
     protected void sendLine(String string) throws AgoInternetClientException {
        debug("Client sent '" + string + "<CR><LF>'");
        // The deprecated getBytes copies only the low eight bits of each char. Text beyond one
        // byte per char is therefore altered on the wire.
        int length = string.length();
        byte bytes[] = new byte[length + 2];

        // Convert the string to bytes and copy into bytes array.
        string.getBytes(0, length, bytes, 0);

        // CRLF is always appended, so callers pass the line without its own terminator.
        bytes[length] = (byte) '\r';
        bytes[length + 1] = (byte) '\n';
        try {
            m_outputstream.write(bytes);
        }
        catch (IOException ioexception) {
            throw new AgoInternetClientException(ioexception, 5);
        }
    }

    protected InputStream getInputStream() {
      return m_inputstream;
    }

    protected OutputStream getOutputStream() {
      return m_outputstream;
    }

    /**
     * Debugging output routine; prints <code>client</code> <code>string</code>
     * to <code>System.out</code> only if debugging on.
     * @param string the string to print
     */
    public void debug(String string) {
        // clientName() is called only when debugging is on.
        if (m_debugon) {
           System.out.println(clientName() + " " + string);
        }
    }
}
