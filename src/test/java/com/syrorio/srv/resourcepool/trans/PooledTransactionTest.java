package com.syrorio.srv.resourcepool.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.srv.dbpool.AgConnectionCloseEventListener;
import com.syrorio.srv.dbpool.AgDriverResourceAdapter;
import com.syrorio.srv.dbpool.AgPooledConnection;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resourcepool.AgRestrictedPoolManager;
import com.syrorio.srv.resourcepool.AgUPPairDescriptor;
import com.syrorio.srv.rm.AgLogger;
import com.syrorio.srv.trans.AgTransactionManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import javax.transaction.UserTransaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A pooled JDBC connection taken inside a user transaction is enlisted in it: the
 * transaction's rollback undoes its work, its commit keeps it, and after each the
 * connection goes back to the pool and is handed out again.
 */
class PooledTransactionTest {

  static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
  static final String USER = System.getProperty("test.db.user", "syrotest");
  static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
  static final String DB = "parth_pool";

  @BeforeAll
  static void createDb() throws Exception {
    AgDBMSPlatformMgr.initialize("src/main/resources/dbplatforms.meta");
    try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
      s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
      s.executeUpdate("CREATE DATABASE " + DB);
      s.executeUpdate("CREATE TABLE " + DB + ".t (id INT) ENGINE=InnoDB");
    }
  }

  @AfterAll
  static void dropDb() throws Exception {
    try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
      s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
    }
  }

  private static int rows() throws Exception {
    try (Connection c = DriverManager.getConnection(URL + DB, USER, PASSWORD); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** Works as AgDataSource hands out a pooled connection: closing the handle closes the resource. */
  private static void insert(AgTxResource resource, int id) throws Exception {
    AgPooledConnection pooled = (AgPooledConnection) resource.getResource();
    resource.getTxResourceListener().activateEventProducer(new AgConnectionCloseEventListener(pooled));
    Connection c = pooled.getConnection();
    try (Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO t VALUES (" + id + ")");
    }
    c.close();
  }

  @Test
  void transactionDecidesTheWorkOfItsPooledConnection() throws Exception {
    AgRestrictedPoolManager pool = new AgRestrictedPoolManager();
    pool.setMaxPoolSize(1);
    AgDriverResourceAdapter adapter = new AgDriverResourceAdapter(
        dbEnv.create(DB, USER, PASSWORD, "MySQL", URL + DB, null, null), new AgLogger("parth"));
    AgTxResourceFactory factory = new AgTxResourceFactory(pool);
    AgUPPairDescriptor user = new AgUPPairDescriptor(USER, PASSWORD);
    UserTransaction utx = AgTransactionManager.getUserTransaction();

    utx.begin();
    AgTxResource first = factory.getResource(user, adapter, false);
    insert(first, 1);
    utx.rollback();
    assertEquals(0, rows());

    utx.begin();
    AgTxResource second = factory.getResource(user, adapter, false);
    assertSame(first, second, "the pool hands the released connection out again");
    insert(second, 2);
    utx.commit();
    assertEquals(1, rows());
    assertEquals(1, pool.getPoolSize());
    pool.hardShutDown();
  }
}
