// Stand-in for the maker's task framework (hydraulic.factory.tasks): only the members this program calls.
package hydraulic.factory.tasks;

import hydraulic.factory.builds.Summarizable;

/** A task that produces a value for the tasks after it. Declared in Java so that {@code getResult()} is overridable as a function and readable as {@code result}. */
public interface BuildTaskWithResult<T> extends BuildTask, Summarizable {
    T getResult();
}
