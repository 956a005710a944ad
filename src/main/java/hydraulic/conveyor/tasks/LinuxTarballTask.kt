package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask
import hydraulic.factory.tasks.std.ArchiveTask

/** The .tar.gz of the app for one Linux machine, holding a single `fsname-version` directory. */
@LinuxMachineScope
class LinuxTarballTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    contents: LinuxTarballContentsTask,
    machine: Machine,
) : ArchiveTask(build, contents) {
    /**
     * For fsname app and version 1.2 this is app-1.2-linux-<cpu identifier>.tar.gz, with no
     * revision.
     */
    override val fileName: String = "${appConfig.fsname}-${appConfig.version}-linux-${machine.cpu.identifier}.tar.gz"
}
