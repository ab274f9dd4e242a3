/*
 * Records the server's events for tests: every listener method, apart from the empty ones, appends
 * one line to a log file, so a test can read back which events fired and in what order. All
 * handlers share nothing but that file, and log opens and closes it on each call. invoked and
 * rowInserted work together: an insert request saves a row once per item, and rowInserted logs
 * each saved item and aborts the transaction when the item is "forbidden".
 */
package com.syrorio.srv.busobj;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The business object AgentEventsTest uploads: it answers invocations (and inserts a row through
 * its data set "orders" when asked, "insert a then b" writing it as a and again as b) and HTTP
 * requests, and writes each server, table, mail and schedule event it hears to the file named by
 * the system property agent.log.
 */
public class TestAgent implements AgiInvokedListener, AgiServerListener, AgiTableListener, AgiMailListener, AgiScheduledListener, AgiHttpListener
{
    /**
     * Opens the file for appending and closes it on every call, so nothing stays open between
     * events. An IOException is wrapped in a RuntimeException because the listener methods that
     * call this declare no checked exceptions.
     */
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
        // String.valueOf turns a null parameter into "null", so the prefix test below cannot
        // throw.
        String p = String.valueOf(e.getParameter());
        if (p.startsWith("insert "))
        {
            AgaData orders = e.getAgaData("orders");
            // The new row is added once, before any property is set; each pass below names an item
            // and saves. For "insert a then b" the same row is therefore saved twice, first with
            // item a and then with b.
            orders.insertAfter();
            // substring(7) drops the seven characters of "insert ", so "insert a then b" splits
            // into a and b.
            for (String item : p.substring(7).split(" then "))
            {
                orders.setProperty("item", item);
                orders.updateRows();
            }
            // The id is read after the last save. A row with id 5 would give the result "got
            // insert a then b as 5".
            p += " as " + orders.getProperty("id");
        }
        e.setResult("got " + p, "text/plain");
    }

    public void serverStarted(AgoServerStartEvent e) { log("started"); }
    public void serverStopped(AgoServerStopEvent e) { log("stopped"); }
    public void serverError(AgoServerErrorEvent e) { log("error " + e.getException().getMessage()); }
    /**
     * Logs the principal's name and returns true for every login.
     */
    public boolean userLogin(AgoUserLoginEvent e) { log("login " + e.getPrincipal().getName()); return true; }
    public void userLogout(AgoUserLogoutEvent e) { log("logout"); }
    public void serverDeactivating(AgoServerDeactivatingEvent e) { log("deactivating"); }
    public void serverDeactivated(AgoServerDeactivatedEvent e) { log("deactivated"); }
    /**
     * Logs the error and returns false every time.
     */
    public boolean httpError(AgoHttpErrorEvent e) { log("httpError"); return false; }

    public void beforeTableChange(AgoTableEvent e) { }
    public void rowInserted(AgoRowInsertEvent e)
    {
        Object item = e.getRowData().getProperty("item");
        log("inserted " + item);
        // Only an item equal to "forbidden" aborts. The line is logged before the abort, so the
        // attempted insert is recorded even when it is rolled back.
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
            // messageText can throw IOException; the exception is logged in place of the text, so
            // every mail event still leaves a line. trim removes surrounding whitespace such as a
            // trailing newline.
            log("mail " + e.getMessage().messageText().trim());
        }
        catch (IOException x)
        {
            log("mail " + x);
        }
    }
    public void afterMailReceived(AgoMailEvent e) { }

    public void scheduleReached(AgoScheduledEvent e) { log("scheduled"); }

    public void init(javax.servlet.ServletConfig config) { }
    public javax.servlet.ServletConfig getServletConfig() { return null; }
    public String getServletInfo() { return null; }
    public void destroy() { }
    /**
     * Every request gets the plain-text body "served", whatever its method or path; the other
     * servlet methods do nothing or return null.
     */
    public void service(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res) throws IOException
    {
        res.setContentType("text/plain");
        res.getWriter().print("served");
    }
}
