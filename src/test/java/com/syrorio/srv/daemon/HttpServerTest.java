/*
 * Boots a fresh system database, starts the HTTP server on a free port, and checks it over raw
 * sockets; other test classes reuse its start, stop, send and parsing helpers. start picks the
 * port, has bootSystemDatabase create the database and settings file, loads those settings into
 * ServerHandlerManager, and keeps the handler named http-server. The static DB, port, props and
 * server are shared: another class may change DB before calling start, and every send goes to the
 * port start chose. stop shuts the server down, checks that the port refuses connections, and
 * drops the database.
 */
package com.syrorio.srv.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.srv.admin.AgoServer;
import com.syrorio.srv.cl.AgoJarClassLoader;
import com.syrorio.srv.http.httpd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server as ServerHandlerManager does, on a system database made by
 * BootCreateWebbase (database daemon_http), and sends it each test's requests.
 */
public class HttpServerTest
{
    /**
     * Database server connection details, each overridable by a system property. The URL ends in a
     * slash so a database name can be appended to it.
     */
    public static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
    public static final String USER = System.getProperty("test.db.user", "syrotest");
    public static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
    /**
     * Not final, so another test class can set its own database name before calling start. The
     * process id keeps concurrent JVMs apart.
     */
    public static String DB = "daemon_http" + ProcessHandle.current().pid();
    public static ServerHandler server;
    static int port;
    static File props;

    @BeforeAll
    public static void start() throws Exception
    {
        // The port is chosen first because it goes into the settings file that both the boot tool
        // and the server read.
        port = freePort();
        props = bootSystemDatabase(DB, port);
        DaemonProperties dp = new DaemonProperties();
        dp.load(new java.io.FileInputStream(props));
        // The handler is looked up under the same http-server name the settings file declares; a
        // null result fails the test here.
        server = new ServerHandlerManager(dp).lookupServerHandler("http-server");
        assertNotNull(server, "the server started");
    }

    public static int freePort() throws java.io.IOException
    {
        // Binding port 0 lets the system pick an unused port. The socket is closed on return so
        // the server can bind that port.
        try (ServerSocket free = new ServerSocket(0))
        {
            return free.getLocalPort();
        }
    }

    /**
     * Makes the database db afresh with BootCreateWebbase (admin user admin/adminpw) and returns
     * the settings of a server on it that listens on port.
     */
    public static File bootSystemDatabase(String db, int port) throws Exception
    {
        // The only listener setting is port_rt, carrying the http-server prefix that every key in
        // the file has.
        return bootSystemDatabase(db, "http-server.com.syrorio.srv.port_rt=" + port + "\n");
    }

    /** As above, with the given listener settings. */
    public static File bootSystemDatabase(String db, String listeners) throws Exception
    {
        return bootSystemDatabase(db, listeners, false);
    }

