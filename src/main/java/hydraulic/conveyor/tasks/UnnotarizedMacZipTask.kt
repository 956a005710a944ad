/*
 * Zips the signed but not notarized app for one Mac machine. PackageTask falls back to it when the
 * notarized zip task is missing or unavailable.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.factory.tasks.std.ArchiveTask

/** The signed but not notarized app, zipped. */
@MacMachineScope
class UnnotarizedMacZipTask(
    build: ConveyorBuildContext,
    input: MacAppTask,
    appConfig: AppConfig,
    machine: Machine
) : ArchiveTask(build, input), MacZipTask {
    /**
     * This shares macZipFileName with NotarizedMacZipTask, so both tasks produce the same file
     * name.
     */
    override val fileName: String = macZipFileName(appConfig, machine)
}
