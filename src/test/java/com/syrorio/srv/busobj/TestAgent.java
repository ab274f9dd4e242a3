package com.syrorio.srv.busobj;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The business object AgentEventsTest uploads: it answers invocations (and inserts a row through
 * its data set "orders" when asked, "insert a then b" writing it as a and again as b), and writes
 * each server, table and mail event it hears to the file named by the system property agent.log.
 */
public class TestAgent implements AgiInvokedListener, AgiServerListener, AgiTableListener, AgiMailListener
{
    static void log(String line)
    {
        try (FileWriter w = new FileWriter(System.getProperty("agent.log"), true))
        {
            w.write(line + "\n");
        }
        catch (IOException x)
        {
            throw new RuntimeException(x);
        }
    }

    public void invoked(AgoInvokedEvent e) throws Exception
    {
        String p = String.valueOf(e.getParameter());
        if (p.startsWith("insert "))
        {
            AgaData orders = e.getAgaData("orders");
            orders.insertAfter();
            for (String item : p.substring(7).split(" then "))
            {
                orders.setProperty("item", item);
                orders.updateRows();
            }
            p += " as " + orders.getProperty("id");
        }
        e.setResult("got " + p, "text/plain");
    }

    public void serverStarted(AgoServerStartEvent e) { log("started"); }
    public void serverStopped(AgoServerStopEvent e) { log("stopped"); }
    public void serverError(AgoServerErrorEvent e) { }
    public boolean userLogin(AgoUserLoginEvent e) { log("login " + e.getPrincipal().getName()); return true; }
    public void userLogout(AgoUserLogoutEvent e) { log("logout"); }
    public void serverDeactivating(AgoServerDeactivatingEvent e) { }
    public void serverDeactivated(AgoServerDeactivatedEvent e) { }
    public boolean httpError(AgoHttpErrorEvent e) { log("httpError"); return false; }

    public void beforeTableChange(AgoTableEvent e) { }
    public void rowInserted(AgoRowInsertEvent e)
    {
        Object item = e.getRowData().getProperty("item");
        log("inserted " + item);
        if ("forbidden".equals(item))
            e.abortTransaction("no forbidden items");
    }
    public void rowModified(AgoRowModifyEvent e) { }
    public void rowDeleted(AgoRowDeleteEvent e) { }
    public void afterTableChange(AgoTableEvent e) { log("after " + e.getTableName()); }
    public void aborted(AgoTransactionAbortEvent e) { log("aborted"); }

    public void beforeMailReceived(AgoMailEvent e) { }
    public void mailReceived(AgoMailEvent e)
    {
        try
        {
            log("mail " + e.getMessage().messageText().trim());
        }
        catch (IOException x)
        {
            log("mail " + x);
        }
    }
    public void afterMailReceived(AgoMailEvent e) { }
}
