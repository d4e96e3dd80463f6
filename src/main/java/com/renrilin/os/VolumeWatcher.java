/*
 * Polls the list of file-system roots on a worker thread and tells registered handlers about them.
 * initialize takes the first snapshot and hands it to every handler through initialVolumes. Each
 * doWork pass then rescans and reports the difference through changedVolumes. The cached volumes
 * map is keyed by root directory and guarded by its own monitor. The handler set and the
 * initialized flag are guarded by the watcher itself.
 */
package com.renrilin.os;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gets called back periodically for changes in the file roots available (new USB drives, etc).  Any IVolumeHandler
 * implementations present will be notified of changes in available file roots.
 * 
 */
public class VolumeWatcher extends AWorker {

    private static final Logger        log            = LoggerFactory.getLogger(VolumeWatcher.class, "VW:: ");
    /**
     * Default poll interval in milliseconds, passed to Object.wait in delay; it also replaces any
     * non-positive value given to setDelay.
     */
    private static final long          DEFAULT_DELAY  = 10000L;
    private final long                 originalDelay;
    /**
     * Current wait; setDelay can change it and resetDelay restores the value given to the
     * constructor.
     */
    private long                       delay;
    private final Set<IVolumeHandler>  handlers       = new HashSet<IVolumeHandler>();
    private final Map<File, Volume>    volumes        = new HashMap<File, Volume>();
    /**
     * Set to true only at the end of initialize, under the watcher's lock, so addHandler can tell
     * whether it must send the snapshot itself.
     */
    private boolean                    initialized    = false;

    public static interface IVolumeHandler {
        public void initialVolumes(Collection<Volume> volumes);

        public void changedVolumes(Collection<Volume> added, Collection<Volume> removed);
    }

    public VolumeWatcher() {
        this(DEFAULT_DELAY);
    }

    public VolumeWatcher(long delay) {
        super("VolumeWatcher");
        this.originalDelay = delay;
        this.delay = delay;
    }

    public void setDelay(long delay) {
        // Object.wait(0) would wait with no timeout and a negative value throws, so zero and
        // negative delays fall back to 10000 ms.
        if (delay <= 0) {
            delay = DEFAULT_DELAY;
        }
        this.delay = delay;
        this.wakeup();
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    public void resetDelay() {
        this.delay = this.originalDelay;
    }

    @Override
    public void wakeup() {
        super.wakeup();
    }

    public synchronized final void addHandler(IVolumeHandler handler) {
        assert handler != null;
        this.handlers.add(handler);
        // Before initialization the handler is skipped here because initialize will pass it the
        // first snapshot. addHandler and initialize share the watcher's lock, so a handler cannot
        // be served by both or by neither.
        if (initialized) {
            List<Volume> copy = getCachedVolumes();
            handler.initialVolumes(copy);
        }
    }

    public synchronized final void removeHandler(IVolumeHandler handler) {
        this.handlers.remove(handler);
    }

    /**
     * The copy lets callers iterate and call handlers without holding the lock, so a handler may
     * add or remove handlers from inside its callback.
     */
    private synchronized List<IVolumeHandler> getHandlers() {
        return new ArrayList<IVolumeHandler>(this.handlers);
    }

    protected List<Volume> getVolumes() {
        return new RootPathsUtility().getRootFiles();
    }

    public List<Volume> getCachedVolumes() {
        synchronized (volumes) {
            return new ArrayList<Volume>(volumes.values());
        }
    }

    /**
     * A null list leaves the cache untouched and returns false; an empty list is accepted and
     * clears the cache.
     */
    private boolean populateVolumes() {
        List<Volume> toWatch = getVolumes();
        if (toWatch != null) {
            log.trace("Volumes - before: {} | new: {}", volumes, toWatch);
            synchronized (volumes) {
                volumes.clear();
                for (Volume v : toWatch) {
                    volumes.put(v.rootDir(), v);
                }
            }
            return true;
        } else {
            log.debug("Invalid list of volumes");
            return false;
        }
    }

    public void log() {
        log(log);
    }

    public synchronized void log(Logger log) {
        synchronized (volumes) {
            log.info("VolumeWatcher." + "volumes=" + volumes);
        }
    }

    @Override
    protected void initialize() throws Exception {
        super.initialize();
        synchronized (this) {
            populateVolumes();
            List<Volume> copy = getCachedVolumes();
            log.info("Initialized with {}", copy);
            for (IVolumeHandler handler : getHandlers()) {
                handler.initialVolumes(copy);
            }
            initialized = true;
        }
    }

    @Override
    protected void doWork() {
        Map<File, Volume> removed;
        synchronized (volumes) {
            // Snapshot of the previous pass, taken before rescanning; after the diff below it
            // holds only the roots that vanished.
            removed = new HashMap<File, Volume>(volumes);
        }
        boolean validList = populateVolumes();
        if (!validList) {
            log.info("Empty volume list, skipping check");
            return;
        }
        List<Volume> added = new ArrayList<Volume>();
        synchronized (volumes) {
            // Example: before {A, B}, after {B, C}: C is absent from the snapshot, so added=[C],
            // and removeIf then drops B, leaving removed={A}. Matching is by rootDir only, so a
            // volume replaced under the same root counts as neither.
            for (Volume v : volumes.values()) {
                if (!removed.containsKey(v.rootDir())) {
                    added.add(v);
                }
            }
            removed.keySet().removeIf(volumes::containsKey);
        }
        // Handlers are called only when something changed, and outside both locks.
        if (!added.isEmpty() || !removed.isEmpty()) {
            List<IVolumeHandler> copy = getHandlers();
            Collection<Volume> removedValues = removed.values();
            log.info("Changed - added={}, removed={}", added, removedValues);
            for (IVolumeHandler handler : copy) {
                handler.changedVolumes(added, removedValues);
            }
        }
    }

    @Override
    protected void delay() throws InterruptedException {
        // Waits on the watcher's monitor for up to delay ms; an interrupt ends the wait early and
        // is not rethrown.
        synchronized (this) {
            try {
                this.wait(delay);
            } catch (InterruptedException ex) {
                Thread.interrupted(); // reset flag
            }
        }
    }

    @Override
    protected boolean handleException(Throwable e) {
        // Every throwable is logged as a warning with the prefixed message, and true is returned
        // for all of them.
        DebugException ex = new DebugException("Problem in VolumeWatcher! " + e, e);
        log.warn(ex.getMessage(), ex);
        return true;
    }

}
