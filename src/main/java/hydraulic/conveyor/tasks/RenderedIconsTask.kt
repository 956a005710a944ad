package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.OsScope
import hydraulic.conveyor.config.views.AppConfig

@OsScope
class RenderedIconsTask(build: ConveyorBuildContext, private val os: OperatingSystem, appConfig: AppConfig) :
    AbstractRenderedIconsTask(
        build,
        if (os == OperatingSystems.Windows) IconStyle.SQUARE else IconStyle.ROUNDED,
        appConfig,
        when(os) {
        OperatingSystems.Windows -> "windows"
        OperatingSystems.macOS -> "mac"
        OperatingSystems.Linux -> "linux"
        else -> TODO(os.toString())
    }) {
    // Suffixing the lowercased OS identifier keeps each per-OS instance's CLI name distinct.
    override val cliName: String get() = "${super.cliName}/${os.identifier.lowercase()}"
    override val taskDisplayName: String get() = "Rendered icons for ${os.displayName}"
}
