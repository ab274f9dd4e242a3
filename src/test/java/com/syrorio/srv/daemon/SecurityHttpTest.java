/*
 * Points an LDAP realm at an in-memory directory holding users alice and bob and a group editors
 * with alice as its only member, boots a secured system database with those settings, and starts
 * the server in this JVM. Every test speaks HTTP through send, mostly as admin with the ADMIN
 * header and otherwise as directory or server users built with auth. start also installs the
 * Permissions resource by PUT, which setRights then posts to. startServer records the server's
 * shutdown thread so that stopServer can wait for a stop to finish, which lets the restart test
 * start a new server on the same properties and port. The tests share one server and database, so
 * each works on paths of its own.
 */
package com.syrorio.srv.daemon;

import static com.syrorio.srv.daemon.HttpServerTest.status;
import static com.syrorio.srv.daemon.HttpServerTest.type;
import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rts.acl.AgoAcl;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.srv.admin.AgoServer;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgPermissionsResource;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server on a system database the boot tool secures (admin's rights), with an LDAP realm on
 * an in-memory directory: log-on of directory users, rights set over HTTP and the group grants.
 */
class SecurityHttpTest
{
    static final String DB = "daemon_security" + ProcessHandle.current().pid();
    /**
     * A qualified user name: realm type, directory server and DN, separated by backslashes.
     */
    static final String ALICE = "LDAP\\localhost\\uid=alice,ou=people,dc=example,dc=com";
    static final String EDITORS = "LDAP\\localhost\\cn=editors,ou=groups,dc=example,dc=com";
    /**
     * A whole header line ending in CRLF, so it can be put in front of further headers.
     */
    static final String ADMIN = auth("admin", "adminpw");
    static InMemoryDirectoryServer directory;
    static int port;
    static File props;
    static ServerHandler server;
    static Thread stopper;

    @BeforeAll
    static void start() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the directory pick a free port, read back below with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                      "cn: Alice", "sn: Liddell", "userPassword: wonder");
        directory.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob",
                      "cn: Bob", "sn: Builder", "userPassword: fixit");
        directory.add("dn: cn=editors,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: editors",
                      "member: uid=alice,ou=people,dc=example,dc=com");
        directory.startListening();
        port = HttpServerTest.freePort();
        String ldap = "http-server.com.syrorio.srv.LDAP";
        // Each LDAP setting ends in .localhost, the server name listed in the Servers setting,
        // which ties the setting to that server.
        props = HttpServerTest.bootSystemDatabase(DB, "http-server.com.syrorio.srv.port_rt=" + port + "\n"
            + ldap + "Servers=localhost:" + directory.getListenPort() + "\n"
            + ldap + "UserDN.localhost=ou=people,dc=example,dc=com\n"
            + ldap + "UserFilter.localhost=(objectClass=inetOrgPerson)\n"
            + ldap + "UserLogonAttribute.localhost=uid\n"
            + ldap + "GroupUsersAttr.localhost=member\n", true);
        server = startServer();
        // Dividing the status by 100 accepts any 2xx reply.
        assertEquals(2, status(send("PUT", "/SilverStream/Permissions", ADMIN + type("AgPermissionsResource"), "")) / 100);
    }

    @AfterAll
    static void stop() throws Exception
    {
        stopServer();
        try (Connection c = DriverManager.getConnection(HttpServerTest.URL, HttpServerTest.USER, HttpServerTest.PASSWORD);
             Statement s = c.createStatement())
        {
            s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
        }
        directory.shutDown(true);
    }

    /** Stops the server and waits for the stop to end. */
    static void stopServer() throws Exception
    {
        server.shutdown();
        stopper.join();
    }

    /** Starts the server; stopper is its thread httpd-shutdown, which ends with the stop. */
    static ServerHandler startServer() throws Exception
    {
        // The thread set before the start lets the new httpd-shutdown thread be told apart from
        // one left by an earlier start.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DaemonProperties dp = new DaemonProperties();
        dp.load(new FileInputStream(props));
        ServerHandler started = new ServerHandlerManager(dp).lookupServerHandler("http-server");
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t.getName().equals("httpd-shutdown") && !before.contains(t))
                stopper = t;
        }
        return started;
    }

    static String send(String method, String path, String headers, String body) throws Exception
    {
        return HttpServerTest.send(port, method, path, headers, body);
    }

    static String auth(String user, String password)
    {
        // ISO-8859-1 turns each character of "user:password" into one byte before the Base64 step;
        // the result ends in CRLF like ADMIN.
        return "Authorization: Basic "
            + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
    }

    /** Sets the named access type (Read, Write...) of the resource at url, as admin. */
    static String setRights(String url, String access, String expression) throws Exception
    {
        // Backslashes are doubled because the expression sits inside a quoted string of the
        // metadata text: a name such as LDAP\localhost\... is sent as LDAP\\localhost\\....
        return send("POST", "/SilverStream/Permissions", ADMIN, "PERMISSIONS { URL = \"" + url + "\" PermissionsType = \"set\"\n"
            + "EXPRESSION { Name = \"" + access + "\" Expression = \"" + expression.replace("\\", "\\\\") + "\" } }");
    }

    static void putFile(String path) throws Exception
    {
        // 201 means the PUT created a new file.
        assertEquals(201, status(send("PUT", path, ADMIN + "Content-Type: text/plain\r\n", "some text")));
    }

    @Test
    void ldapUserLogsOnAndHisGroupsRightsApply() throws Exception
    {
        // The group DN and filter are percent-encoded because they travel in the query string;
        // they are set over HTTP after the start, and the group checks below rely on them.
        for (String[] setting : new String[][] {{"LDAPGroupDN", "ou%3Dgroups%2Cdc%3Dexample%2Cdc%3Dcom"},
                                                {"LDAPGroupFilter", "%28objectClass%3DgroupOfNames%29"}})
            assertEquals(200, status(send("POST", "/SilverStream/Administration?action=setProperty&property=com.syrorio.srv."
                                          + setting[0] + ".localhost&value=" + setting[1], ADMIN, "")));
        String realm = "/SilverStream/Security/LDAPSecurity/localhost/";
        // Listing the realm's users, their info and its groups proves the directory settings reach
        // the server.
        String users = send("GET", realm + "LDAPUsers/", ADMIN, null);
        assertTrue(users.contains("uid=alice,ou=people,dc=example,dc=com") && users.contains("uid=bob,"), users);
        String info = send("GET", realm + "LDAPUsers/?action=info", ADMIN, null);
        assertTrue(info.contains("FullName"), info);
        assertTrue(send("GET", realm + "LDAPGroups/", ADMIN, null).contains(EDITORS));

        assertEquals(200, status(send("GET", "/SilverStream/Login", auth("LDAP\\localhost\\alice", "wonder"), null)));
        // The same user with a wrong password is refused with 401.
        assertEquals(401, status(send("GET", "/SilverStream/Login", auth("LDAP\\localhost\\alice", "wrong"), null)));

        putFile("/editors.txt");
        // Only members of the editors group may read the file.
        assertEquals(200, status(setRights("/editors.txt", "Read", "userID() userin (groupID('" + EDITORS + "'))")));
        assertEquals(200, status(send("GET", "/editors.txt", auth("LDAP\\localhost\\alice", "wonder"), null)));
        // bob logs on but is not in editors, so he gets 403 and not 401.
        assertEquals(403, status(send("GET", "/editors.txt", auth("LDAP\\localhost\\bob", "fixit"), null)));
        // Without credentials the server answers 401 and not 403.
        assertEquals(401, status(send("GET", "/editors.txt", null, null)));
    }

    @Test
    void rightsSetOverHttpAreStoredAndEnforcedAfterARestart() throws Exception
    {
        putFile("/kept.txt");
        assertEquals(200, status(setRights("/kept.txt", "Read", "userID() userin (groupID('Administrators'))")));
        assertEquals(200, status(setRights("/kept.txt", "Write", "userID() userin (groupID('Administrators'))")));
        // An expression that names an unknown group is refused with a non-2xx status.
        String mistake = setRights("/kept.txt", "Read", "userID() userin (groupID('Administratorz'))");
        assertNotEquals(2, status(mistake) / 100, mistake);
        String missing = setRights("/nosuch.txt", "Read", "userID() userin (groupID('Administrators'))");
        // Setting rights on a path with no resource answers 404.
        assertEquals(404, status(missing), missing);

        // The restart shows that the rights are read from storage and not only held in memory.
        stopServer();
        server = startServer();
        assertEquals(401, status(send("GET", "/kept.txt", null, null)), "Read kept its restriction");
        assertEquals(200, status(send("GET", "/kept.txt", ADMIN, null)));
        String rights = send("POST", "/SilverStream/Permissions", ADMIN,
                             "PERMISSIONS { URL = \"/kept.txt\" PermissionsType = \"get\" }");
        assertEquals(200, status(rights));
        // The reply shows the stored expression rewritten: a lower-case userid() and the group
        // given as a quoted name.
        assertTrue(rights.contains("Name = \"Read\"\n    Expression = \"userid() userin ('"), rights);
    }

    @Test
    void aGrantToAGroupLetsItsMemberIn() throws Exception
    {
        String security = "/SilverStream/Security/SilverSecurity/";
        // A new user carol of the server's own realm, then added to its Developers group.
        assertEquals(200, status(send("POST", security + "SilverUsers/?action=new&name=carol", ADMIN, "USER { Password = \"carolpw\" }")));
        assertEquals(200, status(send("POST", security + "SilverGroups/?action=add_user&name=Developers", ADMIN,
                                      "USER { FullyQualifiedName = \"carol\" }")));
        putFile("/plans.txt");
        assertEquals(200, status(setRights("/plans.txt", "Read", "userID() userin (groupID('Developers'))")));
        assertEquals(200, status(send("GET", "/plans.txt", auth("carol", "carolpw"), null)));
        // alice logs on but is not in Developers, so she gets 403.
        assertEquals(403, status(send("GET", "/plans.txt", auth("LDAP\\localhost\\alice", "wonder"), null)));

        // the admin API's list of the stored rights
        AgoServer admin = (AgoServer)((AgiHttpd)server).getSession().getAgiServer();
        // An ACL built from the file's stored security expressions gives the same answers as the
        // HTTP checks above.
        AgoAcl acl = new AgoAcl(AgPermissionsResource.lookupPermissionResource("/plans.txt", null).getSecurityExpressions(), admin);
        assertTrue(acl.checkPermission(admin.parseUser("carol"), AgoPermission.READ));
        assertFalse(acl.checkPermission(admin.parseUser(ALICE), AgoPermission.READ));
    }

    @Test
    void anonymousWritesAndDeletesAreRefusedWhereTheRightsSaySo() throws Exception
    {
        // An anonymous PUT is refused with 401 under the server's own path area.
        assertEquals(401, status(send("PUT", "/SilverStream/anon.txt", "Content-Type: text/plain\r\n", "x")));
        // The type header makes this PUT create a directory.
        assertEquals(2, status(send("PUT", "/docs", ADMIN + type("AgDirectoryResource"), "")) / 100);
        assertEquals(401, status(send("PUT", "/docs/anon.txt", "Content-Type: text/plain\r\n", "x")));
        putFile("/docs/admins.txt");
        // An anonymous DELETE is refused, while an anonymous GET of the same file succeeds.
        assertEquals(401, status(send("DELETE", "/docs/admins.txt", null, null)));
        assertEquals(200, status(send("GET", "/docs/admins.txt", null, null)), "reading stays open, as at the root");
        assertEquals(200, status(send("DELETE", "/docs/admins.txt", ADMIN, null)));
        // An EE resource, which admin's POST below opens to GET.
        assertEquals(201, status(send("PUT", "/docs/ee.txt", ADMIN + type("AgEEResource"), "inside")));
        assertEquals(401, status(send("POST", "/docs/ee.txt", null, "")));
        // 405 on GET shows the refused anonymous POST left the resource shut.
        assertEquals(405, status(send("GET", "/docs/ee.txt", null, null)), "an anonymous post leaves it shut");
        assertEquals(200, status(send("POST", "/docs/ee.txt", ADMIN, "")));
    }
}