    /** As above; secured, the boot tool gives the server its default rights (admin's). */
    public static File bootSystemDatabase(String db, String listeners, boolean secured) throws Exception
    {
        // Dropping and recreating the database means every boot starts from empty, even if an
        // earlier run left it behind.
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP DATABASE IF EXISTS " + db);
            s.executeUpdate("CREATE DATABASE " + db);
        }
        File props = File.createTempFile("httpd", ".props");
        props.deleteOnExit();
        // Every key is prefixed with the handler name http-server, which start looks up. listeners
        // must end in a newline, since the host key follows it directly.
        String settings = "com.syrorio.srv.daemon.handlers=http-server\n"
            + "http-server.com.syrorio.srv.daemon.class=com.syrorio.srv.http.httpd\n"
            + "http-server.com.syrorio.srv.sminit=conf/dbboot/sminit.props\n"
            + "http-server.com.syrorio.srv.http.webmaster=" + db + "\n"
            + "http-server.com.syrorio.db.dbplatforms=src/main/resources/dbplatforms.meta\n"
            + "http-server.Jdbc.LDSKey=MySQL\n"
            + "http-server.Jdbc.URL=" + URL + db + "\n"
            + "http-server.DB.User=" + USER + "\nhttp-server.DB.Passwd=" + PASSWORD + "\n"
            + listeners + "http-server.com.syrorio.srv.host=localhost\n";
        java.nio.file.Files.writeString(props.toPath(), settings);
        // Runs the boot tool in a child JVM with target/boot appended to the boot class path and
        // with the test class path. -A and -W set the admin user and password.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Xbootclasspath/a:target/boot", "-cp", System.getProperty("java.class.path"), "com.syrorio.srv.dbboot.BootCreateWebbase",
            "-p", props.getPath(), "-U", USER, "-P", PASSWORD, "-f", "-A", "admin", "-W", "adminpw"));
        // -n is added only when the boot is not secured.
        if (!secured)
            cmd.add("-n");
        Process boot = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit of the boot tool fails the test before the settings file is used.
        assertEquals(0, boot.waitFor(), "BootCreateWebbase");
        return props;
    }

    @AfterAll
    public static void stop() throws Exception
    {
        // A null server means start never obtained a handler, so stop returns at once without
        // dropping the database.
        if (server == null)
            return;
        server.shutdown();
        // A new connection to the old port must fail with an IOException.
        assertThrows(java.io.IOException.class, () -> new Socket("localhost", port).close(),
                     "the listener is closed");
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
        }
    }

    /** Sends one request and returns the whole reply (the connection is closed after it). */
    public static String send(String method, String path, String headers, String body) throws Exception
    {
        return send(port, method, path, headers, body);
    }

    public static String send(int port, String method, String path, String headers, String body) throws Exception
    {
        return send(new Socket("localhost", port), method, path, headers, body);
    }

    /** Sends one request on s and returns the whole reply; s is closed after it. */
    static String send(Socket socket, String method, String path, String headers, String body) throws Exception
    {
        try (Socket s = socket)
        {
            // The body goes out as ISO 8859-1, one byte per char, which matches how replies are
            // decoded. A null body sends neither bytes nor Content-Length; an empty string sends
            // Content-Length: 0.
            byte[] b = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.ISO_8859_1);
            // Every request carries Connection: close, so the server ends the connection after
            // replying, and reading to end of stream collects exactly one reply.
            String req = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                + (headers == null ? "" : headers)
                + (body == null ? "" : "Content-Length: " + b.length + "\r\n") + "\r\n";
            OutputStream out = s.getOutputStream();
            out.write(req.getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads until the server closes the connection.
            in.transferTo(reply);
            return reply.toString("ISO-8859-1");
        }
    }

    public static int status(String reply)
    {
        // Takes the three characters after "HTTP/1.1 ", so "HTTP/1.1 404 Not Found" gives 404. The
        // reply must begin with an eight-character version and one space.
        return Integer.parseInt(reply.substring(9, 12));
    }

    public static String header(String reply, String name)
    {
        // Searches only the lines before the first blank line. The match ignores case and includes
        // the colon, so "Content-TypeX:" does not match Content-Type. The first match wins, and
        // null is returned when there is none.
        for (String line : reply.substring(0, reply.indexOf("\r\n\r\n")).split("\r\n"))
        {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        }
        return null;
    }

    public static String type(String resourceClass)
    {
        // The resource-class parameter on Content-Type names the class a PUT creates; e.g.
        // type("AgDirectoryResource") makes a directory.
        return "Content-Type: text/plain; resource-class=com.syrorio.srv.resources." + resourceClass + "\r\n";
    }

    @Test
    void malformedRequestLineGets400() throws Exception
    {
        try (Socket s = new Socket("localhost", port))
        {
            // A request line with neither path nor version must get 400. readAllBytes returns only
            // once the server closes the connection.
            s.getOutputStream().write("HELLO\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertEquals(400, status(reply));
        }
        // %zz is not a valid escape, so the path gets 400.
        assertEquals(400, status(send("GET", "/bad%zzescape", null, null)), "a % without two hex digits");
    }

    @Test
    void directoriesListCreateAndDeleteChildren() throws Exception
    {
        // 201 / 100 is 2, so any 2xx status passes.
        assertEquals(201 / 100, status(send("PUT", "/jobdir", type("AgDirectoryResource"), "")) / 100);
        String listing = send("GET", "/", null, null);
        assertEquals(200, status(listing));
        assertTrue(listing.contains("jobdir"), listing);
        // %C5%81 is the UTF-8 encoding of Ł, which the listing must show as the character
        // reference &#321;.
        assertEquals(2, status(send("PUT", "/%C5%81odz", type("AgDirectoryResource"), "")) / 100);
        listing = send("GET", "/", null, null);
        assertTrue(listing.contains(">&#321;odz</a>"), "a name outside ISO 8859-1 is listed as a reference: " + listing);
        assertEquals(2, status(send("DELETE", "/%C5%81odz/", null, null)) / 100);
        // The name <b>bold must come back escaped in both the short and long listings.
        assertEquals(2, status(send("PUT", "/%3Cb%3Ebold", "Content-Type: text/plain\r\n", "x")) / 100);
        for (String mode : new String[] {"", "?accessMode=long"})
            assertTrue(send("GET", "/" + mode, null, null).contains(">&lt;b&gt;bold</a>"), "a child's name is listed as text");
        assertEquals(2, status(send("DELETE", "/%3Cb%3Ebold", null, null)) / 100);
        String notAResource = "Content-Type: text/plain; resource-class=" + NotAResource.class.getName() + "\r\n";
        // The PUT must fail for a class that is not a resource, and the class's constructor must
        // never run.
        assertNotEquals(2, status(send("PUT", "/notres", notAResource, "")) / 100);
        assertFalse(NotAResource.made, "a class that is no resource is not made");
        // Asking for a directory without its trailing slash gets a redirect.
        assertEquals(302, status(send("GET", "/jobdir", null, null)), "a directory without the slash moves");
        String meta = send("GET", "/?accessMode=text", null, null);
        assertTrue(header(meta, "Content-Type").startsWith("text/plain"), meta);
        assertTrue(meta.contains("jobdir"), meta);
        assertEquals(2, status(send("DELETE", "/jobdir/", null, null)) / 100);
        assertEquals(404, status(send("GET", "/jobdir/", null, null)));

        // a binary listing gives folders the folder type, so the admin tree lists a plain folder under Objects
        String types = "/" + DB + "/SilverStream/Meta/Agents/Types/";
        // Makes a plain directory under the Agents Types folder, then lists the folder in binary
        // mode and parses the listing as metadata.
        assertEquals(2, status(send("PUT", types + "plain", type("AgDirectoryResource"), "")) / 100);
        String binary = send("GET", types + "?accessMode=binary", null, null);
        AgMetaData listed = MetaDataParser.fromStream(new ByteArrayInputStream(
            binary.substring(binary.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1)), new AgMetaData());
        assertEquals("text/x-silver-dir", listed.findChild(null, "Name", "plain").getStringValue("Content-Type"));
        // Reads the Objects element of this database from the server's admin object. getChildren
        // is made accessible and invoked by reflection with 0 as its argument.
        Enumeration children = ServerNamingTest.inServer(() -> {
            Object objects = ((AgoServer) ((httpd) server).getSession().getAgiServer())
                .getElement("Objects", "Objects", new Hashtable(Map.of("Database", DB)));
            Method getChildren = objects.getClass().getMethod("getChildren", int.class);
            getChildren.setAccessible(true);
            return (Enumeration) getChildren.invoke(objects, 0);
        });
        String found = "";
        while (children.hasMoreElements())
        {
            AgiAdmElementBase child = (AgiAdmElementBase) children.nextElement();
            found += child.getName() + ":" + child.getType() + " ";
        }
        assertTrue(found.contains("plain:Directory"), found);
    }

    public static class NotAResource
    {
        /**
         * Set by the constructor, so it shows whether the server ever created an instance.
         */
        static boolean made;

        public NotAResource()
        {
            made = true;
        }
    }

    @Test
    void filesStoreServeAndValidate() throws Exception
    {
        assertEquals(2, status(send("PUT", "/hello.txt", "Content-Type: text/plain\r\n", "Hello, server")) / 100);
        String got = send("GET", "/hello.txt", null, null);
        assertEquals(200, status(got));
        assertTrue(got.endsWith("Hello, server"), got);
        assertTrue(header(got, "Content-Type").startsWith("text/plain"));
        String lastModified = header(got, "Last-Modified");
        assertNotNull(lastModified);
        // Sending the Last-Modified value back as If-Modified-Since must give 304.
        assertEquals(304, status(send("GET", "/hello.txt", "If-Modified-Since: " + lastModified + "\r\n", null)));
        // A date older than the stored file makes the PUT's precondition fail.
        String stale = "If-Unmodified-Since: Thu, 01 Jan 2004 00:00:00 GMT\r\nContent-Type: text/plain\r\n";
        assertEquals(412, status(send("PUT", "/hello.txt", stale, "Overwritten")));
        assertTrue(send("GET", "/hello.txt", null, null).endsWith("Hello, server"), "a failed precondition leaves the file");
    }

    /** A jar's class loader serves the entries of the jar stored again after its removal. */
    @Test
    void jarLoaderReadsTheJarStoredAgain() throws Exception
    {
        String path = "/" + DB + "/SilverStream/Classes/Jars/notes.jar";
        String jarType = "Content-Type: application/java-archive\r\n";
        // The jar bytes are carried in an ISO 8859-1 string, so send writes them out unchanged.
        assertEquals(2, status(send("PUT", path, jarType, new String(WebAppsTest.jar(Map.of("note.txt", "one".getBytes())), StandardCharsets.ISO_8859_1))) / 100);
        // A single loader is made for the path and used again after the jar is deleted and stored
        // anew.
        AgoJarClassLoader loader = new AgoJarClassLoader((httpd) server, path);
        assertEquals("one", ServerNamingTest.inServer(() -> new String(loader.findResourceAsStream("note.txt").readAllBytes())));
        assertEquals(2, status(send("DELETE", path, null, null)) / 100);
        assertEquals(2, status(send("PUT", path, jarType, new String(WebAppsTest.jar(Map.of("note.txt", "two".getBytes())), StandardCharsets.ISO_8859_1))) / 100);
        assertEquals("two", ServerNamingTest.inServer(() -> new String(loader.findResourceAsStream("note.txt").readAllBytes())));
    }

    @Test
    void missingPathsAnd401ThenLogin() throws Exception
    {
        assertEquals(404, status(send("GET", "/no/such/thing", null, null)));
        // Makes a login resource. Without credentials it must answer 401 with a challenge; the
        // correct admin password gets 200, and a wrong one gets 401 again.
        assertEquals(2, status(send("PUT", "/login", type("AgLoginResource"), "")) / 100);
        String denied = send("GET", "/login", null, null);
        assertEquals(401, status(denied));
        assertNotNull(header(denied, "WWW-Authenticate"));
        String auth = "Authorization: Basic "
            + Base64.getEncoder().encodeToString("admin:adminpw".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
        assertEquals(200, status(send("GET", "/login", auth, null)));
        String wrong = "Authorization: Basic "
            + Base64.getEncoder().encodeToString("admin:nope".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
        assertEquals(401, status(send("GET", "/login", wrong, null)));
    }

    @Test
    void smallEndpoints() throws Exception
    {
        for (String r : new String[] {"AgLogoutResource", "AgSessionIDResource", "AgVersionResource", "AgTimestampResource"})
            assertEquals(2, status(send("PUT", "/" + r, type(r), "")) / 100, r);
        String id = send("GET", "/AgSessionIDResource", null, null);
        assertEquals(200, status(id));
        // The session id resource returns the id as its body, and the cookie must begin with
        // JSESSIONID= followed by that id.
        String cookie = header(id, "Set-Cookie");
        String sid = id.substring(id.indexOf("\r\n\r\n") + 4);
        assertTrue(cookie.startsWith("JSESSIONID=" + sid), id);
        // While cookieless sessions are on, the id given after ;jsessionid= in the path is used as
        // the session.
        assertTrue(send("GET", "/AgSessionIDResource;jsessionid=" + sid, null, null).endsWith("\r\n\r\n" + sid), "the path's session id");
        String cookieless = "/" + DB + "/SilverStream/Administration?action=setProperty&property=com.syrorio.srv.http.cookielessSessions&value=";
        String auth = SecurityHttpTest.auth("admin", "adminpw");
        // Cookieless sessions are switched off for one request and back on before the assertion,
        // so a failing check does not leave them off for later tests.
        assertEquals(200, status(send("PUT", cookieless + "false", auth, " ")));
        String ignored = send("GET", "/AgSessionIDResource;jsessionid=" + sid, null, null);
        assertEquals(200, status(send("PUT", cookieless + "true", auth, " ")));
        assertFalse(ignored.endsWith("\r\n\r\n" + sid), "without cookieless sessions the path's session id is ignored");
        String out = send("GET", "/AgLogoutResource", null, null);
        assertEquals(200, status(out));
        assertTrue(out.contains("JSESSIONID=<log-out>"), out);
        String version = send("GET", "/AgVersionResource", "User-Agent: SilverStream Client/11.0\r\n", null);
        assertEquals(200, status(version));
        // The version resource's body holds the client's version and then the host name, each
        // followed by a newline.
        assertTrue(version.contains("11.0\nlocalhost\n"), version);
        // Standard error is captured for the request with an unsupported client version and
        // restored in finally, even if the assertion fails, so the logged line can be checked
        // afterwards.
        java.io.PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(logged, true));
        try
        {
            assertEquals(501, status(send("GET", "/AgVersionResource", "User-Agent: SilverStream Client/3.0\r\n", null)),
                         "a client version the server doesn't speak");
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(logged.toString().contains("protocol version 3.0"), "the 501 is logged: " + logged);
        String stamps = send("GET", "/AgTimestampResource?accessMode=text", null, null);
        assertEquals(200, status(stamps));
        String bogus = send("GET", "/AgTimestampResource?accessMode=bogus", null, null);
        assertEquals(400, status(bogus));
        // Captures the error-log link's path without scheme and host, so send can fetch it from
        // this server.
        java.util.regex.Matcher log = java.util.regex.Pattern.compile("href=\"http://[^/]+(/[^\"]*ErrorLogs/[^\"]+)\"").matcher(bogus);
        assertTrue(log.find(), "the error page links to its error log: " + bogus);
        String details = send("GET", log.group(1), null, null);
        assertEquals(200, status(details));
        assertTrue(details.contains("The access mode bogus"), details);
        // action=clear on the timestamp resource answers 200.
        assertEquals(200, status(send("GET", "/AgTimestampResource?action=clear", null, null)));
    }

    /** The admin resource reads the server's settings and threads through the admin API. */
    @Test
    void adminReadsServerSettings() throws Exception
    {
        String path = "/" + DB + "/SilverStream/Administration?action=getProperties";
        String auth = "Authorization: Basic "
            + Base64.getEncoder().encodeToString("admin:adminpw".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
        String props = send("GET", path, auth, null);
        assertEquals(200, status(props));
        // The settings must include the listener port given at boot but not the database password.
        assertTrue(props.contains("com.syrorio.srv.port_rt=" + port), props);
        assertFalse(props.contains("DB.Passwd"), props);
        assertEquals(200, status(send("GET", "/" + DB + "/SilverStream/Administration?action=getThreads", auth, null)));
    }
}
