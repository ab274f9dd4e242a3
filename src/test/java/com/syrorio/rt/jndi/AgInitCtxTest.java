/*
 * Opens a fresh system database once for the class, then walks the name space through a standard
 * InitialDirContext built on AgInitCtxFactory. The tests cover listing and lookup under Databases,
 * the security realm contexts the server hands out, and the escaping of names that hold the
 * separator. The database is dropped after the last test.
 */
package com.syrorio.rt.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpd;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's name space as the security resources and components reach it: an initial context
 * from AgInitCtxFactory, over a system database on MariaDB.
 */
class AgInitCtxTest
{
    /**
     * The process id keeps concurrent runs apart.
     */
    static final String DB = "jndi_initctx" + ProcessHandle.current().pid();

    /**
     * One temporary directory serves as the server root for every test in the class.
     */
    @TempDir static Path root;
    static AmbryWebbase webmaster;

    @BeforeAll
    static void openSystemDatabase() throws Exception
    {
        webmaster = SystemDatabaseFixture.open(DB, root);
    }

    @AfterAll
    static void dropSystemDatabase() throws Exception
    {
        SystemDatabaseFixture.close(webmaster, DB);
    }

    static DirContext initialContext() throws Exception
    {
        // Only the factory is set, so the name space is whatever AgInitCtxFactory builds.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.syrorio.rt.jndi.AgInitCtxFactory");
        return new InitialDirContext(env);
    }

    static List names(NamingEnumeration e) throws Exception
    {
        List names = new ArrayList();
        // Collects just the child names and drops the class names.
        while (e.hasMore())
            names.add(((NameClassPair)e.next()).getName());
        return names;
    }

    /** Each open database is a context whose DataSource is the database's connection set. */
    @Test
    void databasesAreContextsOfTheirConnectionSets() throws Exception
    {
        DirContext ctx = initialContext();
        assertTrue(names(ctx.list("")).contains("Security"));
        assertTrue(names(ctx.list("Databases")).contains(DB));
        // assertSame requires the lookup to return the webmaster's connection set itself, not an
        // equal copy.
        assertSame(webmaster.getConnectionSet(), ctx.lookup("Databases/" + DB + "/DataSource"));
        assertEquals("SilverMaster Database Context",
                     ctx.getAttributes("Databases/" + DB).get("Description").get());
        // A database that isn't open has no context.
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("Databases/jndi_nosuchdb"));
    }

    /** The server hands the realms their contexts of the name space, which know the server. */
    @Test
    void theServerGivesTheRealmContexts() throws Exception
    {
        // Every call goes to the interface's default method, and invokeDefault throws for an
        // abstract one. So getSecurityContext must be a default method that works without a real
        // server.
        AgiHttpd server = (AgiHttpd) Proxy.newProxyInstance(AgiHttpd.class.getClassLoader(),
            new Class[] { AgiHttpd.class }, (proxy, method, args) -> InvocationHandler.invokeDefault(proxy, method, args));
        DirContext realm = server.getSecurityContext("Security/SilverSecurity");
        // The realm lists exactly its users and groups contexts, in this order.
        assertEquals(List.of("SilverUsers", "SilverGroups"), names(realm.list("")));
        // The environment carries the very proxy the context was asked through.
        assertSame(server, realm.getEnvironment().get("SilverStream Server"));
    }

    /** A user name holding the separator stays one component once escaped. */
    @Test
    void escapedNamesAreSingleComponents() throws Exception
    {
        // The name holds '/', the composite-name separator, plus a space and quotes.
        String dn = "cn=a/b \"x\",o=syr";
        CompositeName name = new CompositeName(AgCtx.escapeName(dn));
        // Without escaping, the '/' would split it into two components.
        assertEquals(1, name.size());
        assertEquals(dn, name.get(0));
        assertEquals(dn, AgCtx.unescapeName(AgCtx.escapeName(dn)));
    }
}
