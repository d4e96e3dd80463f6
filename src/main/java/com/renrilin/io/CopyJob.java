package com.renrilin.io;

import com.renrilin.queue.IJob;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.RoundSafe;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds a set of {@link CopyTask}s or resulting statistics from a {@link FileCopier} run. CopyJob is used to
 * communicate many things from the FileCopier to the application (its runner). It holds information about what to copy
 * where to. It carries along the statistics of copy progress so the runner can provide feedback. It also notates
 * whether the copy job is done and if there were any errors. The boolean methods are there so that the runner can ask
 * if we want to keep running or stop.
 */
public class CopyJob implements IJob, IFileTransportResult {

    private static final long serialVersionUID = -3423220605335054289L;
    /**
     * 5 * Time.SECOND = 5000 milliseconds.
     */
    private static final long RATE_INTERVAL = 5 * Time.SECOND;
    private static final int NUM_FOR_AVERAGE = 30;

    private final long id;

    /**
     * Options to initialize your CopyJob with. A set of CopyTasks to execute.
     * 
     */
    public static enum Option {
        /** Copy source files to destination. Leave originals in place. */
        COPY,
        /** Copy source files to destination and remove originals. */
        MOVE,
        /** If destination collision, return an error. */
        CONFLICT_ERROR,
        /** If destination file collision, ignore it. */
        CONFLICT_IGNORE,
        /** If destination collision, overwrite the previous file. */
        CONFLICT_OVERWRITE,
        /** If destination collision, append date string to the file. */
        CONFLICT_RENAME_DST,
        /** Incremental copy. If the file times are the same skip it */
        INCREMENTAL_COPY,
        /** Determine collisions by file size only, and return skipped */
        SKIP_ON_FILE_SIZE,
        /** Determine collisions by last modified only, and return skipped */
        SKIP_ON_LAST_MODIFIED,
        /** Determine collisions by md5 and return skipped */
        SKIP_ON_MD5_ALL_FILES,
        /** Determine collisions by md5 (if file size is below a threshold) and return skipped */
        SKIP_ON_MD5_SMALL_FILES,
        /** Delete originals after copying */
        DELETE,
        /** Verify the source and destination sizes are the same, skip mod times and MD5s */
        SKIP_VERIFY_BYTE_SIZE,
        /**
         * On copy if we find on md5 on destination matches the source we report it with verified in state; otherwise,
         * result in error verify.
         */
        VERIFY,

        /** Skip check for estimated file capacity on the destination volume - for temp directories */
        SKIP_CAPACITY_CHECK,

    };

    public static enum Error {
        NONE,
        /** the source cannot be found */
        FILE_NOT_FOUND,
        /** could not find the destination */
        DESTINATION_NOT_FOUND,
        /** destination must be a directory */
        DESTINATION_NOT_DIRECTORY,
        /** could not write to the destination */
        DESTINATION_UNAVAILABLE,
        /** free space less than required */
        NO_FREE_SPACE,
        /** conflict with file exists detected */
        FILE_ALREADY_EXISTS,
        /** verify (size, md5, etc) failed */
        VERIFY_FAILED,
        /** can't copy different root paths to the same destination directory */
        DRIVE_PATH_ALREADY_USED,
        /** system error */
        SYSTEM
    };

    private final List<CopyTask> tasks = new ArrayList<CopyTask>();
    private final List<CopyTask> moveRevertTasks = new ArrayList<CopyTask>();
    private Error error;
    private String errorDetail = null;
    private String name;
    /**
     * Transient, so a deserialized job reads 0 here and isRunning() is false until start() runs
     * again.
     */
    private transient long startedInMillis = 0;
    private boolean done = false;
    private boolean canceled = false;
    private long pausedInMillis = 0;
    private long totalNumBytes;
    private int totalNumFiles;
    private long completedNumBytes;
    private int completedNumFiles;
    private int verifiedNumFiles;
    private int skippedNumFiles;

    // data for keeping track of tranfer rate and estimated time complete
    private double rateInBytesPerSec = 0;
    /**
     * Deserialization does not run field initializers, so this is null after a read.
     * getRateCounter() recreates it.
     */
    private transient Counter rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
    private final Stopwatch st = new Stopwatch();

    /**
     * Create a CopyJob with a random ID
     */
    public CopyJob() {
        this.id = UniqueId.generateId();
    }

    /**
     * Create a CopyJob with a sepcific ID
     */
    public CopyJob(long id) {
        this.id = id;
    }

