/*
 * Creates a throwaway MariaDB database with one InnoDB table. Each test takes connections from an
 * XA-enabled AgDataSource inside user transactions from AgTransactionManager. It then counts rows
 * over a separate plain JDBC connection to see what each rollback or commit left. The second test
 * opens an invocation context and takes the connection before begin, so it checks enlistment of a
 * connection that is already held.
 */
package com.syrorio.srv.resourcepool.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.compctx.AgiInvocationContextMgr;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resourcepool.AgRestrictedPoolManager;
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

  /**
   * The database server, account and password can be set with system properties. The URL ends in
   * '/' so that a database name can be appended.
   */
  static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
  static final String USER = System.getProperty("test.db.user", "syrotest");
  static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
  /**
   * The process id keeps concurrent runs on one server apart.
   */
  static final String DB = "trans_pool" + ProcessHandle.current().pid();

  @BeforeAll
  static void createDb() throws Exception {
    // Loaded once for the class, before any dbEnv is created in the tests.
    AgDBMSPlatformMgr.initialize("src/main/resources/dbplatforms.meta");
    try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
      s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
      s.executeUpdate("CREATE DATABASE " + DB);
      // InnoDB is transactional; a non-transactional engine would keep inserted rows after a
      // rollback.
      s.executeUpdate("CREATE TABLE " + DB + ".t (id INT) ENGINE=InnoDB");
    }
  }

  @AfterAll
  static void dropDb() throws Exception {
    try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
      s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
    }
  }

  /**
   * Reads over its own DriverManager connection, outside the pool and any transaction, so it sees
   * only committed rows.
   */
  private static int rows() throws Exception {
    try (Connection c = DriverManager.getConnection(URL + DB, USER, PASSWORD); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  private static void insert(AgDataSource ds, int id) throws Exception {
    Connection c = ds.getConnection();
    try (Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO t VALUES (" + id + ")");
    }
    c.close();
  }

  @Test
  void transactionDecidesTheWorkOfItsPooledConnection() throws Exception {
    dbEnv env = dbEnv.create(DB, USER, PASSWORD, "MySQL", URL + DB, null, null);
    env.setXA(true);
    AgDataSource ds = new AgDataSource(env, 0, 1);
    AgRestrictedPoolManager pool = (AgRestrictedPoolManager) ds.getPoolManager();
    UserTransaction utx = AgTransactionManager.getUserTransaction();

    utx.begin();
    insert(ds, 1);
    utx.rollback();
    assertEquals(0, rows());
    // After the rollback, the single connection is available again for the next begin.
    assertEquals(1, pool.getAvailableSize(), "the connection is back in the pool");

    utx.begin();
    insert(ds, 2);
    utx.commit();
    assertEquals(1, rows());
    // A pool size of 1 after the second transaction shows that no new connection was made.
    assertEquals(1, pool.getPoolSize(), "the pool handed out the same connection again");
    ds.shutDown();
  }

  @Test
  void connectionHeldWhenAUserTransactionBeginsJoinsIt() throws Exception {
    dbEnv env = dbEnv.create(DB, USER, PASSWORD, "MySQL", URL + DB, null, null);
    env.setXA(true);
    AgDataSource ds = new AgDataSource(env, 0, 1);
    UserTransaction utx = AgTransactionManager.getUserTransaction();
    AgiInvocationContextMgr icm = AgInvocationCtxMgrFactory.getInvocationContextMgr();
    icm.createInvocationContext(null, AgiInvocationContext.STATELESS);
    // Counted first because test order is not fixed, so the other test may already have committed
    // a row.
    int before = rows();

    Connection c = ds.getConnection();
    utx.begin();
    try (Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO t VALUES (3)");
    }
    utx.rollback();
    // The connection was taken before begin, yet its insert was undone by the rollback.
    assertEquals(before, rows());
    c.close();
    icm.deActivateInvocationContext(true);
    ds.shutDown();
  }
}
