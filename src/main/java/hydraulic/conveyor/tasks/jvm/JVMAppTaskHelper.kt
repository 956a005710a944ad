package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.conveyor.config.views.JVMConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * What the app tasks of [machine] share for a JVM app: whether the app is one, the tasks it needs, and the layout of
 * its files (the processed JARs, the JVM and the native launchers) in an app directory.
 */
@MachineScope
class JVMAppTaskHelper(
    private val build: ConveyorBuildContext,
    private val machine: Machine,
    private val appConfig: AppConfig,
    private val baseInputs: BaseConfiguredInputsTask,
    private val jvmTask: JVMTask,
    private val processedJars: ProcessedJarsTask,
    private val jdkInputs: JDKInputsTask
) {
    /**
     * Where the app tasks put things, relative to the directory given to [build]: the launchers in [launcherPath], the
     * app's files in [appFilesPath], and the JVM at [javaHome] inside [runtimePath].
     */
    data class Options(
        val launcherPath: Path,
        val appFilesPath: Path,
        val runtimePath: Path,
        val gui: JVMLauncher,
        val cliLaunchers: List<JVMLauncher>,
        val javaHome: Path
    )

    /** Null when the app is a JVM app on [machine], that is when a JDK is imported for it; else why it isn't. */
    val unavailability: BuildTask.Unavailable? get() = BuildTask.unavailabilityOf(jdkInputs)

    /**
     * These tasks must run before build() reads their results.
     */
    val dependencies: TaskDependencies get() = TaskDependencies(listOf(jvmTask, processedJars, baseInputs))

    /** The app's JVM config with what the build adds: the names of the command line launchers and the JVM options. */
    val enhancedConfig: EnhancedJVMConfig by lazy { EnhancedJVMConfig(appConfig.jvm, processedJars.result.requiredOpenPackages.orEmpty()) }

    /** The JVM config as text, with the native launcher it is burned into. The tasks' summaries cover the rest. */
    val cacheKey: String
        get() = with(appConfig.jvm) {
            """
            Launchers: ${JVMLauncher.sourceFor(machine).fingerprint()}
            GUI: ${gui.describe()}
            CLI: ${cli.orEmpty().joinToString("; ") { it.describe() }}
            Options: ${getOptions(machine).joinToString(" ")}
            System properties: ${systemProperties.toSortedMap()}
            File encoding: ${fileEncoding ?: "<default>"}
            """.trimIndent()
        }

    /**
     * The launcher's options are part of the cache key, so changing them rebuilds the app.
     */
    private fun IJVMConfig.Launcher.describe() = "$exeName: $mainClass, class path $classPath, options ${getOptions(machine).joinToString(" ")}"

    /** Checks that a JVM app, or an app.jvm with a main class, has a JDK to run on. */
    fun maybeVerifyWeHaveAJVM() {
        // Non-empty inputs make the app a JVM app, but they may still hold no `release` file.
        if (unavailability == null) {
            UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was found in the app.jvm inputs for $machine: they need a JDK's files, with its `release` file.")
        } else {
            // Without a JDK, only an app.jvm with no GUI main class is accepted.
            UserError.verify(appConfig.jvm.gui.mainClass == null, "app.jvm.gui.main-class is set, but no JDK is imported for $machine. Add one to app.jvm.inputs.")
        }
    }

    /**
     * Lays out the JVM app in [dir]: the app's inputs other than JARs and the processed JARs, with the native
     * libraries extracted for [machine], in the app files directory; the JVM at the Java home; and the launchers.
     */
    fun build(dir: Path, options: Options, tracker: ProgressReport.Tracker?) {
        // The paths are normalized so that the relativize calls below give short relative paths.
        // For example, bin and lib/app give ../lib/app.
        val appFiles = dir.resolve(options.appFilesPath).normalize()
        val javaHome = dir.resolve(options.runtimePath).resolve(options.javaHome).normalize()
        val launcherDir = dir.resolve(options.launcherPath).normalize()
        val jars = processedJars.result
        // JARs among the base inputs are skipped, because the processed JARs below replace them.
        Shell.at(dir).trackProgressWith(tracker).use { shell ->
            Files.walk(baseInputs.result).use { paths ->
                paths.filter { it.isRegularFile() && !it.name.endsWith(".jar") }.forEach { shell.cp(it, appFiles.resolve(baseInputs.result.relativize(it).toString())) }
            }
            // The JARs and the native libraries for this machine are copied flat into the app
            // files directory, by file name.
            for (file in jars.jars + jars.libsForMachine(machine)) shell.cp(file, appFiles.resolve(file.name))
            // The JVM's files go under the Java home.
            shell.cp(jvmTask.result.path!!, javaHome)
        }
        // The launcher gets this path relative to its own directory. On Linux that is
        // ../lib/runtime/lib/server/libjvm.so.
        val jvmLibrary = javaHome.resolve(when (machine.os) {
            // The Windows app task moves jvm.dll out of bin/server, where the launcher doesn't look.
            OperatingSystems.Windows -> "bin/jvm.dll"
            OperatingSystems.macOS -> "lib/server/libjvm.dylib"
            else -> "lib/server/libjvm.so"
        })
        // The separator is chosen for the target machine, not for the one running the build, so
        // File.pathSeparator can't be used.
        val separator = if (machine.os == OperatingSystems.Windows) ";" else ":"
        // Class path entries are relative to the app files directory and globs, and the launcher reads them relative to its own.
        val toAppFiles = launcherDir.relativize(appFiles).toString().replace('\\', '/')
        for (launcher in listOf(options.gui) + options.cliLaunchers) {
            val config = launcher.jvmConfig
            val mainClass = UserError.verifyNotNull(config.mainClass, "The launcher ${launcher.launcherName} has no main class: set app.jvm.gui.main-class, or main-class in app.jvm.cli.")
            val classPath = config.classPath.joinToString(separator) { if (toAppFiles.isEmpty()) it else "$toAppFiles/$it" }
            // These are Set additions, so a duplicate option is kept once. The build's options
            // come first, then the launcher's own, then the main class and class path.
            val jvmOptions = enhancedConfig.getOptions(machine) + config.getOptions(machine) +
                "-Dlauncher.main-class=$mainClass" + "-Dlauncher.class-path=$classPath"
            launcher.writeTo(launcherDir.resolve(launcher.launcherName), launcherDir.relativize(jvmLibrary).toString(), jvmOptions.toList())
        }
    }

    /**
     * The JVM config with every command line launcher named (after its main class when app.jvm.cli gives no name), and
     * with the system properties, file encoding and the JDK packages the JARs use (opened to them) as JVM options.
     */
    class EnhancedJVMConfig(private val config: JVMConfig, private val packagesToOpen: Set<String>) : IJVMConfig by config {
        /**
         * Only launchers without an exe-name are wrapped. Named ones are kept as they are.
         */
        override val cli: List<IJVMConfig.Launcher> = config.cli.orEmpty().map { launcher ->
            if (launcher.exeName != null) launcher else {
                // A launcher with neither a main-class nor an exe-name can't be named, so the
                // build stops.
                val mainClass = UserError.verifyNotNull(launcher.mainClass, "Each app.jvm.cli launcher needs a main-class or an exe-name.")
                NamedLauncher(launcher, config.classNameToExeName(mainClass))
            }
        }

        /**
         * Each package entry P becomes --add-opens=P=ALL-UNNAMED, opening it to class path code.
         * The order is: the config's options, system properties, file encoding, then the opens.
         */
        override fun getOptions(forMachine: Machine): Set<String> =
            config.getOptions(forMachine) + config.systemProperties.map { (k, v) -> "-D$k=$v" } +
                listOfNotNull(config.fileEncoding?.let { "-Dfile.encoding=$it" }) + packagesToOpen.map { "--add-opens=$it=ALL-UNNAMED" }

        /**
         * Everything but exeName is delegated to the wrapped launcher.
         */
        private class NamedLauncher(launcher: IJVMConfig.Launcher, override val exeName: String) : IJVMConfig.Launcher by launcher
    }
}