    /**
     * Convenience method for just copying one file/dir to another location.
     * 
     * @param source
     * @param destination
     */
    public CopyJob(String source, String destination) {
        this(source, destination, new Option[0]);
    }

    /**
     * Convenience method for just copying one file/dir to another location.
     * 
     * @param source
     * @param destination
     */
    public CopyJob(String source, String destination, Option... options) {
        this();
        add(source, destination, options);
    }

    /**
     * Convenience method for just copying one file/dir to another location.
     * 
     * @param task
     */
    public CopyJob(CopyTask task) {
        this();
        add(task);
    }

    /**
     * Set a string name for this job
     * 
     * @param name
     *            string name for this job
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the string name set on this job
     * 
     * @return name set on this job
     */
    public String getName() {
        return this.name;
    }

    private Counter getRateCounter() {
        if (rateCounter == null) {
            rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
        }
        return rateCounter;
    }

    /**
     * Add a task to be reverted on cancellation.
     * 
     * @param task
     *            task to be reverted
     */
    public void addMoveRevertTask(CopyTask task) {
        moveRevertTasks.add(task);
    }

    public void removeMoveRevertTask(CopyTask task) {
        moveRevertTasks.remove(task);
    }

    public List<CopyTask> getMoveRevertTasks() {
        // Returns a copy, so callers can iterate while tasks are added or removed.
        return new ArrayList<CopyTask>(moveRevertTasks);
    }

    public void clearMoveRevertTasks() {
        moveRevertTasks.clear();
    }

