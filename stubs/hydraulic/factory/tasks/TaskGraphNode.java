// Stand-in for the maker's task framework (hydraulic.factory.tasks): only the members this program calls.
package hydraulic.factory.tasks;

import hydraulic.factory.builds.TaskDependencies;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task's place in the build graph: whether it can be built, and what it needs first. Declared in Java so that
 * tasks override these as {@code getX()} functions while Kotlin callers may still read them as properties.
 */
public interface TaskGraphNode {
    /** Why this task can't be built, or null when it can. */
    default @Nullable BuildTask.Unavailable getTaskUnavailability() {
        return null;
    }

    /**
     * The tasks to build before this one: by default the tasks held in its fields. A field marked
     * {@link OptionalDependency} whose task can't be built is set to null and left out.
     */
    default @NotNull TaskDependencies getTaskDependencies() {
        return TaskDependencies.ofFields((BuildTask) this);
    }
}
