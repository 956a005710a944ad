// Stand-in for the maker's task framework (hydraulic.factory.tasks): only the members this program calls.
package hydraulic.factory.tasks;

import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;

/** Something with a file or directory that `make` puts in the output directory. Declared in Java so that it is overridable as a function and readable as {@code pathToGet}. */
public interface Gettable {
    @NotNull Path getPathToGet();
}
