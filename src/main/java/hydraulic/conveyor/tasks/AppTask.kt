/*
 * Picks the app-building task for the operating system this build runs on and stands in for it. It
 * depends on that task and reports itself unavailable when there is none. It also hands back that
 * task's output path as its own result. Every method goes through one lazy lookup, so the task is
 * resolved once and a null outcome is cached too.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.tasks.linux.LinuxAppTask
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Path

/** The app for the machine this build runs on, when app.machines lists it. */
@BaseScope
class AppTask(private val build: ConveyorBuildContext) : BuildTaskWithResult<Path> {
    /**
     * Captured when this object is built; the OS and the message text both come from it.
     */
    private val machine = Machine.current()

    /**
     * Null for any OS other than Linux, macOS and Windows.
     */
    private val appTask: CachedBuildTask<*>? by lazy {
        when (machine.os) {
            OperatingSystems.Linux -> build.objectForMachine(machine, LinuxAppTask::class)
            OperatingSystems.macOS -> build.objectForMachine(machine, MacAppTask::class)
            OperatingSystems.Windows -> build.objectForMachine(machine, WindowsAppTask::class)
            else -> null
        }
    }

    override fun getTaskDependencies(): TaskDependencies = super.getTaskDependencies() + appTask

    /**
     * An unavailability reported by the supertype wins. Only after that does a missing app task
     * disable this task.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        super.getTaskUnavailability() ?: if (appTask != null) null else BuildTask.DisabledByConfiguration("app.machines", "app.machines doesn't include this machine ($machine).")

    /** Nothing to do here: the app task of this machine, a dependency, makes the app. */
    override fun build(shell: Shell) {}

    /**
     * Only valid when getTaskUnavailability returned null; otherwise the !! throws
     * NullPointerException.
     */
    override fun getResult(): Path = appTask!!.pathToGet

    /**
     * With no app task, the template prints "null" after the colon.
     */
    override fun summarize(): String = "App for $machine: ${appTask?.summarize()}"
}
