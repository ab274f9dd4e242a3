package com.syrorio.srv.api;

import com.syrorio.rts.adminapi.AgiAdmMailAccount;
import com.syrorio.srv.busobj.AgiMailAccountEventProducer;

/**
 * A mail account of the server as the business objects see it.
 */
public interface AgiMailAccount extends AgiAdmMailAccount, AgiMailAccountEventProducer
{
    public void addListener(String name,String db,boolean persistent);

    public String getMailopt();

    public String getPassword();

    public int getPort();

    public String getProtocol();

    public String getServerName();

    public String getUserName();

    public boolean removeListener(String name,String db);
}
