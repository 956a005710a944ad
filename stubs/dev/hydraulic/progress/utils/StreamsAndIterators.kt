// Stand-in for the maker's progress library (dev.hydraulic.progress.utils): only the members this program calls.
package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.stream.Collectors
import java.util.stream.Stream

/** Iterating and streaming with progress reported to a tracker as the items or bytes go by. */
object StreamsAndIterators {
    @JvmStatic
    fun <T> forEachWithProgress(items: Iterable<T>, tracker: ProgressReport.Tracker?, message: String?, block: (T) -> Unit) {
        for (item in withProgress(items.toList(), tracker, message)) block(item)
    }

    @JvmStatic
    fun <T> forEachWithProgress(items: Stream<T>, tracker: ProgressReport.Tracker?, message: String?, block: (T) -> Unit) =
        forEachWithProgress(items.use { it.collect(Collectors.toList()) }, tracker, message, block)

    /** The same items; each step to the next one reports one more done. */
    @JvmStatic
    fun <T> withProgress(items: List<T>, tracker: ProgressReport.Tracker?, message: String?): List<T> =
        withProgress(items, tracker, ProgressReport.create(message, items.size.toLong()))

    @JvmStatic
    fun <T> withProgress(items: List<T>, tracker: ProgressReport.Tracker?, report: ProgressReport): List<T> {
        val total = if (report.isIndeterminate) items.size.toLong() else report.expectedTotal
        return object : AbstractList<T>() {
            override val size get() = items.size
            override fun get(index: Int) = items[index]
            override fun iterator(): Iterator<T> = object : Iterator<T> {
                var i = 0
                init {
                    tracker?.report(ProgressReport.create(report.message, total, 0))
                }
                override fun hasNext(): Boolean = (i < items.size).also {
                    if (!it) tracker?.report(ProgressReport.create(report.message, total, total))
                }
                override fun next(): T {
                    if (i > 0) tracker?.report(ProgressReport.create(report.message, total, i.toLong()))
                    return items[i++]
                }
            }
        }
    }

    /** A stream that reports the bytes read against [report]'s total, counted on from its completed amount. */
    @JvmStatic
    fun withProgress(input: InputStream, tracker: ProgressReport.Tracker?, report: ProgressReport): InputStream =
        object : FilterInputStream(input) {
            private var done = report.completed
            private var lastReport = -1L

            private fun count(n: Long) {
                if (n <= 0) return
                done += n
                if (done - lastReport >= 65536 || (report.expectedTotal in 1..done)) {
                    lastReport = done
                    tracker?.report(ProgressReport.create(report.message, report.expectedTotal, done, ProgressReport.Units.BYTES))
                }
            }

            override fun read(): Int = super.read().also { if (it >= 0) count(1) }
            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { count(it.toLong()) }
            override fun skip(n: Long): Long = super.skip(n).also { count(it) }
        }

    @JvmStatic
    fun withProgress(input: InputStream, tracker: ProgressReport.Tracker?, message: String?): InputStream =
        withProgress(input, tracker, ProgressReport.create(message, -1, 0, ProgressReport.Units.BYTES))

    @JvmStatic
    fun inputStreamWithProgress(path: Path, tracker: ProgressReport.Tracker?, message: String?): InputStream =
        withProgress(Files.newInputStream(path).buffered(), tracker, ProgressReport.create(message, Files.size(path), 0, ProgressReport.Units.BYTES))

    /** The futures in the order they complete, reporting each completion. */
    @JvmStatic
    fun <T> withProgressTrackedFutures(futures: List<CompletableFuture<T>>, tracker: ProgressReport.Tracker?, message: String?): Iterable<CompletableFuture<T>> {
        val done = LinkedBlockingQueue<CompletableFuture<T>>()
        for (f in futures) f.whenComplete { _, _ -> done.add(f) }
        return Iterable {
            object : Iterator<CompletableFuture<T>> {
                var taken = 0
                override fun hasNext() = taken < futures.size
                override fun next(): CompletableFuture<T> {
                    val f = done.take()
                    taken++
                    tracker?.report(ProgressReport.create(message, futures.size.toLong(), taken.toLong()))
                    return f
                }
            }
        }
    }
}

/** Reads [path], reporting the bytes read to [tracker]. */
fun inputStreamWithProgress(path: Path, tracker: ProgressReport.Tracker?): InputStream =
    StreamsAndIterators.inputStreamWithProgress(path, tracker, "Reading ${path.fileName}")

/** This stream, reporting the bytes read to [tracker] against [report]. */
fun InputStream.withProgress(tracker: ProgressReport.Tracker?, report: ProgressReport): InputStream =
    StreamsAndIterators.withProgress(this, tracker, report)
