package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask

/**
 * The files that `app.linux.<cpu>.<libc>.root-inputs` puts into a Linux package relative to the root of the file
 * system rather than the install directory. There are usually none.
 */
@LinuxMachineScope
class LinuxPackageRootInputsTask(
    build: ConveyorBuildContext,
    private val linuxConfig: LinuxConfig,
    private val linuxMachine: LinuxMachine,
) : ConveyorLayoutTreeTask(build, 1) {
    /**
     * Set at construction, before any imports are calculated, so a package with no root inputs
     * gets an empty tree rather than a failed build.
     */
    init {
        zeroImportsAreAnError = false
    }

    override fun calculateImports() {
        importFromInputDefinitions(linuxConfig.rootInputs(linuxMachine))
    }
}
