// Stand-in for the maker's progress library (dev.hydraulic.progress.utils): only the members this program calls.
package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport

/** A tracker that drops every report. */
object IgnoreProgress : ProgressReport.Tracker {
    override fun report(report: ProgressReport) {}
}
