/*
 * Boots the HTTP server as a child JVM against a freshly created system database. It then drives
 * the server over raw HTTP, direct SQL and the command FIFO, in a fixed order of tests that share
 * one process. The static fields carry the ports, files and Process from one test to the next, so
 * the Order values matter. Test 4 replaces the process, test 5 stops it for good, and test 6
 * builds its own listener without the server.
 */
package com.syrorio.srv.http;

import static com.syrorio.srv.daemon.HttpServerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the server in its own process, as the README starts it, on a system database made by
 * BootCreateWebbase (database http_ctl), with the runtime, designer and admin listeners on ports
 * of their own and the command shell reading a FIFO; then stops, restarts and sets it up as its
 * user would.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerControlTest
{
    /**
     * The process id in the name keeps parallel runs on one database server from sharing or
     * dropping each other's database. The FIFO and log names derive from it too.
     */
    static final String DB = "http_ctl" + ProcessHandle.current().pid();
    /**
     * Basic credentials for the admin account of the system database, built as a whole header line
     * ending in CRLF so it can be joined with other headers.
     */
    static final String AUTH = "Authorization: Basic "
        + Base64.getEncoder().encodeToString("admin:adminpw".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
    /**
     * Prefix of every admin operation; the action name and its query parameters are appended.
     */
    static final String ADMIN = "/SilverStream/Administration?action=";
    static int rt, des, admin;
    static File props, fifo, log;
    static Process server;

    @BeforeAll
    static void boot() throws Exception
    {
        rt = freePort();
        des = freePort();
        admin = freePort();
        fifo = new File(System.getProperty("java.io.tmpdir"), DB + ".fifo");
        // mkfifo fails if the path exists, so a FIFO left by an earlier run with the same pid is
        // removed first.
        fifo.delete();
        // A nonzero exit means no FIFO was made, leaving the command shell nothing to read.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // These properties give each listener its own free port, cap the pool at 10 (test 2 reads
        // that back) and point the command shell at the FIFO.
        props = bootSystemDatabase(DB, "http-server.com.syrorio.srv.port_rt=" + rt
            + "\nhttp-server.com.syrorio.srv.port_des=" + des + "\nhttp-server.com.syrorio.srv.port_admin=" + admin
            + "\nhttp-server.com.syrorio.srv.maxDBConnections=10"
            + "\nhttp-server.com.syrorio.srv.commandshell.pipein=" + fifo + "\n");
        start();
    }

    @AfterAll
    static void drop() throws Exception
    {
        if (server != null)
            server.destroy();
        fifo.delete();
        sql("DROP DATABASE IF EXISTS " + DB);
    }

    static void start() throws Exception
    {
        // Each start writes a new log, so the readiness check cannot match a banner from an
        // earlier run.
        log = File.createTempFile(DB, ".log");
        log.deleteOnExit();
        server = java("com.syrorio.srv.daemon.ServerHandlerManager", props.getPath()).redirectOutput(log).start();
        // Polls up to 120 times at 500 ms (one minute) for the admin listener's banner. A timeout
        // alone fails nothing; the next line fails only if the process has died, and it prints the
        // log.
        for (int i = 0; i < 120 && !Files.readString(log.toPath()).contains("Listening for HTTP on port " + admin); i++)
            Thread.sleep(500);
        assertTrue(server.isAlive(), Files.readString(log.toPath()));
    }

    static ProcessBuilder java(String... args)
    {
        // Four fixed slots precede the caller's arguments: this JVM's java binary, a boot class
        // path extended with target/boot, and this test's own class path.
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-Xbootclasspath/a:target/boot";
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Stderr is merged into stdout, so the one log file or output stream holds both.
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    static String sql(String query) throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD);
             PreparedStatement s = c.prepareStatement(query))
        {
            // execute returns false for statements with no result set, such as DROP; those yield
            // null here.
            if (!s.execute())
                return null;
            ResultSet rs = s.getResultSet();
            StringBuilder b = new StringBuilder();
            // Only the first column of each row is kept, one per line.
            while (rs.next())
                b.append(rs.getString(1)).append('\n');
            return b.toString();
        }
    }

    /** The connections the server holds to its database, once they have settled on n. */
    static int connections(int n) throws Exception
    {
        // Starts at -1 so that the first query always runs. It polls up to 40 times at 250 ms (ten
        // seconds) and returns the last count even if it never reached n, so the caller's
        // assertEquals shows the real number.
        int count = -1;
        for (int i = 0; i < 40 && count != n; i++, Thread.sleep(250))
            count = Integer.parseInt(sql("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = '" + DB + "'").trim());
        return count;
    }

    static String put(int port, String action, String body) throws Exception
    {
        // Admin writes are PUTs with a text body; callers with nothing to send pass a single
        // space.
        return send(port, "PUT", ADMIN + action, AUTH + "Content-Type: text/plain\r\n", body);
    }

    /** True when a session made now has ended after three seconds. */
    static boolean sessionEndsSoon() throws Exception
    {
        // The first request carries no cookie, so the server opens a session; only the name=value
        // before the first ';' is sent back.
        String cookie = header(send(rt, "GET", "/", null, null), "Set-Cookie").split(";")[0];
        // Sending the cookie back at once must not produce a new Set-Cookie, which shows that the
        // session was found.
        assertNull(header(send(rt, "GET", "/", "Cookie: " + cookie + "\r\n", null), "Set-Cookie"));
        Thread.sleep(3000);
        // A fresh Set-Cookie after three seconds means the old session is gone, which holds only
        // when the timeout is below 3 s.
        return header(send(rt, "GET", "/", "Cookie: " + cookie + "\r\n", null), "Set-Cookie") != null;
    }

    @Test
    @Order(1)
    void eachListenerServesItsOwnKind() throws Exception
    {
        // The runtime port serves GETs but refuses an authorized PUT with 403. The same PUT gets
        // 201 on the designer port, and the runtime port then serves what was stored.
        assertEquals(200, status(send(rt, "GET", "/", null, null)));
        assertEquals(403, status(send(rt, "PUT", "/ctl.txt", AUTH + "Content-Type: text/plain\r\n", "on the runtime port")));
        assertEquals(201, status(send(des, "PUT", "/ctl.txt", AUTH + "Content-Type: text/plain\r\n", "designed")));
        assertTrue(send(rt, "GET", "/ctl.txt", null, null).endsWith("designed"));
        // Admin operations are refused on the designer port, and the refusal names the port the
        // request came in on.
        String refused = send(des, "GET", ADMIN + "getProperties", AUTH, null);
        assertEquals(403, status(refused));
        assertTrue(refused.contains("port " + des), refused);
        assertEquals(200, status(send(admin, "GET", ADMIN + "getProperties", AUTH, null)));
    }

    @Test
    @Order(2)
    void databaseParamsReachThePool() throws Exception
    {
        // MaxConns = 10 is the maxDBConnections value written at boot.
        String params = send(admin, "GET", ADMIN + "getDbParams&accessMode=text&dbName=" + DB, AUTH, null);
        assertTrue(params.contains("MaxConns = 10"), params);
        assertEquals(200, status(put(admin, "setDbParams&dbName=" + DB, "{ MinConns = 3  MaxConns = 7 }")));
        params = send(admin, "GET", ADMIN + "getDbParams&accessMode=text&dbName=" + DB, AUTH, null);
        assertTrue(params.contains("MinConns = 3") && params.contains("MaxConns = 7"), params);
        // Raising MinConns to 3 must open connections until the database's process list shows
        // three for this database.
        assertEquals(3, connections(3), "the pool grew to its new minimum");
        // Lowering the minimum alone is not what closes connections; disconnectIdleDbConnections
        // trims the idle ones down to it.
        assertEquals(200, status(put(admin, "setDbParams&dbName=" + DB, "{ MinConns = 1 }")));
        assertEquals(200, status(put(admin, "disconnectIdleDbConnections", " ")));
        assertEquals(1, connections(1), "the idle connections above the minimum are closed");
    }

    @Test
    @Order(3)
    void restartKeepsTheProcessServing() throws Exception
    {
        // After a restart, the process still serves the file stored in test 1.
        assertEquals(200, status(put(admin, "restart", " ")));
        assertEquals(200, status(send(rt, "GET", "/ctl.txt", null, null)));
        assertEquals(200, status(put(admin, "deactivateRestart", " ")));
        String threads = send(admin, "GET", ADMIN + "getThreads&accessMode=text", AUTH, null);
        assertTrue(threads.contains("Memory-Usage-Monitor"), threads);
        assertTrue(server.isAlive());
        // with the admin listener off, the admin operations answer on the runtime port
        assertEquals(200, status(put(admin, "setProperty&property=com.syrorio.srv.http.listen_admin&value=false", " ")));
        assertEquals(200, status(put(admin, "restart", " ")));
        assertEquals(200, status(send(rt, "GET", ADMIN + "getProperties", AUTH, null)));
        // The property is set back through the runtime port because the admin port is closed now.
        // After the restart, the runtime port refuses admin operations again.
        assertEquals(200, status(put(rt, "setProperty&property=com.syrorio.srv.http.listen_admin&value=true", " ")));
        assertEquals(200, status(put(rt, "restart", " ")));
        assertEquals(403, status(send(rt, "GET", ADMIN + "getProperties", AUTH, null)));
    }

    @Test
    @Order(4)
    void savedSessionTimeoutHoldsAfterRestart() throws Exception
    {
        // A 2 s timeout makes the 3 s wait in sessionEndsSoon long enough for a session to expire.
        assertEquals(200, status(put(admin, "setProperty&property=com.syrorio.srv.http.sessionTimeout&value=2", " ")));
        assertTrue(sessionEndsSoon(), "the running server took the new timeout");
        // Saved properties sit in the AgProperties table of the system database, read here over
        // JDBC rather than through the server.
        String stored = sql("SELECT Props FROM " + DB + ".AgProperties");
        assertTrue(stored.contains("sessionTimeout=2"), stored);
        // The stored text must hold no database password, neither its key nor its value, and no
        // java.home.
        assertFalse(stored.contains("DB.Passwd") || stored.contains(PASSWORD) || stored.contains("java.home"), stored);

        // Writing to a FIFO blocks until the command shell has it open for reading.
        Files.writeString(fifo.toPath(), "exit server\n");     // the command shell's stop
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertTrue(Files.readString(log.toPath()).contains("Stopped"));
        // The properties file holds no sessionTimeout, so a 2 s timeout after this start can only
        // come from the database.
        start();
        assertTrue(sessionEndsSoon(), "the stored timeout is read at start");
    }

    @Test
    @Order(5)
    void miscToolsShutdownStopsTheServer() throws Exception
    {
        // Pointed at the runtime port, the shutdown is refused with 403 and the server keeps
        // running.
        Process wrongPort = java("com.syrorio.srv.dbtools.MiscTools", "shutdown", "http://localhost:" + rt, "-U", "admin", "-W", "adminpw").start();
        assertTrue(new String(wrongPort.getInputStream().readAllBytes()).contains("Result = 403"));
        assertTrue(server.isAlive());
        Process tool = java("com.syrorio.srv.dbtools.MiscTools", "shutdown", "http://localhost:" + admin, "-U", "admin", "-W", "adminpw").start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the tool.
        String out = new String(tool.getInputStream().readAllBytes());
        assertEquals(0, tool.waitFor(), out);
        assertTrue(out.contains("Result = 0"), out);
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        // Exit code 0 shows a normal stop rather than a kill, and drop() then meets a process that
        // has already ended.
        assertEquals(0, server.exitValue());
        assertTrue(Files.readString(log.toPath()).contains("Stopped"));
    }

    /** The client thread statistics (the admin's Threads element keeps the object) stay current. */
    @Test
    @Order(6)
    void clientThreadsAreCountedLive() throws Exception
    {
        httpd unstarted = new httpd();
        // The statistics object is fetched once, before any connection, so the polling below shows
        // it changing in place rather than a new snapshot.
        com.syrorio.rt.util.AgiStatistics stats = unstarted.getClientPoolStatistics();
        HttpListener listener = new HttpListener(unstarted, 0, null, 4);
        // A connection closed at once should leave one idle client thread; value 0 must reach 1
        // within 40 polls of 50 ms (two seconds).
        new java.net.Socket("localhost", listener.getPort()).close();
        for (int i = 0; i < 40 && stats.getValue(0) != 1; i++)
            Thread.sleep(50);
        assertEquals(1, stats.getValue(0), "an idle client thread");
        // Shutting the listener down must bring the count back to 0.
        listener.shutdown();
        for (int i = 0; i < 40 && stats.getValue(0) != 0; i++)
            Thread.sleep(50);
        assertEquals(0, stats.getValue(0));
    }
}
