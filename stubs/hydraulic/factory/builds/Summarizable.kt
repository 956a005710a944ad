// Stand-in for the maker's task framework (hydraulic.factory.builds): only the members this program calls.
package hydraulic.factory.builds

/** Something that can describe itself in text; a task's summary goes into the cache keys of the tasks that use it. */
interface Summarizable {
    fun summarize(): String
}
