// Stand-in for the maker's app framework (hydraulic.app.printables): only the members this program calls.
package hydraulic.app.printables

import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.impl.AppFrameworkRuntime
import java.io.PrintWriter
import org.tinylog.kotlin.Logger

/** Messages for the user. They go to the writers of the current run (the console, or a ToolProvider's). */
object PrintUtils {
    @JvmStatic var out = PrintWriter(System.out, true)
    @JvmStatic var err = PrintWriter(System.err, true)
    private val warned = HashSet<String>()

    /** Reads a line from the console; [hideInput] hides what is typed. */
    fun prompt(hideInput: Boolean, message: String): String? {
        val console = System.console() ?: throw NoTerminalException()
        return if (hideInput) console.readPassword("%s", message)?.let { String(it) } else console.readLine("%s", message)
    }

    fun printInfo(message: MimeTypedString) = printInfo(message.toString())

    fun printInfo(message: String) {
        Logger.info { message }
        out.println(AppFrameworkRuntime.redact(message))
    }

    fun printWarning(message: String) {
        Logger.warn { message }
        err.println("Warning: " + AppFrameworkRuntime.redact(message))
    }

    fun warnOnce(message: MimeTypedString) = warnOnce(message.toString())
    /** Reports an error the build goes on after; [cause] goes to the log. */
    fun printError(message: String, cause: Throwable) {
        Logger.error(cause) { message }
        err.println("Error: " + AppFrameworkRuntime.redact(message))
    }

    /** Prints a warning only the first time it's given in this process. */
    fun warnOnce(message: String) {
        if (synchronized(warned) { warned.add(message) }) printWarning(message)
    }
}
