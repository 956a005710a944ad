package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveOrBuildASAR
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.div

/**
 * The app's directory as installed on Linux: a JVM app's launchers in `bin` with its jars and runtime under `lib`,
 * an Electron app's distribution with the app in `resources`, or else the inputs as they are.
 */
@LinuxMachineScope
class LinuxAppTask(
    private val build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val linuxMachine: LinuxMachine,
    private val baseInputs: BaseConfiguredInputsTask,
    private val jvmHelper: JVMAppTaskHelper,
    @OptionalDependency var electron: ElectronTask?,
) : ExecutableProgramDirectoryTask<ExecutableProgramDirectory.EntryPoint>(build, 1) {
    private val fsname = appConfig.fsname
    /**
     * This is lazy, so appConfig.linux is only required once the main binary is used.
     */
    private val mainBinary by lazy { checkNotNull(appConfig.linux).mainBinary }

    /** As on the other operating systems, a JVM app wins over an Electron one. */
    private val isJVMApp get() = jvmHelper.unavailability == null
    private val isElectronApp get() = electron != null

    /**
     * The JVM tasks are depended on only for a JVM app.
     */
    override fun getTaskDependencies() = super.getTaskDependencies() + jvmHelper.dependencies.takeIf { isJVMApp }

    override val cacheKey: String
        get() = """
            FS name: $fsname
            Main binary: $mainBinary

            ## ${if (isJVMApp) "JVM" else if (isElectronApp) "Electron" else "Native"}

            """.trimIndent() + when {
                // Only the section for the kind of app being built goes into the key.
                isJVMApp -> jvmHelper.cacheKey
                isElectronApp -> electron!!.config.toString()
                else -> ""
            }

    override fun build(shell: Shell) {
        // This runs even for non-JVM apps, to reject a GUI main class set without an imported JDK.
        jvmHelper.maybeVerifyWeHaveAJVM()
        // Everything goes under app, which matches getRootFromCacheEntry and getPathToGet.
        shell.cd("app") {
            when {
                isJVMApp -> populateJVMApp(shell)
                isElectronApp -> populateElectronApp(shell)
                else -> shell.cp(baseInputs.result, ".")
            }
        }
    }

    private fun populateJVMApp(shell: Shell) {
        val config = jvmHelper.enhancedConfig
        // The GUI launcher is named after the app, which is where the default symlink and desktop file point.
        val gui = JVMLauncher(config.gui.exeName ?: fsname, linuxMachine, config.gui, false)
        // checkNotNull holds because EnhancedJVMConfig names every CLI launcher.
        val cliLaunchers = config.cli.map { gui.copy(launcherName = checkNotNull(it.exeName), jvmConfig = it) }
        // A Java home of "." makes lib/runtime itself the JVM, and launchers in bin reach the JARs
        // through ../lib/app.
        val options = JVMAppTaskHelper.Options(Path.of("bin"), Path.of("lib/app"), Path.of("lib/runtime"), gui, cliLaunchers, Path.of("."))
        jvmHelper.build(shell.dir(), options, shell.progressTracker)
    }

    private fun populateElectronApp(shell: Shell) {
        val electron = checkNotNull(electron)
        // The Electron task has already renamed the electron executable after the app.
        shell.cp(electron.result, ".")
        // The app's inputs go to resources/app before being moved or packed into an ASAR.
        shell.cp(baseInputs.result, shell.mkdir("resources/app"))
        moveOrBuildASAR(shell, build, electron.config, "resources")
    }

    override fun getRootFromCacheEntry(cacheEntry: Path) = cacheEntry / "app"
    override fun getPathToGet() = super.getPathToGet() / "app"

    /**
     * An Electron app starts from its renamed executable. JVM and native apps start from
     * bin/mainBinary.
     */
    override fun getEntryPointFromRoot(root: Path): Path =
        if (!isJVMApp && isElectronApp) root / fsname else root / "bin" / mainBinary
}
