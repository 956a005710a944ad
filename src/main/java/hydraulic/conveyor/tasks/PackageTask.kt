package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.DebianPackageTask
import hydraulic.conveyor.tasks.win.WindowsMSIXTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import java.nio.file.Path

/**
 * The package of the app for [machine]: the Debian package on Linux, the MSIX package on Windows, and on macOS the
 * zipped app, notarized when notarization is available.
 */
@MachineScope
class PackageTask(private val machine: Machine, private val build: ConveyorBuildContext) : BuildTaskWithResult<Path> {
    /**
     * This is lazy, so the machine's task is looked up only on first use.
     */
    private val packageTask: BuildTaskWithResult<Path> by lazy {
        // This throws IllegalStateException if the build has no package task for this machine.
        checkNotNull(when (machine.os) {
            OperatingSystems.Linux -> build.objectForMachine(machine, DebianPackageTask::class)
            OperatingSystems.Windows -> build.objectForMachine(machine, WindowsMSIXTask::class)
            // The notarized zip is used only when it exists and is available; otherwise the
            // unnotarized zip is used.
            OperatingSystems.macOS -> build.objectForMachine(machine, NotarizedMacZipTask::class)?.takeIf { BuildTask.unavailabilityOf(it) == null }
                ?: build.objectForMachine(machine, UnnotarizedMacZipTask::class)
            else -> unreachable(machine.os)
        })
    }

    /**
     * Depending on the package task makes it build first; this task only forwards its result and
     * summary.
     */
    override fun getTaskDependencies() = TaskDependencies(listOf(packageTask))

    /** The package task builds the package. */
    override fun build(shell: Shell) {}

    override fun getResult(): Path = packageTask.result

    override fun summarize(): String = packageTask.summarize()
}
