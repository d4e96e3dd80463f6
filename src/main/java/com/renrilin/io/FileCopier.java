package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.exception.InvalidParamException;
import com.renrilin.io.CopyJob.CopyTask;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileCopier {

    private static final Logger log = LoggerFactory.getLogger(FileCopier.class);

    public static final String TEMP_DIR_PREFIX = ".c42" + FileCopier.class.getSimpleName();

    // Wrapper for File and stream calls.
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public enum Property {
        FILE_COPIER_BLOCK_SIZE("b42.filecopier.block.size", 10 * 1024 * 1024), //10 mb
        FILE_COPIER_MIN_BLOCK_SIZE("b42.filecopier.min.block.size", 1024), //1 kb
        FILE_COPIER_CHECKSUM_MAX_BYTES("b42.filecopier.checksum.max.bytes", 256 * 1024), //256 kb

        ;

        private final String propertyName;
        private final int defaultValue;

        private Property(String propertyName, int defaultValue) {
            this.propertyName = propertyName;
            this.defaultValue = defaultValue;
        }

        /**
         * The system property is read on every call, falling back to the default when it is unset.
         */
        public int getValue() {
            return SystemProperties.getOptionalInt(propertyName, defaultValue);
        }

        /** @return the propertyName */
        public String getPropertyName() {
            return propertyName;
        }

        /** @return the defaultValue */
        public int getDefaultValue() {
            return defaultValue;
        }
    }

    private final FileCopierFreeSpaceCalculator freeSpaceCalculator;

    private final IFileCopierWatcher watcher;

    private final FileCopierUtil copierUtil = new FileCopierUtil();

    /**
     * A mutable accumulator shared across all tasks in calculate().
     */
    public static class FileCounter {

        public long bytes = 0;

        public int files = 0;
    }

    private final DeleteStrategy deleteStrategy;

    private long blockSize = Property.FILE_COPIER_BLOCK_SIZE.getValue();

    protected IThrottlerInstance throttlerInstance;

    public FileCopier() {
        this(new NullFileCopierFreeSpaceCalculator());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator) {
        this(freeSpaceCalculator, new DefaultDeleteStrategy());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, DeleteStrategy deleteStrategy) {
        this(freeSpaceCalculator, deleteStrategy, new NullFileCopierWatcher());
    }

    /**
     * This constructor always uses DefaultDeleteStrategy; there is no way to pass another one with
     * a custom watcher here.
     */
    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, IFileCopierWatcher watcher) {
        this.freeSpaceCalculator = freeSpaceCalculator;
        this.deleteStrategy = new DefaultDeleteStrategy();
        this.watcher = watcher;
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, DeleteStrategy deleteStrategy,
            IFileCopierWatcher watcher) {
        this.freeSpaceCalculator = freeSpaceCalculator;
        this.deleteStrategy = deleteStrategy;
        this.watcher = watcher;
    }

    public long getBlockSize() {
        return blockSize;
    }

    /**
     * Sizes below the configured minimum are raised to it rather than rejected.
     */
    public void setBlockSize(long blockSize) {
        int minBlockSize = Property.FILE_COPIER_MIN_BLOCK_SIZE.getValue();
        if (blockSize < minBlockSize) {
            log.warn("Using the minimum block size of 1 KB! blockSize={}", blockSize);
            blockSize = minBlockSize;
        }
        this.blockSize = blockSize;
    }

    /**
     * Only tasks whose source was renamed directly into the temp area are listed here. Renaming
     * back restores the source. A failed rename is logged rather than thrown, so the remaining
     * tasks are still reverted.
     */
    private void revert(CopyJob job) {
        for (final CopyTask task : job.getMoveRevertTasks()) {
            throttle();
            // move back anything we moved directly to the dst
            final File srcFile = copierUtil.getSrcFile(task);
            File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
            final boolean moved = tmpFile.renameTo(srcFile);
            if (!moved) {
                final CopyFailedException e = new CopyFailedException("Failed to revert move from " + tmpFile + " to "
                        + srcFile);
                log.warn("{}", e.toString(), e);
            }
        }

    }

    /**
     * Move the temporary file to dstFile, then delete the task's to-be-deleted files if the DELETE option is set.
     * 
     * @param srcFile the temporary file
     * @param dstFile
     * @param task
     * @param job
     */
    private void commit(final File srcFile, final File dstFile, final CopyTask task, final CopyJob job)
            throws Throwable {
        try {
            // A skipped file never gets a temp copy, so with INCREMENTAL_COPY a missing temp
            // object is expected and nothing is committed.
            if (!srcFile.exists() && task.isOption(CopyJob.Option.INCREMENTAL_COPY)) {
                // We've asked for an incremental copy, meaning we'll tolerate the files not being in place at commit
                // time, just return
                return;
            }
            commitObject(srcFile, dstFile, task, job);
            if (!task.isOption(CopyJob.Option.DELETE)) {
                return;
            }

            // Deletions run only after the commit succeeds. The list holds destination children
            // the source no longer has, plus sources of moves that fell back to copying.
            for (File delete : task.getToBeDeleted()) {
                throttle();
                final boolean deleted = deleteStrategy.delete(delete);
                if (!deleted) {
                    throw new CopyFailedException("Failed to delete dst files", new Object[] { delete });
                }
            }

        } catch (Throwable e) {
            // Every commit failure is rethrown with this wording, because some objects may already
            // have been moved or deleted.
            throw new CopyFailedException("WARNING! Unable to properly commit copy job, it is half completed! "
                    + e.toString(), e, new Object[] { job.toString() });
        }
    }

    private void commitObject(final File srcFile, final File dstFile, final CopyTask task, final CopyJob job)
            throws Throwable {
        jobStopped(job);
        throttle();
        // A directory is renamed into place whole when the destination is absent. Otherwise its
        // children are merged one by one into the existing directory.
        if (fileUtilityService.isDirectory(srcFile)) {
            commitDirectory(srcFile, dstFile, task, job);
        } else if (isConflictResolved(srcFile, dstFile, task, job)) {
            if (!dstFile.exists()) {
                commitFile(srcFile, dstFile, task, job);
            } else if (!task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
                throw new CopyFailedException("A conflict object mysteriously still exists: " + dstFile,
                        new Object[] { srcFile, dstFile });
            }
        } else {
            task.setError(CopyJob.Error.SYSTEM, "Conflict not resolved, srcFile=" + srcFile + ", dstFile=" + dstFile);
            throw new CopyFailedException("Failed because conflict exists in destination. conflictFile=" + dstFile,
                    new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
        }
    }

    private void commitDirectory(final File srcDir, final File dstDir, final CopyTask task, final CopyJob job)
            throws Throwable {
        if (!dstDir.exists()) {
            final boolean moved = srcDir.renameTo(dstDir);
            if (!moved) {
                throw new CopyFailedException("Failed to create dstDir " + dstDir,
                        new Object[] { srcDir, dstDir, task, job });
            }
            if (log.isTraceEnabled()) {
                log.trace("FC:: Created dir {}; copyJobId={}", dstDir, job.getId());
            }
        } else {
            final File[] children = srcDir.listFiles();
            for (File child : children) {
                final File nextDst = fileUtilityService.newFile(dstDir, child.getName());
                commitObject(child, nextDst, task, job);
            }
        }

    }

    private void commitFile(final File srcFile, final File dstFile, final CopyTask task, final CopyJob job)
            throws Throwable {
        final boolean moved = srcFile.renameTo(dstFile);
        if (moved) {
            // Once the file has reached its destination it is no longer in the temp area, so it is
            // dropped from the revert list.
            job.removeMoveRevertTask(task);
            if (log.isTraceEnabled()) {
                log.trace("FC:: Moved {} to {}; copyJobId={}", srcFile, dstFile, job.getId());
            }
        } else {
            task.setError(CopyJob.Error.SYSTEM, "srcFile.renameTo failed, srcFile=" + srcFile + ", dstFile=" + dstFile);
            throw new CopyFailedException("Failed to move from temp to destination. toFile=" + dstFile, new Object[] {
                    "dst=" + dstFile, "tmpDst=" + srcFile });
        }
    }

    /**
     * Options are checked in a fixed order of precedence: ERROR, IGNORE, RENAME_DST, OVERWRITE.
     * With none set, an existing destination is unresolved.
     */
    private boolean isConflictResolved(final File srcFile, final File dstFile, final CopyTask task, final CopyJob job)
            throws Throwable {
        if (!dstFile.exists()) {
            return true;
        }
        if (task.isOption(CopyJob.Option.CONFLICT_ERROR)) {
            return false;
        }

        if (task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
            return true;
        }

        if (task.isOption(CopyJob.Option.CONFLICT_RENAME_DST)) {
            final File renameFile = copierUtil.getNextName(dstFile);
            if (renameFile == null) {
                task.setError(CopyJob.Error.SYSTEM);
                throw new CopyFailedException("Unable to copy, failed to rename original for conflict. "
                        + "Could not find rename file.", new Object[] { task, "conflict=" + dstFile });
            }
            final boolean renamed = dstFile.renameTo(renameFile);
            if (renamed) {
                if (log.isTraceEnabled()) {
                    log.trace("    Renamed from {} to {}", dstFile, renameFile);
                }
                return true;
            }
            task.setError(CopyJob.Error.SYSTEM, "Rename failed, srcFile=" + srcFile + ", dstFile=" + dstFile);
            throw new CopyFailedException("Unable to copy, failed to rename original for conflict. "
                    + "Could not rename to new file.", new Object[] { task, "conflict=" + dstFile,
                    "Testing rename from " + dstFile + " to " + renameFile });
        }

        if (task.isOption(CopyJob.Option.CONFLICT_OVERWRITE)) {
            final boolean deleted = deleteStrategy.delete(dstFile);
            if (deleted) {
                if (log.isTraceEnabled()) {
                    log.trace("    Deleted conflict {}; copyJobId={}", dstFile, job.getId());
                }
                return true;
            }
            task.setError(CopyJob.Error.SYSTEM);
            throw new CopyFailedException("Failed to remove conflict from destination. conflictFile=" + dstFile,
                    new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
        }

        return false;
    }

    /**
     * Cancel is checked first, then an interrupt from the watcher, then pause; cancel and pause
     * both end as StoppedException.
     */
    private void jobStopped(final CopyJob job) throws StoppedException, InterruptedException {
        jobCancelled(job);

        if (watcher.isInterrupted()) {
            throw new InterruptedException();
        }
        if (job.isPaused()) {
            throw new StoppedException();
        }
    }

    /**
     * Throws an exception if the job is canceled.
     * 
     * @param job
     * @throws StoppedException
     */
    protected void jobCancelled(CopyJob job) throws StoppedException {
        if (job.isCanceled()) {
            throw new StoppedException();
        }
    }

    /**
     * Copies all tasks of the job to temporary locations, then commits them to their destinations.
     * 
     * @param job
     * @return false if the job was paused and should be run again, true otherwise (also when the job failed).
     * @throws InterruptedException if the job was interrupted.
     */
    public boolean copy(final CopyJob job) throws Exception {

        log.trace("FC:: Copying {}", job);
        final Stopwatch sw = new Stopwatch();

        try {
            // cleanup any remnant tmp dirs that are laying around from previous copies
            cleanup(job);
            // precalculate the job size and check free space
            calculate(job, true);

            // Validate all tasks before anything is copied.
            final List<CopyTask> tasks = job.getTasks();
            for (CopyTask task : tasks) {
                throttle();
                copierUtil.validate(task, job);
            }

            // Copy all the files to tmp. If all the files
            // get copied, then move the tmp files over.
            for (CopyTask task : tasks) {
                throttle();
                log.debug("  Copying {}; copyJobId={}", task, job.getId());

                copierUtil.validate(task, job);
                final File srcFile = copierUtil.getSrcFile(task);
                final File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
                final File dstFile = copierUtil.getDstFile(task, srcFile);

                log.info("FC:: Copying {} {} ({})", srcFile, dstFile, tmpFile);

                if (task.isOption(CopyJob.Option.MOVE)) {
                    move(srcFile, tmpFile, dstFile, task, job);
                } else {
                    copy(srcFile, tmpFile, dstFile, task, job);
                }
            }
            jobStopped(job);

            // Move all the tmp files to the destination files now.
            for (CopyTask task : tasks) {
                throttle();
                File srcFile = copierUtil.getSrcFile(task);
                File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
                File dstFile = copierUtil.getDstFile(task, srcFile);
                commit(tmpFile, dstFile, task, job);
            }
            jobStopped(job);

        } catch (StoppedException e) {
            // Reset the job for another run unless it is in error or canceled.
            revert(job);
            // A pause resets the job and recalculates totals without the free-space check, then
            // returns false so the caller runs it again. A cancel or an error returns true.
            if (!job.isError() && !job.isCanceled()) {
                job.reset();
                calculate(job, false);
                return false;
            }
            return true;
        } catch (OutOfSpaceException e) {
            revert(job);
        } catch (InterruptedException e) {
            // Reset the job for another run unless it is in error or canceled.
            revert(job);
            if (!job.isError() && !job.isCanceled()) {
                job.reset();
                calculate(job, false);
            }
            throw e;
        } catch (Throwable e) {
            try {
                revert(job);
                if (!job.isError() && !job.getTasks().isEmpty()) {
                    job.getTasks().get(0)
                            .setError(CopyJob.Error.SYSTEM, "Copier error: " + e.toString());
                }
            } catch (Throwable th) {
                log.warn("FC:: Failed to revert job {}", job, th);
            } finally {
                log.warn("FC:: !! FAILED JOB !! {}", job, e);
            }
        } finally {
            //
            // CAREFUL: Cleanup MUST happen last, but a cleanup
            // exception must not replace the real copy() exception
            // thrown to the caller.
            //
            try {
                cleanup(job);
            } catch (Throwable e) {
                log.warn("FC:: Failed to cleanup job {}", job, e);
            }
            log.info("FC:: Job completed in {}; txfer rate={}; ", Formatter.getDurationString(sw.getElapsed()),
                    job.getRateForLogging(), job);
        }

        return true;
    }

    /**
     * Throttles through the throttler instance, if one is set.
     */
    public void throttle() {
        if (throttlerInstance != null) {
            throttlerInstance.throttle();
        }
    }

    public void setThrottlerInstance(IThrottlerInstance ti) {
        this.throttlerInstance = ti;
    }

    //////////////////////////////////////////////////////////
    // INTERNAL METHODS
    //

    /*
     * Deletes the temporary directories of the job's tasks.
     */
    private void cleanup(final CopyJob job) {
        final Stopwatch sw = new Stopwatch();

        for (final CopyTask task : job.getTasks()) {
            final File tmpDir = copierUtil.getTmpDir(task, job);
            deleteStrategy.delete(tmpDir);
            log.trace("FC:: Cleanup temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
        }

        log.debug("FC:: Cleanup job in {}; {}", new Object[] { Time.getLoggingElapsedTimeShortString(sw.getElapsed()),
                job });
    }

    /**
     * Set job.totalNumBytes and job.totalNumFiles. Checks for free space when verifying. Naturally this requires
     * actually adding up all the files.
     * 
     * @param job
     * @param verify
     * @throws StoppedException
     */
    public void calculate(CopyJob job, boolean verify) throws StoppedException, OutOfSpaceException {
        Stopwatch sw = new Stopwatch();

        List<CopyTask> tasks = job.getTasks();
        FileCounter counter = new FileCounter();

        for (CopyTask task : tasks) {
            throttle();
            jobCancelled(job);

            final File sourceFile = fileUtilityService.newFile(task.getSource());
            copierUtil.calculateFile(sourceFile, counter, job, verify, this);

            // SKIP_CAPACITY_CHECK skips the free space check.
            if (verify && (!task.isOption(CopyJob.Option.SKIP_CAPACITY_CHECK))) {
                final File destination = copierUtil.getDstFile(task, copierUtil.getSrcFile(task));
                try {
                    // The destination may not exist yet, so measure the free space
                    // at its nearest existing ancestor.
                    File freeSpaceFile = destination;
                    // Walks up until an existing ancestor is found, because the destination
                    // directory may not have been created yet.
                    while ((freeSpaceFile != null) && (!freeSpaceFile.exists())) {
                        final File parentFile = freeSpaceFile.getParentFile();
                        // A path that is its own parent would never reach null, so it is rejected
                        // instead of looping forever.
                        if ((parentFile != null) && (parentFile.equals(freeSpaceFile))) {
                            throw new DebugRuntimeException(
                                    "Endless loop detected while processing destination " + destination
                                    + ", freeSpaceFile=" + freeSpaceFile + ", parentFile=" + parentFile);
                        }
                        freeSpaceFile = parentFile;
                    }
                    if ((freeSpaceFile == null) || (!freeSpaceFile.exists())) {
                        // No partition exists
                        throw new DebugRuntimeException(
                                "Cannot measure free disk space for a destination that does not exist: "
                                    + destination);
                    }

                    // counter.bytes is the running total over all tasks processed so far, not this
                    // task alone. With tasks of 3 GB and 2 GB, the second check asks for 5 GB at
                    // that task's destination.
                    final boolean freespace = freeSpaceCalculator.isFreeSpace(freeSpaceFile, counter.bytes);
                    if (!freespace) {
                        task.setError(CopyJob.Error.NO_FREE_SPACE);
                        log.warn("Unable to copy, not enough free space. destination={}", task.getDestination());
                        throw new OutOfSpaceException();
                    }
                } catch (OutOfSpaceException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DebugRuntimeException("Failed while measuring free disk space on " + destination, e);
                }
            }
        }

        job.setTotalNumBytes(counter.bytes);
        job.setTotalNumFiles(counter.files);
        log.debug("  Calculated job size in {}, {}", Time.getLoggingElapsedTimeShortString(sw.getElapsed()), job);
        // The watcher is notified once, after totals are set, so observers see the complete job
        // size.
        watcher.notify(job);
    }

    /**
     * @param srcFile
     * @param dstFile
     * @return true if there is an object at dstFile that will be logged as a conflict if this copy fails.
     * @throws CopyFailedException
     */
    private boolean isConflictDetected(final File srcFile, final File dstFile, final CopyTask task,
            final CopyJob job, final boolean directoriesConflict) throws Exception {

        // An existing destination directory is only a conflict when directoriesConflict is set.
        if (dstFile.exists()) {

            // copy() passes false, so an existing destination directory is merged into. move()
            // passes true, so an existing directory counts like a file.
            if (fileUtilityService.isDirectory(dstFile) && !directoriesConflict) {
                return false;
            }

            if (task.isOption(CopyJob.Option.CONFLICT_ERROR)) {
                return true;
            }

            if (task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
                if (log.isTraceEnabled()) {
                    log.trace("        Leave original in destination, do not copy/more");
                }
                return false;
            }

            if (task.isOption(CopyJob.Option.CONFLICT_OVERWRITE)) {
                if (log.isTraceEnabled()) {
                    log.trace("        Overwrite original in destination");
                }
                // Overwrite and rename both need to modify the existing destination later, so an
                // unwritable one fails now, before any data is copied.
                if (!dstFile.canWrite()) {
                    task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot overwrite for conflict. "
                            + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
                }
                return false;
            }

            if (task.isOption(CopyJob.Option.CONFLICT_RENAME_DST)) {
                if (log.isTraceEnabled()) {
                    log.trace("        Renaming original in destination");
                }

                if (!dstFile.canWrite()) {
                    task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot rename for conflict.", new Object[] { task,
                            "srcFile=" + srcFile, "conflict=" + dstFile });
                }
                return false;
            }

            // An existing destination with no conflict option set is always a conflict.
            return true;
        }
        return false;
    }

    /**
     * Use this method throughout the entire copy process to see if it is ok to copy a source file to a destination
     * file. When this method returns true, callers should assume that the copy should be skipped.
     * 
     * @param srcFile (required)
     * @param srcMD5 (optional)
     * @param tmpFile (required)
     * @param dstFile (required)
     * @param task (required)
     * @param job (required)
     * @return true if the copy should be skipped
     * @throws Exception
     */
    private boolean skipSourceFile(final File srcFile, final MD5Value srcMD5, final File tmpFile, final File dstFile,
            final CopyTask task, final CopyJob job) throws Exception {

        // With CONFLICT_IGNORE an existing destination is kept and the source skipped, even for
        // directories.
        if (dstFile.exists() && task.isOption(CopyJob.Option.CONFLICT_IGNORE)) {
            return true;
        }

        // Skip heavy comparison operations unless the files might be
        // the same at first glance.
        if (dstFile.exists() && !fileUtilityService.isDirectory(srcFile)) {

            // Only incremental copies skip existing files.
            if (!task.isOption(CopyJob.Option.INCREMENTAL_COPY)) {
                // Without INCREMENTAL_COPY an existing file is always copied again, whatever the
                // other skip options say.
                return false;
            }

            if (task.isOption(CopyJob.Option.SKIP_ON_FILE_SIZE)) {
                // If the file sizes are different files have different contents
                // do not compare the files any further.

                long srcBytes = fileUtilityService.calcDiskUsage(srcFile);
                long dstBytes = fileUtilityService.calcDiskUsage(dstFile);
                if (srcBytes != dstBytes) {
                    return false;
                }
            }

            if (task.isOption(CopyJob.Option.SKIP_ON_LAST_MODIFIED) && (srcFile.lastModified() != dstFile.lastModified())) {
                return false;
            }

            final boolean skipOnMD5AllFiles = task.isOption(CopyJob.Option.SKIP_ON_MD5_ALL_FILES);
            // If size or last-modified checking is on and MD5_ALL is off, reaching this point
            // means the metadata already matched, so the file is skipped without hashing.
            // Otherwise both files are hashed.
            if ((!skipOnMD5AllFiles //
                    && ((task.isOption(CopyJob.Option.SKIP_ON_FILE_SIZE)) //
                            || (task.isOption(CopyJob.Option.SKIP_ON_LAST_MODIFIED))) //
                            // the metadata already matched, no checksum needed
                    ) || (compareMD5Checksum(srcFile, srcMD5, dstFile, job))) {

                // Small files are still compared by checksum when requested.
                if (task.isOption(CopyJob.Option.SKIP_ON_MD5_SMALL_FILES) //
                        && (task.isOption(CopyJob.Option.SKIP_ON_FILE_SIZE)) //
                        && (task.isOption(CopyJob.Option.SKIP_ON_LAST_MODIFIED)) //
                        && !skipOnMD5AllFiles) {
                    final long bytes = fileUtilityService.calcDiskUsage(srcFile);
                    // Even when metadata matches, files up to the checksum limit (262,144 bytes by
                    // default) are hashed, and a mismatch forces a copy.
                    if ((bytes <= Property.FILE_COPIER_CHECKSUM_MAX_BYTES.getValue())
                            && !compareMD5Checksum(srcFile, srcMD5, dstFile, job)) {
                        return false;
                    }
                }

                return true;
            }
            return false;

        }
        return false;
    }

    /**
     * Compares the checksums of srcFile and dstFile. The checksum of srcFile is generated if srcMD5 isn't known.
     * 
     * @param srcFile (required)
     * @param srcMD5 (optional)
     * @param dstFile (required)
     * @param job (required)
     * @return true if the checksums are equal
     * @throws Exception
     */
    private boolean compareMD5Checksum(final File srcFile, MD5Value srcMD5, final File dstFile, final CopyJob job)
            throws Exception {
        // Hashing can take long on large files, so stop requests are checked between each step. A
        // checksum passed in from VERIFY is reused instead of recomputed.
        if (srcMD5 == null) {
            jobStopped(job);
            srcMD5 = fileUtilityService.generateFileChecksum(srcFile);
        }
        jobStopped(job);
        final MD5Value dstMD5 = fileUtilityService.generateFileChecksum(dstFile);
        jobStopped(job);

        return dstMD5.equals(srcMD5);
    }

    private void copyDirectory(final File srcFile, final File tmpFile, final File dstFile, final CopyTask task,
            final CopyJob job) throws Throwable {
        jobStopped(job);

        // mkdir returning false is accepted when the directory already exists, as on a rerun into
        // the same temp path.
        boolean created = fileUtilityService.mkdir(tmpFile);
        if (!created && (!tmpFile.exists())) {
            throw new CopyFailedException("Unable to copy, failed to create destination directory. "
                    + tmpFile.getAbsolutePath());
        }
        if (log.isTraceEnabled()) {
            log.trace("      Create directory {}; copyJobId={}", tmpFile, job.getId());
        }

        // Stays an empty list unless the destination is an existing directory, so removals below
        // are no-ops in that case.
        List<File> toBeDeleted = Collections.emptyList();
        if (dstFile.exists() && fileUtilityService.isDirectory(dstFile)) {
            // Existing destination children are deleted unless the source has them too.
            toBeDeleted = new LinkedList<File>(Arrays.asList(dstFile.listFiles()));
        }

        final File[] children = srcFile.listFiles();
        if (children != null) {
            for (File child : children) {
                // checks for isCanceled or isPaused internally
                File nextSrc = fileUtilityService.newFile(srcFile, child.getName());
                File nextDst = fileUtilityService.newFile(tmpFile, child.getName());
                File nextReal = fileUtilityService.newFile(dstFile, child.getName());
                copy(nextSrc, nextDst, nextReal, task, job);

                // We copied the child now so we shouldn't delete it..
                toBeDeleted.remove(nextReal);
            }
        }

        task.addToBeDeleted(toBeDeleted);

    }

    private void copyFile(final File srcFile, MD5Value srcMD5, final File dstFile, final CopyTask task,
            final CopyJob job) throws Throwable {

        // Verification compares against a checksum taken before the copy, so callers with VERIFY
        // must pass srcMD5; copy() computes it up front for that reason.
        if (task.isOption(CopyJob.Option.VERIFY) && srcMD5 == null) {
            throw new InvalidParamException("src md5 is required if we're verifying md5 values", new Object[] {
                    srcFile, task, job });
        }
        // Sleep threshold is 20% of the block size. With the default 10 MB block, this is
        // 2,097,152 bytes: any transfer shorter than that, while the file is not finished, is
        // followed by a 100 ms pause.
        final long minimumPerCopy = (long) (blockSize * .2);
        final long originalFileLength = srcFile.length();
        final long originalLastModified = srcFile.lastModified();
        FileInputStream is = null;
        FileOutputStream os = null;
        FileChannel src = null;
        FileChannel dst = null;

        try {
            // Note to self the setLastModified must go after the fileoutputstream is closed.

            is = fileUtilityService.newFileInputStream(srcFile);
            os = fileUtilityService.newFileOutputStream(dstFile, false);
            src = is.getChannel();
            dst = os.getChannel();

            long srcPosition = 0;
            long read = 0;
            long readZero = 0;
            long sleepCount = 0;
            do {
                jobStopped(job);
                throttle();

                // transferTo copies at most blockSize bytes starting at srcPosition and may return
                // fewer, so progress is driven by the returned count rather than by the block
                // size.
                read = src.transferTo(srcPosition, blockSize, dst);

                if (read > 0) {
                    srcPosition += read;
                    job.incrementCompletedNumBytes(read);
                    watcher.notify(job);

                    if (log.isTraceEnabled()) {
                        final double rate = job.getRateInBytesPerSec();
                        String msg = MessageFormat
                                .format("      {0} ({1}) of {2} ({3}) at {4}/s;     copyJobId={5,number,#}",
                                        job.getCompletedNumFiles(),
                                        Formatter.getFileSizeString(job.getCompletedNumBytes()),
                                        job.getTotalNumFiles(),
                                        Formatter.getFileSizeString(job.getTotalNumBytes()),
                                        Formatter.getFileSizeString((long) rate), job.getId());
                        log.trace(msg);
                    }
                    if (srcPosition < originalFileLength && (read < minimumPerCopy)) {
                        // Only every 100th short-transfer sleep is logged, so a slow source does
                        // not flood the log.
                        if (((++sleepCount) % 100) == 0) {
                            log.warn("File Copier is repeatedly sleeping for 100ms!");
                        }
                        LangUtils.sleep(100);
                    }
                } else {
                    // Check the length of the file to make sure it hasn't
                    // been truncated.
                    final long currentFileLength = srcFile.length();
                    // Zero bytes at or past the file's current length means the source ended
                    // early, for example by truncation. The loop exits, and the size check below
                    // decides whether that is an error.
                    if (srcPosition >= currentFileLength) {
                        break;
                    }

                    // readZero is never reset, so it counts zero-byte reads across the whole file,
                    // not just consecutive ones. The tenth one aborts after nine 100 ms waits.
                    if ((++readZero) < 10) {
                        LangUtils.sleep(100);
                        continue;
                    }
                    task.setError(CopyJob.Error.SYSTEM, "Read failed repeatedly, srcFile=" + srcFile + ", dstFile="
                            + dstFile);
                    throw new CopyFailedException("Read failed more than once; aborting src copy: " + srcFile + " to "
                            + dstFile, new Object[] { task, srcFile, dstFile });
                }
            } while (srcPosition < originalFileLength);
            // force everything to be written before we manually set the last modified date
            dst.force(false);
        } finally {
            // Channels are closed before their streams. Each close is independent, so one failure
            // does not leave the others open.
            IOUtil.close(src);
            IOUtil.close(is);
            IOUtil.close(dst);
            IOUtil.close(os);
        }

        jobStopped(job);
        throttle();
        // Set only after the output stream is closed, because a later write would overwrite the
        // timestamp.
        dstFile.setLastModified(originalLastModified);

        if (!task.isOption(CopyJob.Option.SKIP_VERIFY_BYTE_SIZE) && dstFile.length() != srcFile.length()) {
            task.setError(CopyJob.Error.VERIFY_FAILED);
            throw new CopyFailedException(
                    "Unable to copy, verify byte size after copy failed (file size didn't match).", new Object[] {
                            task, "srcFile=" + srcFile, "dstFile=" + dstFile });
        }

        boolean verified = false;
        if (task.isOption(CopyJob.Option.VERIFY)) {

            MD5Value dstMD5 = fileUtilityService.generateFileChecksum(dstFile);
            jobStopped(job);
            throttle();

            if (!srcMD5.equals(dstMD5)) {
                task.setError(CopyJob.Error.VERIFY_FAILED);
                throw new CopyFailedException("Unable to copy, verify after copy failed.", new Object[] { task,
                        "srcFile=" + srcFile, "dstFile=" + dstFile });
            }
            verified = true;

            if (log.isTraceEnabled()) {
                log.trace("      VERIFIED! {}; copyJobId={}", dstFile, job.getId());
            }
        }

        job.incrementCompletedNumFiles(1, verified, false);
    }

    /**
     * A copy() variant that makes sure there isn't an unresolved conflict in the dstFile, then renames the source to
     * the temporary file when both are on the same volume, or copies it otherwise. If there is a conflict that can't
     * be resolved based on the task's options, an exception is thrown.
     * 
     * @param srcFile
     * @param tmpFile
     * @param dstFile
     * @param task
     * @param job
     * @throws Throwable
     */
    private void move(final File srcFile, final File tmpFile, final File dstFile, final CopyTask task,
            final CopyJob job) throws Throwable {
        // Conflicts must be settled before the source is touched, because a direct rename takes
        // the source away.
        if (isConflictDetected(srcFile, dstFile, task, job, true)) {
            task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
            throw new CopyFailedException("Unable to move, file already exists. " + dstFile.getAbsolutePath(),
                    new Object[] { task, "conflict=" + dstFile });
        }
        // Resolve the conflict before moving, since a direct move removes the source file.
        if (!isConflictResolved(srcFile, dstFile, task, job)) {
            task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
            throw new CopyFailedException("Unable to resolve conflict, file already exists. "
                    + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
        }

        // A skipped move counts the file as completed and leaves the source where it is.
        if (skipSourceFile(srcFile, null, tmpFile, dstFile, task, job)) {
            copierUtil.updateJobStats(job, srcFile, true, true, this);
            return;
        }

        // A rename only works within one volume.
        boolean moved = false;
        // Rename is tried only on the same volume. If it fails or the volumes differ, the move
        // falls back to copy-then-delete.
        if (fileUtilityService.isSameVolume(srcFile, tmpFile)) {
            moved = srcFile.renameTo(tmpFile);
        }
        if (moved) {
            // Moved directly to the temporary file; remember it so it can be reverted.
            log.debug("FC:: Direct move of {} to {}; jobId={}", srcFile, tmpFile, job.getId());
            // The task is recorded and saved right after the rename, so revert() can put the
            // source back if a later step fails.
            job.addMoveRevertTask(task);
            watcher.save();
            copierUtil.updateJobStats(job, tmpFile, true, false, this);
        } else {
            copy(srcFile, tmpFile, dstFile, task, job);
            // The source is deleted only at commit time, and only when the task has the DELETE
            // option.
            task.addToBeDeleted(srcFile);
        }
    }

    /**
     * Copies srcFile (a file or a directory) to tmpFile, checking dstFile for conflicts and for files that may be
     * skipped.
     */
    private void copy(File srcFile, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        if ((srcFile == null) || (tmpFile == null) || (dstFile == null)) {
            throw new InvalidParamException("All three paths are required", new Object[] { srcFile, tmpFile,
                    dstFile });
        }

        // The copy is counted as done using the task's top-level source, not this path, so stats
        // match a real copy of the task.
        if (srcFile.equals(dstFile)) {
            // Source and destination are the same file, nothing to copy.
            File sourceFile = copierUtil.getSrcFile(task);
            copierUtil.updateJobStats(job, sourceFile, true, true, this);
            watcher.notify(job);
            return;
        }

        jobStopped(job);
        throttle();

        // The watcher is notified in the finally block only if the completed-file count changed,
        // including when an exception is thrown.
        final int originalNumFiles = job.getCompletedNumFiles();
        if (log.isTraceEnabled()) {
            log.trace("FC:: Copy {} to {} through {}; copyJobId={}", srcFile, dstFile, tmpFile, job.getId());
        }
        try {
            MD5Value srcMD5 = task.isOption(CopyJob.Option.VERIFY) ? fileUtilityService.generateFileChecksum(srcFile)
                    : null;
            jobStopped(job);
            throttle();

            if (isConflictDetected(srcFile, dstFile, task, job, false)) {
                if (log.isTraceEnabled()) {
                    log.trace("      CONFLICT with {}", dstFile);
                }
                task.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
                throw new CopyFailedException("Unable to copy, file already exists. " + dstFile.getAbsolutePath(),
                        new Object[] { task, "conflict=" + dstFile });
            }

            if (fileUtilityService.isDirectory(srcFile)) {
                copyDirectory(srcFile, tmpFile, dstFile, task, job);
            } else {
                if (skipSourceFile(srcFile, srcMD5, tmpFile, dstFile, task, job)) {
                    copierUtil.updateJobStats(job, srcFile, true, true, this);
                } else {
                    copyFile(srcFile, srcMD5, tmpFile, task, job);
                }
            }
        } finally {
            if (originalNumFiles != job.getCompletedNumFiles()) {
                watcher.notify(job);
            }
        }
    }

    /**
     * Thrown when a file copier operation fails.
     */
    public class CopyFailedException extends DebugException {

        private static final long serialVersionUID = 1L;

        public CopyFailedException() {
            super();
        }

        /**
         * @param message
         * @param objects
         */
        public CopyFailedException(String message, Object[] objects) {
            super(message, objects);
        }

        /**
         * @param message
         * @param cause
         * @param objects
         */
        public CopyFailedException(String message, Throwable cause, Object[] objects) {
            super(message, cause, objects);
        }

        /**
         * @param message
         * @param cause
         */
        public CopyFailedException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * @param message
         */
        public CopyFailedException(String message) {
            super(message);
        }
    }

    public static class StoppedException extends DebugException {

        private static final long serialVersionUID = -5857323637582345991L;
    }

    public static class OutOfSpaceException extends DebugException {

        private static final long serialVersionUID = -864180667144496199L;
    }

}
