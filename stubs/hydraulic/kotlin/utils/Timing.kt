// Stand-in for the maker's Kotlin utility library (hydraulic.kotlin.utils): only the members this program calls.
package hydraulic.kotlin.utils

import org.tinylog.kotlin.Logger

/** Runs [block] and logs at trace level how long it took. */
inline fun <T> traceElapsed(message: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        val ms = (System.nanoTime() - start) / 1_000_000
        Logger.trace { "$message [took $ms msec]" }
    }
}

/** Runs [block] and logs at debug level how long it took. */
inline fun <T> debugElapsed(message: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        val ms = (System.nanoTime() - start) / 1_000_000
        Logger.debug { "$message [took $ms msec]" }
    }
}
