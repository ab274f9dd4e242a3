package com.syrorio.rts.rtsutil;

/**
 * One POP3 mail account the server polls, as kept in the registry (see DBRegistry).
 */
public class POP3User
{
    private String m_server;
    private int m_port;
    private String m_user;
    private String m_password;
    private String m_protocol;
    private String m_mailopt;

    /**
     * Takes the slots server, port, user, password, protocol, mail option. False when a slot is
     * missing or the port is not a number.
     */
    public boolean initialize(String[] sa)
    {
        if (null == sa || sa.length < 6)
            return false;
        for (int i = 0; i < 6; i++)
            if (null == sa[i])
                return false;
        try {
            m_port = Integer.parseInt(sa[1].trim());
        } catch (NumberFormatException x) {
            return false;
        }
        m_server = sa[0];
        m_user = sa[2];
        m_password = sa[3];
        m_protocol = sa[4];
        m_mailopt = sa[5];
        return true;
    }

    public String getServer() { return m_server; }
    public int getPort() { return m_port; }
    public String getUser() { return m_user; }
    public String getPassword() { return m_password; }
    public String getProtocol() { return m_protocol; }
    public String getMailopt() { return m_mailopt; }
}
