/*
 * Drives business-object and data-source events against a MariaDB connection, with the session,
 * server, database and event producer faked by dynamic proxies that answer null to calls they do
 * not handle. The first test gives an event two result sets of one query as named data sources and
 * runs a recording runner over each, including one that cancels itself. The other two tests share
 * one real connection through a fake database and record each time it is released. Tests that need
 * tables create their own database and drop it in a finally block.
 */
package com.syrorio.srv.busobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoUnsupportedOperationException;
import com.syrorio.srv.ambry.AgSQLResultSetDataSource;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An event's data sets: each named data source of the event's metadata becomes an AgaData that
 * reads the rows of its query (here on MariaDB), and runAgData runs an agent once per row. A data
 * object reads the rows that the query of its data source object returns.
 */
public class AgoBusinessObjectEventTest
{
    /**
     * Each connection setting can be overridden by a system property and otherwise points at a
     * local server and test account.
     */
    static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
    static final String USER = System.getProperty("test.db.user", "syrotest");
    static final String PASSWORD = System.getProperty("test.db.password", "syrotest");

    /** Collects the name of each row; cancels itself after cancelAfter rows. */
    static class Runner implements AgiDataRunner
    {
        /**
         * Records runBefore, one name per runData, then runAfter, in call order; the tests compare
         * this list.
         */
        final List<String> calls = new ArrayList<>();
        final String set;
        final int cancelAfter;
        boolean cancelled;

        Runner(String set, int cancelAfter) { this.set = set; this.cancelAfter = cancelAfter; }

        public void runBefore(AgoBusinessObjectEvent e) { calls.add("before"); }

        public void runData(AgoBusinessObjectEvent e)
        {
            calls.add((String) e.getAgaData(set).getProperty("name"));
            // calls already holds before, so size minus one counts the rows seen. With cancelAfter
            // 1 the first row cancels, while -1 never matches.
            if (calls.size() - 1 == cancelAfter)
                cancelAgent();
        }

        public void runAfter(AgoBusinessObjectEvent e) { calls.add("after"); }
        public boolean isAgentCancelled() { return cancelled; }
        public void cancelAgent() { cancelled = true; }
        public void uncancelAgent() { cancelled = false; }
    }

    /** A session whose server has no databases (the data sets here read their own sources). */
    static AgiSession session()
    {
        // The handler ignores the method and its arguments and returns null.
        AgiServer server = (AgiServer) Proxy.newProxyInstance(AgiServer.class.getClassLoader(),
            new Class[] { AgiServer.class }, (p, m, a) -> null);
        return (AgiSession) Proxy.newProxyInstance(AgiSession.class.getClassLoader(),
            new Class[] { AgiSession.class }, (p, m, a) -> m.getName().equals("getAgiServer") ? server : null);
    }

    static AgMetaData dataSource(String name, ResultSet rs) throws Exception
    {
        AgMetaData m = new AgMetaData();
        m.setProperty("Name", name);
        // The live result set is wrapped, so closing the data sets later can be checked on rs
        // itself.
        m.setProperty("DataSource", new AgSQLResultSetDataSource(rs));
        return m;
    }

