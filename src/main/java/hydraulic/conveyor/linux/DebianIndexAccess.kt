package hydraulic.conveyor.linux

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators
import java.nio.file.Path
import java.util.zip.GZIPInputStream

/**
 * Gives access to a gzipped Debian contents index, which we can use to search for file names
 * that are in packages.
 */
class DebianIndexAccess(private val contentsFile: Path) {
    /**
     * @param fileNames Searches for file names
     * @return a map from each matching file name to the names of the packages that contain it.
     */
    fun scan(fileNames: Set<String>, progressTracker: ProgressReport.Tracker): Map<String, List<String>> {
        // Each line of the index holds a file name followed by the packages that contain it. The lines are
        // streamed and filtered in parallel.
        GZIPInputStream(StreamsAndIterators.inputStreamWithProgress(contentsFile, progressTracker, "Scanning Debian package index"))
                .bufferedReader().use { reader ->
                    val filteredLines = reader.lines().parallel().filter { line -> fileNames.any { line.startsWith(it) } }
                    // Duplicate file names in the index would make toMap keep only the last pair
                    // seen, and with a parallel stream which duplicate wins is not fixed.
                    return filteredLines.map {
                        // Some of the paths contain spaces. The whitespace character is necessary because entries
                        // containing multiple packages joins the package *names* with commas, with no whitespace.
                        val whitespaceIndex = it.indexOfLast { c -> c.isWhitespace() }
                        // The range includes the whitespace character itself, and trim removes it
                        // along with any padding between the path and the package list.
                        val fileName = it.substring(0..whitespaceIndex).trim()
                        // Starting at the whitespace index keeps that character, which trim then
                        // drops, leaving only the comma-separated package list.
                        val packageNames = it.substring(whitespaceIndex).trim().split(',')
                        Pair(fileName, packageNames)
                    }.toList().toMap()
                }
    }
}
