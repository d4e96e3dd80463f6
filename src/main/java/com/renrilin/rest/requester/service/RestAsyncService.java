/*
 * Sends REST requests either through per-target serial queues of a work distribution engine or
 * through a shared thread pool for parallel execution. ASYNC_SERIAL work goes to a queue that a
 * loading cache creates and starts the first time its key is seen. The same key is later served by
 * that queue until the cache evicts, expires or invalidates it; onRemoval then shuts the queue
 * down. The engine and the pool are built in the constructor from restart-only properties. start()
 * starts the engine, and stop() shuts down the engine first, then the pool.
 */
package com.renrilin.rest.requester.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRequestContext;
import com.renrilin.rest.requester.IRestRequestExecutor;
import com.renrilin.rest.requester.IRestRequesterConfig;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.RestCallType;
import com.renrilin.rest.telemetry.RestRequesterMetricsTelemeter;
import com.renrilin.utils.ExceptionUtils;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyChangeListener;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.lorbetec.wde.WdeWorkAcceptanceException;
import com.lorbetec.wde.WdeWorkQueue;
import com.lorbetec.wde.WorkDistributionEngine;
import com.lorbetec.wde.WorkDistributionEngineBuilder;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class RestAsyncService implements RemovalListener<String, WdeWorkQueue<RestSession, RestWork>>, IRestAsyncService {

	private static final Logger log                                     = LoggerFactory.getLogger(RestAsyncService.class, "REST:: ");

	/**
	 * Owns the serial queues; RestRequestUnitOfWorkFactory turns each added RestWorkInfo into a
	 * RestNormalWork that runs on the engine.
	 */
	private final WorkDistributionEngine<RestSession, RestWork> restDistributionEngine;
	/**
	 * Used only by the ASYNC_PARALLEL branch of asyncRequest.
	 */
	private final ExecutorService                               executorService;

	/**
	 * These values are read once, when the cache field and the constructor run, so a changed value
	 * takes effect only after a new instance is built.
	 */
	@PropertyContainer
	public static final class Config {

		/**
		 * When the number of cached queues passes this bound, the cache evicts one, and onRemoval
		 * shuts that queue down.
		 */
		@Property(name = "cpg.rest.target.queue.cache.size", defaultValue = "3000", requiresRestart = true)
		@PropertyDescription("Number of target queues to cache")
		static final IntProperty TARGET_QUEUE_CACHE_SIZE = IntProperty.create();

		/**
		 * Entries are written only by the loader, so this counts from queue creation, not from
		 * last use. With the default 10, a busy queue is still dropped 10 hours after it was
		 * created, and the next request for its key loads a new one.
		 */
		@Property(name = "cpg.rest.target.queue.cache.duration.hours", defaultValue = "10", requiresRestart = true)
		@PropertyDescription("The duration (in hours) to hold target work queues before removing.")
		static final IntProperty TARGET_QUEUE_CACHE_DURATION_IN_HOURS = IntProperty.create();

		@Property(name = "cpg.rest.thread.max.pool.size", defaultValue = "20", requiresRestart = true)
		@PropertyDescription("The maximum number of threads in a pool that can execute REST requests")
		static final IntProperty REST_REQUEST_THREAD_MAX_POOL_SIZE  = IntProperty.create();

		@Property(name = "cpg.rest.thread.core.pool.size", defaultValue = "10", requiresRestart = true)
		@PropertyDescription("The core number of threads in a pool that can execute REST requests")
		static final IntProperty REST_REQUEST_THREAD_CORE_POOL_SIZE = IntProperty.create();

		/**
		 * Also applies to core threads, because allowCoreThreadTimeOut is enabled below.
		 */
		@Property(name = "cpg.rest.thread.idle.time.sec", defaultValue = "60", requiresRestart = true)
		@PropertyDescription("The number of seconds a thread in a pool can be idle before being removed")
		static final IntProperty REST_THREAD_IDLE_TIME_SEC          = IntProperty.create();


	}

	/**
	 * Built during field initialization, before the constructor assigns restDistributionEngine.
	 * The loader only runs from asyncRequest, so the engine is set by the time it is used.
	 * Registering this service as removal listener routes every removal to onRemoval.
	 */
	private final LoadingCache<String, WdeWorkQueue<RestSession, RestWork>> targetQueueCache = CacheBuilder.newBuilder()
																											.maximumSize(Config.TARGET_QUEUE_CACHE_SIZE.getValueAsPrimitive())
																											.expireAfterWrite(Config.TARGET_QUEUE_CACHE_DURATION_IN_HOURS.getValueAsPrimitive(), TimeUnit.HOURS)
																											.removalListener(this)
																											.build(new CacheLoader<>() {
																												@Override
																												public WdeWorkQueue<RestSession, RestWork> load(String workQueueKey) {
																													// Ids start at 1. For example, the third queue ever
																													// loaded, for key "orders", is named "rq3-orders",
																													// so a key reloaded after eviction gets a distinct
																													// session id.
																													String sessionId = "rq" + idGenerator.incrementAndGet() + "-" + workQueueKey;

																													WdeWorkQueue<RestSession, RestWork> queue = restDistributionEngine.createWorkQueue(sessionId, new RestSession(sessionId), new RestBackPressureListener(sessionId));
																													// Started before it is cached and returned, so the
																													// addWork that follows in asyncRequest reaches a
																													// running queue.
																													queue.start();

																													return queue;
																												}
																											});
	private final AtomicInteger      idGenerator         = new AtomicInteger();

	@Inject
	public RestAsyncService(RestRequesterMetricsTelemeter restRequesterMetricsTelemeter,
							PropertyChangeListener propertyChangeListener) {

		// Watermarks are 10 MiB (10485760) and 5 MiB (5242880), in the same byte units that
		// getApproxRequestSizeInBytes supplies for each RestWorkInfo.
		this.restDistributionEngine = new WorkDistributionEngineBuilder<RestSession, RestWork>().setName("REST")
																								.setWdeListener(new RdeTelemetryListener(restRequesterMetricsTelemeter, propertyChangeListener))
																								.setUnitOfWorkFactory(new RestRequestUnitOfWorkFactory())
																								.setDataSizeHighWaterMark(10*1024*1024)
																								.setDataSizeLowWaterMark(5*1024*1024)
																								.build();

		// Work submitted to the pool catches its own exceptions, so this handler only logs.
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (thread, e) -> {

			//This should never happen since there is a handler inside the Runnable.
			log.error("ASYNC:: Uncaught Exception in Thread {}. This should never happen.", thread.getName(), e);

		};

		// Daemon threads named RESTASYNC0, RESTASYNC1 and so on, so an idle pool does not keep the
		// JVM alive.
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("RESTASYNC%d")
																.setUncaughtExceptionHandler(uncaughtExceptionHandler)
																.setDaemon(true)
																.build();

		// The LinkedBlockingQueue has no capacity bound, so submissions queue up instead of being
		// refused for lack of room while the pool is running.
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(Config.REST_REQUEST_THREAD_CORE_POOL_SIZE.getValueAsPrimitive(),
																	   Config.REST_REQUEST_THREAD_MAX_POOL_SIZE.getValueAsPrimitive(),
																	   Config.REST_THREAD_IDLE_TIME_SEC.getValueAsPrimitive(),
																	   TimeUnit.SECONDS,
																	   new LinkedBlockingQueue<>(),
																	   threadFactory);


		// With the default 60 seconds, a pool with no work shrinks to zero threads.
		threadPoolExecutor.allowCoreThreadTimeOut(true);

		this.executorService = threadPoolExecutor;
	}

	/**
	 * Synchronized together with stop so the two cannot interleave on one instance.
	 */
	@Override
	public synchronized void start() {
		restDistributionEngine.start();
	}

	/**
	 * invalidateAll fires onRemoval for each entry, shutting every serial queue down. The next
	 * serial request for a key loads and starts a new queue.
	 */
	public void clearTargetCache() {
		this.targetQueueCache.invalidateAll();
	}

	/**
	 * The engine stops first, so serial work stops before the pool is closed. If the wait on the
	 * engine is interrupted, a RuntimeException is thrown before the executor is touched.
	 * Otherwise the whole call can wait up to 90 seconds: 30 for the engine, then 30 plus 30 for
	 * the pool.
	 */
	@Override
	public synchronized void stop() {

		log.info("Waiting for rest async WDE to shutdown.");
		try {
			restDistributionEngine.shutdown(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		log.info("Rest async WDE shutdown complete.");

		log.info("Waiting for rest async executor to shutdown.");
		executorService.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
				executorService.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!executorService.awaitTermination(30, TimeUnit.SECONDS))
					System.err.println("Rest async executor did not terminate");
			}
		} catch (InterruptedException ex) {
			// (Re-)Cancel if current thread also interrupted
			executorService.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
		log.info("Rest async executor shutdown complete.");
	}

	/**
	 * A null restCallType throws NullPointerException before anything is marked or queued. Serial
	 * failures are handled later by RestNormalWork.handleFailure, while parallel failures are
	 * logged inside the submitted task. In neither case is the callback told of the failure.
	 */
	@Override
	public void asyncRequest(RestCallType restCallType,
							 IRequestContext requestContext,
							 IRestRequestExecutor requestExecutor,
							 IRestResponseCallback callback) {

		Objects.requireNonNull(restCallType, "restCallType cannot be null");

		// Done before the branch, so it covers both the serial and the parallel path.
		requestContext.markAsyncStartTime();

		var restWork = new RestWork(requestContext, requestExecutor, callback);
		switch (restCallType) {
			case ASYNC_SERIAL:
				IRestRequesterConfig config = requestContext.getConfig();

				// Requests with the same target name share one queue. Requests with no target name
				// share a queue per URL prefix.
				String workQueueKey = config.getTargetName();

				if (workQueueKey == null) {
					workQueueKey = config.getUrlPrefix(); // Don't ever block for targetId == null.
				}

				try {
					// The first get for a key runs the loader. The cache loads a key once even
					// when several threads ask for it together.
					WdeWorkQueue<RestSession, RestWork> queue = targetQueueCache.get(workQueueKey);
					// The estimated size is passed alongside the work so the engine can weigh
					// queued bytes against its watermarks.
					queue.addWork(new RestWorkInfo(restWork, restWork.getApproxRequestSizeInBytes()));
				} catch (WdeWorkAcceptanceException e) {
					throw new RuntimeException(e);
				} catch (ExecutionException e) {
					throw new RuntimeException(e); // This will never happen since the loader doesn't throw checked exceptions
				}
				break;
			case ASYNC_PARALLEL:
				// The returned Future is discarded, so the try/catch inside the task is where any
				// exception is seen; this includes exceptions thrown by onResponse.
				executorService.submit(() -> {
					try {
						IRestResponse response = restWork.getRequestExecutor().execute();
						restWork.getCallback().onResponse(restWork.getRequestContext(), response);
					} catch (Exception e) {
						log.warnWithDebugStack("Async request failed. RequestUrl: '{}', Method: {}, Reason: {}", e, restWork.getRequestContext().getRelativeUrl(), restWork.getRequestContext().getRequestMethod(), ExceptionUtils.messageChainToString(e));
					}
				});
		}
	}

	/**
	 * Can block for up to 20 seconds, because it calls getState.
	 */
	@Override
	public void dumpState() {
		log.infoWithNewlines(this.getState());
	}

	@Override
	public String getState() {
		Future<String> future = restDistributionEngine.requestWdeStateReport();
		try {
			// Waits at most 20 seconds. On interruption, failure or timeout the method returns a
			// fixed text instead of throwing; an interruption stays set on the thread.
			return future.get(20, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			log.warnWithDebugStack("Failed to dump rest distribution engine state. Reason: {}", e, ExceptionUtils.messageChainToString(e));
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return "FAILED TO GET STATE";
		}
	}

	/**
	 * Called for explicit invalidation, size eviction and expiry alike, so every cached queue is
	 * shut down whichever way it leaves the cache.
	 */
	@Override
	public void onRemoval(RemovalNotification<String, WdeWorkQueue<RestSession, RestWork>> notification) {
		WdeWorkQueue<RestSession, RestWork> queue = notification.getValue();
		if (queue != null) {
			queue.shutdown();
		} else {
			log.info("No WDE queue for removal. Session: {}", notification.getKey());
		}
	}

}
