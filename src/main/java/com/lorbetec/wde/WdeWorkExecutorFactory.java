/*
 * Builds the thread pools that back work executors. Each pool gets a bounded FIFO backlog queue, a
 * daemon thread factory, and core threads that time out when idle. The pool starts a thread per
 * task up to min, queues work after that, and adds threads toward max only once the queue is full.
 */
package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates worker pools with specified thread limits and backing queue size.
 *
 */
public class WdeWorkExecutorFactory<WdeSession, WdeWork> {

    private static final Logger log = LoggerFactory.getLogger(WdeWorkExecutorFactory.class, "WDE::");

    private final long keepAliveTime;
    private final TimeUnit keepAliveTimeUnit;
    private final ThreadFactoryBuilder threadFactoryBuilder;


    public WdeWorkExecutorFactory(long keepAliveTime,
                                  TimeUnit keepAliveTimeUnit,
                                  ThreadFactoryBuilder threadFactoryBuilder) {
        this.keepAliveTime = keepAliveTime;
        this.keepAliveTimeUnit = keepAliveTimeUnit;
        this.threadFactoryBuilder = threadFactoryBuilder;
    }

    /**
     * Synchronized because setNameFormat mutates the shared ThreadFactoryBuilder before build, so
     * concurrent calls could build a factory with another pool's name format.
     */
    synchronized WdeWorkExecutor<WdeSession, WdeWork> create(String wdeName,
                                                             String name,
                                                             int minThreads,
                                                             int maxThreads,
                                                             int sizeOfWorkBackLogQueue) {
        Preconditions.checkArgument(minThreads >= 0,
            "Must have non-negative min threads. value=" + minThreads);
        Preconditions.checkArgument(maxThreads >= minThreads,
            "Max threads cannot be smaller than min. max=" + maxThreads);

        // ArrayBlockingQueue rejects a capacity below one, and ThreadPoolExecutor rejects a max of
        // zero. So min 0 with max 0 passes the checks above and still throws.
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(sizeOfWorkBackLogQueue);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(minThreads,
            maxThreads,
            keepAliveTime,
            keepAliveTimeUnit,
            queue,
            threadFactoryBuilder
                .setNameFormat(wdeName + "Wkr%d")
                .setDaemon(true)
                .build());
        // Lets even the min threads exit after the keep-alive time. This call throws if the
        // keep-alive time is zero.
        threadPoolExecutor.allowCoreThreadTimeOut(true);


        String internalName = wdeName + "::EXEC::" + name;

        log.info(
            "{}:: Created work executor '{}' with {}/{} min/max threads, a backing queue size of {} and keep alive time of {}ms",
            wdeName,
            internalName,
            minThreads,
            maxThreads,
            sizeOfWorkBackLogQueue,
            keepAliveTimeUnit.toMillis(keepAliveTime));

        return new WdeWorkExecutor<>(name, internalName, threadPoolExecutor);
    }
}
