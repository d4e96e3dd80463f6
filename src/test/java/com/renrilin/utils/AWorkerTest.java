/*
 * Drives AWorker through its lifecycle with a subclass whose semaphores count doWork and finish
 * calls. Its fields choose a failure in initialize or doWork and the verdict handleException
 * returns. Each test starts the worker thread, waits on those permits with timeouts, then checks
 * running and stopped state after stop and join.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AWorkerTest {

  static class TestWorker extends AWorker {
    /**
     * One permit is released per doWork pass, so tests can wait until a pass has begun.
     */
    final Semaphore worked = new Semaphore(0);
    final Semaphore finished = new Semaphore(0);
    Exception initFailure;
    Exception workFailure;
    boolean keepGoing = true;

    TestWorker() {
      super("test");
    }

    @Override
    protected void initialize() throws Exception {
      if (initFailure != null) {
        throw initFailure;
      }
    }

    @Override
    protected void doWork() throws Exception {
      worked.release();
      if (workFailure != null) {
        throw workFailure;
      }
      synchronized (this) {
        if (isRunning()) {
          // Parks the pass on the worker's own monitor while it is running, bounded at 10 s, so a
          // second pass well inside that bound points to wakeup().
          wait(10_000);
        }
      }
    }

    @Override
    protected boolean handleException(Throwable throwable) {
      // Returning false makes AWorker stop after a failure, which the failure tests rely on.
      return keepGoing;
    }

    @Override
    protected void finish() {
      finished.release();
    }
  }

  @Test
  void startWakeupStopJoin() throws Exception {
    TestWorker worker = new TestWorker();
    worker.start();
    assertTrue(worker.worked.tryAcquire(5, TimeUnit.SECONDS));
    long deadline = System.currentTimeMillis() + 5000;
    do { // until the worker waits: a wakeup before that is lost
      worker.wakeup();
    } while (!worker.worked.tryAcquire(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline);
    assertTrue(System.currentTimeMillis() < deadline, "wakeup runs doWork again");
    assertTrue(worker.isRunning());
    worker.stop();
    worker.join();
    assertTrue(worker.isStopped());
    assertFalse(worker.isRunning());
    // finish ran exactly once over the whole lifecycle.
    assertEquals(1, worker.finished.availablePermits());
  }

  @Test
  void failedInitializeStopsWhenHandlerSaysSo() throws Exception {
    TestWorker worker = new TestWorker();
    worker.initFailure = new Exception("no init");
    worker.keepGoing = false;
    worker.start();
    try {
      // finish still runs after a failed initialize, while worked staying at 0 shows doWork never
      // did.
      assertTrue(worker.finished.tryAcquire(2, TimeUnit.SECONDS), "the loop must not start");
      worker.join();
      assertEquals(0, worker.worked.availablePermits());
      assertTrue(worker.isStopped());
    } finally {
      // Stops the worker even when an assertion fails.
      worker.stop();
    }
  }

  @Test
  void failedDoWorkStopsWhenHandlerSaysSo() throws Exception {
    TestWorker worker = new TestWorker();
    worker.workFailure = new Exception("no work");
    worker.keepGoing = false;
    worker.start();
    assertTrue(worker.finished.tryAcquire(2, TimeUnit.SECONDS));
    worker.join();
    assertTrue(worker.isStopped());
    assertFalse(worker.isRunning());
  }
}
