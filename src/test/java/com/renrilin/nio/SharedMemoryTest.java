/*
 * Exercises SharedMemory, a pool of fixed size that hands out SharedMemoryBuffer segments. It has
 * a blocking allocate, a tryAllocate that returns null when there is no room, per-segment free,
 * and close. The tests trace where segments land and how freed space is reused, including
 * wrap-around to offset 0. They also check which blocked allocations resume on free and which fail
 * on close.
 */
package com.renrilin.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SharedMemoryTest {

    /** Runs allocate(length) on a new thread and returns once that thread waits for memory. */
    private static CompletableFuture<SharedMemoryBuffer> waitingAllocate(SharedMemory memory, int length) throws Exception {
        CompletableFuture<SharedMemoryBuffer> result = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try {
                // Any failure, the closed exception included, goes into the future, so the test
                // thread sees it through get.
                result.complete(memory.allocate(length));
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // The thread is a daemon, so a waiter that is never released does not keep the JVM
        // running.
        t.setDaemon(true);
        t.start();
        // Polls for up to 5 s until the thread parks in WAITING. Returning earlier could let the
        // caller free memory before the allocation had blocked, and the wake-up path would go
        // untested.
        long end = System.currentTimeMillis() + 5000;
        while (t.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(Thread.State.WAITING, t.getState());
        return result;
    }

    @Test
    void allocateBlocksUntilFreedAndCloseWakesWaiters() throws Exception {
        SharedMemory memory = new SharedMemory(100);
        SharedMemoryBuffer a = memory.allocate(60);
        assertEquals(60, a.getBuffer().remaining());
        // 60 of the 100 bytes are in use, so 50 do not fit and tryAllocate returns null without
        // waiting.
        assertNull(memory.tryAllocate(50));

        CompletableFuture<SharedMemoryBuffer> waiter = waitingAllocate(memory, 50);
        a.free();
        // Freeing a's 60 bytes makes room for 50, so the waiting allocate returns.
        SharedMemoryBuffer b = waiter.get(5, TimeUnit.SECONDS);
        assertEquals(50, b.getBuffer().remaining());

        CompletableFuture<SharedMemoryBuffer> closedWaiter = waitingAllocate(memory, 80);
        memory.close();
        // CompletableFuture.get wraps the failure in an ExecutionException, so the closed
        // exception is read from getCause.
        Exception e = assertThrows(Exception.class, () -> closedWaiter.get(5, TimeUnit.SECONDS));
        assertInstanceOf(SharedMemory.SharedMemoryClosedException.class, e.getCause());
        // After close, even tryAllocate throws instead of returning null.
        assertThrows(SharedMemory.SharedMemoryClosedException.class, () -> memory.tryAllocate(1));
    }

    @Test
    void allocationWrapsAroundToTheStart() throws Exception {
        SharedMemory memory = new SharedMemory(100);
        // a takes [0,40) and b takes [40,80).
        SharedMemoryBuffer a = memory.tryAllocate(40);
        SharedMemoryBuffer b = memory.tryAllocate(40);
        a.free();
        // the 20-byte tail is too short: the segment wraps to offset 0
        SharedMemoryBuffer c = memory.tryAllocate(30);
        assertEquals(0, c.getBuffer().position());
        // only [30,40) is left before b
        assertNull(memory.tryAllocate(11));
        SharedMemoryBuffer d = memory.tryAllocate(10);
        assertEquals(30, d.getBuffer().position());
        // [80,100) was never handed out, yet once allocation has wrapped it is not offered, so
        // even 1 byte is refused.
        assertNull(memory.tryAllocate(1));
        b.free();
        c.free();
        d.free();
        // With every segment freed, the whole 100 bytes are one free run starting at 0 again.
        assertEquals(0, memory.tryAllocate(100).getBuffer().position());
    }

    @Test
    void segmentsCanBeFreedInAnyOrder() throws Exception {
        SharedMemory memory = new SharedMemory(100);
        SharedMemoryBuffer a = memory.tryAllocate(50);
        SharedMemoryBuffer b = memory.tryAllocate(50);
        b.free();
        // a still holds [0,50)
        assertNull(memory.tryAllocate(50));
        a.free();
        // Once both are freed, all 100 bytes fit.
        assertNotNull(memory.tryAllocate(100));
    }

    @Test
    void freeWakesAWaiterThatFitsBehindOneThatDoesNot() throws Exception {
        SharedMemory memory = new SharedMemory(100);
        SharedMemoryBuffer a = memory.allocate(50);
        memory.allocate(50);
        // The order of the waiters matters: the 90-byte request blocks first, then the 30-byte
        // one.
        CompletableFuture<SharedMemoryBuffer> large = waitingAllocate(memory, 90);
        CompletableFuture<SharedMemoryBuffer> small = waitingAllocate(memory, 30);
        a.free();
        // The 50 freed bytes fit the 30-byte request but not the 90-byte one, so the later,
        // smaller waiter is served while the first keeps waiting.
        assertEquals(30, small.get(5, TimeUnit.SECONDS).getBuffer().remaining());
        assertFalse(large.isDone());
        // close releases the still-blocked large waiter with the closed exception.
        memory.close();
    }
}