    /**
     * Did an error occur on the Job
     * 
     * @return true if an error occurred
     */
    public boolean isError() {
        // The job-level error is checked before any task errors.
        if (isError(error)) {
            return true;
        }
        for (CopyTask task : tasks) {
            if (task.isError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null and NONE are no error, for the job as for its tasks.
     */
    private static boolean isError(Error error) {
        return error != null && !error.equals(Error.NONE);
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setError(Error error, String errorDetail) {
        this.error = error;
        this.errorDetail = errorDetail;
    }

    /**
     * Precedence is the job-level error, then the first failing task in insertion order, then
     * NONE.
     */
    public Error getFirstError() {
        if (isError(error)) {
            return error;
        }
        for (CopyTask task : tasks) {
            if (task.isError()) {
                return task.getError();
            }
        }
        return Error.NONE;
    }

    public String getFirstErrorDetail() {
        if (isError(error)) {
            // When a job-level error is set, its detail is returned even if null; task details are
            // not consulted.
            return errorDetail;
        }
        for (CopyTask task : tasks) {
            if (task.isError()) {
                return task.getErrorDetail();
            }
        }
        return null;
    }

    /**
     * Add a source and a list of Copy Copy options to be used to copy a root file/directory to a certain destination.
     * 
     * @param source
     *            file/directory to be copied
     * @param destination
     *            destination directory for the copy
     * @param options
     *            list of {@link Option}s to be executed during your copy job
     */
    public void add(String source, String destination, Option... options) {
        CopyTask task = new CopyTask(source, destination, options);
        add(task);
    }

    /**
     * Add a {@link CopyTask} for this Job
     * 
     * @param task
     *            a {@link CopyTask} for this job
     */
    public void add(CopyTask task) {
        tasks.add(task);
    }

    public List<CopyTask> getTasks() {
        // Returns the live list; changes to it change this job.
        return tasks;
    }

    public CopyTask getFirstTask() {
        if (LangUtils.hasElements(tasks)) {
            return tasks.get(0);
        }
        return null;
    }

    /**
     * Resets the values in the job to be starting values prior to running the job.
     */
    public void reset() {
        // Only counters and revert tasks are cleared. Tasks, errors and the done or canceled flags
        // survive. The rate counter is reset on the next byte increment because completedNumBytes
        // is 0 again.
        this.totalNumBytes = 0L;
        this.totalNumFiles = 0;
        this.completedNumBytes = 0L;
        this.completedNumFiles = 0;
        this.verifiedNumFiles = 0;
        this.skippedNumFiles = 0;
        moveRevertTasks.clear();
    }

    public long getPausedInMillis() {
        return pausedInMillis;
    }

    public void setPausedInMillis(long pausedInMillis) {
        this.pausedInMillis = pausedInMillis;
    }

    /**
     * This is the estimated remaining time. Whole seconds are truncated before the conversion to
     * milliseconds. For example, 10,000,000 bytes left at 2,000,000 B/s gives 5 s, which is 5000
     * ms.
     */
    public long getDurationInMillis() {
        if (getTotalNumBytes() == 0) {
            return 0;
        }
        // Without a rate yet (no bytes done) the remaining time is unknown, reported as 0.
        if (!isRunning() || getRateInBytesPerSec() <= 0) {
            return 0;
        }
        double rate = getRateInBytesPerSec();
        long todoBytes = getTotalNumBytes() - getCompletedNumBytes();
        long seconds = (long) (todoBytes / rate);
        return seconds * Time.SECOND;
    }

    public long getId() {
        return id;
    }

    /**
     * An estimate of the rate in bytes per second note: this returns 0 if rate has never been set # bytes have not been
     * incremented
     * 
     * @return the rate (bytes per second) that the job transferred data. Returns 0 if the job is not running # of bytes
     *         is 0 rate has never been set once
     */
    public double getRateInBytesPerSec() {
        // Reports 0 until the job is running and at least one byte has completed.
        if (!isRunning() || (completedNumBytes < 1)) {
            return 0;
        }
        return rateInBytesPerSec;
    }

    public String getRateForLogging() {
        // Uses decimal megabytes, so 2,500,000 B/s reads as 2.5MB/s.
        double megaBytesPerSecond = RoundSafe.round(rateInBytesPerSec / 1000000.0, 10);
        return rateInBytesPerSec + "B/s (" + megaBytesPerSecond + "MB/s)";
    }

    public long getTotalNumBytes() {
        return totalNumBytes;
    }

    public void setTotalNumBytes(long totalNumBytes) {
        this.totalNumBytes = totalNumBytes;
    }

    @Override
    public long getIOBytes() {
        return getRateCounter().currentCount();
    }

    @Override
    public Stopwatch getSt() {
        return st;
    }

    /**
     * The total number of files which should be copied. This number does not include the skipped files and verified
     * files. Instead these values are added to the completed files.
     * 
     * @return the number of files to be copied
     */
    public int getTotalNumFiles() {
        return totalNumFiles;
    }

    public void setTotalNumFiles(int totalNumFiles) {
        this.totalNumFiles = totalNumFiles;
    }

    /**
     * An update of the number of bytes that have been completed. # files and # verified files are NOT included in this
     * value. This value also includes the data that was skipped. Any files that were verified have the size of their
     * counterpart copied by from the source to the destination.
     * 
     * @return the number of bytes that have been completed.
     */
    public long getCompletedNumBytes() {
        return completedNumBytes;
    }

    public void incrementCompletedNumBytes(long bytes) {
        // The first increment after a reset or a fresh job discards old samples, so the rate
        // reflects only this run.
        if (completedNumBytes == 0) {
            getRateCounter().reset();
        }
        completedNumBytes += bytes;
        getRateCounter().add(bytes, System.currentTimeMillis());
        // The rate is refreshed only on increments; between calls it keeps the last value.
        this.rateInBytesPerSec = getRateCounter().getRate();
    }

    /**
     * An update of the number of files that have been completed, this value includes the number of skipped files, but
     * not the number of verified files.
     * 
     * @return the number of files that have been completed
     */
    public int getCompletedNumFiles() {
        return completedNumFiles;
    }

    /**
     * The number of file verifications that have been checked.
     * 
     * @return the number of files that have been verified
     */
    public int getVerifiedNumFiles() {
        return verifiedNumFiles;
    }

    /**
     * An update of the number of files that have been skipped. The number of skipped files are not included in the
     * totalFileCount but added to the completedFileCount number for display purposes
     * 
     * @return the number of files that were skipped upon a second copy job.
     */
    public int getSkippedNumFiles() {
        return skippedNumFiles;
    }

    public void incrementCompletedNumFiles(long files, boolean verified, boolean skipped) {
        // Every file counts as completed, and verified or skipped files also add to their own
        // counters. The long argument is narrowed to int by +=, so values outside the int range
        // wrap.
        completedNumFiles += files;
        if (verified) {
            verifiedNumFiles += files;
        }
        if (skipped) {
            skippedNumFiles += files;
        }
    }

    /**
     * If the job was complete (that included done, cancelled, there are errors occurred or simply everything completed)
     * 
     * @return true if the job is done
     */
    public boolean isDone() {
        // Canceling also marks the job as done, so canceled jobs always report done.
        return done || canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Returns if the job paused.
     * 
     * @return true if the job is paused
     */
    public boolean isPaused() {
        // A pause time set before stop() is not cleared, but the job stops reporting paused once
        // done or canceled.
        return !done && !canceled && pausedInMillis > 0;
    }

    /**
     * Return whether a job is running or not.
     * 
     * @return true if the job running
     */
    public boolean isRunning() {
        return getStartedInMillis() > 0 && !done && !canceled;
    }

    public void setPaused(boolean paused) {
        if (paused) {
            this.pausedInMillis = Time.getNowInMillis();
        }
        else {
            this.pausedInMillis = 0;
        }
    }

    public void start() {
        // The assertion is checked only when assertions are enabled.
        assert !isPaused() : "Should not be able to start a paused CopyJob.";
        setStartedInMillis(Time.getNowInMillis());
        done = false;
        canceled = false;
    }

    @Override
    public void stop(boolean doneit) {
        // stop(false) leaves the job neither running nor done.
        setStartedInMillis(0);
        done = doneit;
        canceled = false;
    }

    public void cancel() {
        // canceled must be set after stop(), because stop() clears it.
        stop(true); // mark as done also
        canceled = true;
    }

    public int compareTo(CopyJob o) {
        long thisVal = this.id;
        long anotherVal = o.id;
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    @Override
    public int hashCode() {
        // This is the same value as Long.hashCode(id), matching the Long comparison in equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CopyJob) {
            CopyJob other = (CopyJob) obj;
            return (this.id == other.id);
        }
        else if (obj instanceof Long) {
            return (this.id == ((Long) obj).longValue());
        }
        return false;
    }

    public String toString() {

        StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("copyJobId=").append(id);
        // add status
        if (isRunning()) {
            buffer.append(", RUNNING");
        }
        if (done) {
            buffer.append(", DONE");
        }
        if (canceled) {
            buffer.append(", CANCELED");
        }
        if (isPaused()) {
            buffer.append(", PAUSED");
        }
        // The remaining-time estimate is computed twice here, and the two calls can differ.
        if (getDurationInMillis() > 0) {
            buffer.append(", dur=").append(Time.getLoggingElapsedTimeShortString(getDurationInMillis()));
        }
        // files
        buffer.append(MessageFormat.format(
            ", completed: {0}/{1}/{2} files, {3} out of {4} files, {5}",
            completedNumFiles,
            verifiedNumFiles,
            skippedNumFiles,
            Formatter.getFileSizeString(completedNumBytes),
            totalNumFiles,
            Formatter.getFileSizeString(totalNumBytes)));
        if (!tasks.isEmpty()) {
            buffer.append(". [ ");
            boolean first = true;
            for (CopyTask task : tasks) {
                if (!first) {
                    buffer.append(", ");
                }
                buffer.append(task.toString());
                first = false;
            }
            buffer.append(" ]");
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setStartedInMillis(long startedInMillis) {
        this.startedInMillis = startedInMillis;
    }

    public long getStartedInMillis() {
        return startedInMillis;
    }

    /**
     * Just a data object so that we can setup the copy job from the recovery data.
     */
    public static class CopyTask implements Serializable {

        private static final long serialVersionUID = -3353128262928430744L;
        private final String source;
        private final String destination;
        private String name;
        /**
         * EnumSet collapses duplicate options and rejects a null option with NullPointerException.
         */
        private final Set<Option> options = EnumSet.noneOf(Option.class);
        /**
         * isError() treats both null and NONE as no error.
         */
        private Error error = Error.NONE;
        private String errorDetail = null;
        private final List<File> toBeDeleted = new LinkedList<File>();

        public CopyTask(String source, String destination, Option... options) {
            this.source = source;
            this.destination = destination;
            for (Option o : options) {
                this.options.add(o);
            }
        }

        public String getSource() {
            return source;
        }

        public String getDestination() {
            return destination;
        }

        public boolean isOption(Option o) {
            return this.options.contains(o);
        }

        public boolean isError() {
            return CopyJob.isError(this.error);
        }

        public Error getError() {
            return error;
        }

        public String getErrorDetail() {
            return errorDetail;
        }

        public void setError(Error error) {
            this.error = error;
        }

        public void setError(Error error, String errorDetail) {
            this.error = error;
            this.errorDetail = errorDetail;
        }

        public List<File> getToBeDeleted() {
            // Returns the live list, not a copy.
            return toBeDeleted;
        }

        public void addToBeDeleted(File file) {
            this.toBeDeleted.add(file);
        }

        public void addToBeDeleted(List<File> files) {
            this.toBeDeleted.addAll(files);
        }

        public String toString() {
            StringBuilder buffer = new StringBuilder("Task: ");
            buffer.append(source).append(" to ").append(destination);
            if (LangUtils.hasValue(name)) {
                buffer.append("/").append(name);
            }
            // report if there was an error
            if (isError()) {
                buffer.append(" ERROR=").append(error.toString());
            }
            return buffer.toString();
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

}
