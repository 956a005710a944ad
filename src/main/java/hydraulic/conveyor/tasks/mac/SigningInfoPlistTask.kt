package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValueFactory
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AppTypeHelper
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.isRegularFile

/**
 * The base of the macOS app's Info.plist, which signing binds: its identity (CFBundleIdentifier), version
 * (CFBundleVersion, CFBundleShortVersionString), name, icon and LSMinimumSystemVersion. From lowest to highest
 * precedence: the defaults, an Info.plist in the app's inputs (Contents/Info.plist), the additions of the app's kind
 * (app.jvm.mac.plist for a JVM app), and app.mac.<cpu>.info-plist.
 */
@MachineScope
class SigningInfoPlistTask(
    build: ConveyorBuildContext,
    private val appConfig: AppConfig,
    private val appTypeHelper: AppTypeHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val cpu: CPUArchitecture
) : CachedBuildTask<ConfigObject>(build, 1) {
    /**
     * CFBundleVersion adds the revision only when it is above zero. For example, version 1.2 with
     * revision 3 gives 1.2.3, while revision 0 gives 1.2.
     */
    private val defaults: ConfigObject
        get() = ConfigValueFactory.fromMap(mapOf(
            "CFBundleIdentifier" to appConfig.rdnsName,
            "CFBundleName" to appConfig.displayName,
            "CFBundleDisplayName" to appConfig.displayName,
            "CFBundleShortVersionString" to appConfig.version,
            // A new revision of the same version must still count as newer.
            "CFBundleVersion" to appConfig.version + if (appConfig.revision > 0) ".${appConfig.revision}" else "",
            "CFBundlePackageType" to "APPL",
            "CFBundleInfoDictionaryVersion" to "6.0",
            "CFBundleIconFile" to "icon.icns",
            "NSHighResolutionCapable" to true,
            "LSMinimumSystemVersion" to CONVEYOR_LS_MINIMUM_SYSTEM_VERSION[cpu],
        ))

    private val appTypeEntries: ConfigObject
        get() = when (appTypeHelper.appType) {
            // The JVM plist setting is HOCON text that is parsed here. A syntax error in it
            // throws, both when building and when the cache key is computed.
            AppTypeHelper.AppType.JVM -> ConfigFactory.parseString(appConfig.jvm.mac.plist).root()
            // Electron's app class, which its own Info.plist names.
            AppTypeHelper.AppType.ELECTRON -> ConfigValueFactory.fromMap(mapOf("NSPrincipalClass" to "AtomApplication"))
            AppTypeHelper.AppType.NATIVE -> ConfigFactory.empty().root()
        }

    /**
     * Only AMD64 and AARCH64 have a per-CPU config slot. Any other architecture gets no configured
     * entries.
     */
    private val configured: ConfigObject?
        get() = when (cpu) {
            CPUArchitectures.AMD64 -> appConfig.mac?.infoPlist?.amd64
            CPUArchitectures.AARCH64 -> appConfig.mac?.infoPlist?.aarch64
            else -> null
        }

    /**
     * withFallback keeps the receiver's value where both layers set a key, and it merges nested
     * objects. The chain therefore lists layers from highest to lowest precedence: per-CPU, app
     * kind, inputs, defaults.
     */
    private fun layered(inputsPlist: ConfigObject): ConfigObject =
        (configured ?: ConfigFactory.empty().root()).withFallback(appTypeEntries).withFallback(inputsPlist).withFallback(defaults)

    /** All but the inputs' Info.plist, which is part of the inputs task's summary. */
    override val cacheKey: String get() = layered(ConfigFactory.empty().root()).render(ConfigRenderOptions.concise().setFormatted(true))

    override fun build(shell: Shell) {
        val inputsPlist = baseConfiguredInputs.result.resolve("Contents/$INFO_PLIST_FILENAME")
        // An inputs tree without Contents/Info.plist is not an error. Only the other layers then
        // apply.
        val plist = layered(if (inputsPlist.isRegularFile()) plistToConfigValue(inputsPlist) else ConfigFactory.empty().root())
        // The result is written with the same config library that loadFrom uses to parse it back.
        shell.write(RESULT_FILE, plist.render(ConfigRenderOptions.concise()))
    }

    override fun loadFrom(cacheEntry: Path): ConfigObject = ConfigFactory.parseFile(cacheEntry.resolve(RESULT_FILE).toFile()).root()

    private companion object {
        const val RESULT_FILE = "info-plist.json"
    }
}
