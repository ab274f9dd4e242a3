package com.syrorio.rt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.srv.ambry.AgSQLResultSetDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * A data set of an event reads the rows of a query on MariaDB through its table data store: the
 * store hierarchy hands it its data source by name, and its cursor moves over the rows.
 */
public class TableDataStoreTest
{
    static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
    static final String USER = System.getProperty("test.db.user", "syrotest");
    static final String PASSWORD = System.getProperty("test.db.password", "syrotest");

    @Test
    public void dataSetMovesOverTheRowsOfAQuery() throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement())
        {
            s.executeUpdate("CREATE DATABASE IF NOT EXISTS parti_data");
            try
            {
                s.executeUpdate("CREATE TABLE parti_data.people (id INT, name VARCHAR(20))");
                s.executeUpdate("INSERT INTO parti_data.people VALUES (1,'ann'),(2,'bob'),(3,'cy')");
                Statement q = c.createStatement();
                ResultSet rs = q.executeQuery("SELECT id, name FROM parti_data.people ORDER BY id");

                AgMetaData meta = new AgMetaData();
                AgMetaData child = new AgMetaData();
                child.setProperty("Name", "people");
                child.setProperty("DataSource", new AgSQLResultSetDataSource(rs));
                meta.addChild(child);
                AgoData top = new AgoData();
                top.init(null, null, "parti_data");
                AgoData people = new AgoData();
                people.init("people", top, "parti_data");
                AgoData other = new AgoData();
                other.init("other", top, "parti_data");

                TableDataStore.initHierarchy(top, meta);
                assertNull(top.getTableDataStore());
                assertNull(other.getTableDataStore());

                // before the first row: no values; gotoNext moves onto each row in turn
                assertNull(people.getProperty("name"));
                assertTrue(people.gotoNext());
                assertEquals("ann", people.getProperty("name"));
                assertTrue(people.gotoNext());
                assertTrue(people.gotoNext());
                assertEquals("cy", people.getProperty("name"));
                assertEquals(3, ((Number) people.getProperty("id")).intValue());
                // past the last row the cursor stays; the kept rows let it go back
                assertFalse(people.gotoNext());
                assertEquals("cy", people.getProperty("name"));
                assertTrue(people.gotoPrevious());
                assertEquals("bob", people.getProperty("name"));
                assertTrue(people.gotoFirst());
                assertFalse(people.gotoPrevious());
                assertEquals("ann", people.getProperty("name"));
                assertTrue(people.gotoLast());
                assertEquals("cy", people.getProperty("name"));
                assertNull(people.getProperty("age"));
                // the store reads: it takes no values and so has nothing to write
                assertFalse(people.setProperty("name", "dee"));
                TableDataStore.updateTransactionally(new AgoData[] { people });

                people.close();
                assertTrue(rs.isClosed());
                assertFalse(people.gotoNext());
            }
            finally
            {
                s.executeUpdate("DROP DATABASE parti_data");
            }
        }
    }
}
