// Stand-in for the maker's app framework (hydraulic.app.impl): only the members this program calls.
package hydraulic.app.impl;

import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

/** The directories and flags the framework runtime reads from the application it runs. */
public interface InternalAccess {
    @NotNull Path getPathToPersistentData();
    @NotNull Path getPathToConfiguration();
    @NotNull Path getPathToLogging();
    @NotNull BaseFlags getBaseFlags();
    @NotNull Path getPathToAppFiles();
}
