// Stand-in for the maker's progress library (dev.hydraulic.progress.utils): only the members this program calls.
package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport

/**
 * Merges the progress of several sub-tasks into one report to [parent]. With [sumTotals] the totals and completed
 * amounts are added up (so sub-tasks weigh by their size, e.g. bytes); otherwise each sub-task weighs the same. A
 * report sent to the combiner itself sets the message shown.
 */
class ProgressStreamCombiner(private val sumTotals: Boolean, private val parent: ProgressReport.Tracker?) : ProgressReport.Tracker {
    private val latest = ArrayList<ProgressReport?>()
    private var message: String? = null
    private var units = ProgressReport.Units.NONE

    fun addSubTask(): ProgressReport.Tracker {
        val index = synchronized(this) { latest.add(null); latest.size - 1 }
        return ProgressReport.Tracker { r ->
            synchronized(this) { latest[index] = r }
            emit()
        }
    }

    override fun report(report: ProgressReport) {
        synchronized(this) {
            message = report.message
            units = report.units
        }
        emit()
    }

    private fun emit() {
        val combined = synchronized(this) {
            val known = latest.filterNotNull().filter { !it.isIndeterminate }
            if (sumTotals) {
                ProgressReport.create(message, known.sumOf { it.expectedTotal }, known.sumOf { it.completed }, units)
            } else {
                val fractions = latest.map { r -> if (r == null || r.isIndeterminate || r.expectedTotal == 0L) 0.0 else r.completed.toDouble() / r.expectedTotal }
                ProgressReport.create(message, 1000L * latest.size, (fractions.sum() * 1000).toLong())
            }
        }
        parent?.report(combined)
    }
}
