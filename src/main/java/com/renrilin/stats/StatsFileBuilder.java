package com.renrilin.stats;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Use this class to create status files for batch jobs, especially those run from cron. Set the root directory where status files are saved,
 * and provide a job name to categorize the status files for a given job.  This creates a directory per job, and name the status files based
 * on the timestamp of the job (i.e. 2012-02-04_113545.stats)
 * <p/>
 * Given public {@link #getRootDirName()} and {@link #setRootDirName(String)} methods you could call this at end of your main method
 * with the results of your job to have a status output file:
 * <pre>
 * // All of the batch tasks return a boolean indicating if they were successful
 * boolean successful = true;
 * successful &= batchTask1();
 * successful &= batchTask2();
 * successful &= batchTask3();
 * if (successful) {
 *     StatsFileBuilder&lt;Object&gt; builder = new StatsFileBuilder&lt;Object&gt;("CrashyJob");
 *     builder.setRootDirName("/var/status");
 *     builder.build();
 * }
 *</pre>
 *
 * @param <T> type of the optional object written to the status file
 */
public class StatsFileBuilder<T> {

  private static final Logger log = LoggerFactory.getLogger(StatsFileBuilder.class);
  @VisibleForTesting
  static final DateTimeFormatter TS_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd_HHmmss");
  public static final String STATUS_FILE_EXTENSION = ".stats";

  private String rootDirName = SystemProperties.getOptional("c42.batchjob.status.dir", ".");
  private File rootDir = null;
  private File jobDir = null;
  private String dirName = null;
  private int historyDays = 30;
  private long lastCleanupDate = 0; // should only need to cleanup directories when there is a new day
  protected FileUtilityService fileUtilityService = new FileUtilityService();

  public StatsFileBuilder() {
    // set a default dir name for all jobs
    this("MiscellaneousStats");
  }

  public StatsFileBuilder(String jobName) {
    dirName = jobName;
    rootDir = fileUtilityService.newFile(rootDirName);
    // Strips one trailing slash before joining: "/var/status/" with "CrashyJob" gives
    // "/var/status/CrashyJob".
    jobDir = fileUtilityService.newFile(rootDirName.replaceFirst("/$", "") + "/" + dirName);
  }

  public void build() {
    build(null);
  }

  /** @param statsObject: Optional object that gets written to the status file. Uses generics to allow any type to be written */
  public void build(T statsObject) {
    if (log.isTraceEnabled()) {
      log.trace("Logging batch status for " + dirName + " to " + rootDir.getAbsolutePath());
    }

    // The name has one-second resolution, so two builds of the same job within one second target
    // the same file, and FileWriter truncates it.
    String statusFileString = jobDir.getAbsolutePath() + "/" + TS_FORMAT.print(Time.getNowInMillis()) + STATUS_FILE_EXTENSION;
    File statusFile = fileUtilityService.newFile(statusFileString);
    fileUtilityService.ensurePath(statusFile);

    try (FileWriter writer = new FileWriter(statusFile)) {
      write(writer, statsObject);
      if (log.isTraceEnabled()) {
        log.trace("Batch status log saved to " + statusFile.getAbsolutePath());
      }

      // Cleanup runs only when getToday() is later than the value stored by the last cleanup, so
      // repeated builds on one instance with the same getToday() value skip it.
      if (Time.getToday().getTime() > lastCleanupDate) {
        cleanupOldFiles(jobDir);
      }
    } catch (Exception e) {
      // Any failure, including one during cleanup, is logged here and never propagated to the
      // caller.
      log.warn(dirName + " job completed successfully but was not able to create the status file: " + statusFile.getAbsolutePath(), e);
    }
  }

  /**
   * Allow overriding this for job specific status files
   *
   * @param statsObject
   * @throws IOException
   */
  public void write(FileWriter writer, T statsObject) throws IOException {
    // A null object writes "success"; a Map writes one key=value line per entry in the map's
    // iteration order; anything else writes toString() with no trailing newline.
    if (statsObject == null) {
      writer.write("success\n");
    } else if (statsObject != null) {
      if (statsObject instanceof Map) {
        Iterator iter = ((Map) statsObject).entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
          writer.write(String.valueOf(entry.getKey()));
          writer.write("=");
          writer.write(String.valueOf(entry.getValue()));
          writer.write("\n");
        }
      } else {
        writer.write(statsObject.toString());
      }

    }
  }

  public int getHistoryDays() {
    return historyDays;
  }

  /** How many days back to keep the status files */
  public void setHistoryDays(int historyDays) {
    // Zero or negative values are ignored and the previous setting is kept.
    if (historyDays > 0) {
      this.historyDays = historyDays;
    }
  }

  public String getRootDirName() {
    return rootDirName;
  }

  /**
   * rootDir and jobDir are derived from rootDirName, so both are recomputed here; this must be
   * called before build() to take effect.
   */
  public void setRootDirName(String rootDirName) {
    this.rootDirName = rootDirName;
    this.rootDir = fileUtilityService.newFile(this.rootDirName);
    this.jobDir = fileUtilityService.newFile(this.rootDirName.replaceFirst("/$", "") + "/" + dirName);
  }

  private void cleanupOldFiles(File dir) {
    lastCleanupDate = Time.getToday().getTime();
    FileFilter oldFileFilter = new OldFileFilter(getHistoryDays());
    int deleteCount = 0;

    for (File f : dir.listFiles(oldFileFilter)) {
      if (f.delete()) {
        deleteCount++;
        log.trace("Removed " + f.getAbsolutePath());
      } else {
        log.warn("Not able to delete this old status file: " + f.getAbsolutePath());
      }
    }

    if (deleteCount > 0) {
      log.info("Removed " + deleteCount + " old status files for " + dirName);
    }
  }

  /**
   * Selects only regular files ending in ".stats" whose last-modified time is before the cutoff,
   * so other files in the job directory are never deleted.
   */
  private static class OldFileFilter implements FileFilter {
    private long cutoff;

    public OldFileFilter(int daysOld) {
      // Time.DAY is a long, so the product stays in long: 30 days is 2,592,000,000 ms, which is past
      // Integer.MAX_VALUE, and int arithmetic would overflow from about 25 days up.
      this.cutoff = Time.getToday().getTime() - daysOld * Time.DAY;
    }

    @Override
    public boolean accept(File file) {
      if (!file.isFile()) {
        return false;
      }
      if (!file.getName().endsWith(STATUS_FILE_EXTENSION)) {
        return false;
      }
      return file.lastModified() < cutoff;
    }
  }
}
