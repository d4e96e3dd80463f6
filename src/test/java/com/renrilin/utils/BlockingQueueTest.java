/*
 * Tests BlockingQueue: bounded enqueue with a parked overflow item, timed and non-waiting dequeue,
 * draining, and close releasing a blocked consumer.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BlockingQueueTest {

  @Test
  void enqueueDequeueWithAndWithoutWaits() {
    BlockingQueue queue = new BlockingQueue(2);
    queue.enqueue("a");
    queue.enqueue("b");
    queue.enqueue("c", -1); // full: parked without waiting
    // The parked item is not counted, so size stays at the capacity of 2.
    assertEquals(2, queue.size());
    assertEquals("a", queue.dequeue());
    assertEquals(2, queue.size()); // the parked item moved in
    assertEquals(List.of("b", "c"), queue.dequeueAll());
    // A timeout of -1 returns null at once on an empty queue, while a positive value waits that
    // many milliseconds first.
    assertNull(queue.dequeue(-1));
    long start = System.currentTimeMillis();
    assertNull(queue.dequeue(50));
    assertTrue(System.currentTimeMillis() - start >= 50);
  }

  @Test
  void closeWakesBlockedTaker() throws Exception {
    BlockingQueue queue = new BlockingQueue();
    CompletableFuture<Object> taken = new CompletableFuture<>();
    Thread taker = new Thread(() -> {
      try {
        taken.complete(queue.dequeue());
      } catch (Throwable t) {
        taken.completeExceptionally(t);
      }
    });
    taker.start();
    // WAITING rather than TIMED_WAITING shows the taker is parked in the untimed dequeue before
    // close runs.
    while (taker.getState() != Thread.State.WAITING) {
      Thread.sleep(1);
    }
    queue.close();
    // close makes the blocked dequeue throw ClosedException, which the future wraps in
    // ExecutionException. The 5 s bound keeps a missed wakeup from hanging the test.
    ExecutionException e = assertThrows(ExecutionException.class, () -> taken.get(5, TimeUnit.SECONDS));
    assertInstanceOf(BlockingQueue.ClosedException.class, e.getCause());
    assertThrows(BlockingQueue.ClosedException.class, () -> queue.enqueue("x"));
  }
}
