// The one short example: a work distribution engine runs a few units of work on one queue, prints
// what they did and the engine's state report, and shuts down. Run from the project root:
//   mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
//   java -cp "target/classes:$(cat target/cp.txt)" example/WdeExample.java

import com.lorbetec.wde.IWdeUnitOfWorkContext;
import com.lorbetec.wde.IWdeUnitOfWorkFactory;
import com.lorbetec.wde.WdeNormalWork;
import com.lorbetec.wde.WdeShutdownWork;
import com.lorbetec.wde.WdeStartupWork;
import com.lorbetec.wde.WdeWorkInfo;
import com.lorbetec.wde.WdeWorkQueue;
import com.lorbetec.wde.WdeWorkResult;
import com.lorbetec.wde.WorkDistributionEngine;
import com.lorbetec.wde.WorkDistributionEngineBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Builds an engine whose default executor has a four-thread maximum, starts it, opens one queue,
 * feeds it three lines, waits, prints the state report and shuts down, all in that order on the
 * main thread.
 */
public class WdeExample {

    /** Units of work for a queue whose session is a name and whose work is a line of text. */
    static class PrintingUnits implements IWdeUnitOfWorkFactory<String, String> {
        @Override
        public WdeNormalWork<String, String> createWork(IWdeUnitOfWorkContext<String, String> context, WdeWorkInfo<String> workInfo) {
            // Each call builds a new anonymous unit, and its handleWork reads the text from the
            // workInfo captured from this factory call.
            return new WdeNormalWork<>(context, workInfo) {
                @Override
                protected WdeWorkResult handleWork(String session) {
                    String text = workInfo.getWork();
                    // For "hello" this prints "hello -> HELLO (5 bytes, ...)" after the session,
                    // and the byte count is the size passed to WdeWorkInfo in main.
                    System.out.printf("[%s] %s -> %s (%d bytes, thread %s)%n", session, text, text.toUpperCase(),
                            workInfo.getSizeOfWorkInBytes(), Thread.currentThread().getName());
                    // Every unit reports success, so the example has no failing path.
                    return WdeWorkResult.SUCCESS;
                }
            };
        }

        @Override
        public WdeStartupWork<String, String> createStartupWork(IWdeUnitOfWorkContext<String, String> context) {
            // Startup and shutdown units only print a line and succeed.
            return new WdeStartupWork<>(context) {
                @Override
                protected WdeWorkResult handleWork(String session) {
                    System.out.printf("[%s] queue started%n", session);
                    return WdeWorkResult.SUCCESS;
                }
            };
        }

        @Override
        public WdeShutdownWork<String, String> createShutdownWork(IWdeUnitOfWorkContext<String, String> context) {
            return new WdeShutdownWork<>(context) {
                @Override
                protected WdeWorkResult handleWork(String session) {
                    System.out.printf("[%s] queue shut down%n", session);
                    return WdeWorkResult.SUCCESS;
                }
            };
        }
    }

    public static void main(String[] args) throws Exception {
        // Only warnings from the library's log, so that the units' output and the report stand out.
        System.setProperty("log.level", System.getProperty("log.level", "warn"));

        WorkDistributionEngine<String, String> wde = new WorkDistributionEngineBuilder<String, String>()
                .setName("example")
                .setMaxThreadsForDefaultWorkExecutor(4)
                .setUnitOfWorkFactory(new PrintingUnits())
                .build();
        // The engine is started before the queue is created from it.
        wde.start();

        WdeWorkQueue<String, String> queue = wde.createWorkQueue("greetings", "greetings",
                backPressure -> System.out.println("back pressure " + (backPressure ? "on" : "off")));
        queue.start();
        for (String text : new String[]{"hello", "work distribution", "engine"}) {
            // The size is the text's length, which equals its UTF-8 byte count for these ASCII
            // strings: 5, 17 and 6.
            queue.addWork(new WdeWorkInfo<>(text, text.length()));
        }

        // Wait until the three units have run; the queue hands out one unit at a time.
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for at most 5000 ms, about 500 checks; on timeout the program goes on
        // to the report without an error.
        while (queue.hasWork() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        // Waits at most 10 seconds for the report; any exception propagates out of main, which
        // declares throws Exception.
        System.out.println("State report:" + wde.requestWdeStateReport().get(10, TimeUnit.SECONDS));

        // Gives shutdown 10 seconds and prints its boolean result rather than failing on false.
        boolean stopped = wde.shutdown(10, TimeUnit.SECONDS);
        System.out.println("Shut down cleanly: " + stopped);
    }
}
