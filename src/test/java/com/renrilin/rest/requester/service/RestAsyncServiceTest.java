/*
 * Tests how RestAsyncService orders and overlaps calls, using a real local HTTP server. The serial
 * context records the order in which requests arrive and the largest number it handles at once.
 * The parallel context answers 200 only when three calls are inside it together. The test sends
 * eight serial and three parallel calls to one target and checks their order, their concurrency
 * and the service's state text. It then clears the target cache, and finally stops the service to
 * check that queued work finishes and new work is refused. Each test gets a new server and new
 * counters.
 */
package com.renrilin.rest.requester.service;

import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.RestRequesterBuilderFactory;
import com.renrilin.rest.telemetry.RestRequesterMetricsTelemeter;
import com.renrilin.utils.properties.PropertyChangeListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class RestAsyncServiceTest {

    private final List<String> served = new CopyOnWriteArrayList<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicInteger maxInFlight = new AtomicInteger();
    /**
     * Each parallel handler counts down and then waits, so no handler can return 200 until all
     * three have arrived.
     */
    private final CountDownLatch parallelArrived = new CountDownLatch(3);
    private ExecutorService serverThreads;
    private HttpServer server;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the server run handlers concurrently, so the three parallel handlers
        // can block at the same time.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.createContext("/serial", exchange -> {
            // accumulateAndGet with max keeps the highest in-flight count ever seen; a final value
            // of 1 means serial requests never overlapped.
            maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            served.add(exchange.getRequestURI().getPath());
            // The 10 ms pause widens the window in which an overlapping request would push the
            // count to 2.
            pause(10);
            inFlight.decrementAndGet();
            respond(exchange, 200, exchange.getRequestURI().getPath());
        });
        server.createContext("/parallel", exchange -> {
            // Answers 200 only when all three parallel calls are at the server at once.
            parallelArrived.countDown();
            boolean together;
            try {
                together = parallelArrived.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                together = false;
            }
            // If the latch times out after five seconds or the wait is interrupted, the call gets
            // a 503.
            respond(exchange, together ? 200 : 503, "parallel");
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        // shutdownNow interrupts any handler still waiting on the latch.
        serverThreads.shutdownNow();
    }

    @Test
    void serialCallsRunInOrderPerTargetAndParallelCallsTogether() throws Exception {
        RestAsyncService svc = new RestAsyncService(new RestRequesterMetricsTelemeter(), new PropertyChangeListener());
        svc.start();
        // targetName "billing" names the target's serial queue, which appears in the state text as
        // rq1-billing.
        IRestRequester requester = new RestRequesterBuilderFactory().newBuilder()
                .urlPrefix("http://127.0.0.1:" + server.getAddress().getPort())
                .targetName("billing")
                .setRestAsyncService(svc)
                .build();

        List<String> answered = new CopyOnWriteArrayList<>();
        CountDownLatch parallelDone = new CountDownLatch(3);
        List<Integer> parallelStatus = new CopyOnWriteArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            expected.add("/serial/" + i);
            // The body is the request path, so answered records the order in which serial
            // callbacks ran.
            requester.get("/serial/" + i).executeAsyncSerial((request, response) -> answered.add(response.getBody()));
        }
        for (int i = 0; i < 3; i++) {
            requester.get("/parallel").executeAsyncParallel((request, response) -> {
                parallelStatus.add(response.getStatus());
                parallelDone.countDown();
            });
        }

        // All three parallel calls can only get 200 if they were in flight together; otherwise the
        // latch wait ends in a 503.
        assertTrue(parallelDone.await(10, TimeUnit.SECONDS));
        assertEquals(List.of(200, 200, 200), parallelStatus);
        // The serial calls may still be running after the parallel ones finish, so the test waits
        // for all eight answers.
        waitFor(() -> answered.size() == expected.size());
        assertEquals(expected, served);
        assertEquals(expected, answered);
        assertEquals(1, maxInFlight.get());
        // After clearTargetCache the next serial call for the same target makes a queue numbered
        // rq2, as checked below.
        assertTrue(svc.getState().contains("-----rq1-billing-----"), svc.getState());
        svc.dumpState();

        // A cleared cache gives the target a fresh queue.
        svc.clearTargetCache();
        requester.get("/serial/again").executeAsyncSerial((request, response) -> answered.add(response.getBody()));
        waitFor(() -> answered.contains("/serial/again"));
        assertTrue(svc.getState().contains("-----rq2-billing-----"));

        // Work queued before stop still runs; nothing is accepted after it.
        for (int i = 0; i < 3; i++) {
            requester.get("/serial/last" + i).executeAsyncSerial((request, response) -> answered.add(response.getBody()));
        }
        // stop comes straight after the three calls are queued; the assertion that follows shows
        // their callbacks have already run by the time stop returns.
        svc.stop();
        assertTrue(answered.containsAll(List.of("/serial/last0", "/serial/last1", "/serial/last2")));
        // After stop, both serial and parallel submission throw RuntimeException.
        assertThrows(RuntimeException.class, () -> requester.get("/parallel").executeAsyncParallel(IRestResponseCallback.NOOP));
        assertThrows(RuntimeException.class, () -> requester.get("/serial/x").executeAsyncSerial(IRestResponseCallback.NOOP));
    }

    /**
     * Checks the condition every 10 ms and fails the test with "timed out" once 10 s have passed.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(10);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the handler's thread still reports the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends the status with the exact length; closing the body stream ends the exchange.
     */
    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
