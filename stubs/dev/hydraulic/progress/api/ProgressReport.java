// Stand-in for the maker's progress library (dev.hydraulic.progress.api): only the members this program calls.
package dev.hydraulic.progress.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An immutable snapshot of how far some work has got. A negative expected total means indeterminate. */
public final class ProgressReport {
    public enum Units { NONE, BYTES }

    private final String message;
    private final long expectedTotal, completed;
    private final Units units;

    private ProgressReport(String message, long expectedTotal, long completed, Units units) {
        this.message = message;
        this.expectedTotal = expectedTotal;
        this.completed = completed;
        this.units = units;
    }

    public static ProgressReport create(@Nullable String message, long expectedTotal, long completed, Units units) {
        return new ProgressReport(message, expectedTotal, completed, units);
    }

    public static ProgressReport create(@Nullable String message, long expectedTotal, long completed) {
        return create(message, expectedTotal, completed, Units.NONE);
    }

    public static ProgressReport create(@Nullable String message, long expectedTotal) {
        return create(message, expectedTotal, 0, Units.NONE);
    }

    public static ProgressReport createIndeterminate(@Nullable String message) {
        return create(message, -1, 0, Units.NONE);
    }

    public ProgressReport withIncremented() {
        return withIncremented(1);
    }

    public ProgressReport withIncremented(long amount) {
        return new ProgressReport(message, expectedTotal, completed + amount, units);
    }

    public @Nullable String getMessage() { return message; }
    public long getExpectedTotal() { return expectedTotal; }
    public long getCompleted() { return completed; }
    public Units getUnits() { return units; }
    public boolean isIndeterminate() { return expectedTotal < 0; }
    public boolean isComplete() { return expectedTotal >= 0 && completed >= expectedTotal; }

    @Override
    public String toString() {
        String m = message == null ? "" : message;
        return isIndeterminate() ? m + " ..." : m + " " + completed + "/" + expectedTotal + (units == Units.BYTES ? " bytes" : "");
    }

    /** Receives reports as work progresses. */
    public interface Tracker {
        void report(@NotNull ProgressReport report);
    }

    /** Something whose progress can be reported to a tracker. */
    public interface Trackable {
        @NotNull Trackable trackProgressWith(@NotNull Tracker tracker);

        default @Nullable Tracker getProgressTracker() { return null; }
    }
}
