// Stand-in for the maker's task framework (hydraulic.factory.tasks.cached): only the members this program calls.
package hydraulic.factory.tasks.cached;

import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;

/**
 * Something whose result is kept in a directory of the disk cache. Declared in Java so that {@code getVersion()} is
 * overridable as a function and readable as {@code version}.
 */
public interface DiskCacheable<T> {
    /** Bumped when the layout of the cached result changes, so older entries are not reused. */
    int getVersion();

    /** Reads the result back from a finished cache entry. */
    T loadFrom(@NotNull Path cacheEntry);
}
