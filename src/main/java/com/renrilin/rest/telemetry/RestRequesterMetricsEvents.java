/*
 * Groups the three event types the telemetry scheduler builds: a base that records named fields in
 * a map, and one subclass per event whose setters each write one fixed field name.
 */
package com.renrilin.rest.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The telemetry events of the REST distribution engine. Each setter records a field; a field never set is left out
 * of the published event.
 */
public class RestRequesterMetricsEvents {

    /** An event: a name and the fields its consumer set, in the order they were set. */
    public abstract static class RdeEvent {
        /**
         * Setting the same field twice replaces its value but keeps its first position, since
         * LinkedHashMap order is fixed at first insertion.
         */
        final Map<String, Object> fields = new LinkedHashMap<>();

        void set(String field, Object value) {
            fields.put(field, value);
        }

        @Override
        public String toString() {
            // Produces, for example, RdeGeneralStatusEvent{mainThreadRunning=true,
            // numWorkQueues=3}: the simple class name followed by the map's own brace format,
            // which is the text that gets logged.
            return getClass().getSimpleName() + fields;
        }
    }

    public static class RdeGeneralStatusEvent extends RdeEvent {
        public void mainThreadRunning(boolean value) { set("mainThreadRunning", value); }
        public void numWorkQueues(int value) { set("numWorkQueues", value); }
        /**
         * The round-time setters take Integer, so a null can be stored and then appears as
         * minRoundTime=null rather than being left out.
         */
        public void minRoundTime(Integer value) { set("minRoundTime", value); }
        public void maxRoundTime(Integer value) { set("maxRoundTime", value); }
        public void avgRoundTime(Integer value) { set("avgRoundTime", value); }
    }

    public static class RdeWorkQueueStatusEvent extends RdeEvent {
        public void minWorkCount(Integer value) { set("minWorkCount", value); }
        public void avgWorkCount(Integer value) { set("avgWorkCount", value); }
        public void maxWorkCount(Integer value) { set("maxWorkCount", value); }
    }

    /**
     * name is the only text field; the thread and queue counts are primitive ints, so once set
     * they are never null.
     */
    public static class RdeWorkExecutorStatusEvent extends RdeEvent {
        public void name(String value) { set("name", value); }
        public void activeThreads(int value) { set("activeThreads", value); }
        public void currentThreads(int value) { set("currentThreads", value); }
        public void executorQueueSize(int value) { set("executorQueueSize", value); }
        public void maxThreads(int value) { set("maxThreads", value); }
    }
}
