// Stand-in for the maker's task framework (hydraulic.factory.builds): only the members this program calls.
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import java.lang.reflect.Modifier

/** The tasks that one task needs built first, each once, in the order they were added. */
class TaskDependencies(tasks: Iterable<BuildTask>) : Iterable<BuildTask> {
    private val tasks: List<BuildTask> = tasks.fold(ArrayList()) { acc, t -> if (acc.none { it === t }) acc.add(t); acc }

    operator fun plus(task: BuildTask?): TaskDependencies = if (task == null) this else TaskDependencies(tasks + task)

    operator fun plus(more: Collection<BuildTask>?): TaskDependencies = if (more == null) this else TaskDependencies(tasks + more)

    operator fun plus(more: TaskDependencies?): TaskDependencies = if (more == null) this else TaskDependencies(tasks + more.tasks)

    override fun iterator(): Iterator<BuildTask> = tasks.iterator()

    override fun toString(): String = tasks.joinToString(prefix = "[", postfix = "]") { it.cliName }

    companion object {
        /**
         * The tasks held in [task]'s fields, its superclasses' included. A field marked [OptionalDependency] whose
         * task can't be built is set to null and left out.
         */
        @JvmStatic
        fun ofFields(task: BuildTask): TaskDependencies {
            val found = ArrayList<BuildTask>()
            var c: Class<*>? = task.javaClass
            while (c != null && c != Any::class.java) {
                for (field in c.declaredFields) {
                    if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
                    if (field.type.isPrimitive) continue
                    field.isAccessible = true
                    val dep = field.get(task) as? BuildTask ?: continue
                    if (dep === task) continue
                    if (field.isAnnotationPresent(OptionalDependency::class.java) && BuildTask.unavailabilityOf(dep) != null) {
                        field.set(task, null)
                        continue
                    }
                    found += dep
                }
                c = c.superclass
            }
            return TaskDependencies(found)
        }
    }
}
