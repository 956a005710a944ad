package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder

/** The .deb for servers: no icons and no apt source, as it is installed by [DeploymentTask] rather than from a site. */
@LinuxMachineScope
class DebianServerPackageTask(
    build: ConveyorBuildContext,
    linuxAppTask: LinuxAppTask,
    machine: LinuxMachine,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    releaseConfig: LinuxReleaseConfigAccess,
    rootInputsTask: LinuxPackageRootInputsTask,
) : AbstractDebianPackageTask(build, linuxAppTask, machine, config, releaseConfig, null, null, rootInputsTask)
