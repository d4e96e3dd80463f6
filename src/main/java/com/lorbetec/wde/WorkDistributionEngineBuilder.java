package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A builder used to create a new <b>WorkDistributionEngine</b> object.
 *
 * @param <WdeSession> The WDE Session type
 * @param <WdeWork> the general type of work item
 */
public class WorkDistributionEngineBuilder<WdeSession, WdeWork> {

    private static final Logger log = LoggerFactory.getLogger(WorkDistributionEngineBuilder.class, "WDE::");

    /**
     * 2^20 bytes. The defaults are a low mark of 1 MiB and a high mark of 2 MiB.
     */
    private static final long ONE_MB = 1_048_576L;

    private static final AtomicInteger nameIdGen = new AtomicInteger();

    private int maxThreadsForDefaultExecutor = 100;
    /**
     * Empty means the minimum is derived from the maximum in build().
     */
    private Optional<Integer> minThreadsForDefaultExecutor = Optional.empty();
    /**
     * Null means the backlog size is derived from the minimum thread count in build().
     */
    private Integer sizeOfWorkBackLogQueueForDefaultExecutor;

    private long keepAliveTime = 60L;
    private TimeUnit keepAliveTimeUnit = TimeUnit.SECONDS;

    private long dataSizeLowWaterMark = ONE_MB;
    private long dataSizeHighWaterMark = 2 * ONE_MB;

    private IWdeUnitOfWorkFactory<WdeSession, WdeWork> unitOfWorkFactory;
    private IWdeListener wdeListener;
    private IWdeWorkReporter<WdeSession, WdeWork> workReporter;
    private IWdeSessionHelper<WdeSession> sessionHelper;
    private TimeUnit telemetryIntervalUnit = TimeUnit.MINUTES;
    private long telemetryInterval = 1L;
    private String wdeName;

    /**
     * Sets a diagnostic name for this WDE.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setName(String wdeName) {
        this.wdeName = wdeName;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * @param maxNumberOfThreadsForDefaultExecutor Maximum number of threads for the default work executor. Must be greater than 0.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setMaxThreadsForDefaultWorkExecutor(int maxNumberOfThreadsForDefaultExecutor) {
        // Zero is rejected. A maximum of 1 with no explicit minimum gives a minimum of 0.
        Preconditions.checkArgument(maxNumberOfThreadsForDefaultExecutor > 0, "Max number of default work group threads must be greater than zero.");
        maxThreadsForDefaultExecutor = maxNumberOfThreadsForDefaultExecutor;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * @param minThreadsForDefaultExecutor Core threads to be held open even if idle. If absent, this number will
     * be one half of the maximum.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setMinThreadsForDefaultWorkExecutor(int minThreadsForDefaultExecutor) {
        // Zero is allowed, meaning no core threads. In that case the default backlog size becomes
        // 1.
        Preconditions.checkArgument(minThreadsForDefaultExecutor >= 0, "Min threads cannot be negative. Was " + minThreadsForDefaultExecutor);
        this.minThreadsForDefaultExecutor = Optional.of(minThreadsForDefaultExecutor);
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * @param sizeOfWorkBackLogQueueForDefaultExecutor
     * How many work items to hold in a backlog for the default work executor. Must be null or greater than zero.
     *
     * Default is the min pool size, or 1 if the min pool size is zero.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setSizeOfWorkBackLogQueueForDefaultExecutor(Integer sizeOfWorkBackLogQueueForDefaultExecutor) {
        Preconditions.checkArgument(sizeOfWorkBackLogQueueForDefaultExecutor == null || sizeOfWorkBackLogQueueForDefaultExecutor > 0,
                "Size of default work executor work backlog queue must be null or greater than zero.");
        this.sizeOfWorkBackLogQueueForDefaultExecutor = sizeOfWorkBackLogQueueForDefaultExecutor;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * @param keepAliveTime Thread keep alive time in the unit specified in the keepAliveTimeUnit parameter. Must be greater than zero.
     * @param keepAliveTimeUnit Time unit for keep alive time. Must not be null.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setKeepAliveTime(long keepAliveTime, TimeUnit keepAliveTimeUnit) {
        // Both arguments are validated before either field is written, so a failed call leaves the
        // previous keep-alive setting unchanged.
        Preconditions.checkArgument(keepAliveTime > 0, "Keep alive time must be greater than zero.");
        this.keepAliveTimeUnit = Objects.requireNonNull(keepAliveTimeUnit, "Keep alive time unit must not be null");
        this.keepAliveTime = keepAliveTime;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * This sets the accepted data size high watermark.
     *
     * @param dataSizeHighWaterMark high water mark in bytes.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setDataSizeHighWaterMark(long dataSizeHighWaterMark) {
        // Not checked against the low mark here; the pair is validated in build().
        this.dataSizeHighWaterMark = dataSizeHighWaterMark;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * This sets the accepted data size low watermark.
     *
     * @param dataSizeLowWaterMark low water mark in bytes.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setDataSizeLowWaterMark(long dataSizeLowWaterMark) {
        // Not checked against the high mark here; the pair is validated in build().
        this.dataSizeLowWaterMark = dataSizeLowWaterMark;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * This sets the factory for the units of work that the engine runs. Required.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setUnitOfWorkFactory(IWdeUnitOfWorkFactory<WdeSession, WdeWork> unitOfWorkFactory) {
        this.unitOfWorkFactory = unitOfWorkFactory;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * (Optional) If not set, a default reporter is used.
     *
     * @param workReporter  Collects stats for the engine and reports them.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setWorkReporter(IWdeWorkReporter<WdeSession, WdeWork> workReporter) {
        this.workReporter = workReporter;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * Determine the interval between reports. Default is every 1 minute.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setTelemetryIntervalUnit(TimeUnit telemetryIntervalUnit, long telemetryInterval) {
        // Neither value is validated here. They are only converted to milliseconds in build().
        this.telemetryIntervalUnit = telemetryIntervalUnit;
        this.telemetryInterval = telemetryInterval;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * @param wdeListener WdeListener
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setWdeListener(IWdeListener wdeListener) {
        this.wdeListener = wdeListener;
        return this;
    }

    /**
     * Call this on your builder instance to configure the <b>WorkDistributionEngine</b>.
     *
     * (Optional) If not set, a default session helper is used.
     */
    public WorkDistributionEngineBuilder<WdeSession, WdeWork> setSessionHelper(IWdeSessionHelper<WdeSession> sessionHelper) {
        this.sessionHelper = sessionHelper;
        return this;
    }

