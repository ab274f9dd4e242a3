/*
 * Drives the Administration resource over HTTP as the admin user, on the server and database that
 * HttpServerTest sets up before all tests and tears down after them. Each test sends actions
 * through admin, which builds the action path and adds the Basic credentials, then checks the
 * reply's status and text. All tests share one running server, so a setting saved by one test is
 * still present for the next.
 */
package com.syrorio.srv.daemon;

import static com.syrorio.srv.daemon.HttpServerTest.send;
import static com.syrorio.srv.daemon.HttpServerTest.status;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin resource's actions on the server that HttpServerTest starts, as admin.
 */
class AdminActionsTest
{
    /**
     * Basic credentials for the admin/adminpw account that the boot tool creates, ending in CRLF
     * so the string can go straight into the header block.
     */
    static final String AUTH = "Authorization: Basic "
        + Base64.getEncoder().encodeToString("admin:adminpw".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";

    @BeforeAll
    static void start() throws Exception
    {
        HttpServerTest.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        HttpServerTest.stop();
    }

    /**
     * query is placed after action=, so further parameters go in it with leading ampersands, e.g.
     * "getDbParams&dbName=x". A null body sends no Content-Length.
     */
    static String admin(String method, String query, String body) throws Exception
    {
        return send(method, "/" + HttpServerTest.DB + "/SilverStream/Administration?action=" + query, AUTH, body);
    }

    /** JTS settings are saved under the keys the server's settings list, and the running value changes. */
    @Test
    void jtsPropertiesAreSaved() throws Exception
    {
        assertEquals(200, status(admin("POST", "setJTSProperties", "TransactionTimeout=77\n")));
        // The timeout is checked under the server's own settings key as well as under the JTS name
        // it was set with.
        assertTrue(admin("GET", "getProperties", null).contains("transaction.service.transaction.timeout=77"));
        assertTrue(admin("GET", "getJTSProperties", null).contains("TransactionTimeout=77"));
    }

    /** The suites setCipherSuites saves (joined with bars) read back. */
    @Test
    void cipherSuitesReadBackAfterASet() throws Exception
    {
        String suites = "{ { Name = \"TLS_RSA_WITH_AES_128_CBC_SHA\"  Type = \"rsa\"  Description = \"\"  Enabled = true }\n"
            + "  { Name = \"TLS_RSA_WITH_AES_256_CBC_SHA\"  Type = \"rsa\"  Description = \"\"  Enabled = false } }";
        assertEquals(200, status(admin("POST", "setCipherSuites", suites)));
        // Asks for the rsa suites only, in text mode. The description of the 256-bit suite was
        // sent empty and must come back filled in.
        String got = admin("GET", "getCipherSuites&types=rsa&accessMode=text", null);
        assertEquals(200, status(got), got);
        // Runs of whitespace are collapsed to one space, so the match does not depend on how the
        // reply is laid out.
        assertTrue(got.replaceAll("\\s+", " ").contains("\"TLS_RSA_WITH_AES_256_CBC_SHA\" Type = \"rsa\" Description = \"RSA / AES 256 CBC / SHA\" Enabled = false"), got);
    }

    /**
     * A floating pool is listed as a pool and not as a database; it is shut down, restarted and
     * deleted without a body. Unknown names answer 404 or 400, not 500.
     */
    @Test
    void poolActionsAndUnknownNames() throws Exception
    {
        String pool = "{ User = \"" + HttpServerTest.USER + "\"  Passwd = \"" + HttpServerTest.PASSWORD + "\"\n"
            + "  JdbcDriver = \"org.mariadb.jdbc.Driver\"  JdbcURL = \"" + HttpServerTest.URL + HttpServerTest.DB + "\"\n"
            + "  LDSKey = \"MySQL\"  MinConns = 1  MaxConns = 2  IsXA = false }";
        String cp = "&name=adminpool&type=FloatingConnectionPool";
        assertEquals(200, status(admin("POST", "createCp" + cp, pool)));
        String pools = admin("GET", "getConnectionPools&types=all", null);
        // Splitting on the name and subtracting one counts its occurrences; limit -1 keeps
        // trailing empty pieces, so a match at the very end still counts. Exactly one means the
        // pool is not also listed as a database.
        assertEquals(1, pools.split("adminpool", -1).length - 1, pools);
        for (String action : new String[] { "shutdownCp", "restartCp", "deleteCp" })
            assertEquals(200, status(admin("POST", action + cp, null)), action);
        assertFalse(admin("GET", "getConnectionPools&types=all", null).contains("adminpool"));

        // With no dbName, an unknown database or an unknown pool, the server answers 404.
        assertEquals(404, status(admin("GET", "getDbParams", null)));
        assertEquals(404, status(admin("GET", "getDbParams&dbName=nosuch", null)));
        assertEquals(404, status(admin("POST", "resetDbParams&dbName=nosuch", null)));
        assertEquals(404, status(admin("GET", "getCpProperties" + cp, null)));
        // The pool was deleted above, so shutting it down again gets 400 instead.
        assertEquals(400, status(admin("POST", "shutdownCp" + cp, null)), "the pool is gone");
    }

    /**
     * A database's pool sizes, reset, stay reset through a later setProperty and a restart; so do
     * the server-wide ones, reset with no dbName.
     */
    @Test
    void resetDbParamsLasts() throws Exception
    {
        String db = "&dbName=" + HttpServerTest.DB;
        // Keeps only the body after the first blank line, so headers do not enter the before/after
        // comparison.
        java.util.concurrent.Callable<String> params = () -> admin("GET", "getDbParams" + db + "&accessMode=text", null).split("\r\n\r\n")[1];
        String before = params.call();
        assertEquals(200, status(admin("PUT", "setDbParams" + db, "{ MinConns = 2  MaxConns = 8 }")));
        // Each PUT body is a single space so that a Content-Length is sent. The min and max flags
        // pick which sizes are reset.
        assertEquals(200, status(admin("PUT", "resetDbParams" + db + "&min=true&max=true", " ")));
        assertEquals(200, status(admin("PUT", "setProperty&property=com.syrorio.srv.minDBConnections&value=3", " ")));
        assertTrue(admin("GET", "getProperties", null).contains("com.syrorio.srv.minDBConnections=3"));
        // Without dbName the reset is server-wide; it undoes the minDBConnections value just set.
        assertEquals(200, status(admin("PUT", "resetDbParams&min=true", " ")));
        assertEquals(200, status(admin("PUT", "setProperty&property=com.syrorio.srv.http.keepAliveTimeout&value=31", " ")));
        // After the restart, the database parameters must match their first reading and the
        // minimum setting must be gone.
        assertEquals(200, status(admin("PUT", "restart", " ")));
        assertEquals(before, params.call());
        assertFalse(admin("GET", "getProperties", null).contains("com.syrorio.srv.minDBConnections=3"));
    }

    /** A licence PUT, and one added through the admin API, run the licence check, which refuses a made-up licence. */
    @Test
    void licencePutIsChecked() throws Exception
    {
        // The first PUT makes a licence resource at /licences by naming its class; the second
        // sends it a licence value.
        send("PUT", "/licences", HttpServerTest.type("AgLicenseResource") + AUTH, "");
        String put = send("PUT", "/licences", AUTH, "{ Value = \"MADE-UP-1234\" }");
        assertEquals(406, status(put), put);
        assertTrue(put.contains("Invalid license"), put);
        // Adding the same made-up licence through the server's admin object must fail with
        // AgoUnrecoverableSystemException.
        assertThrows(com.syrorio.rt.util.AgoUnrecoverableSystemException.class, () -> ServerNamingTest.inServer(() -> {
            com.syrorio.srv.admin.AgoServer admin = (com.syrorio.srv.admin.AgoServer)
                ((com.syrorio.srv.http.httpd) HttpServerTest.server).getSession().getAgiServer();
            admin.addLicense("MADE-UP-1234");
            return null;
        }));
    }
}
