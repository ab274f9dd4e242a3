package com.syrorio.rt.jndi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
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
    static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
    static final String USER = System.getProperty("test.db.user", "syrotest");
    static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
    static final String DB = "partg_jndi";

    @TempDir static Path root;
    static AmbryWebbase webmaster;

    static void sql(String statement) throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            c.createStatement().execute(statement);
        }
    }

    @BeforeAll
    static void openSystemDatabase() throws Exception
    {
        System.setProperty(AGC.ROOT_PROPERTY, root.toString());
        DBRegistry.initialize();
        sql("DROP DATABASE IF EXISTS " + DB);
        sql("CREATE DATABASE " + DB);
        AgDBMSPlatformMgr.initialize("src/main/resources/dbplatforms.meta");
        dbEnv env = dbEnv.create(DB, USER, PASSWORD, "MySQL", URL + DB, null, null);
        AgMetaData schema = MetaDataParser.fromFile("conf/dbboot/masterschema.meta");
        AgConnection conn = AgConnectionFactory.create(env, false);
        try {
            PvDatabase.createTables(conn, schema);
            AmbryWebbase.createInfoEntry(conn, env, null, "system database", schema, 1, 2);
        } finally {
            conn.close();
        }
        webmaster = AgWebbaseMgr.getWebbaseMgr().initWebMaster(env, null, 1, 2);
    }

    @AfterAll
    static void dropSystemDatabase() throws Exception
    {
        if (null != webmaster)
            webmaster.shutdown();
        sql("DROP DATABASE IF EXISTS " + DB);
        System.clearProperty(AGC.ROOT_PROPERTY);
    }

    static DirContext initialContext() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.syrorio.rt.jndi.AgInitCtxFactory");
        return new InitialDirContext(env);
    }

    static List names(NamingEnumeration e) throws Exception
    {
        List names = new ArrayList();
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
        assertSame(webmaster.getConnectionSet(), ctx.lookup("Databases/" + DB + "/DataSource"));
        assertEquals("SilverMaster Database Context",
                     ctx.getAttributes("Databases/" + DB).get("Description").get());
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("Databases/partg_nosuchdb"));
    }

    /** A user name holding the separator stays one component once escaped. */
    @Test
    void escapedNamesAreSingleComponents() throws Exception
    {
        String dn = "cn=a/b \"x\",o=syr";
        CompositeName name = new CompositeName(AgCtx.escapeName(dn));
        assertEquals(1, name.size());
        assertEquals(dn, name.get(0));
        assertEquals(dn, AgCtx.unescapeName(AgCtx.escapeName(dn)));
    }
}
