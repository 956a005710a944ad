package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.tasks.std.ArchiveTask

/** The Windows app directory of one machine as a zip, for users who don't install the MSIX. */
@WindowsMachineScope
class WindowsZipTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    input: WindowsAppTask,
    machine: Machine,
) : ArchiveTask(build, input) {
    /**
     * For fsname app and version 1.2 this is app-1.2-windows-<cpu identifier>.zip, with no
     * revision, unlike the Mac zips.
     */
    override val fileName = "${appConfig.fsname}-${appConfig.version}-windows-${machine.cpu.identifier}.zip"
}
