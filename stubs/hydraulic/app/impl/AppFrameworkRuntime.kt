// Stand-in for the maker's app framework (hydraulic.app.impl): only the members this program calls.
// It runs an application object as a picocli command, logs with tinylog into the logs directory, and
// writes telemetry events to that log, as there is no telemetry server.
package hydraulic.app.impl

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.app.Application
import hydraulic.app.printables.PrintUtils
import hydraulic.utils.error.UserError
import java.io.PrintWriter
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import picocli.CommandLine

object AppFrameworkRuntime {
    private var startupNanoTime = System.nanoTime()
    private val started get() = "${(System.nanoTime() - startupNanoTime) / 1_000_000} msec after startup"
    private val redactions = java.util.concurrent.CopyOnWriteArraySet<String>()

    @JvmStatic
    fun setStartupNanoTime(nanos: Long) {
        startupNanoTime = nanos
    }

    /** Runs the application for the command line [args] and ends the process with the command's exit status. */
    @JvmStatic
    fun init(app: Application, metadata: Application.Metadata, args: Array<String>, factory: CommandLine.IFactory?) {
        System.exit(run(app, factory, PrintWriter(System.out, true), PrintWriter(System.err, true), args, rethrow = false))
    }

    /** Runs the application for [args] inside this process; failures are thrown to the caller. */
    @JvmStatic
    fun test(app: Application, factory: CommandLine.IFactory?, args: Array<String>) {
        run(app, factory, PrintWriter(System.out, true), PrintWriter(System.err, true), args, rethrow = true)
    }

    @JvmStatic
    fun runFromToolProvider(app: Application, factory: CommandLine.IFactory?, out: PrintWriter, err: PrintWriter, args: Array<String>): Int =
        run(app, factory, out, err, args, rethrow = false)

    @JvmStatic
    fun versionArray(vendor: String, name: String, version: String, mainClassName: String): Array<String> =
        arrayOf("$vendor $name $version")

    @JvmStatic
    fun getDefaultGlobalProgressTracker(): ProgressReport.Tracker = ProgressReport.Tracker { report -> Logger.debug { report.toString() } }

    @JvmStatic
    fun submitAsTelemetry(app: Application, eventName: String, eventValue: String) {
        Logger.info { redact("Telemetry event from ${app.applicationMetadata.name}: $eventName: $eventValue") }
    }

    @JvmStatic
    fun redactToken(value: String) {
        if (value.isNotEmpty()) redactions += value
    }

    /** [text] with every registered secret replaced. */
    @JvmStatic
    fun redact(text: String): String = redactions.fold(text) { t, secret -> t.replace(secret, "<redacted>") }

    private fun run(app: Application, factory: CommandLine.IFactory?, out: PrintWriter, err: PrintWriter, args: Array<String>, rethrow: Boolean): Int {
        val cmd = if (factory != null) CommandLine(app, factory) else CommandLine(app)
        cmd.out = out
        cmd.err = err
        PrintUtils.out = out
        PrintUtils.err = err
        cmd.setExecutionStrategy { parseResult ->
            startLogging(app)
            Logger.info { "Running ${app.applicationMetadata.name} ${app.applicationMetadata.version} with ${redact(args.joinToString(" "))}, $started" }
            CommandLine.RunLast().execute(parseResult)
        }
        if (rethrow) cmd.setParameterExceptionHandler { ex, _ -> throw ex }
        // picocli lets no exception out of execute(), so test() throws the command's failure once it returns.
        var failure: Exception? = null
        cmd.setExecutionExceptionHandler { ex, _, _ ->
            if (rethrow) {
                failure = ex
                return@setExecutionExceptionHandler 1
            }
            val userError = generateSequence<Throwable>(ex) { it.cause }.firstOrNull { it is UserError }
            if (userError != null) {
                Logger.info(ex) { "User error" }
                err.println(redact(userError.message ?: userError.toString()))
                1
            } else {
                Logger.error(ex) { "Internal error" }
                err.println(redact("Internal error: $ex"))
                ex.stackTrace.take(10).forEach { err.println("    at $it") }
                2
            }
        }
        return cmd.execute(*args).also { failure?.let { throw it } }
    }

    private fun startLogging(app: Application) {
        // Libraries that log through java.util.logging (the dependency injector) would otherwise print to the console.
        java.util.logging.LogManager.getLogManager().reset()
        if (Configuration.isFrozen()) return
        val dir = (app as? InternalAccess)?.pathToLogging ?: return
        Files.createDirectories(dir)
        val name = "log-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-SSS")) + ".txt"
        Configuration.replace(mapOf(
            "writer" to "file",
            "writer.file" to dir.resolve(name).toString(),
            "writer.level" to "debug",
            "writer.format" to "{date: HH:mm:ss.SSS} {level} [{thread}] {class-name}: {message}",
            // Libraries still log from their own shutdown hooks (the keyring's D-Bus client), so the writer stays open.
            "autoshutdown" to "false",
        ))
    }
}
