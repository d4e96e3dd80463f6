/*
 * Keeps an ordered list of jobs, guarded by a lock, that worker threads draw from. It writes that
 * list to a file after most changes and publishes events when jobs start and stop. Producers call
 * add or addTop, and workers block in getNextJob until some job is not done, canceled, paused or
 * running, then report back through finish. One ReentrantLock guards the list and backs two
 * conditions: notEmpty wakes workers when a runnable job appears, and empty wakes callers of
 * waitUntilCompleted when no ready job is left. Pause, resume, cancel and remove change jobs in
 * place under the same lock.
 */
package com.renrilin.queue;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.event.QueuePublisher;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class JobQueue<Job extends IJob> implements IPublisher, Serializable {

	private static final long serialVersionUID = -5318919336928737589L;
	private static final Logger log = LoggerFactory.getLogger(JobQueue.class, "JOBQ:: ");
    /**
     * This is the only non-transient instance field, and save writes just this list. List order is
     * run order, because getNextJob takes the first eligible job.
     */
    private final List<Job> jobs = new ArrayList<>();
    private final transient QueuePublisher publisher = new QueuePublisher("JobQueuePub-");
    private final transient ReentrantLock lock = new ReentrantLock();
    private final transient Condition empty = lock.newCondition();
    private final transient Condition notEmpty = lock.newCondition();
    private final transient String filename;
    /**
     * Null makes getNextJob wait for a signal without limit; otherwise it rescans the list after
     * each timeout of this many milliseconds, even when no signal came.
     */
    private final transient Long waitTimeMs;
    /**
     * When true, cancel drops the job from the list as well as marking it canceled.
     */
    private final transient boolean removeCancelled;
    /**
     * Changed only through incrementWorkerCount and decrementWorkerCount, and used only to offset
     * the result of getJobPositionInQueue.
     */
    private transient int numWorkers = 0;
    /**
     * Static, so every queue reads and writes its file through this one service instance.
     */
    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    public JobQueue() {
        this(null, null);
    }

    public JobQueue(String filename) {
        this(filename, null);
    }

    public JobQueue(Long waitTimeMs) {
        this(null, waitTimeMs);
    }

    public JobQueue(String filename, Long waitTimeMs) {
        this(filename, waitTimeMs, true);
    }

    /**
     * filename may be null or empty, in which case save and load return at once.
     */
    public JobQueue(String filename, Long waitTimeMs, boolean removeCancelled) {
        this.filename = filename;
        this.waitTimeMs = waitTimeMs;
        this.removeCancelled = removeCancelled;
    }

    public void close() {
        publisher.close();
    }

    public String getFilename() {
        return filename;
    }

    /**
     * If there is at least one job that is not done, canceled or paused, return true
     */
    public boolean isJobReady() {
        // Other methods call this while already holding the lock; ReentrantLock lets the same
        // thread lock again, so the nested call does not block. A running job is not excluded
        // here, so waitUntilCompleted keeps waiting until running jobs end.
        lock.lock();
        try {
            for (Job job : jobs) {
                if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
                    return true;
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    public int size() {
        lock.lock();
        try {
            return jobs.size();
        } finally {
            lock.unlock();
        }
    }

    public void addTop(Job job) {
        lock.lock();
        try {
            // Index 0 puts the job ahead of all queued jobs, so the next getNextJob scan picks it
            // first if it is eligible.
            jobs.add(0, job);
            // Workers are signaled only when some job can run, so adding a job that is already
            // done, canceled or paused wakes nobody.
            if (isJobReady()) {
                notEmpty.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    public void add(Job job) {
        lock.lock();
        try {
            jobs.add(job);
            if (isJobReady()) {
                notEmpty.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    public Job getJob(long id) {
        lock.lock();
        try {
            for (Job job : jobs) {
                if (job.getId() == id) {
                    return job;
                }
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    public List<Job> getJobs() {
        lock.lock();
        // Callers iterate over the copy without the lock while other threads change the list.
        List<Job> listCopy = new ArrayList<>(jobs);
        lock.unlock();
        return listCopy;
    }

    /**
     * @param id
     * @return the approximate position of the job in the pending queue. If this returns 0, then the job is currently being processed and is about to start, or it does not exist in
     *         the queue or it has finished processing.
     */
    public int getJobPositionInQueue(long id) {
        // Example: with 2 workers and the job fourth in listTodo, the loop ends at position 2.
        // listTodo still includes running jobs, which this offset discounts.
        int position = 0 - numWorkers; // jobs taken by the workers do not count as waiting
        Job job = this.getJob(id);
        if ((job != null) && !job.isRunning() && !job.isDone() && !job.isPaused() && !job.isCanceled()) {
            for (Job j : listTodo()) {
                position++;
                if (j.getId() == id) {
                    break;
                }
            }

        }
        // Unknown, running, done, paused or canceled jobs never enter the loop, so they also end at 0 here.
        if (position <= 0) {
            return 0;
        } else {
            return position;
        }
    }

    public void incrementWorkerCount() {
        this.numWorkers++;
    }

    public void decrementWorkerCount() {
        this.numWorkers--;
    }

    public List<Job> list() {
        return getJobs();
    }

    /**
     * Unlike the scan in getNextJob, running jobs stay in the result.
     */
    public synchronized List<Job> listTodo() {
        List<Job> list = new ArrayList<>();
        lock.lock();
        try {
            for (Job job : jobs) {
                if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
                    list.add(job);
                }
            }
        } finally {
            lock.unlock();
        }
        return list;
    }

    public boolean pause(long jobId) {
        lock.lock();
        try {
            // getJob takes the lock again on this thread, which the reentrant lock permits.
            Job job = this.getJob(jobId);
            if (job == null) {
                return false;
            }
            job.setPaused(true);
            // Pausing the last runnable job releases the callers of waitUntilCompleted.
            if (!isJobReady()) {
                empty.signalAll();
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    public boolean resume(long jobId) {
        lock.lock();
        try {
            Job job = this.getJob(jobId);
            if (job == null) {
                return false;
            }
            job.setPaused(false);
            // Resuming can make a job runnable, so waiting workers are woken here; pausing wakes no
            // worker.
            if (isJobReady()) {
                notEmpty.signalAll();
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    public void save() {
        // Without a filename the queue lives only in memory.
        if (!LangUtils.hasValue(filename)) {
            return;
        }
        ObjectOutputStream serOut = null;
        try {
            lock.lock();
            // The list is serialized into memory first and handed to the file service in one call.
            // An empty list deletes the file instead, so a later load finds nothing to restore.
            if (!jobs.isEmpty()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
                serOut.writeObject(jobs);
                serOut.close();
                fileUtilityService.writeBytes(filename, bos.toByteArray());
            } else {
                fileUtilityService.deleteAll(filename);
            }

        } catch (ClosedByInterruptException e) {
            // ok ignore
        } catch (Throwable e) {
            // Other failures are logged and not thrown, so callers such as getNextJob and finish
            // carry on.
            log.warn("{}", e.toString(), e);
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public void load() {
        if (!LangUtils.hasValue(filename)) {
            return;
        }
        ObjectInputStream serIn = null;
        try {
            lock.lock();
            // A missing file raises FileNotFoundException, which leaves the queue as it was.
            byte[] bytes = fileUtilityService.readBytes(filename);
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            serIn = new ObjectInputStream(new BufferedInputStream(bis));
            List<Job> serJobs = (List<Job>) serIn.readObject();
            // Loaded jobs are appended after any already in the list; they do not replace them.
            jobs.addAll(serJobs);
            serIn.close();
        } catch (FileNotFoundException e) {
            // ignore... does not exist
        } catch (Throwable e) {
            // Any other failure, such as content that no longer deserializes, deletes the file so
            // that the next load starts empty.
            fileUtilityService.deleteAll(filename);
            log.warn("Unable to load JobQueue, an old incompatible queue was found.");
        } finally {
            lock.unlock();
        }
    }

    public void waitUntilCompleted() throws InterruptedException {
        // lockInterruptibly lets an interrupt end the call even while it waits for the lock.
        lock.lockInterruptibly();
        try {
            // The state is rechecked after each wake-up, because another thread can add or resume
            // a job before this one gets the lock back.
            while(isJobReady()) {
                empty.await();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blocks until a job is ready to run, then starts it and returns it.
     */
    public Job getNextJob() throws InterruptedException {
        lock.lockInterruptibly();
        Job nextJob = null;
        try {
            while(nextJob == null) { // it's possible that all the jobs were canceled after the await
                for(Job job : jobs) { // find the next job to be executed
                    // isRunning is checked here, unlike in isJobReady, so jobs already reporting
                    // running are passed over.
                    if(!job.isDone() && !job.isCanceled() && !job.isPaused() && !job.isRunning()) {
                        nextJob = job;
                        break;
                    }
                }
                if(nextJob == null) {
                    if(waitTimeMs == null) {
                        // await releases the lock while waiting and holds it again on return, so
                        // the next scan also runs under the lock.
                        notEmpty.await();
                    } else { // wait 1 finite amount of time!
                        // A timeout returns false, and the loop then simply scans again.
                        boolean notified = notEmpty.await(waitTimeMs, TimeUnit.MILLISECONDS);
                        log.debug("Check Next Job Triggered Due To Notification: {}", notified);
                    }
                }
            }
            // start, save and the started event all happen before the finally block unlocks, so
            // sendSynch runs with the lock still held.
            nextJob.start();
            save();
            sendSynch(new JobStartedEvent(nextJob));
            return nextJob;
        } finally {
            lock.unlock();
        }
    }

    public void finish(Job job, boolean done) {
        if (job == null) {
            return;
        }
        // A canceled job only produces a stopped event; it is not stopped or saved here and does
        // not trigger the empty signal.
        if (job.isCanceled()) {
            this.send(new JobStoppedEvent(job));
            return;
        }
        lock.lock();
        try {
            // Empty is signaled only if stop leaves the job done and no ready job remains.
            job.stop(done);
            // Every waiter in waitUntilCompleted is woken.
            if (job.isDone() && !isJobReady()) {
                empty.signalAll();
            }
            save();
        } finally {
            lock.unlock();
        }
        // Sent after unlocking, and through send rather than sendSynch.
        this.send(new JobStoppedEvent(job));
    }

    public Job cancel(long id) {
        lock.lock();
        try {
            Job job = this.getJob(id);
            if (job != null) {
                // When removeCancelled is false the job stays in the list, marked canceled;
                // listTodo and getNextJob skip it either way.
                job.cancel();
                if (removeCancelled) {
                    jobs.remove(job);
                }
                if (!isJobReady()) {
                    empty.signalAll();
                }
                save();
            }
            // Returns null for an unknown id, and nothing is saved in that case.
            return job;
        } finally {
            lock.unlock();
        }
    }

    public Job remove(long id) {
        lock.lock();
        try {
            Job job = this.getJob(id);
            if (job != null) {
                // Unlike cancel, this leaves the job's own state untouched and only takes it out
                // of the list.
                jobs.remove(job);
                if (!isJobReady()) {
                    empty.signalAll();
                }
                save();
            }
            return job;
        } finally {
            lock.unlock();
        }
    }

    /**************************************************************/
    /*********************** EVENT STUFF ***********************/
    /**************************************************************/

    public interface Listener {
        public void handleEvent(JobStartedEvent event);

        public void handleEvent(JobUpdateEvent event);

        public void handleEvent(JobStoppedEvent event);
    }

    /**
     * Each event carries the job as its source, and getJob casts it back to IJob.
     */
    public static class JobStartedEvent extends Event {

        private static final long serialVersionUID = 5279400195679268242L;

        public JobStartedEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    public static class JobUpdateEvent extends Event {

        private static final long serialVersionUID = -215316469447796677L;

        public JobUpdateEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    public static class JobStoppedEvent extends Event {

        private static final long serialVersionUID = 4703947029459601888L;

        public JobStoppedEvent(IJob job) {
            super(job);
        }

        public IJob getJob() {
            return (IJob) getSource();
        }
    }

    public void send(IEvent event) {
        // Events are dropped when no listener is registered, so they never reach the publisher.
        if(getNumListeners() > 0) {
            publisher.send(event);
        }
    }

    public void sendSynch(IEvent event) {
        if(getNumListeners() > 0) {
            publisher.sendSynch(event);
        }
    }

    /**
     * Registers each listener for the started, update and stopped job events.
     */
    public void addListeners(IListener... listeners) {
        // Each listener is registered for the three job event classes in one call.
        for(IListener l : listeners) {
            publisher.addListener(l, JobStartedEvent.class, JobUpdateEvent.class, JobStoppedEvent.class);
        }
    }

    @Override
    public void addListener(IListener listener, Class<?> eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    public void addListener(IListener listener, Class<?>... eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    @Override
    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    public int getNumListeners() {
        return publisher.getNumListeners();
    }


    /**************************************************************/
    /*********************** LOGGING ***************************/
    /**************************************************************/

    public void log() {
        log(log);
    }

    public void log(Logger log) {
        try {
            // list() copies under the lock, so logging runs without holding it; any failure is
            // logged as a warning rather than thrown.
            for (Job j : list()) {
                log.info("{}.{}", getClass().getSimpleName(), j);
            }
        } catch (Throwable e) {
            log.warn("{}", e.toString(), e);
        }
    }
}
