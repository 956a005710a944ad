// Stand-in for the maker's task framework (hydraulic.factory.tasks.cached): only the members this program calls.
package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.BuildContext
import java.nio.file.Path

/** A cached task whose result is the directory tree it built. */
abstract class CachedTreeTask(build: BuildContext, schemaVersion: Int) : CachedBuildTask<Path>(build, schemaVersion), SummarizablePathTask {
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry
}
