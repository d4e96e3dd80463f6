/*
 * Holds either a value or a Failure, never both: the static factories decide which, and isSuccess
 * tests only whether failure is null. Callers check isSuccess and then read getValue or
 * getFailure; a Failure records its stage, a message and an optional cause exception.
 */
package com.renrilin.manifest;

import java.util.Objects;

/**
 * Outcome of one step of validating an installation: a value on success, else a {@link Failure} that names the
 * stage which failed.
 */
public final class ValidationResult<T> {

    private final T value;
    private final Failure failure;

    private ValidationResult(T value, Failure failure) {
        this.value = value;
        this.failure = failure;
    }

    public static <T> ValidationResult<T> success(T value) {
        // A null value still counts as success, because only failure decides.
        return new ValidationResult<>(value, null);
    }

    public static <T> ValidationResult<T> failure(Failure.Stage stage, String message) {
        return failure(stage, message, null);
    }

    public static <T> ValidationResult<T> failure(Failure.Stage stage, String message, Exception cause) {
        // The stage must not be null; Failure's constructor throws NullPointerException otherwise.
        return new ValidationResult<>(null, new Failure(stage, message, cause));
    }

    public boolean isSuccess() {
        return failure == null;
    }

    /** @return the value; null for a failure */
    public T getValue() {
        return value;
    }

    /** @return the failure; null for a success */
    public Failure getFailure() {
        return failure;
    }

    @Override
    public String toString() {
        // A failure prints through Failure.toString, for example
        // "ValidationResult[Failure[stage=READ_SEARCH_PATH, message=m]]" when there is no cause.
        return isSuccess() ? "ValidationResult[success=" + value + "]" : "ValidationResult[" + failure + "]";
    }

    public static final class Failure {

        public enum Stage {
            READ_SEARCH_PATH,
            LOCATE_MANIFEST_JAR,
            GENERATE_ACTUAL_HASHCODES
        }

        private final Stage stage;
        private final String message;
        /**
         * No getter exposes the cause; it shows only through toString.
         */
        private final Exception cause;

        private Failure(Stage stage, String message, Exception cause) {
            this.stage = Objects.requireNonNull(stage);
            this.message = message;
            this.cause = cause;
        }

        public Stage getStage() {
            return stage;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            // The cause appears only when present, printed with its own toString.
            return "Failure[stage=" + stage + ", message=" + message + (cause == null ? "" : ", cause=" + cause) + "]";
        }
    }
}
