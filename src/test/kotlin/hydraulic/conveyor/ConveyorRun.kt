package hydraulic.conveyor

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories

/** What a run of the program printed, and its exit status. */
data class ConveyorRun(val code: Int, val out: String, val err: String) {
    override fun toString() = "exit $code\n--- out\n$out\n--- err\n$err"
}

/** The stand-in native files the build makes (the start script's app.dir). */
val appDir: Path = Path.of("target/app").toAbsolutePath()

/**
 * Runs the program as a user does from the start command: a new JVM whose working directory is [dir], with its
 * configuration, cache, data and log directories under [home]. [props] become JVM system properties. [input] goes to
 * its standard input, and [wrap] turns the command into the one started (to run it in a terminal, say).
 */
fun conveyor(dir: Path, vararg args: String, home: Path = dir.resolve(".home"), props: Map<String, String> = emptyMap(),
             env: Map<String, String> = emptyMap(), timeoutMinutes: Long = 10, input: String = "",
             wrap: (List<String>) -> List<String> = { it }): ConveyorRun {
    dir.createDirectories()
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // The foreign incubator module and native access are enabled, and app.dir and the library path
    // point into appDir.
    val cmd = listOf(java, "--add-modules", "jdk.incubator.foreign", "--enable-native-access=ALL-UNNAMED",
        "-Dapp.dir=$appDir", "-Djava.library.path=${appDir.resolve("lib")}") +
        props.map { (k, v) -> "-D$k=$v" } +
        listOf("-cp", System.getProperty("java.class.path"), "hydraulic.conveyor.app.ConveyorApplication",
            "--conf-dir=${home.resolve("conf")}", "--cache-dir=${home.resolve("cache")}",
            "--data-dir=${home.resolve("data")}", "--logs-dir=${home.resolve("logs")}") + args
    // Output goes to files rather than pipes, so a process that writes a lot cannot block while
    // this waits.
    val out = Files.createTempFile("conveyor", ".out")
    val err = Files.createTempFile("conveyor", ".err")
    val pb = ProcessBuilder(wrap(cmd)).directory(dir.toFile()).redirectOutput(out.toFile()).redirectError(err.toFile())
    pb.environment().putAll(env)
    val process = pb.start()
    // Closing stdin lets the program see end of input; an empty [input] closes it at once.
    process.outputStream.use { it.write(input.toByteArray()) }
    check(process.waitFor(timeoutMinutes, TimeUnit.MINUTES)) { "conveyor ${args.joinToString(" ")} did not finish" }
    // The JVM's incubator-module warning is removed so tests can check the rest of err.
    return ConveyorRun(process.exitValue(), Files.readString(out), Files.readString(err).lines()
        .filterNot { it.startsWith("WARNING: Using incubator modules") }.joinToString("\n")).also {
        Files.delete(out)
        Files.delete(err)
    }
}
