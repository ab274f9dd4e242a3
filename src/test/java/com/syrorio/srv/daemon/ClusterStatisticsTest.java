/*
 * Tests the Statistics and ClusterAdministration resources over HTTP as admin, on a server and
 * database of their own. start gives HttpServerTest a database name built from this process id and
 * only then starts it. Replies that carry Java objects are turned back into objects by body, which
 * deserializes everything after the header block. The cluster test also reads the server object
 * directly, to check that the environment set over HTTP changes what the server reports.
 */
package com.syrorio.srv.daemon;

import static com.syrorio.srv.daemon.HttpServerTest.header;
import static com.syrorio.srv.daemon.HttpServerTest.send;
import static com.syrorio.srv.daemon.HttpServerTest.status;
import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.srv.http.httpd;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The statistics page and its download, and the cluster administration, through the resources
 * the boot tool registers, on a server started as HttpServerTest starts it.
 */
class ClusterStatisticsTest
{
    /**
     * Basic credentials for the admin account the boot tool creates, ready to be prepended to
     * other headers.
     */
    static final String AUTH = "Authorization: Basic "
        + Base64.getEncoder().encodeToString("admin:adminpw".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";

    @BeforeAll
    static void start() throws Exception
    {
        // Set before start, because start reads DB to create and name the database.
        HttpServerTest.DB = "daemon_cluster" + ProcessHandle.current().pid();
        HttpServerTest.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        HttpServerTest.stop();
    }

    /**
     * headers follow the credentials, and each must end in CRLF. An empty query still leaves a
     * trailing question mark.
     */
    static String at(String resource, String method, String query, String headers, String body) throws Exception
    {
        return send(method, "/" + HttpServerTest.DB + "/SilverStream/" + resource + "?" + query, AUTH + headers, body);
    }

    static Object body(String reply) throws Exception
    {
        // The body begins four characters after the first blank line. Because send decoded the
        // reply as ISO 8859-1, encoding it the same way gives back the original bytes, so the
        // serialized stream is rebuilt intact.
        byte[] b = reply.substring(reply.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
        return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
    }

    /** The page shows hits, threads and sessions with the licence columns; stat=db the databases. */
    @Test
    void statisticsPageAndDatabases() throws Exception
    {
        String page = at("Statistics", "GET", "", "", null);
        assertEquals(200, status(page), page);
        for (String s : new String[] { "<li>hits:", "Thread counts:", "Used licenses", "Total licenses" })
            assertTrue(page.contains(s), s);
        String db = at("Statistics", "GET", "stat=db", "", null);
        // The database name must appear as the entire text of an element, next to the Retrieved
        // column.
        assertTrue(db.contains(">" + HttpServerTest.DB + "<") && db.contains("Retrieved"), db);
        assertTrue(at("Statistics", "GET", "accessMode=text", "", null).contains("HitCount"));
        // An access mode the resource does not know gets 400.
        assertEquals(400, status(at("Statistics", "GET", "accessMode=bogus", "", null)));
    }

    /** A stat set is registered for the caller's session, and its download answers the live values. */
    @Test
    void statisticsDownload() throws Exception
    {
        String set = "StatSet { StatInfo { StatName = \"Hits\"  OwnerPath = \"//localhost:" + HttpServerTest.port + "\" } }";
        String created = at("Statistics", "POST", "action=createStatSet", "", set);
        assertEquals(200, status(created), created);
        // Keeps only the name=value part of the session cookie, dropping everything from the first
        // semicolon. Later requests then join the session the stat set was made for.
        String cookie = "Cookie: " + header(created, "Set-Cookie").split(";")[0] + "\r\n";
        // The creation reply's body is a serialized String: the path from which the set's values
        // are downloaded.
        String url = (String)body(created);
        String got = send("GET", url, AUTH + cookie, null);
        assertEquals(200, status(got), got);
        long hits = ((long[])body(got))[0];
        // A second download must show a higher Hits count than the first.
        assertTrue(hits > 0 && ((long[])body(send("GET", url, AUTH + cookie, null)))[0] > hits);
        // The same URL without the session cookie gets 403.
        assertEquals(403, status(send("GET", url, AUTH, null)), "another session");

        // Puts an unknown stat before Hits in a new set, created with the same cookie. The
        // download must hold exactly one value, greater than the earlier hit count.
        String unknownFirst = set.replace("StatSet {", "StatSet { StatInfo { StatName = \"NoSuchStat\"  OwnerPath = \"//localhost:" + HttpServerTest.port + "\" }");
        long[] values = (long[])body(send("GET", (String)body(at("Statistics", "POST", "action=createStatSet", cookie, unknownFirst)), AUTH + cookie, null));
        assertTrue(values != null && values.length == 1 && values[0] > hits, "an unknown stat name is left out");
    }

    /**
     * A cluster with this server in it and a cache manager group are stored and listed; once the
     * environment makes the cluster active, the server knows it is in it. A server for an unknown
     * cluster is refused, and a group without a State is refused without emptying the tables.
     * checkCluster finds the server in its own cluster, and two unknown servers in none.
     */
    @Test
    void clusterIsStoredListedAndKnown() throws Exception
    {
        // Id 999 names no stored cluster, so the request is refused and c9 must be missing from
        // the listing below.
        String refused = at("ClusterAdministration", "PUT", "action=setCluster", "",
            "Cluster { Name = \"c9\"  State = 3  Id = 999  Server { State = 1  Host = \"h\"  Port = 1 } }");
        assertEquals(400, status(refused), refused);

        String server = "Server { Host = \"localhost\"  Port = " + HttpServerTest.port + "  ServerWeight = 2 }";
        assertEquals(200, status(at("ClusterAdministration", "PUT", "action=setCluster", "", "Cluster { Name = \"c1\"  State = 1  " + server + " }")));
        assertEquals(200, status(at("ClusterAdministration", "PUT", "action=setCmGroup", "",
            "CacheMgrGroup { Name = \"cm1\"  State = 1  CacheMgr { Host = \"cmhost\"  Port = 7001 } }")));
        // The group lacks a State and gets 400; the listing must still hold cm1, showing the
        // tables were not emptied.
        assertEquals(400, status(at("ClusterAdministration", "PUT", "action=setCmGroup", "", "CacheMgrGroup { Name = \"cm2\" }")));
        String all = at("ClusterAdministration", "GET", "action=getAll&accessMode=text", "", null).replaceAll("\\s+", " ");
        // Each server and cache manager is named host:port, e.g. cmhost:7001.
        assertTrue(all.contains("Name = \"localhost:" + HttpServerTest.port + "\" Host = \"localhost\""), all);
        assertTrue(all.contains("CacheMgr { Name = \"cmhost:7001\""), all);
        assertFalse(all.contains("c9"), all);
        String self = "localhost:" + HttpServerTest.port;
        // checkCluster answers with a serialized Boolean: true here, where both specs name this
        // server.
        assertEquals(Boolean.TRUE, body(at("Statistics", "GET", "action=checkCluster&clusterspec1=" + self + "&clusterspec2=" + self, "", null)));
        assertEquals(Boolean.FALSE, body(at("Statistics", "GET", "action=checkCluster&clusterspec1=nohost:1&clusterspec2=other:1", "", null)));

        httpd srv = (httpd)HttpServerTest.server;
        assertFalse(srv.isRunningInCluster());
        // Extracts the id that cluster c1 was given from the flattened listing. The pattern
        // requires Id to follow Name directly.
        int id = Integer.parseInt(all.replaceAll(".*Cluster \\{ Name = \"c1\" Id = (\\d+).*", "$1"));
        assertEquals(200, status(at("ClusterAdministration", "PUT", "action=setClusterEnv", "",
            "ClusterEnv { State = 1  ActiveCluster = \"c1\"  ClusterID = " + id + " }")));
        // Once the environment is active with that id, the server reports it as its cluster id.
        assertEquals(id, srv.getClusterID());
        // Members are added and removed on the server directly. The list must hold this server
        // then other:1, in that order, and one member after the removal.
        srv.clusterMemberStarted("other:1");
        assertEquals(Collections.list(srv.getActiveClusterMembers()).toString(), "[localhost:" + HttpServerTest.port + ", other:1]");
        srv.clusterMemberStoped("other:1");
        assertEquals(1, srv.getNumberOfActiveClusterMembers());
    }
}
