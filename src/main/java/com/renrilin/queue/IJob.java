/*
 * Defines the contract of a serializable job: a numeric id, four state queries, and the calls that
 * move it between those states.
 */
package com.renrilin.queue;

import java.io.Serializable;

/**
 * A job that a {@link JobQueue} holds, saves and hands to its workers: an id, and the state flags the queue reads and
 * sets as it starts, pauses, stops and cancels the job.
 */
public interface IJob extends Serializable {

    long getId();

    boolean isDone();

    boolean isCanceled();

    boolean isPaused();

    boolean isRunning();

    void setPaused(boolean paused);

    void start();

    void stop(boolean done);

    void cancel();
}
