// Stand-in for the maker's task framework (hydraulic.factory.tasks): only the members this program calls.
package hydraulic.factory.tasks

import hydraulic.shell.Shell
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/** A step of the build, named on the command line by [cliName]. */
interface BuildTask : TaskGraphNode {
    /** Does the work, with [shell] in the directory the task's output goes to. */
    fun build(shell: Shell)

    /** The class name in kebab case without the `Task` suffix: OldSiteTask is `old-site`. */
    val cliName: String
        get() = javaClass.simpleName.removeSuffix("Task")
            .replace(Regex("([a-z0-9])([A-Z])"), "$1-$2")
            .replace(Regex("([A-Z])([A-Z][a-z])"), "$1-$2")
            .lowercase()

    val taskDisplayName: String
        get() = cliName.replace('-', ' ').replaceFirstChar { it.uppercaseChar() }

    /** Free-form data that the program attaches to a task, such as its `display-label`. */
    val taskExtraData: MutableMap<String, Any?>
        get() = synchronized(extraData) { extraData.getOrPut(this) { Collections.synchronizedMap(LinkedHashMap()) } }

    /** Why a task can't be built. */
    open class Unavailable(val message: String) {
        override fun toString() = message
    }

    /** The task is switched off by the config key [configKey]. */
    class DisabledByConfiguration(val configKey: String, message: String? = null) :
        Unavailable(message ?: "Disabled by the configuration key $configKey.")

    companion object {
        private val extraData = WeakHashMap<BuildTask, MutableMap<String, Any?>>()
        private val inProgress = ThreadLocal<IdentityHashMap<BuildTask, Any>>()
        private val AVAILABLE = Any()
        private val VISITING = Any()

        /**
         * Why [task] can't be built: its own reason, or that of a task it needs. Its dependencies are worked out
         * first, so that optional ones that can't be built are dropped before the task judges itself.
         */
        fun unavailabilityOf(task: BuildTask): Unavailable? {
            val outer = inProgress.get()
            val seen = outer ?: IdentityHashMap<BuildTask, Any>().also { inProgress.set(it) }
            try {
                when (val known = seen[task]) {
                    VISITING, AVAILABLE -> return null
                    null -> {}
                    else -> return known as Unavailable
                }
                seen[task] = VISITING
                val deps = task.taskDependencies
                val reason = task.taskUnavailability
                    ?: deps.firstNotNullOfOrNull { dep ->
                        unavailabilityOf(dep)?.let { Unavailable("It needs ${dep.cliName}, which is unavailable: ${it.message}") }
                    }
                seen[task] = reason ?: AVAILABLE
                return reason
            } finally {
                if (outer == null) inProgress.remove()
            }
        }
    }
}
