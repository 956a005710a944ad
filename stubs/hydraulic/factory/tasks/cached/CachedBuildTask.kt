// Stand-in for the maker's task framework (hydraulic.factory.tasks.cached): only the members this program calls.
package hydraulic.factory.tasks.cached

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Path
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

/**
 * A task whose output is kept in the disk cache. The entry is keyed by the class, [version], [cacheKey] and the
 * summaries of the task's dependencies: while these stay the same the cached output is reused, and when any changes
 * the task is built again, in a fresh entry that is its working directory. [getResult] is worked out on first use.
 */
abstract class CachedBuildTask<T>(protected val buildContext: BuildContext, version: Int) :
    BuildTaskWithResult<T>, Summarizable, ProgressReport.Trackable, Gettable, DiskCacheable<T> {

    private val schemaVersion = version
    private var tracker: ProgressReport.Tracker? = null

    /** The directory of the entry being filled while [build] runs. */
    private var buildingIn: Path? = null

    /** Everything the output depends on besides the dependencies, as text. */
    abstract val cacheKey: String

    /** True for tasks that fetch their output from the network. */
    open val downloadsFromNetwork: Boolean get() = false

    override fun getVersion(): Int = schemaVersion

    /** How a dependency appears in this task's key. */
    open fun summarizeDependency(dependency: Summarizable): String = dependency.summarize()

    /** The full key: class, version, [cacheKey] and the dependencies' summaries. */
    val fullCacheKey: String
        get() = buildString {
            append("# ").append(this@CachedBuildTask.javaClass.name).append(" (version ").append(version).append(")\n\n")
            append(cacheKey)
            val deps = taskDependencies.filterIsInstance<Summarizable>().map { summarizeDependency(it) }.sorted()
            if (deps.isNotEmpty()) {
                append("\n\n## Dependencies\n\n")
                deps.forEach { append(it).append("\n") }
            }
        }

    override fun summarize(): String = "${javaClass.name}: " +
        MessageDigest.getInstance("SHA-256").digest(fullCacheKey.toByteArray()).joinToString("") { "%02x".format(it) }

    private val built: Pair<Path, T> by lazy {
        val entry = buildContext.cache.get(fullCacheKey) { dir ->
            Logger.info { "Building $taskDisplayName" }
            progressTracker.report(ProgressReport.createIndeterminate(taskDisplayName))
            buildingIn = dir
            try {
                Shell.at(dir).use { shell ->
                    shell.trackProgressWith(progressTracker)
                    build(shell)
                }
            } finally {
                buildingIn = null
                progressTracker.report(ProgressReport.create(taskDisplayName, 1, 1))
            }
        }
        entry.use { it.directory to loadFrom(it.directory) }
    }

    /** The output, from the cache, or built now into a new cache entry. */
    override fun getResult(): T = built.second

    /** The cache entry holding the output. */
    override fun getPathToGet(): Path = built.first

    override fun trackProgressWith(tracker: ProgressReport.Tracker): ProgressReport.Trackable {
        this.tracker = tracker
        return this
    }

    override fun getProgressTracker(): ProgressReport.Tracker = tracker ?: IgnoreProgress

    /** Another entry of the build's cache, for work the task keeps apart from its own output. */
    fun cacheGet(key: String, fill: (Path) -> Unit): DiskCache.Entry = buildContext.cache.get(key, fill)

    /** A new shell in the directory being built, reporting to this task's tracker. */
    fun shell(): Shell = Shell.at(buildingIn ?: Path.of(".")).trackProgressWith(progressTracker)

    override fun toString(): String = cliName
}
