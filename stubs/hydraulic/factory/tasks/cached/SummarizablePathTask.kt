// Stand-in for the maker's task framework (hydraulic.factory.tasks.cached): only the members this program calls.
package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import java.nio.file.Path

/** A task whose result is a path, and which summarizes itself for the tasks that use it. */
interface SummarizablePathTask : BuildTaskWithResult<Path>, Summarizable
