// Stand-in for the maker's task framework (hydraulic.factory.tasks): only the members this program calls.
package hydraulic.factory.tasks

/** Marks a task-typed `var` as optional: when that task can't be built, the field is set to null instead of making this task unavailable. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptionalDependency
