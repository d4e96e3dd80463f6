/*
 * Exercises the work distribution engine through a Factory whose units all run record(). record
 * logs "session:label" and the worker's thread name, counts units in flight per session, and
 * tracks the peak concurrency of normal units. Tests build engines with builder() and register
 * them with keep(), so tearDown shuts each one down. tearDown also fails any test in which one
 * queue ran two units at once. The tests assert run order, concurrency limits, back pressure,
 * reports, listener calls and failure handling, polling shared state with await().
 */
package com.lorbetec.wde;

import com.renrilin.logging.CapturedLog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static com.lorbetec.wde.WdeBackPressureOptions.*;
import static org.junit.jupiter.api.Assertions.*;

class WorkDistributionEngineTest {

    /** The work of a normal unit: label recorded as "session:label", optional gate to wait on, sleep, then result. */
    record Job(String label, long sleepMs, WdeWorkResult result, CountDownLatch gate) {}

    /**
     * Run log in "session:label" form. It is a synchronized list, but streams over it still need
     * the explicit lock that ranBy takes.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    /**
     * Copy-on-write so the last worker name can be read while workers append.
     */
    private final List<String> threadNames = new CopyOnWriteArrayList<>();
    /**
     * Units currently inside record, keyed by the session value that the queue hands to
     * handleWork.
     */
    private final Map<String, AtomicInteger> inFlightPerQueue = new ConcurrentHashMap<>();
    /**
     * Latches true the first time any session has two units inside record at once; only tearDown
     * reads it.
     */
    private final AtomicBoolean twoInFlightOnOneQueue = new AtomicBoolean();
    /**
     * Counts normal units only; startup and shutdown units return before the increment.
     */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * Peak of running, raised atomically so concurrent workers cannot lose a higher value.
     */
    private final AtomicInteger maxRunning = new AtomicInteger();
    /**
     * Engines to shut down after each test, including ones the test already shut down.
     */
    private final List<WorkDistributionEngine<String, Job>> engines = new ArrayList<>();

