// Stand-in for the maker's progress library (dev.hydraulic.progress.utils): only the members this program calls.
package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport
import java.util.concurrent.atomic.AtomicLong

/** Reports a counted piece of work step by step, from any thread; closing it reports the work complete. */
class ProgressEmitter(private val report: ProgressReport, private val tracker: ProgressReport.Tracker?) : AutoCloseable {
    private val done = AtomicLong(report.completed)

    init {
        tracker?.report(report)
    }

    fun increment() {
        val now = done.incrementAndGet()
        tracker?.report(ProgressReport.create(report.message, report.expectedTotal, now, report.units))
    }

    override fun close() {
        val total = if (report.isIndeterminate) 1 else report.expectedTotal
        tracker?.report(ProgressReport.create(report.message, total, total, report.units))
    }
}
