// Stand-in for the maker's utility library (hydraulic.utils.concurrency): only the members this program calls.
package hydraulic.utils.concurrency

import java.util.stream.Stream

/** A parallel stream over the collection, for work whose order doesn't matter. */
fun <T> Collection<T>.safeParallelStream(): Stream<T> = parallelStream()
