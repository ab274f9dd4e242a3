/*
 * Drives the server's shared transaction manager with proxy resources that log their calls into a
 * list. Each test then compares that list with the expected order of prepare, commit and rollback.
 * Each test begins a transaction on the current thread, enlists its resources and completes it, so
 * none is left for the next test.
 */
package com.syrorio.jts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrorio.jts.api.OnePhaseResource;
import com.syrorio.srv.trans.AgTransactionManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import org.junit.jupiter.api.Test;

/**
 * Completion over several resources: two-phase commit with the one-phase resource
 * committed last, and rollback of all when a resource cannot prepare or the
 * transaction is marked rollback-only.
 */
class TransactionManagerImplTest {

  /**
   * JUnit makes a new instance for each test, so each test starts with an empty list.
   */
  private final List<String> calls = new ArrayList<>();
  private final TransactionManager tm = AgTransactionManager.getTransactionManager();

  /** A resource that records its calls as "name.method"; its prepare fails when asked to. */
  private XAResource resource(String name, Class<?> type, boolean failPrepare) {
    // The proxy implements only the given interface, so a OnePhaseResource is told apart from a
    // plain XAResource by its type.
    return (XAResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
        (proxy, m, args) -> {
          // The second argument of commit is the one-phase flag, and a commit with it set is
          // logged as commit1. start and end are not logged.
          if (m.getName().equals("commit") && (Boolean) args[1])
            calls.add(name + ".commit1");
          else if (!m.getName().equals("start") && !m.getName().equals("end"))
            calls.add(name + "." + m.getName());
          if (m.getName().equals("prepare")) {
            if (failPrepare)
              throw new XAException(XAException.XA_RBROLLBACK);
            return XAResource.XA_OK;
          }
          // Methods that answer a boolean answer false, and the others return null.
          return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
  }

  private void enlist(XAResource... resources) throws Exception {
    tm.begin();
    for (XAResource r : resources)
      tm.getTransaction().enlistResource(r);
  }

  @Test
  void commitPreparesAllThenCommitsTheOnePhaseResourceFirst() throws Exception {
    enlist(resource("a", XAResource.class, false), resource("local", OnePhaseResource.class, false),
        resource("b", XAResource.class, false));
    tm.commit();
    // Both XA resources prepare in enlistment order, then the one-phase resource commits in one
    // step, then the XA resources commit.
    assertEquals(List.of("a.prepare", "b.prepare", "local.commit1", "a.commit", "b.commit"), calls);
  }

  @Test
  void failedPrepareRollsBackEveryResource() throws Exception {
    enlist(resource("a", XAResource.class, false), resource("b", XAResource.class, true),
        resource("local", OnePhaseResource.class, false));
    assertThrows(RollbackException.class, tm::commit);
    // b's prepare fails, so every resource rolls back: a after preparing, and local without ever
    // preparing.
    assertEquals(List.of("a.prepare", "b.prepare", "a.rollback", "b.rollback", "local.rollback"), calls);
  }

  @Test
  void suspendedResourceIsResumedWhenEnlistedAgain() throws Exception {
    List<Integer> flags = new ArrayList<>();
    XAResource r = (XAResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { XAResource.class },
        (proxy, m, args) -> {
          if (m.getName().equals("start"))
            flags.add((Integer) args[1]);
          return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    enlist(r);
    // Suspending and then enlisting again must start r with TMRESUME rather than as a new branch.
    tm.getTransaction().delistResource(r, XAResource.TMSUSPEND);
    tm.getTransaction().enlistResource(r);
    tm.commit();
    assertEquals(List.of(XAResource.TMNOFLAGS, XAResource.TMRESUME), flags);
  }

  @Test
  void rollbackOnlyTransactionDoesNotCommit() throws Exception {
    enlist(resource("a", XAResource.class, false));
    tm.setRollbackOnly();
    assertThrows(RollbackException.class, tm::commit);
    // A rollback-only transaction gets no prepare and no commit, only a rollback.
    assertEquals(List.of("a.rollback"), calls);
    assertThrows(IllegalStateException.class, tm::commit, "the thread has no transaction any more");
  }
}
