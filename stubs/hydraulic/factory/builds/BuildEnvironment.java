// Stand-in for the maker's task framework (hydraulic.factory.builds): only the members this program calls.
package hydraulic.factory.builds;

import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;

/**
 * Where a build runs. Declared in Java so that implementations override these as {@code getX()} functions while
 * Kotlin callers may still read them as properties.
 */
public interface BuildEnvironment {
    /** The token that marks a config path as relative to the config file it came from. */
    @NotNull String getConfigOriginPathPrefixToken();

    /** The directory that relative paths in the config resolve against. */
    @NotNull Path getOriginDirectory();

    /** The tool's name, as shown to users. */
    @NotNull String getBuildToolName();
}
