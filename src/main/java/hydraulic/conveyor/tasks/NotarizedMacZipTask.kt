/*
 * Zips the notarized app, with its ticket stapled, for one Mac machine through the shared archive
 * task. PackageTask picks this zip for macOS whenever this task is available.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask
import hydraulic.factory.tasks.std.ArchiveTask

/** The notarized app with its ticket stapled, zipped. */
@MacMachineScope
class NotarizedMacZipTask(
    build: ConveyorBuildContext,
    input: NotarizedMacAppTask,
    appConfig: AppConfig,
    machine: Machine
) : ArchiveTask(build, input), MacZipTask {
    /**
     * The same name as the unnotarized zip, so the file name stays the same whichever of the two
     * is built.
     */
    override val fileName: String = macZipFileName(appConfig, machine)
}
