package com.renrilin.io;

import com.renrilin.io.CopyJob.CopyTask;
import com.renrilin.io.CopyJob.Error;
import com.renrilin.io.FileCopier.FileCounter;
import com.renrilin.io.FileCopier.StoppedException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileNotFoundException;

public class FileCopierUtil {

    private static final Logger log = LoggerFactory.getLogger(FileCopierUtil.class);

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * Validates the source and destination files.
     * 
     * @throws FileNotFoundException
     *             if the source file cannot be found or is not readable
     */
    public void validate(CopyTask task, CopyJob job) throws Exception {
        // The checks run in a fixed order: source, then creating the destination, then the
        // directory check, then the write check, then the temp dir. The temp dir lives inside the
        // destination, so it must come last.
        log.debug("  Validating " + task + "; copyJobId=" + job.getId());

        File srcFile = getSrcFile(task);
        File tmpDir = getTmpDir(task, job);
        File dstDir = fileUtilityService.newFile(task.getDestination());

        // validate source and destination before getting started
        if (!srcFile.exists() || !srcFile.canRead()) {
            // Each failure records its error on the task before throwing, so the caller can report
            // the cause from the task.
            task.setError(Error.FILE_NOT_FOUND);
            throw new FileNotFoundException("Unable to copy, could not find source at " + task.getSource());
        }

        // create destination if it does not exist
        if (!dstDir.exists()) {
            fileUtilityService.mkdirs(dstDir);
            if (dstDir.exists()) {
                if (log.isTraceEnabled()) {
                    log.trace("    Created destination dir at " + dstDir + "; copyJobId=" + job.getId());
                }
            }
            else {
                task.setError(Error.DESTINATION_NOT_FOUND);
                throw new Exception("Unable to copy, destination unavailable. " + task.getDestination());
            }
        }

        // destination must be a directory
        if (!fileUtilityService.isDirectory(dstDir)) {
            task.setError(Error.DESTINATION_NOT_DIRECTORY);
            throw new Exception("Unable to copy, destination must be a directory. " + task.getDestination());
        }

        // destination must be writeable
        if (!dstDir.canWrite()) {
            task.setError(Error.DESTINATION_UNAVAILABLE);
            throw new Exception("Unable to copy, could not write to destination. " + task.getDestination());
        }

        if (!tmpDir.exists()) {
            // A single-level mkdir is enough because the parent destination was verified above. A
            // failure here sets no task error.
            fileUtilityService.mkdir(tmpDir);
            if (tmpDir.exists()) {
                if (log.isTraceEnabled()) {
                    log.trace("    Create temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
                }
            }
            else {
                throw new Exception("Unable to copy, failed to create temp copy dir. " + tmpDir);
            }
        }

    }

    public File getSrcFile(CopyTask task) {

        return fileUtilityService.newFile(task.getSource());
    }

    public File getTmpDir(CopyTask task, CopyJob job) {
        // create a temp filename based on a key (e.g. copyJob.id)
        return fileUtilityService.newFile(task.getDestination(), FileCopier.TEMP_DIR_PREFIX + "_" + job.getId());
    }

    public File getTmpFile(CopyTask task, CopyJob job, File srcFile) {
        // create a temp filename based on a key (e.g. copyJob.id)
        return fileUtilityService.newFile(getTmpDir(task, job), srcFile.getName());
    }

    public File getDstFile(CopyTask task, File srcFile) {
        // The destination file sits directly in the destination dir under the source's name.
        return fileUtilityService.newFile(task.getDestination(), srcFile.getName());
    }

    /**
     * Uses a simple use of recursion to loop over file contents to find the total amount of bytes involved with the copy
     * job. The calculation is recursive, depth-wise. The calculation is not recursive, breadth-wise.
     * 
     * @param file
     * @throws StoppedException
     */
    public void updateJobStats(CopyJob job, File file, boolean verify, boolean skipped, FileCopier copier)
        throws StoppedException {
        // determine size of file
        FileCounter counter = new FileCounter();
        calculateFile(file, counter, job, verify, copier);
        job.incrementCompletedNumBytes(counter.bytes);
        // Files are never counted as verified here; the verify flag only controls the cancellation
        // checks in calculateFile.
        job.incrementCompletedNumFiles(counter.files, false, skipped);
    }

    public void calculateFile(File file, FileCounter counter, CopyJob job, boolean verify, FileCopier copier)
        throws StoppedException {

        // Called for every file and directory visited; a StoppedException propagates out of the
        // whole walk.
        copier.throttle();

        // A null listing means a plain file or an unreadable directory, which is counted as one
        // file of its length. An empty directory adds nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                calculateFile(child, counter, job, verify, copier);
                if (verify) {
                    // The cancellation check runs only when verifying, after each child is
                    // processed.
                    copier.jobCancelled(job);
                }
            }
        }
        else {
            counter.bytes += file.length();
            counter.files++;
        }
    }

    /**
     * Returns a file named like the given file with a date string injected into its name
     * 
     * @param file
     * @return next available filename
     */
    public File getNextName(File file) {
        // repeat the date/time string at increasing levels of granularity
        String datetime = Time.getCurrentTimeString("_yyyyMMdd");
        // Each level tries a finer time suffix than the last. The final unique-id name is returned
        // without checking whether it exists.
        File rename = fileUtilityService.newFile(fileUtilityService.inject(file.getPath(), datetime));
        if (rename.exists()) {
            datetime = Time.getCurrentTimeString("_yyyyMMdd_HHmm");
            rename = fileUtilityService.newFile(fileUtilityService.inject(file.getPath(), datetime));
            if (rename.exists()) {
                datetime = Time.getCurrentTimeString("_yyyyMMdd_HHmmssSSS");
                rename = fileUtilityService.newFile(fileUtilityService.inject(file.getPath(), datetime));
                if (rename.exists()) {
                    datetime = "_" + UniqueId.generateId();
                    rename = fileUtilityService.newFile(fileUtilityService.inject(file.getPath(), datetime));
                }
            }
        }

        return rename;
    }

}