    @Test
    public void agentRunsOncePerRowOfItsDataSet() throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement())
        {
            s.executeUpdate("CREATE DATABASE IF NOT EXISTS busobj_event");
            try
            {
                s.executeUpdate("CREATE TABLE busobj_event.people (id INT, name VARCHAR(20))");
                s.executeUpdate("INSERT INTO busobj_event.people VALUES (1,'ann'),(2,'bob'),(3,'cy')");
                String sql = "SELECT id, name FROM busobj_event.people ORDER BY id";
                // Separate result sets of the same query let the second data set start at its
                // first row whatever the first one has read.
                ResultSet rs = c.createStatement().executeQuery(sql);
                AgMetaData meta = new AgMetaData();
                meta.addChild(dataSource("people", rs));
                meta.addChild(dataSource("more", c.createStatement().executeQuery(sql)));

                AgoBusinessObjectEvent e = new AgoBusinessObjectEvent(this, "busobj_event", session());
                // The metadata's children are the data sources, and the automatic setup then makes
                // one AgaData per child, found by its Name.
                e.initTDSU(meta);
                e.ag_initDataStoresAutomatically();
                AgaData people = e.getAgaData("people");
                assertNull(e.getAgaData("none"));

                Runner all = new Runner("people", -1);
                // The expected list shows runBefore, then runData once per row, then runAfter.
                e.runAgData(all, people);
                assertEquals(List.of("before", "ann", "bob", "cy", "after"), all.calls);
                // past the last row the cursor stays there; the rows read are kept for going back
                assertEquals("cy", people.getProperty("name"));
                assertTrue(people.gotoPrevious());
                // Rows come in id order, so one step back from the third row lands on id 2.
                assertEquals(2, ((Number) people.getProperty("id")).intValue());
                assertTrue(people.gotoFirst());
                assertFalse(people.gotoPrevious());
                // A column the query does not return reads as null instead of throwing.
                assertNull(people.getProperty("age"));
                // the data set takes the value, but a bare result set takes no updates
                assertTrue(people.setProperty("name", "dee"));
                assertEquals("dee", people.getProperty("name"));
                // The value set above reaches the source only here, and this is the step that
                // throws.
                assertThrows(AgoUnsupportedOperationException.class, () -> e.updateTransactionally(new AgaData[] { people }));

                Runner cancelled = new Runner("more", 1);
                e.runAgData(cancelled, e.getAgaData("more"));
                // Cancelling during the first row stops before the second row and also skips
                // runAfter.
                assertEquals(List.of("before", "ann"), cancelled.calls);

                // Closing the event's data sets closes the wrapped result sets too, after which
                // the cursor moves no further.
                e.closeAllAgaDatas();
                assertTrue(rs.isClosed());
                assertFalse(people.gotoNext());
            }
            finally
            {
                s.executeUpdate("DROP DATABASE busobj_event");
            }
        }
    }

    @Test
    public void aSecondQueryOfAnEventReleasesTheFirstConnection() throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD))
        {
            List<Connection> released = new ArrayList<>();
            // Always hands out the one real connection c and records each connection given back.
            AgiDatabase db = (AgiDatabase) Proxy.newProxyInstance(AgiDatabase.class.getClassLoader(),
                new Class[] { AgiDatabase.class }, (p, m, a) -> {
                    if (m.getName().equals("getConnection")) return c;
                    if (m.getName().equals("releaseConnection")) released.add((Connection) a[0]);
                    return null;
                });
            // The producer answers null to everything, and the last two constructor arguments are
            // null.
            AgoDataSourceEvent e = new AgoDataSourceEvent((AgiDataSourceEventProducer) Proxy.newProxyInstance(
                AgiDataSourceEventProducer.class.getClassLoader(), new Class[] { AgiDataSourceEventProducer.class },
                (p, m, a) -> null), "x", session(), null, null);
            e.executeSQL(db, "SELECT 1");
            ResultSet first = e.getResultSet();
            // The second query closes the first result set and releases its connection once; close
            // releases the second, so c is listed twice.
            e.executeSQL(db, "SELECT 2");
            assertTrue(first.isClosed());
            assertEquals(List.of(c), released);
            e.close();
            assertEquals(List.of(c, c), released);
        }
    }

    @Test
    public void dataObjectReadsTheRowsOfItsDataSourceObject() throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement())
        {
            s.executeUpdate("CREATE DATABASE IF NOT EXISTS busobj_dso");
            try
            {
                s.executeUpdate("CREATE TABLE busobj_dso.item (name VARCHAR(20))");
                s.executeUpdate("INSERT INTO busobj_dso.item VALUES ('pen'),('ink')");
                List<Connection> released = new ArrayList<>();
                // A one-element array lets the handler refer to its own proxy, since a lambda can
                // only read a local variable that is effectively final and already assigned.
                AgiDatabase[] db = new AgiDatabase[1];
                // the database hands out c and, like AgoDatabase, answers a data source object
                // with [data source metadata, result, class loader] of the event its listener filled
                db[0] = (AgiDatabase) Proxy.newProxyInstance(AgiDatabase.class.getClassLoader(),
                    new Class[] { AgiDatabase.class }, (p, m, a) -> {
                        switch (m.getName())
                        {
                        case "getName": return "busobj_dso";
                        case "getConnection": return c;
                        case "releaseConnection": released.add((Connection) a[0]); return null;
                        case "invokeDataSourceObject":
                            AgoDataSourceEvent e = new AgoDataSourceEvent((AgiDataSourceEventProducer) Proxy.newProxyInstance(
                                AgiDataSourceEventProducer.class.getClassLoader(), new Class[] { AgiDataSourceEventProducer.class },
                                (p2, m2, a2) -> null), "busobj_dso", session(), null, (Serializable) a[1]);
                            // executeSQL takes its connection from db[0], so the release checked
                            // later comes back through this same handler.
                            e.executeSQL(db[0], "SELECT name FROM busobj_dso.item ORDER BY name");
                            e.setResult("listed");
                            return new Object[] { e.getDataSourceMeta(), e.getResult(), null };
                        default: return null;
                        }
                    });

                AgaData items = new AgaData();
                items.initialize("items", db[0]);
                // Names the data source object whose invocation will supply both the rows and the
                // result.
                items.setDataSource("ItemSource");
                // invokeQuery returns the object's result, and the rows are those of the event's
                // query in name order, ink before pen.
                assertEquals("listed", items.invokeQuery());
                // A data set fed by a data source object has no table data store database.
                assertNull(items.getTableDataStoreDatabase());
                assertTrue(items.gotoNext());
                assertEquals("ink", items.getProperty("name"));
                assertTrue(items.gotoNext());
                assertEquals("pen", items.getProperty("name"));
                assertFalse(items.gotoNext());
                // The connection stays held while rows are read and is released only by close.
                assertTrue(released.isEmpty());
                items.close();
                assertEquals(List.of(c), released);
            }
            finally
            {
                s.executeUpdate("DROP DATABASE busobj_dso");
            }
        }
    }
}