    /**
     * Use the state of the builder to create the engine.
     */
    public WorkDistributionEngine<WdeSession, WdeWork> build() {
        // Checked here rather than in the two setters so they can be called in either order. Equal
        // marks are accepted.
        Preconditions.checkArgument(dataSizeHighWaterMark >= dataSizeLowWaterMark, "Data size high water mark must be greater than or equal to the low water mark.");
        // Only the unit of work factory is required. The listener is passed through as is, even
        // when null.
        Preconditions.checkNotNull(unitOfWorkFactory, "UnitOfWorkFactory must not be null");
        String nameToUse;
        if (wdeName == null) {
            // The counter is static, so unnamed engines across all builders in the JVM get
            // distinct names (wde1, wde2, ...). A number is only used up when no name was set.
            nameToUse = "wde" + nameIdGen.incrementAndGet();
        } else {
            nameToUse = wdeName;
        }
        // Engine time is read through this clock, in milliseconds.
        IClock clockToUse = Time::getNowInMillis;
        log.info("{}:: Creating WDE '{}' with low water mark of {} bytes and a high water mark of {} bytes", nameToUse,  nameToUse, dataSizeLowWaterMark, dataSizeHighWaterMark);

        // Logs any exception that escapes a worker or engine thread.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (t, e) ->
                log.error("{}:: Uncaught Exception in Thread {}. This should never happen.", nameToUse, t.getName(), e);

        // Worker threads are daemons, so they never keep the JVM alive on their own. They share
        // the same uncaught exception handler as the engine thread.
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(uncaughtExceptionHandler)
                .setDaemon(true)
                .setPriority(Thread.NORM_PRIORITY);

        WdeWorkExecutorFactory<WdeSession, WdeWork> workExecutorFactory = new WdeWorkExecutorFactory<>(keepAliveTime, keepAliveTimeUnit, threadFactoryBuilder);

        // A null reporter or session helper is replaced by the default implementation here, so the
        // queue factory always receives both.
        WdeWorkQueueFactory<WdeSession, WdeWork> wdeWorkQueueFactory = new WdeWorkQueueFactory<>(dataSizeLowWaterMark, dataSizeHighWaterMark,
                                                                                                 workReporter == null ? new IWdeWorkReporter.DefaultWdeWorkReporter<>() : workReporter,
                                                                                                 sessionHelper == null ? new IWdeSessionHelper.DefaultWdeSessionHelper<>() : sessionHelper);

        // The engine thread runs the engine itself only. We make it a little higher priority than worker pool threads since it is dispatching them.
        ThreadFactoryBuilder engineThreadFactoryBuilder = new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(uncaughtExceptionHandler)
                .setDaemon(true)
                .setPriority(Thread.NORM_PRIORITY + 1);

        // With no explicit minimum this is half the maximum, rounded down: 100 gives 50, and 1
        // gives 0.
        int minExecutorThreadCount = minThreadsForDefaultExecutor.orElse(maxThreadsForDefaultExecutor / 2);

        // When no backlog size is set, it follows the core thread count but is never below 1. For
        // example, minimum 50 gives 50, and minimum 0 gives 1.
        int sizeOfPendingWorkQueue = sizeOfWorkBackLogQueueForDefaultExecutor == null ?
                Math.max(minExecutorThreadCount, 1) : sizeOfWorkBackLogQueueForDefaultExecutor.intValue();

        // With the default of 1 minute this is 60000 ms. TimeUnit.toMillis saturates at
        // Long.MAX_VALUE instead of overflowing.
        long telemetryIntervalInMs = telemetryIntervalUnit.toMillis(telemetryInterval);

        return new WorkDistributionEngine<>(nameToUse, minExecutorThreadCount, maxThreadsForDefaultExecutor, telemetryIntervalInMs, sizeOfPendingWorkQueue,
                                            engineThreadFactoryBuilder, unitOfWorkFactory, workExecutorFactory, wdeWorkQueueFactory, clockToUse, wdeListener);
    }

}
