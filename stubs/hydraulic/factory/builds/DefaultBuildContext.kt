// Stand-in for the maker's task framework (hydraulic.factory.builds): only the members this program calls.
package hydraulic.factory.builds

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.app.printables.PrintUtils
import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.IdentityHashMap

/**
 * A build over the tasks that [taskSource] lists, read on first use and found by their [BuildTask.cliName]. Several
 * tasks may share a name, one per machine (which the program puts in their `machine` extra data): a name then stands
 * for each of them.
 */
class DefaultBuildContext(
    override val cache: DiskCache,
    private val originDirectory: Path,
    private val buildToolName: String,
    private val configOriginPathPrefixToken: String = "\${origin}/",
    private val taskSource: () -> Iterable<BuildTask>,
) : BuildContext {
    private val tasks: List<BuildTask> by lazy {
        val seen = Collections.newSetFromMap(IdentityHashMap<BuildTask, Boolean>())
        taskSource().filter { seen.add(it) }
    }

    override fun getConfigOriginPathPrefixToken() = configOriginPathPrefixToken

    override fun getOriginDirectory() = originDirectory

    override fun getBuildToolName() = buildToolName

    override fun isAvailable(task: BuildTask): Boolean = BuildTask.unavailabilityOf(task) == null

    override fun taskByName(name: String): BuildTask = taskByNameOrNull(name) ?: throw UserError(unknownName(name))

    override fun taskByNameOrNull(name: String): BuildTask? {
        val named = tasks.filter { it.cliName == name }
        if (named.size > 1)
            throw UserError("The name $name stands for several tasks:\n" + named.bulletedList { describe(it) })
        return named.singleOrNull()
    }

    /** Every task called [name]; a name no task has is a user error that lists the names there are. */
    fun tasksNamed(name: String): List<BuildTask> = tasks.filter { it.cliName == name }.ifEmpty { throw UserError(unknownName(name)) }

    private fun unknownName(name: String) =
        "There is no task called $name. The tasks are:\n" + tasks.map { it.cliName }.distinct().sorted().bulletedList()

    /** The task's display name with the label the program gave it, if any, such as "for Intel", unless the name holds it. */
    fun describe(task: BuildTask): String =
        listOfNotNull(task.taskDisplayName, task.taskExtraData["display-label"]?.toString()?.takeUnless { it in task.taskDisplayName }).joinToString(" ")

    /**
     * [targets] and everything they need, each once, every task after the tasks it needs. A target that can't be built
     * is a user error giving the reason.
     */
    fun buildOrder(targets: List<BuildTask>): List<BuildTask> {
        for (target in targets)
            BuildTask.unavailabilityOf(target)?.let { throw UserError("${describe(target)} can't be made: ${it.message}") }
        val order = ArrayList<BuildTask>()
        val seen = Collections.newSetFromMap(IdentityHashMap<BuildTask, Boolean>())
        fun visit(task: BuildTask) {
            if (!seen.add(task)) return
            task.taskDependencies.forEach(::visit)
            order += task
        }
        targets.forEach(::visit)
        return order
    }

    /**
     * Builds [order] (from [buildOrder]) and puts what each of [targets] produces in [outputDirectory]. Tasks that are
     * not cached run first, in order, in the output directory: the cached ones read their results into their cache
     * keys. Cached tasks are then built, or taken from the cache, as the targets' results are asked for. When several
     * targets produce directories, each goes into a folder named after its task, and its `machine` where the name is shared.
     */
    fun make(order: List<BuildTask>, targets: List<BuildTask>, outputDirectory: Path, tracker: ProgressReport.Tracker) {
        Shell.at(outputDirectory).use { shell ->
            shell.trackProgressWith(tracker)
            for (task in order) {
                (task as? ProgressReport.Trackable)?.trackProgressWith(tracker)
                if (task !is CachedBuildTask<*>) task.build(shell)
            }
            val produced = targets.associateWith { target ->
                when (target) {
                    is Gettable -> target.pathToGet
                    is BuildTaskWithResult<*> -> target.result as? Path
                    else -> null
                }
            }
            val separate = produced.values.count { it != null && Files.isDirectory(it) } > 1
            for ((target, path) in produced) {
                // A directory's contents go into the output directory (or its own folder there), a file goes in by its name.
                val into = if (!separate || path == null || !Files.isDirectory(path)) outputDirectory else outputDirectory.resolve(
                    target.cliName + if (targets.count { it.cliName == target.cliName } > 1) "-" + target.taskExtraData["machine"] else ""
                ).also { Files.createDirectories(it) }
                if (path != null) shell.cp(path, into)
                val where = if (path == null) null else if (Files.isDirectory(path)) into else into.resolve(path.fileName)
                PrintUtils.printInfo("Made ${describe(target)}" + if (where != null) ": $where" else ".")
            }
        }
    }
}