    private WdeWorkResult record(String session, String label, Job job) {
        // Counted before anything else and released in the outer finally, so even a unit that
        // throws leaves the count right.
        AtomicInteger inFlight = inFlightPerQueue.computeIfAbsent(session, s -> new AtomicInteger());
        if (inFlight.incrementAndGet() > 1) twoInFlightOnOneQueue.set(true);
        try {
            ran.add(session + ":" + label);
            threadNames.add(Thread.currentThread().getName());
            // Startup and shutdown units carry no job and finish at once.
            if (job == null) return WdeWorkResult.SUCCESS;
            maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                // A bounded wait turns a gate that never opens into a failure instead of a hang.
                if (job.gate() != null) assertTrue(job.gate().await(5, TimeUnit.SECONDS));
                Thread.sleep(job.sleepMs());
            } finally {
                running.decrementAndGet();
            }
            return job.result();
        } catch (InterruptedException e) {
            // handleWork cannot throw checked exceptions, so an interrupt is wrapped.
            throw new RuntimeException(e);
        } finally {
            inFlight.decrementAndGet();
        }
    }

    /**
     * Every unit kind runs record: normal units with their job's label, startup as "start" and
     * shutdown as "stop", both without a job.
     */
    private class Factory implements IWdeUnitOfWorkFactory<String, Job> {
        @Override
        public WdeNormalWork<String, Job> createWork(IWdeUnitOfWorkContext<String, Job> ctx, WdeWorkInfo<Job> info) {
            return new WdeNormalWork<>(ctx, info) {
                // The session is the second argument given to createWorkQueue, as ranBy("s") for
                // queue "reportQ" shows.
                protected WdeWorkResult handleWork(String session) { return record(session, info.getWork().label(), info.getWork()); }
            };
        }

        @Override
        public WdeStartupWork<String, Job> createStartupWork(IWdeUnitOfWorkContext<String, Job> ctx) {
            return new WdeStartupWork<>(ctx) {
                protected WdeWorkResult handleWork(String session) { return record(session, "start", null); }
            };
        }

        @Override
        public WdeShutdownWork<String, Job> createShutdownWork(IWdeUnitOfWorkContext<String, Job> ctx) {
            return new WdeShutdownWork<>(ctx) {
                protected WdeWorkResult handleWork(String session) { return record(session, "stop", null); }
            };
        }
    }

    private WorkDistributionEngineBuilder<String, Job> builder(int maxThreads) {
        // Every engine is named "t", and its default executor gets maxThreads threads; for
        // example, builder(6) reports a maximum pool size of 6 to the listener.
        return new WorkDistributionEngineBuilder<String, Job>().setName("t").setMaxThreadsForDefaultWorkExecutor(maxThreads)
                .setUnitOfWorkFactory(new Factory());
    }

    private WorkDistributionEngine<String, Job> keep(WorkDistributionEngine<String, Job> wde) {
        engines.add(wde);
        return wde;
    }

    private static WdeWorkInfo<Job> job(String label, int size) {
        // The size counts toward the data-size water marks; the job has no sleep and no gate.
        return new WdeWorkInfo<>(new Job(label, 0, WdeWorkResult.SUCCESS, null), size);
    }

    private static WdeWorkInfo<Job> job(String label, long sleepMs, CountDownLatch gate) {
        // Size 0 keeps these units out of back pressure.
        return new WdeWorkInfo<>(new Job(label, sleepMs, WdeWorkResult.SUCCESS, gate), 0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // nanoTime is not affected by wall-clock changes. The loop polls every 2 ms for up to 5 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "condition not met within 5 s");
            Thread.sleep(2);
        }
    }

    private List<String> ranBy(String session) {
        synchronized (ran) {
            // Strips the "session:" prefix and keeps run order, so "A:w1" becomes "w1". The colon
            // keeps session "A" from matching "AB:x".
            return ran.stream().filter(s -> s.startsWith(session + ":")).map(s -> s.substring(session.length() + 1)).collect(Collectors.toList());
        }
    }

    @AfterEach
    void tearDown() throws InterruptedException {
        for (WorkDistributionEngine<String, Job> wde : engines) {
            // Runs even after a failed test, so no engine's threads outlive the test that built
            // it.
            wde.shutdown(5, TimeUnit.SECONDS);
        }
        // Checked once per test, after every engine has been asked to stop.
        assertFalse(twoInFlightOnOneQueue.get(), "a queue had two units in flight");
    }

    // W1 (and W6's listener hooks: the group is found through onWdeWorkGroupCreate)
    @Test
    void runsStartupFirstShutdownLastAndGivesQueuesFairTurns() throws Exception {
        // Filled by the listener as the engine creates each group, keyed by group name.
        Map<String, IWdeWorkGroup> groups = new ConcurrentHashMap<>();
        WorkDistributionEngine<String, Job> wde = keep(builder(4).setWdeListener(new IWdeListener.NoOpWdeListener() {
            @Override
            public void onWdeWorkGroupCreate(IWdeWorkGroup group, String wdeName) { groups.put(group.getName(), group); }
        }).build());
        // A limit of 1 and a predicate that accepts everything send every normal unit through one
        // slot.
        wde.createWorkGroup("serial", 1, info -> true);
        wde.start();
        List<WdeWorkQueue<String, Job>> queues = new ArrayList<>();
        for (String name : List.of("A", "B", "C")) {
            WdeWorkQueue<String, Job> queue = wde.createWorkQueue(name, name, null);
            queue.start();
            queues.add(queue);
        }
        CountDownLatch gate = new CountDownLatch(1);
        // Queue A's gated unit takes the slot and keeps it until the gate opens.
        queues.get(0).addWork(job("gate", 0, gate));
        await(() -> ranBy("A").contains("gate"));
        // Adds w1 to A, B and C, then w2, then w3; each unit sleeps 2 ms once it runs.
        for (int i = 1; i <= 3; i++) {
            for (WdeWorkQueue<String, Job> queue : queues) queue.addWork(job("w" + i, 2, null));
        }
        // A's gate holds the group's one slot; B's and C's first units wait in the group.
        await(() -> groups.get("serial").getTotalPending() == 2);
        // Opening the gate frees the slot, so the waiting units drain one at a time.
        gate.countDown();
        // Expects shutdown to finish successfully within 5 s, after all queued units ran.
        assertTrue(wde.shutdown(5, TimeUnit.SECONDS));

        for (String name : List.of("A", "B", "C")) {
            List<String> units = ranBy(name);
            // Per queue, startup runs first and shutdown last, with w1, w2 and w3 in the order
            // added.
            assertEquals("start", units.get(0));
            assertEquals("stop", units.get(units.size() - 1));
            assertEquals(List.of("w1", "w2", "w3"), units.stream().filter(u -> u.startsWith("w")).collect(Collectors.toList()));
        }
        List<String> turns;
        synchronized (ran) {
            // Keeps the first letter of each normal unit's entry, the queue name, in run order.
            // The gate entry has no ":w" and is left out.
            turns = ran.stream().filter(s -> s.contains(":w")).map(s -> s.substring(0, 1)).collect(Collectors.toList());
        }
        // Every three consecutive turns must name three distinct queues, so A B C A B C passes and
        // A A B fails.
        for (int i = 0; i + 3 <= turns.size(); i++) {
            assertEquals(3, new HashSet<>(turns.subList(i, i + 3)).size(), "queues did not take turns: " + turns);
        }
        // The gate unit and the w units all went through the one-slot group, so no two ran
        // together.
        assertEquals(1, maxRunning.get());
    }

    // W2
    @Test
    void backPressureByDataSize() throws Exception {
        // Water marks of 10 and 20 on the total queued data size; the engine is built but not
        // started.
        WorkDistributionEngine<String, Job> wde = keep(builder(2).setDataSizeLowWaterMark(10).setDataSizeHighWaterMark(20).build());
        List<Boolean> signals = new CopyOnWriteArrayList<>();
        // Records each back-pressure signal given to the queue's listener, in order.
        WdeWorkQueue<String, Job> queue = wde.createWorkQueue("bp", "bp", signals::add);
        queue.start(); // the engine is not started yet, so nothing drains
        // Two size-10 units bring the total to 20. The expected signals are false, then true once
        // the high mark is reached.
        assertTrue(queue.addWork(job("a", 10), DISCARD_SILENTLY));
        assertTrue(queue.addWork(job("b", 10), DISCARD_WITH_EXCEPTION));
        assertEquals(List.of(false, true), signals);
        // At the mark, DISCARD_SILENTLY returns false and DISCARD_WITH_EXCEPTION throws, and
        // neither adds to the total of 20.
        assertFalse(queue.addWork(job("c", 1), DISCARD_SILENTLY));
        assertThrows(WdeWorkDiscardedException.class, () -> queue.addWork(job("d", 1), DISCARD_WITH_EXCEPTION));
        assertEquals(20, queue.getWorkCounts().getTotalSize());

        // WAIT blocks, so it runs on another thread; the checked exception is wrapped to fit the
        // supplier.
        CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return queue.addWork(job("e", 1), WAIT);
            } catch (WdeWorkAcceptanceException e) {
                throw new CompletionException(e);
            }
        });
        // Still blocked after 50 ms, because nothing drains yet.
        assertThrows(TimeoutException.class, () -> waiting.get(50, TimeUnit.MILLISECONDS));
        // Starting the engine drains a and b, which lets the waiting unit in.
        wde.start();
        assertTrue(waiting.get(5, TimeUnit.SECONDS));
        assertTrue(wde.shutdown(5, TimeUnit.SECONDS));
        // A third signal, false, follows once the queue has drained.
        assertEquals(List.of(false, true, false), signals.subList(0, 3));
        // c and d never run; e runs after a and b, between startup and shutdown.
        assertEquals(List.of("start", "a", "b", "e", "stop"), ranBy("bp"));
    }

    // W3
    @Test
    void workGroupCapsConcurrency() throws Exception {
        WorkDistributionEngine<String, Job> wde = keep(builder(8).build());
        // Every unit label here starts with g, so all twelve units go through this group of 2.
        wde.createWorkGroup("pair", 2, info -> info.getWork().label().startsWith("g"));
        wde.start();
        // The test expects groups to be accepted only before start.
        assertThrows(IllegalStateException.class, () -> wde.createWorkGroup("late", 1, info -> true));
        for (int q = 0; q < 4; q++) {
            WdeWorkQueue<String, Job> queue = wde.createWorkQueue("q" + q, "q" + q, null);
            queue.start();
            // Four queues of three 20 ms units give 12 units against 8 threads.
            for (int i = 0; i < 3; i++) queue.addWork(job("g" + i, 20, null));
        }
        await(() -> {
            synchronized (ran) { // units still add to it
                return ran.stream().filter(s -> s.contains(":g")).count() == 12;
            }
        });
        // Peak concurrency equals the group limit, not the thread count.
        assertEquals(2, maxRunning.get());
    }

    // W4; raising the executor's limit is the setMaxThreads slip (core set before max)
    @Test
    void tuningAndInspectionAtRunTime() throws Exception {
        WorkDistributionEngine<String, Job> wde = keep(builder(2).build());
        wde.createWorkGroup("grp", 2, info -> true);
        wde.start();
        // Waits for STARTED before inspecting state.
        await(() -> wde.getState().getRunState() == WdeState.RunState.STARTED);
        assertEquals("t", wde.getState().getName());
        // The created group is listed before Default.
        assertEquals(List.of("grp", "Default"), wde.getWorkGroupNames());
        // The executor is read back as "default", while this test sets it as "Default".
        assertEquals(List.of("default"), wde.getWorkExecutorNames());

        // The test expects 1 to be refused and 4, then 3, to be applied, covering both raising and
        // lowering the maximum.
        assertThrows(IllegalArgumentException.class, () -> wde.setWorkExecutorMaxThreads("Default", 1));
        wde.setWorkExecutorMaxThreads("Default", 4);
        assertEquals(4, wde.getWorkExecutorThreadCounts("default").orElseThrow().getMax());
        wde.setWorkExecutorMaxThreads("Default", 3);
        assertEquals(3, wde.getWorkExecutorThreadCounts("default").orElseThrow().getMax());
        // With the executor at 3, a group limit of 5 is refused and 3 is accepted.
        assertThrows(IllegalArgumentException.class, () -> wde.setWorkGroupThreadLimit("grp", 5));
        wde.setWorkGroupThreadLimit("grp", 3);

        CountDownLatch gate = new CountDownLatch(1);
        WdeWorkQueue<String, Job> queue = wde.createWorkQueue("tune", "tune", null);
        queue.start();
        // The gated unit keeps one of grp's threads busy while the counts are read.
        queue.addWork(job("held", 0, gate));
        await(() -> wde.getWorkGroupThreadCounts("grp").orElseThrow().getCurrent() == 1);
        WorkDistributionEngine.WorkGroupThreadCounts counts = wde.getWorkGroupThreadCounts("grp").orElseThrow();
        // grp reports the new limit of 3 and the executor it draws threads from.
        assertEquals(3, counts.getMax());
        assertEquals("Default", counts.getWorkExecutorName());
        // The startup unit's worker may still count as active for a moment after it reported.
        await(() -> wde.getWorkExecutorThreadCounts("default").orElseThrow().getCurrent() == 1);
        // Worker threads are named with the engine's internal name followed by "Wkr".
        assertTrue(threadNames.get(threadNames.size() - 1).startsWith(wde.getState().getInternalName() + "Wkr"));
        // Opens the gate so the engine can shut down in tearDown.
        gate.countDown();
    }

    // W5
    @Test
    void stateReportAndReportLevels() throws Exception {
        WorkDistributionEngine<String, Job> wde = keep(builder(2).build());
        wde.start();
        CountDownLatch gate = new CountDownLatch(1);
        WdeWorkQueue<String, Job> queue = wde.createWorkQueue("reportQ", "s", null);
        queue.start();
        // Holds a unit in process so the report has work to show for queue reportQ.
        queue.addWork(job("held", 0, gate));
        await(() -> ranBy("s").contains("held"));
        // The report comes back through a future, awaited for up to 5 s.
        String report = wde.requestWdeStateReport().get(5, TimeUnit.SECONDS);
        assertTrue(report.contains("Name: " + wde.getState().getInternalName()), report);
        assertTrue(report.contains("State: STARTED"), report);
        assertTrue(report.contains("-----reportQ-----") && report.contains("Work In Process"), report);
        gate.countDown();
        // The FULL level puts the success and running lines into the stored shutdown result.
        assertTrue(wde.shutdown(5, TimeUnit.SECONDS, WdeReportLevel.FULL));
        assertTrue(wde.getShutdownResult().contains("Success: true"), wde.getShutdownResult());
        assertTrue(wde.getShutdownResult().contains("Running: false"), wde.getShutdownResult());

        // A second engine with no work, shut down with the shorter overload.
        WorkDistributionEngine<String, Job> other = keep(builder(2).build());
        other.start();
        assertTrue(other.shutdown(5, TimeUnit.SECONDS)); // UNCLEAN_ONLY leaves out the shut down executors
        assertFalse(other.getShutdownResult().contains("Work Executors"), other.getShutdownResult());
    }

    // Slip: UNCLEAN_ONLY must leave out a queue that holds no work
    @Test
    void uncleanOnlyReportLeavesOutCleanQueues() throws Exception {
        // Never started, so queued units stay where they are.
        WorkDistributionEngine<String, Job> wde = keep(builder(1).build());
        WdeWorkQueue<String, Job> clean = wde.createWorkQueue("clean", "c", null);
        WdeWorkQueue<String, Job> busy = wde.createWorkQueue("busy", "b", null);
        // busy holds its startup unit; clean was never started and holds nothing.
        busy.start(); // its startup unit waits in the queue
        StringBuilder sb = new StringBuilder();
        // Both reports go into one builder, so the clean queue's name must appear nowhere in it.
        clean.populateInternalReport(sb, WdeReportLevel.UNCLEAN_ONLY);
        busy.populateInternalReport(sb, WdeReportLevel.UNCLEAN_ONLY);
        assertFalse(sb.toString().contains("clean"), sb.toString());
        assertTrue(sb.toString().contains("-----busy-----"), sb.toString());
    }

    // W6
    @Test
    void listenerHooksAndQueueMetrics() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        AtomicReference<WdeState> state = new AtomicReference<>();
        AtomicReference<IWdeWorkQueueManager> manager = new AtomicReference<>();
        // Records the order of the engine's creation callbacks and keeps the state and queue
        // manager they pass.
        IWdeListener listener = new IWdeListener() {
            public void onWdeCreate(WdeState s, IWdeWorkQueueManager m) { calls.add("create"); state.set(s); manager.set(m); }
            public void onWdeWorkQueueManagerCreate(WdeState s, IWdeWorkQueueManager m) { calls.add("queueManager"); }
            public void onWdeWorkGroupCreate(IWdeWorkGroup g, String wdeName) { calls.add("group:" + g.getName()); }
            public void onWdeWorkExecutorCreate(IWdeWorkExecutor e, String wdeName) {
                calls.add("executor:" + e.getName() + "/" + e.getExecutorService().getMaximumPoolSize());
            }
        };
        // A 1 ms telemetry interval makes engine cycle metrics appear quickly.
        WorkDistributionEngine<String, Job> wde = keep(builder(6).setWdeListener(listener)
                .setTelemetryIntervalUnit(TimeUnit.MILLISECONDS, 1).build());
        // A group created afterwards is announced after "create"; its predicate accepts nothing.
        wde.createWorkGroup("g", 1, info -> false);
        // Expected order: the queue manager, the default executor with builder(6)'s 6 threads, the
        // default group, the engine itself, and last the group added afterwards.
        assertEquals(List.of("queueManager", "executor:Default/6", "group:Default", "create", "group:g"), calls);
        assertSame(wde.getState(), state.get());

        WdeWorkQueue<String, Job> q1 = wde.createWorkQueue("q1", "q1", null);
        q1.start();
        // q1 holds its startup unit plus x and y, 3 units of total size 12. q2 holds only its
        // startup unit, 1 unit of size 0.
        q1.addWork(job("x", 5));
        q1.addWork(job("y", 7));
        wde.createWorkQueue("q2", "q2", null).start();
        assertEquals(2, manager.get().getQueueCount());
        WdeWorkQueueMetrics metrics = manager.get().getWorkQueueMetrics();
        // Counts of 1 and 3 give a minimum of 1, an average of 2 and a maximum of 3.
        assertEquals(List.of(1L, 2L, 3L), List.of(metrics.workCountMetrics().getMin(), metrics.workCountMetrics().getAverage(),
                metrics.workCountMetrics().getMax()));
        assertEquals(List.of(0L, 12L), List.of(metrics.workSizeMetrics().getMin(), metrics.workSizeMetrics().getMax()));

        wde.start();
        // Waits until at least one engine cycle has been measured.
        await(() -> state.get().getEngineCycleMetrics().getTotalCount() > 0);
        assertTrue(state.get().isRunning());
        assertTrue(wde.shutdown(5, TimeUnit.SECONDS));
        assertFalse(state.get().isRunning());
        // Shutdown leaves the manager with no queues.
        assertEquals(0, manager.get().getQueueCount());
    }

    // Slip: FAILED_SHUTDOWN_QUEUE returned without throwing must shut down that queue only
    @Test
    void failedShutdownQueueResultShutsDownOnlyThatQueue() throws Exception {
        WorkDistributionEngine<String, Job> wde = keep(builder(2).build());
        wde.start();
        WdeWorkQueue<String, Job> bad = wde.createWorkQueue("bad", "bad", null);
        WdeWorkQueue<String, Job> good = wde.createWorkQueue("good", "good", null);
        bad.start();
        good.start();
        // This unit returns FAILED_SHUTDOWN_QUEUE as its result, without throwing.
        bad.addWork(new WdeWorkInfo<>(new Job("fail", 0, WdeWorkResult.FAILED_SHUTDOWN_QUEUE, null), 0));
        // bad closes on its own while the engine keeps running.
        await(() -> bad.getState() == WdeWorkQueue.State.CLOSED);
        assertThrows(WdeWorkAcceptanceException.class, () -> bad.addWork(job("late", 0)));
        // bad's shutdown unit still runs after the failed unit.
        assertEquals(List.of("start", "fail", "stop"), ranBy("bad"));
        // good still accepts and runs work, and the engine stays STARTED.
        good.addWork(job("ok", 0));
        await(() -> ranBy("good").contains("ok"));
        assertEquals(WdeState.RunState.STARTED, wde.getState().getRunState());
    }

    // Slip: after the engine thread fails, isRunning must end so that state reports are answered
    @Test
    void reportIsAnsweredAfterEngineFailure() throws Exception {
        // Holder that lets the listener, created before the engine, reach it.
        AtomicReference<WorkDistributionEngine<String, Job>> wde0 = new AtomicReference<>();
        AtomicInteger releases = new AtomicInteger();
        AtomicReference<Future<String>> pending = new AtomicReference<>();
        // Asks for a report, then throws, on the engine thread when it releases back pressure: the engine thread ends.
        Consumer<Boolean> listener = on -> {
            // The first release passes; the second one triggers the report request and the throw.
            if (!on && releases.incrementAndGet() > 1) {
                pending.set(wde0.get().requestWdeStateReport());
                throw new IllegalStateException("listener fault");
            }
        };
        // Marks of 1 on a one-thread engine make a size-1 unit switch back pressure on and off.
        WorkDistributionEngine<String, Job> wde = keep(builder(1).setDataSizeLowWaterMark(1).setDataSizeHighWaterMark(1).build());
        wde0.set(wde);
        wde.start();
        WdeWorkQueue<String, Job> queue = wde.createWorkQueue("boom", "boom", listener);
        queue.start();
        queue.addWork(job("x", 1));
        await(() -> wde.getState().getRunState() == WdeState.RunState.FAILURE);
        await(() -> !wde.getState().isRunning()); // the engine thread ends it just after FAILURE
        // A request made after the failure is answered.
        assertTrue(wde.requestWdeStateReport().get(5, TimeUnit.SECONDS).contains("State: FAILURE"));
        // So is the request made on the engine thread just before it threw.
        assertTrue(pending.get().get(5, TimeUnit.SECONDS).contains("State: FAILURE"));
    }

    // Slip: workComplete must look at the completed unit; a shutdown unit that finishes after destroy() is no failure
    @Test
    void shutdownUnitFinishingAfterDestroyIsNoFailure() throws Throwable {
        // Not started: the test's own thread plays the engine thread and drives the queue by hand.
        WorkDistributionEngine<String, Job> wde = keep(builder(1).build());
        WdeWorkQueue<String, Job> queue = wde.createWorkQueue("late", "late", null);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread engineThread = new Thread(() -> {
            try {
                WdeThreadChecker.setWDEThread(); // this thread does what the engine thread does
                queue.start();
                // The first unit a started queue hands out is its startup unit.
                WdeUnitOfWork<String, Job> startup = queue.getNextUnitOfWork();
                startup.run();
                queue.workComplete(startup);
                queue.shutdown();
                WdeUnitOfWork<String, Job> shutdown = queue.getNextUnitOfWork();
                // destroy() comes between taking the shutdown unit and running it, which is the
                // order under test.
                queue.destroy();
                shutdown.run();
                queue.workComplete(shutdown);
                // Completing that unit must leave no failure reason and a CLOSED queue.
                assertNull(queue.getFailedStateReason());
                assertEquals(WdeWorkQueue.State.CLOSED, queue.getState());
                assertEquals(List.of("start", "stop"), ranBy("late"));
            } catch (Throwable t) {
                // Assertion errors on this thread would not fail the test by themselves, so they
                // are kept and rethrown below.
                failure.set(t);
            }
        });
        engineThread.start();
        // Bounded join: a thread still alive after 5 s counts as hung.
        engineThread.join(5000);
        assertFalse(engineThread.isAlive(), "the late shutdown unit hung");
        if (failure.get() != null) throw failure.get();
    }

    // W5: a request waiting in an idle round when the engine stops is answered
    @Test
    void reportRequestedJustBeforeShutdownIsAnswered() throws Exception {
        WorkDistributionEngine<String, Job> wde = keep(builder(1).build());
        wde.start();
        // Waits until the engine is waiting for work, so the request arrives during an idle round.
        await(() -> wde.getState().getEngineTask() == WdeState.EngineTask.WAITING_FOR_WORK);
        Future<String> report = wde.requestWdeStateReport();
        assertTrue(wde.shutdown(5, TimeUnit.SECONDS));
        // The report names the engine "t".
        assertTrue(report.get(5, TimeUnit.SECONDS).contains("Name: t"));
    }

    // W1: an engine built without a name logs the name it was given
    @Test
    void unnamedEngineLogsTheNameInUse() {
        // Captures what the builder logs while the block runs.
        try (CapturedLog log = new CapturedLog(WorkDistributionEngineBuilder.class)) {
            // No setName call, so the builder picks the name itself.
            keep(new WorkDistributionEngineBuilder<String, Job>().setUnitOfWorkFactory(new Factory()).build());
            // The backreference forces the name after "WDE::" and the quoted name to match, as in
            // "WDE::wde3:: Creating WDE 'wde3'". (?s) lets .* cross line breaks.
            assertTrue(log.text().matches("(?s)WDE::(wde\\d+):: Creating WDE '\\1'.*"), log.text());
        }
    }
}
