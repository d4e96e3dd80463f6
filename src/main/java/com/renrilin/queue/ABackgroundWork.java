package com.renrilin.queue;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for queued work: subclasses supply the work, its validity, priority and id, and the queue
 * sets timestamps, duration and result code.
 */
public abstract class ABackgroundWork {

    public static enum ResultCode {
        RESULT_NOT_SET(-1), RESULT_SUCCESS(0), RESULT_FAIL(1), RESULT_REDUNDANT(2), RESULT_SESSION_CLOSED(3);

        /**
         * Filled in the static block once all constants exist; get() returns null for any code not
         * listed.
         */
        private static final Map<Integer, ResultCode> lookup = new HashMap<>();

        static {
            for (ResultCode resultCode : ResultCode.values()) {
                lookup.put(resultCode.getCode(), resultCode);
            }
        }

        private int code;

        ResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static ResultCode get(int code) {
            return lookup.get(code);
        }
    }

    private final String workName;

    private long enqueueTimestamp;

    // Time the Work spent in the queue before being executed.
    private long durationTime = 0;

    /**
     * Kept as a raw int, so values outside ResultCode can be stored; RESULT_NOT_SET until the
     * queue sets a result.
     */
    private int resultCode = ResultCode.RESULT_NOT_SET.getCode();

    // threadName and startTime are used for monitoring/debugging
    private String threadName;
    /**
     * A Long, so null means "not currently executing"; toString uses that to decide whether to
     * show executionTime.
     */
    private Long startTime;

    public ABackgroundWork() {
        this(null);
    }

    public ABackgroundWork(String workName) {
        // A null name falls back to the runtime subclass's simple name, which is empty for
        // anonymous classes.
        this.workName = (workName == null ? this.getClass().getSimpleName() : workName);
    }

    /**
     * Optional name for the queued work. representing the purpose. The default constructor will set the work name as
     * the simple class name.
     */
    public String getWorkName() {
        return workName;
    }

    /**
     * Optional description for monitoring/debugging currently executing work.
     */
    public String getSummary() {
        return null;
    }

    /**
     * Timestamp in epoch time when scheduled for the enqueueing and dequeueing to perform the work.
     */
    public long getEnqueueTimestamp() {
        return enqueueTimestamp;
    }

    public void setEnqueueTimestamp(long enqueueTimestamp) {
        this.enqueueTimestamp = enqueueTimestamp;
    }

    /**
     * Total time since enqueued and spent in the queue prior to being executed. This will be 0 if the work has not been
     * executed yet.
     *
     * @return Time in ms
     */
    public long getDurationTime() {
        return durationTime;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setDurationTime(long duration) {
        this.durationTime = duration;
    }

    /**
     * startTime is cleared only when performWork returns normally; if it throws, toString keeps
     * reporting a growing executionTime. threadName is never cleared and keeps the last executing
     * thread.
     */
    public void executeWork() {
        this.threadName = Thread.currentThread().getName();
        this.startTime = System.currentTimeMillis();
        performWork();
        this.startTime = null;
    }

    /**
     * The actual work to execute when dequeued.
     */
    public abstract void performWork();

    /**
     * True/False regarding if the Work is valid or has expired and should not be performed.
     */
    public abstract boolean isValid();

    /**
     * Priority of the Work. This priority will dictate order that priorities must be satisfied from queue. 1 will be
     * satisfied prior to 2, and so on.
     */
    public abstract int getPriority();

    /**
     * The unique identifier for the one or more work/session owned by the customer, associated with the Work
     *
     * @return identifier for the Work
     */
    public abstract String getId();

    /**
     * The tag for the type of ID for the one or more work/session owned by the customer, associated with the Work
     * <p>
     * Defaults to  "sessionID".
     *
     * @return Tags for identifies for the Work
     */
    public String getIdTag() {
        return "sessionID";
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.hashCode()).append("[ ");
        stringBuilder.append("workName = ").append(this.getWorkName());
        stringBuilder.append(", enqueueTimestamp = ").append(this.getEnqueueTimestamp());
        stringBuilder.append(", priority = ").append(this.getPriority());
        if (this.threadName != null) {
            stringBuilder.append(", threadName = '").append(this.threadName).append("'");
        }
        if (this.startTime != null) {
            // Duration.toString gives ISO-8601 form, e.g. 1500 ms prints as PT1.5S.
            stringBuilder.append(", executionTime = ")
                    .append(Duration.ofMillis(System.currentTimeMillis() - this.startTime).toString());
        }
        String summary = this.getSummary();
        if (summary != null) {
            stringBuilder.append(", summary = '").append(summary).append("'");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
