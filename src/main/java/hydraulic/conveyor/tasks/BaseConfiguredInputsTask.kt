package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig

/** The app's own files for [machine] as configured (app.inputs, app.<os>.inputs, app.<os>.<cpu>.inputs), laid out in one tree. */
@MachineScope
class BaseConfiguredInputsTask(build: ConveyorBuildContext, private val appConfig: AppConfig, private val machine: Machine) : ConveyorLayoutTreeTask(build, 1) {
    /**
     * Only the config's inputs for this machine are imported; nothing else is added to the tree.
     */
    override fun calculateImports() = importFromInputDefinitions(appConfig.inputsFor(machine))
}
