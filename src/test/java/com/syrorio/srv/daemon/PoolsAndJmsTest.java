/*
 * Creates a separate data database with InnoDB tables t and u, then starts the server on its own
 * system database with an embedded JMS broker on a second free port. Tests create pools over HTTP
 * with the admin resource's createCp action, then reach them inside the same JVM through the pool
 * system managers. From there they drive JDBC, JMS and connector calls directly, with
 * AgTransactionManager's user transaction for work that spans resources. OrderAnnotation puts the
 * restart test last, because it stops and replaces the shared server; the other tests carry no
 * @Order and run before it. Teardown stops the server, drops both databases, shuts Derby down and
 * deletes its directory.
 */
package com.syrorio.srv.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.srv.connector.AgConnectionManager;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.jms.AgJMSQueueConnectionFactory;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Connection pools made with the admin resource's createCp, after a restart and in user
 * transactions; JMS through srv.jms on the embedded ActiveMQ broker; a connector pool of a
 * deployed RAR. The server runs as HttpServerTest starts it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PoolsAndJmsTest
{
    static final String DB = "daemon_pools" + ProcessHandle.current().pid();
    /**
     * DATA holds the tables the MariaDB pools write to, kept apart from the system database DB.
     */
    static final String DATA = DB + "_data";
    /**
     * DERBY is the directory of the embedded Derby database that the xderby pool creates on first
     * connect.
     */
    static final File DERBY = new File(System.getProperty("java.io.tmpdir"), DB + "_derby");
    /**
     * props is kept so the restart test can start a second handler from the same file.
     */
    static File props;
    static ServerHandler server;
    static int port;

    @BeforeAll
    static void start() throws Exception
    {
        int brokerPort;
        try (ServerSocket free = new ServerSocket(0); ServerSocket free2 = new ServerSocket(0))
        {
            port = free.getLocalPort();
            brokerPort = free2.getLocalPort();
        }
        // Dropping first gives empty tables at the start. InnoDB is needed so that a rollback
        // really removes rows.
        sql("DROP DATABASE IF EXISTS " + DATA, "CREATE DATABASE " + DATA, "CREATE TABLE " + DATA + ".t (id INT) ENGINE=InnoDB",
            "CREATE TABLE " + DATA + ".u (id INT) ENGINE=InnoDB");
        props = HttpServerTest.bootSystemDatabase(DB, port);
        // The broker URL and the embedded-broker flag use the handler name "http-server", the same
        // name start looks up.
        java.nio.file.Files.writeString(props.toPath(), "http-server.com.syrorio.srv.jms.broker=tcp://localhost:" + brokerPort
            + "\nhttp-server.com.syrorio.srv.jms.embeddedBroker=true\n", java.nio.file.StandardOpenOption.APPEND);
        server = start(props);
    }

    /**
     * Shared by the one-time setup and the restart test: it reads the properties and looks the
     * handler up by name.
     */
    static ServerHandler start(File props) throws Exception
    {
        DaemonProperties dp = new DaemonProperties();
        dp.load(new java.io.FileInputStream(props));
        return new ServerHandlerManager(dp).lookupServerHandler("http-server");
    }

    /** Stops the server and waits for its thread httpd-shutdown to finish the stop. */
    static void stopServer() throws Exception
    {
        // shutdown leaves the stop to a thread named httpd-shutdown. Each thread with that name at
        // this moment is joined for up to 30 s. If none is running, the method returns at once.
        server.shutdown();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("httpd-shutdown"))
                t.join(30000);
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (server != null)
            stopServer();
        sql("DROP DATABASE IF EXISTS " + DATA, "DROP DATABASE IF EXISTS " + DB);
        try
        {
            // Derby reports a successful shutdown by throwing SQLException, so the catch is empty.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        }
        catch (java.sql.SQLException expected)
        {
        }
        if (DERBY.exists())
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(DERBY.toPath()))
            {
                // Reverse order deletes files before the directories that hold them, since a
                // directory must be empty to delete.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
    }

    /**
     * The statements run in order on one connection, and the first failure stops the rest.
     */
    static void sql(String... statements) throws Exception
    {
        try (Connection c = DriverManager.getConnection(HttpServerTest.URL, HttpServerTest.USER, HttpServerTest.PASSWORD);
             Statement s = c.createStatement())
        {
            for (String st : statements)
                s.executeUpdate(st);
        }
    }

    /** An admin action; returns the status and the body. */
    static String admin(String method, String query, String body) throws Exception
    {
        // Admin actions go under the system database's path, unlike putRar, which PUTs at the
        // server root.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/" + DB
            + "/SilverStream/Administration?" + query).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:adminpw".getBytes()));
        if (body != null)
        {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // For an error status the body comes from the error stream, which may be null. Callers
        // match on the prefix, such as "200 ..." or "400 ...".
        java.io.InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    static void createCp(String name, String type, String meta) throws Exception
    {
        // The pool name and type go in the query, and the POOL metadata is the body.
        String reply = admin("PUT", "action=createCp&name=" + name + "&type=" + type, meta);
        assertTrue(reply.startsWith("200"), reply);
    }

    static String mariaPool(String db, boolean xa)
    {
        // The JDBC URL is the server URL with db appended. IsXA decides whether the pool joins
        // user transactions, as commitAndRollbackAcrossMariaDbAndDerbyPoolsTwice checks.
        return "POOL { User = \"" + HttpServerTest.USER + "\" Passwd = \"" + HttpServerTest.PASSWORD
            + "\" LDSKey = \"MySQL\" JdbcURL = \"" + HttpServerTest.URL + db + "\" IsXA = " + xa + " MaxConns = 2 }";
    }

    static DataSource pool(String name)
    {
        // The lookup returns null once the pools have stopped, which the restart test asserts.
        return (DataSource) AgJDBCPoolSystemManager.getJDBCPoolSystemManager().lookupFactory(name);
    }

    static int count(DataSource ds, String table) throws Exception
    {
        // table is appended as-is, so it may carry a clause: "t WHERE 1 = 0" runs SELECT COUNT(*)
        // FROM t WHERE 1 = 0 and returns 0.
        try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    static void insert(DataSource ds, String table) throws Exception
    {
        // Each call borrows a pooled connection and closes it after one single-row insert.
        try (Connection c = ds.getConnection(); Statement s = c.createStatement())
        {
            s.executeUpdate("INSERT INTO " + table + " VALUES (1)");
        }
    }

    /** Last: after a second start on the same system database in one JVM, createCp fails (stale resources). */
    @Test
    @Order(Integer.MAX_VALUE)
    void poolMadeBeforeARestartWorksAfterIt() throws Exception
    {
        // The restart test uses an XA pool on the data database.
        createCp("keep", "FloatingConnectionPool", mariaPool(DATA, true));
        stopServer();
        assertNull(pool("keep"), "the pools stop with the server");
        server = start(props);
        // WHERE 1 = 0 makes the count 0 whatever rows t holds, so only a working connection is
        // checked.
        assertEquals(0, count(pool("keep"), "t WHERE 1 = 0"), "the pool hands out a working connection");
    }

    @Test
    void commitAndRollbackAcrossMariaDbAndDerbyPoolsTwice() throws Exception
    {
        // The Derby settings are Java-serialized and Base64-wrapped into a serial(...) value.
        // createDatabase=create makes Derby create the database on first connect.
        Properties derby = new Properties();
        derby.setProperty("databaseName", DERBY.getPath());
        derby.setProperty("createDatabase", "create");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(derby);
        }
        createCp("xmaria", "FloatingConnectionPool", mariaPool(DATA, true));
        createCp("xderby", "FloatingConnectionPool", "POOL { User = \"app\" Passwd = \"app\" LDSKey = \"CloudscapeEmbeddedDriver\" IsXA = true"
            + " PoolDataSourceConfigProps = serial(\"" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\") }");
        createCp("plain", "FloatingConnectionPool", mariaPool(DATA, false));
        DataSource maria = pool("xmaria"), der = pool("xderby"), plain = pool("plain");
        // Derby's table t is created outside any transaction, before the rounds begin.
        try (Connection c = der.getConnection(); Statement s = c.createStatement())
        {
            s.executeUpdate("CREATE TABLE t (id INT)");
        }
        UserTransaction utx = AgTransactionManager.getUserTransaction();
        // In each round, the first transaction writes to all three pools and rolls back. The XA
        // rows are undone, but the plain pool's row in u stays. The second transaction commits one
        // row to each XA pool. After round 2, t holds 2 rows in both databases and u holds 2.
        for (int round = 1; round <= 2; round++)
        {
            utx.begin();
            insert(maria, "t");
            insert(der, "t");
            insert(plain, "u");
            utx.rollback();
            utx.begin();
            insert(maria, "t");
            insert(der, "t");
            utx.commit();
            assertEquals(round, count(maria, "t"), "round " + round);
            assertEquals(round, count(der, "t"), "round " + round);
            assertEquals(round, count(plain, "u"), "a pool with IsXA=false stays out of the transaction");
        }
    }

    @Test
    void messageSentThroughSrvJmsIsReceived() throws Exception
    {
        // The factory is made by name, and the queue comes from a JNDI lookup under dynamicQueues.
        AgJMSQueueConnectionFactory cf = new AgJMSQueueConnectionFactory("JMS/QueueConnectionFactory");
        Queue queue = (Queue) new InitialContext().lookup("JMS/dynamicQueues/hello");
        for (int round = 1; round <= 2; round++)
        {
            QueueConnection c = cf.createQueueConnection();
            // The connection must be started for the receiver to get messages. receive returns
            // null after 10 s, and getText on null then fails the test.
            c.start();
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            s.createSender(queue).send(s.createTextMessage("hello " + round));
            TextMessage got = (TextMessage) s.createReceiver(queue).receive(10000);
            assertEquals("hello " + round, got.getText());
            s.close();
            c.close();
        }
        UserTransaction utx = AgTransactionManager.getUserTransaction();
        QueueConnection c = cf.createQueueConnection();
        c.start();
        utx.begin();
        // The transacted session is created after begin; the message should reach the queue only
        // with commit, and the non-transacted receiver below reads it.
        QueueSession s = c.createQueueSession(true, 0);
        s.createSender(queue).send(s.createTextMessage("in a transaction"));
        s.close();
        utx.commit();
        QueueSession r = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        assertEquals("in a transaction", ((TextMessage) r.createReceiver(queue).receive(10000)).getText());
        c.close();
    }

    /** The resource adapter of the RAR the test deploys: each connection is a string. */
    public static class EchoMCF implements ManagedConnectionFactory
    {
        public Object createConnectionFactory(ConnectionManager cm)
        {
            // The factory is a Supplier that asks the connection manager for a connection with
            // this factory and no request info. It wraps ResourceException because get can't throw
            // checked exceptions.
            return (Supplier<Object>) () -> {
                try
                {
                    return cm.allocateConnection(this, null);
                }
                catch (ResourceException e)
                {
                    throw new IllegalStateException(e);
                }
            };
        }

        public Object createConnectionFactory()
        {
            throw new UnsupportedOperationException();
        }

        public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
        {
            // The proxy's getConnection gives the string; equals and hashCode use identity so the
            // pool can tell instances apart; other methods return null.
            return (ManagedConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ManagedConnection.class},
                (proxy, m, args) -> m.getName().equals("getConnection") ? "echo connection"
                    : m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : null);
        }

        public ManagedConnection matchManagedConnections(Set set, Subject subject, ConnectionRequestInfo info)
        {
            // The first pooled connection is used whatever the subject or info. null tells the
            // manager that none matched.
            return set.isEmpty() ? null : (ManagedConnection) set.iterator().next();
        }

        public void setLogWriter(PrintWriter out)
        {
        }

        public PrintWriter getLogWriter()
        {
            return null;
        }
    }

    /** PUTs the metadata of the echo RAR with more; returns the status. */
    static int putRar(String more) throws Exception
    {
        HttpURLConnection put = (HttpURLConnection) new URL("http://localhost:" + port + "/echo.rar").openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:adminpw".getBytes()));
        // The resource-class parameter in the content type picks the RAR resource for this PUT.
        put.setRequestProperty("Content-Type", "text/plain; resource-class=com.syrorio.srv.resources.AgRARResource");
        put.setDoOutput(true);
        // more is spliced in before the closing brace, so extra fields such as MCFProperties join
        // the RAR block.
        put.getOutputStream().write(("RAR { ResourceAdapterName = \"echo\" ManagedConnectionFactoryClassName = \""
            + EchoMCF.class.getName() + "\" TransactionSupport = \"NoTransaction\" DisplayName = \"Echo\"" + more + " }").getBytes());
        return put.getResponseCode();
    }

    @Test
    void connectorPoolOfADeployedRarHandsOutConnections() throws Exception
    {
        // Dividing by 100 accepts any 2xx status.
        assertEquals(2, putRar("") / 100);
        // The connector pool names the adapter by the ResourceAdapterName set in putRar.
        createCp("epool", "ConnectorConnectionPool", "POOL { User = \"u\" Passwd = \"p\" ResourceAdapterName = \"echo\" IsXA = false }");
        AgConnectionManager cm = (AgConnectionManager) AgConnectorPoolSystemManager.getConnectorPoolSystemManager().lookupFactory("epool");
        // get goes through the connection manager's allocateConnection to the proxy's
        // getConnection.
        assertEquals("echo connection", ((Supplier<?>) cm.getConnectionFactory()).get());
        assertTrue(admin("GET", "action=getResourceAdapters", null).contains("\"echo\""));
        assertTrue(admin("GET", "action=getRaProperties&name=echo", null).contains("\"Echo\""));
        // An unknown adapter name gets 400.
        assertTrue(admin("GET", "action=getRaProperties&name=none", null).startsWith("400"));
        // A second PUT of the same RAR adds MCFProperties, which getRaProperties should then
        // report.
        assertEquals(2, putRar(" MCFProperties { Greeting = \"hi\" }") / 100);
        assertTrue(admin("GET", "action=getResourceAdapters", null).contains("\"echo\""), "a new PUT registers it again");
        String props = admin("GET", "action=getRaProperties&name=echo", null);
        assertTrue(props.contains("Greeting = \"hi\""), props);
    }
}
