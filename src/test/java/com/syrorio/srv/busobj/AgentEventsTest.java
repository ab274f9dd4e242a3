/*
 * Starts the server in a separate JVM on a booted system database, with a GreenMail SMTP and POP3
 * pair on loopback ports. Over HTTP it then creates the class and agent-type directories, uploads
 * TestAgent's bytecode, defines an orders table, points a POP account at GreenMail, and registers
 * the agent with six triggers plus an invoker. Each test drives one trigger through requests, mail
 * or restarts, then polls the agent's shared log file with awaitLog or queries the test database
 * directly. The two ordered tests empty the log and restart the server, and the unordered tests
 * then share whatever server, database and log those leave behind.
 */
package com.syrorio.srv.busobj;

import static com.syrorio.srv.daemon.HttpServerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the server as the README starts it (its own process, no syrorio.ini), uploads TestAgent's
 * class and its metadata as a user does, and checks each kind of event reaching it; the restarts
 * (the process's, then the admin API's) come first, so the other tests run on agents started again.
 * A GreenMail server holds the mail accounts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentEventsTest
{
    /**
     * The process id suffix keeps concurrent runs on one database server from sharing a database,
     * and stop drops it afterwards.
     */
    static final String DB = "busobj_agents" + ProcessHandle.current().pid();
    /**
     * Kept as a complete header line, CRLF included, so each request can put further headers after
     * it.
     */
    static final String AUTH = "Authorization: Basic "
        + Base64.getEncoder().encodeToString("admin:adminpw".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
    /**
     * Slash-separated, so the same string serves as the class file path (plus .class), the agent
     * type path and the name an invocation asks for.
     */
    static final String AGENT = "com/syrorio/srv/busobj/TestAgent";
    static GreenMail mail;
    static ServerSetup smtp;
    static int port;
    static File props;
    static File log;
    static Process server;

    @BeforeAll
    static void start() throws Exception
    {
        // Both mail servers bind to the loopback address, and the SMTP setup is kept in a field so
        // tests can send mail through it.
        smtp = new ServerSetup(freePort(), "127.0.0.1", "smtp");
        ServerSetup pop = new ServerSetup(freePort(), "127.0.0.1", "pop3");
        mail = new GreenMail(new ServerSetup[] {smtp, pop});
        mail.start();
        // This login must match the one setMailAccount hands to the server.
        mail.setUser("bob@localhost", "bob", "bobpw");
        port = freePort();
        props = bootSystemDatabase(DB, port);
        // Appended to the properties bootSystemDatabase wrote: the first line turns on server
        // agents, the second sets the POP poll interval to 1.
        Files.writeString(props.toPath(), "http-server.com.syrorio.srv.runServerAgents=true\n"
                          + "http-server.com.syrorio.srv.mail.popPollInterval=1\n", StandardOpenOption.APPEND);
        // The agent log, whose directory also becomes the server's root property; deleteOnExit
        // removes it when the test JVM ends.
        log = File.createTempFile("agents", ".log");
        log.deleteOnExit();
        startServer();

        for (String base : new String[] {"/SilverStream/Classes", "/SilverStream/Meta/Agents/Types"})
        {
            // The lookahead split keeps the leading slash on each piece, giving /com, /syrorio,
            // /srv and /busobj. Because base += dir grows the path, each PUT creates the next
            // level under the one before it, and any 2xx status passes.
            for (String dir : "/com/syrorio/srv/busobj".split("(?=/)"))
                assertEquals(2, status(put(base += dir, "AgDirectoryResource", "")) / 100, base);
        }
        // ISO-8859-1 maps each byte 0 to 255 to a single char, so the class bytes become a String
        // of the same length.
        byte[] code = TestAgent.class.getResourceAsStream("TestAgent.class").readAllBytes();
        assertEquals(201, status(send(port, "PUT", "/" + DB + "/SilverStream/Classes/" + AGENT + ".class",
                                      AUTH + "Content-Type: application/octet-stream\r\n",
                                      new String(code, StandardCharsets.ISO_8859_1))));
        // An auto-increment integer key plus a 40-wide item column; the agent's table trigger and
        // its data set both refer to the table by the name orders.
        assertEquals(200, status(put("/SilverStream/Meta/Tables/", null,
            "TABLES { TABLE { Name = \"orders\"  State = 1\n"
            + "  COLUMN { Name = \"id\"  _ColType = \"INTEGER\"  _AutoInc = true }\n"
            + "  COLUMN { Name = \"item\"  _ColType = \"VARCHAR\"  _Width = 40 }\n"
            + "  PRIMARYKEY { _Columns = [\"id\"] } } }\n")));
        // Done before the agent metadata is stored, because that metadata's mail trigger names the
        // same POP user.
        setMailAccount();
        assertEquals(201, status(put("/SilverStream/Meta/Agents/Types/" + AGENT, "AgAgentResource",
            "AGENT { ClassName = \"com.syrorio.srv.busobj.TestAgent\"  TriggersUsed = 6\n"
            + "  TRIGGER { Name = \"AgiInvokedListener\"  Active = true }\n"
            + "  TRIGGER { Name = \"AgiServerListener\"  Active = true }\n"
            + "  TRIGGER { Name = \"AgiTableListener\"  Active = true  TableName = \"orders\" }\n"
            + "  TRIGGER { Name = \"AgiMailListener\"  Active = true  PopUser = \"bob\" }\n"
            + "  TRIGGER { Name = \"AgiScheduledListener\"  Active = true  Schedule = [\"*\", \"*\", \"*\", \"*\", \"*\"] }\n"
            + "  TRIGGER { Name = \"AgiHttpListener\"  Active = true  URL = [\"hello\"] }\n"
            + "  DATASET { Name = \"orders\"  DATASET { Name = \"orders\" } } }\n")));
        // Creates the resource that every invoke call posts to.
        assertEquals(201, status(put("/Invoker", "AgInvokerResource", "")));
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Null only when start failed before the process was launched.
        if (server != null)
            server.destroy();
        mail.stop();
        // Opens URL alone, without the database name that select appends, so the test database can
        // be dropped.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD))
        {
            c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + DB);
        }
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the OS choose a free port; the socket closes on return, so only the number
        // is passed on.
        try (ServerSocket free = new ServerSocket(0))
        {
            return free.getLocalPort();
        }
    }

    static void startServer() throws Exception
    {
        // Uses the test JVM's own java binary and class path, passes the log path and its
        // directory as system properties, and merges stdout and stderr into a temp file.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dagent.log=" + log, "-D" + AGC.ROOT_PROPERTY + "=" + log.getParent(), "-Xbootclasspath/a:target/boot", "-cp", System.getProperty("java.class.path"),
            "com.syrorio.srv.daemon.ServerHandlerManager", props.getPath())
            .redirectErrorStream(true).redirectOutput(File.createTempFile("agents", ".out")).start();
        // Up to 100 connection attempts 200 ms apart, about twenty seconds, until the server
        // accepts on port.
        for (int i = 0; i < 100; i++)
        {
            try
            {
                new java.net.Socket("localhost", port).close();
                return;
            }
            catch (java.io.IOException x)
            {
                Thread.sleep(200);
            }
        }
        fail("the server did not start");
    }

    static String put(String path, String resourceClass, String content) throws Exception
    {
        // Every path is prefixed with the database name, and a non-null resourceClass becomes a
        // content-type parameter qualified with the server's resources package.
        return send(port, "PUT", "/" + DB + path, AUTH + "Content-Type: text/plain"
                    + (resourceClass == null ? "" : "; resource-class=com.syrorio.srv.resources." + resourceClass) + "\r\n",
                    content);
    }

    /** Points the account bob at GreenMail's POP3 server; the server polls it at once. */
    static void setMailAccount() throws Exception
    {
        // Uses the port GreenMail actually bound; the value is a |-separated host, port, user,
        // password, Pop3 and a last field passed as it stands.
        ServerSetup pop = mail.getPop3().getServerSetup();
        assertEquals(200, status(send(port, "POST", "/" + DB + "/SilverStream/Administration?action=setPopUsers&value=127.0.0.1|"
                                      + pop.getPort() + "|bob|bobpw|Pop3|AgoMail", AUTH, "")));
    }

    static String invoke(String parameter) throws Exception
    {
        return invoke(AGENT, parameter);
    }

    static String invoke(String agent, String parameter) throws Exception
    {
        // Defaults the type and subtype to those of an invoked application object.
        return invoke(agent, "Application Object", "Invoked", parameter);
    }

    /** Invokes the object with the parameter, sent after its metadata in the binary form. */
    static String invoke(String name, String type, String subtype, String parameter) throws Exception
    {
        AgMetaData m = new AgMetaData();
        m.setProperty("Name", name);
        m.setProperty("Type", type);
        m.setProperty("Subtype", subtype);
        // The metadata goes first in binary form, and invoke appends the parameter text directly
        // after it in the same request body.
        byte[] meta = MetaDataStreamer.toInputStream(m, null, 0).readAllBytes();
        return send(port, "POST", "/" + DB + "/Invoker", AUTH,
                    new String(meta, StandardCharsets.ISO_8859_1) + parameter);
    }

    /** The first column of the rows the query finds in the test's database. */
    static List<String> select(String query) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL + DB, USER, PASSWORD);
             ResultSet rs = c.createStatement().executeQuery(query))
        {
            while (rs.next())
                rows.add(rs.getString(1));
        }
        return rows;
    }

    /** Waits up to seventy seconds (a scheduled agent fires each minute) for the agent to have logged the line. */
    static void awaitLog(String line) throws Exception
    {
        // 350 tries of 200 ms make up the seventy seconds. The file is reread on every try, and
        // the final assert reads it again so its message shows the log as it stood.
        for (int i = 0; i < 350 && !Files.readAllLines(log.toPath()).contains(line); i++)
            Thread.sleep(200);
        assertTrue(Files.readAllLines(log.toPath()).contains(line), line + " in " + Files.readAllLines(log.toPath()));
    }

    @Test
    void invokedAgentGetsItsParameter() throws Exception
    {
        String reply = invoke("hello");
        assertEquals(200, status(reply), reply);
        // send returns the whole raw response, so the agent's answer is the tail of the body.
        assertTrue(reply.endsWith("got hello"), reply);
        // A name with no registered agent type is answered with 404.
        assertEquals(404, status(invoke(AGENT + "Typo", "hello")));
    }

    @Test
    void tableAgentFiresOnAnInsertThroughTheAgentsDataSet() throws Exception
    {
        // The write goes through the agent's data set, so the table trigger on orders fires for
        // it.
        assertEquals(200, status(invoke("insert widget")));
        awaitLog("inserted widget");
        awaitLog("after orders");
        assertEquals(500, status(invoke("insert forbidden")), "the table agent aborts the transaction");
        awaitLog("aborted");
        // Filtering on both items means 'forbidden' would also appear here if the aborted
        // transaction had not been rolled back.
        assertEquals(List.of("widget"), select("SELECT item FROM orders WHERE item IN ('widget', 'forbidden')"),
                     "the aborted row was rolled back");
    }

    @Test
    void anInsertedRowKeepsItsKeyForTheNextWrite() throws Exception
    {
        String reply = invoke("insert draft then gadget");
        assertEquals(200, status(reply), reply);
        // The reply's last word is the id the agent reports. The single expected row pairs that id
        // with gadget and no draft row remains, so the second write reused the key that the first
        // insert produced.
        assertEquals(List.of(reply.substring(reply.lastIndexOf(' ') + 1) + " gadget"),
                     select("SELECT CONCAT(id, ' ', item) FROM orders WHERE item IN ('draft', 'gadget')"), reply);
    }

    @Test
    void rowsPostedToADownloadFireTheTableAgent() throws Exception
    {
        // The form's data set is orders, so invoking it as Form/Data returns a download URL in the
        // body and a session cookie.
        assertEquals(201, status(put("/SilverStream/Meta/Forms/frmOrders", "AgPresentationResource",
                                     "FORM { Name = \"frmOrders\"  DATASET { Name = \"orders\" } }")));
        String reply = invoke("frmOrders", "Form", "Data", "");
        assertEquals(200, status(reply), reply);
        // The body starts after the first blank line; only the URL's path is kept, because send
        // always talks to the local port.
        String download = new java.net.URL(reply.substring(reply.indexOf("\r\n\r\n") + 4).trim()).getPath();
        // split(";") keeps only name=value from Set-Cookie; the cookie travels together with the
        // auth header on both posts.
        String cookie = AUTH + "Cookie: " + header(reply, "Set-Cookie").split(";")[0] + "\r\n";
        // The posted body is a column-name line followed by one value per line, and the reply body
        // here is just 1.
        assertTrue(send(port, "POST", download, cookie, "item\nspanner\n").endsWith("\r\n\r\n1\n"));
        awaitLog("inserted spanner");
        // The reply is ignored; what matters is that saw and forbidden arrive in one post, so
        // aborting on forbidden also takes saw back.
        send(port, "POST", download, cookie, "item\nsaw\nforbidden\n");
        awaitLog("inserted saw");
        assertEquals(List.of("spanner"), select("SELECT item FROM orders WHERE item IN ('spanner', 'saw')"),
                     "the agent aborted the second post, saw with it");
    }

    @Test
    void mailAgentFiresAndIso88592Decodes() throws Exception
    {
        // The body is sent in ISO-8859-2 with non-ASCII letters, so the logged text matches only
        // if the mail event decodes the declared charset.
        GreenMailUtil.sendMessageBody("bob@localhost", "alice@localhost", "Zpráva", "Příliš žluťoučký kůň",
                                      "text/plain; charset=iso-8859-2", smtp);
        setMailAccount();
        awaitLog("mail Příliš žluťoučký kůň");
    }

    @Test
    void loginLogoutAndTheServersOwn404ReachServerAgents() throws Exception
    {
        String login = send(port, "GET", "/" + DB + "/SilverStream/Login", AUTH, null);
        assertEquals(200, status(login));
        // The expected line holds two backslashes, each doubled for the Java literal.
        awaitLog("login SSSW\\\\admin");
        // The session cookie from the login, without its attributes, is the only credential the
        // logout sends.
        String cookie = "Cookie: " + header(login, "Set-Cookie").split(";")[0] + "\r\n";
        assertEquals(200, status(send(port, "GET", "/" + DB + "/SilverStream/Logout", cookie, null)));
        awaitLog("logout");
        // A path outside any database gets the server's own 404, which reaches the server agents
        // as an HTTP error.
        assertEquals(404, status(send(port, "GET", "/no/such/thing", null, null)));
        awaitLog("httpError");
    }

    @Test
    @Order(1)
    void startAndStopAgentsFireAndAgentsFireAfterARestart() throws Exception
    {
        server.destroy();
        // On Unix destroy sends SIGTERM, and a JVM that exits on it reports 128 plus 15, that is
        // 143.
        assertEquals(143, server.waitFor());
        awaitLog("stopped");
        // Emptied so the started line must come from the new process.
        Files.write(log.toPath(), new byte[0]);
        startServer();
        awaitLog("started");
        assertTrue(invoke("again").endsWith("got again"));
    }

    @Test
    @Order(2)
    void invokedServletScheduledAndMailAgentsFireAfterTheAdminRestart() throws Exception
    {
        // A second mailbox that no trigger names; the list below puts it ahead of the first
        // account.
        mail.setUser("carol@example.org", "carol", "carolpw");
        // The body is a single space. No startServer call follows, so the same process must answer
        // after the admin restart.
        assertEquals(200, status(send(port, "PUT", "/" + DB + "/SilverStream/Administration?action=restart", AUTH, " ")));
        // Emptied after the restart, so the mail and scheduled lines awaited below come from
        // agents started again.
        Files.write(log.toPath(), new byte[0]);
        assertTrue(send(port, "GET", "/" + DB + "/hello", null, null).endsWith("served"));
        assertTrue(invoke("again").endsWith("got again"));
        GreenMailUtil.sendTextEmail("carol@example.org", "alice@localhost", "kept", "no agent takes it", smtp);
        GreenMailUtil.sendTextEmail("bob@localhost", "alice@localhost", "after", "after the restart", smtp);
        int pop = mail.getPop3().getServerSetup().getPort();
        // Two account entries of six fields each, joined by |, both on GreenMail's POP3 port.
        assertEquals(200, status(send(port, "POST", "/" + DB + "/SilverStream/Administration?action=setPopUsers&value=127.0.0.1|"
                                      + pop + "|carol|carolpw|Pop3|AgoMail|127.0.0.1|" + pop + "|bob|bobpw|Pop3|AgoMail", AUTH, "")));
        awaitLog("mail after the restart");
        // One stored message for example.org shows that polling the untriggered account left its
        // mail in place.
        assertEquals(1, mail.getReceivedMessagesForDomain("example.org").length, "carol's account, polled first, keeps its mail");
        // Awaited last, as a scheduled agent fires at most once a minute.
        awaitLog("scheduled");
    }

    @Test
    void serverAgentsHearADeactivateRestart() throws Exception
    {
        // Emptied first, so the two lines must come from this restart, adjacent and in this order.
        Files.write(log.toPath(), new byte[0]);
        assertEquals(200, status(send(port, "PUT", "/" + DB + "/SilverStream/Administration?action=deactivateRestart", AUTH, " ")));
        // Read right after the reply with no waiting, so both events must be logged before the
        // admin request answers.
        String heard = Files.readString(log.toPath());
        assertTrue(heard.contains("deactivating\ndeactivated\n"), heard);
    }
}
