package com.syrorio.rts.adminapi;

/** A mail account the server reads, as the administration API sets it up. */
public interface AgiAdmMailAccount
{
    /** Sets user, password, server and port, with the default protocol and mail option. */
    public void init(String user, String passwd, String server, int port);

    public String getUserName();

    public String getServerName();

    public int getPort();

    public String getPassword();

    public String getProtocol();

    public String getMailopt();

    public void setUserName(String user);

    public void setPassword(String passwd);

    public void setServerName(String server);

    public void setPort(int port);

    public void setProtocol(String protocol);

    public void setMailopt(String mailopt);
}
