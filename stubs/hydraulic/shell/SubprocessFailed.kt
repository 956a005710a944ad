// Stand-in for the maker's shell library (hydraulic.shell): only the members this program calls.
package hydraulic.shell

/** A program run by a [Shell] ended with a non-zero exit code; the message holds the command and what it printed. */
class SubprocessFailed(val command: String, val exitCode: Int, val output: String) :
    Exception("Command failed with exit code $exitCode: $command" + if (output.isBlank()) "" else "\n\n$output") {

    /** The signal that ended the program, such as SIGINT, when the exit code says it was killed by one. */
    val signalName: String?
        get() = if (exitCode <= 128) null else when (exitCode - 128) {
            1 -> "SIGHUP"
            2 -> "SIGINT"
            3 -> "SIGQUIT"
            6 -> "SIGABRT"
            9 -> "SIGKILL"
            13 -> "SIGPIPE"
            15 -> "SIGTERM"
            else -> "SIG${exitCode - 128}"
        }
}
