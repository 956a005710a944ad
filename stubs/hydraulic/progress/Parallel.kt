// Stand-in for the maker's progress library (hydraulic.progress): only the members this program calls.
package hydraulic.progress

import dev.hydraulic.progress.api.ProgressReport
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs [block] for each item on a pool of threads, reporting each item done to [tracker]. Waits for all; the first
 * failure is thrown as it was thrown, not wrapped.
 */
fun <T> safeParallelForEachWithProgress(items: Collection<T>, tracker: ProgressReport.Tracker?, message: String, block: (T) -> Unit) {
    val total = items.size.toLong()
    val done = AtomicLong()
    tracker?.report(ProgressReport.create(message, total, 0))
    val pool = Executors.newFixedThreadPool(maxOf(2, Runtime.getRuntime().availableProcessors()))
    try {
        val futures: List<Future<*>> = items.map { item ->
            pool.submit {
                block(item)
                tracker?.report(ProgressReport.create(message, total, done.incrementAndGet()))
            }
        }
        var failure: Throwable? = null
        for (f in futures) {
            try {
                f.get()
            } catch (e: ExecutionException) {
                if (failure == null) failure = e.cause ?: e
            }
        }
        failure?.let { throw it }
    } finally {
        pool.shutdownNow()
    }
}

@JvmName("safeParallelForEachWithProgressOn")
fun <T> Collection<T>.safeParallelForEachWithProgress(tracker: ProgressReport.Tracker?, message: String, block: (T) -> Unit) =
    safeParallelForEachWithProgress(this, tracker, message, block)
