package hydraulic.conveyor.win

import org.tinylog.kotlin.Logger

/** Runs [block] and logs at debug level how long [label] took. */
inline fun <T> measure(label: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        // This runs in finally, so a block that throws is timed too. Milliseconds are truncated.
        Logger.debug { "$label: ${(System.nanoTime() - start) / 1_000_000} msec" }
    }
}
