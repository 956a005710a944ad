// Stand-in for the maker's task framework (hydraulic.factory.builds): only the members this program calls.
package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import java.nio.file.Path

/** The build the tasks belong to: its cache, its tasks by name and how paths resolve. */
interface BuildContext : BuildEnvironment {
    val cache: DiskCache

    fun isAvailable(task: BuildTask): Boolean

    fun taskByName(name: String): BuildTask

    fun taskByNameOrNull(name: String): BuildTask?

    /**
     * Resolves [path] against the origin directory. When the part below the origin directory starts with a task's
     * name, the path points into what that task produces, e.g. `site/download.html` is the site task's file.
     */
    fun resolvePath(originTask: BuildTask?, path: String): ResolutionResult {
        val full = originDirectory.resolve(path).normalize()
        if (full.startsWith(originDirectory)) {
            val parts = originDirectory.relativize(full).toString().replace('\\', '/').split('/')
            // Task names may hold slashes (rendered-icons/linux), so the longest matching name wins.
            for (n in parts.size downTo 1) {
                val task = taskByNameOrNull(parts.take(n).joinToString("/")) ?: continue
                if (task === originTask || task !is Gettable) continue
                val rest = parts.drop(n).joinToString("/")
                return ResolutionResult(task.pathToGet.resolve(rest).normalize(), task, rest)
            }
        }
        return ResolutionResult(full, null, null)
    }

    /** A resolved path, and the task whose output it lies in with the path inside that output, if any. */
    class ResolutionResult(val path: Path, val task: BuildTask?, val pathInTask: String?) {
        override fun toString() = if (task == null) "$path" else "$path (from ${task.cliName}: $pathInTask)"
    }
}
