/*
 * Lets a caller follow a copy job through notify, persist its state through save, and stop it by
 * returning true from isInterrupted.
 */
package com.renrilin.io;

/**
 * Observes a {@link FileCopier} run: progress notifications, a request to save the job's state, and an interrupt
 * check.
 */
public interface IFileCopierWatcher {

    void notify(CopyJob job);

    /**
     * Called after a source was moved directly into the temp area, so a persisted job can be reverted later.
     */
    void save();

    /**
     * @return true to stop the copy with an InterruptedException
     */
    boolean isInterrupted();
}
