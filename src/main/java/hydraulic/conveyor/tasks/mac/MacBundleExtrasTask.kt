package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.shell.Shell

/** The files of `app.mac.<cpu>.bundle-extras`, laid out as they go under the bundle's `Contents` directory. */
@MacMachineScope
class MacBundleExtrasTask(
    build: ConveyorBuildContext,
    macConfig: MacConfig,
    cpu: CPUArchitecture
) : ConveyorLayoutTreeTask(build, 1) {
    /**
     * Any CPU other than AARCH64 gets the amd64 extras.
     */
    private val extras = if (cpu == CPUArchitectures.AARCH64) macConfig.bundleExtras.aarch64 else macConfig.bundleExtras.amd64

    override fun calculateImports() {
        // Most apps have no extras.
        zeroImportsAreAnError = false
        // With zeroImportsAreAnError cleared first, an empty extras list gives an empty tree
        // rather than an error.
        importFromInputDefinitions(extras)
    }

    /** Copies the extras into the directory of [shell], the bundle's `Contents`. */
    fun addMacBundleArchExtras(shell: Shell) {
        shell.cp(result, shell.dir())
    }
}
