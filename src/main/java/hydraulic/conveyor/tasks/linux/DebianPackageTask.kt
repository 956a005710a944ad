package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.linux.getDpkgName
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.tasks.RenderedIconsTask

/** The .deb for desktops: with the app's icons, and the apt source of the download site. */
@LinuxMachineScope
class DebianPackageTask(
    build: ConveyorBuildContext,
    linuxAppTask: LinuxAppTask,
    machine: LinuxMachine,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    releaseConfig: LinuxReleaseConfigAccess,
    remoteSiteCheckTask: RemoteSiteCheckTask,
    renderedIconsTask: RenderedIconsTask,
    rootInputsTask: LinuxPackageRootInputsTask,
) : AbstractDebianPackageTask(build, linuxAppTask, machine, config, releaseConfig, remoteSiteCheckTask, renderedIconsTask, rootInputsTask),
    CanRequireSigningKey

/** The Debian architecture of the package [task] builds, as the Architecture fields write it. */
fun architectureOf(task: AbstractDebianPackageTask): String = getDpkgName(task.machine.cpu)
