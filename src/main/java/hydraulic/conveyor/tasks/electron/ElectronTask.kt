package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import hydraulic.utils.error.UserError.Companion.verify
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path

import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readText

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Only does work when app.electron.version is set. Otherwise the task reports itself as disabled
 * by that key.
 */
@MachineScope
class ElectronTask constructor(
  build: ConveyorBuildContext,
  private val machine: Machine, appConfig: AppConfig,
  private val baseConfiguredInputs: BaseConfiguredInputsTask
) : ConveyorLayoutTreeTask(build, 8) {
  val config: ElectronConfig = appConfig.electron
  private val appDisplayName = appConfig.displayName
  private val fsname = appConfig.fsname
  /**
   * Checks that the stdlib Electron config was included, which calculateImports requires.
   */
  private val stdlibWasImported = appConfig.outerConfig.hasPath("internal.electron-stdlib-imported")

  private val isElectronApp: Boolean = config.version != null

  /**
   * Callers must check the version is configured first, because reading it for a non-Electron app
   * fails the check.
   */
  val electronVersion: String
    get() {
      check(isElectronApp)
      return config.version!!
    }

  override fun getTaskUnavailability(): BuildTask.Unavailable? {
    return BuildTask.DisabledByConfiguration("app.electron.version").takeIf { config.version == null }
  }

  private val electronOS: String
    get() = when (machine.os) {
        // Mac builds download the "darwin" Electron distribution, not the App Store's "mas".
        OperatingSystems.macOS -> "darwin"
        OperatingSystems.Windows -> "win32"
        OperatingSystems.Linux -> "linux"
        else -> unreachable("Unsupported Electron operating system ${machine.os}")
    }

  private val electronCPU: String
    get() =          when (machine.cpu) {
            CPUArchitectures.AMD64 -> "x64"
            CPUArchitectures.AARCH64 -> "arm64"
            else -> unreachable("Unsupported Electron CPU architecture ${machine.cpu}")
        }

  /**
   * Remap rules for the downloaded zip. On macOS the bundle contents are lifted to Contents, and
   * the stock Electron binary and everything else are dropped. On Windows and Linux the default
   * app is removed and the executable is renamed after the app.
   */
  private val remap: List<String> get() = when (machine.os) {
    OperatingSystems.macOS -> listOf(
          "-Electron.app/Contents/MacOS/Electron",
          "Electron.app/Contents/** -> Contents",
        "-**")
    OperatingSystems.Windows -> listOf(
          "-resources/default_app.asar",
          "electron.exe -> $appDisplayName.exe")
    OperatingSystems.Linux -> listOf(
          "-resources/default_app.asar",
          "electron -> $fsname")
    else -> throw UserError("Unsupported operating system for Electron apps:" + machine.os.displayName)
  }

  override fun calculateImports() {
    if (!isElectronApp) return
    verify(stdlibWasImported, "Electron not configured correctly. You must have 'include required(\"/stdlib/electron/electron.conf\")' in your config at the top level to use Electron.")
    // Only an exact x.y.z version can form a download URL. A range such as ^22.0.0 fails here.
    verify(versionRegex.matches(electronVersion),
            "You must set a specific Electron version (currently set to \"$electronVersion\") for use with " +
                "Conveyor; semver version ranges aren't supported. The simplest way to do this is to include " +
                "your `package-lock.json` file in the config. See https://docs.example/redir/electron-version " +
                "for details.")
    // For example, version 22.3.1 on Windows AMD64 resolves to
    // v22.3.1/electron-v22.3.1-win32-x64.zip.
    importURL(
      archiveURL = config.downloadBaseURL.resolve("v${electronVersion}/electron-v${electronVersion}-${electronOS}-${electronCPU}.zip"),
      remap = remap,
      cache = false)
  }

  /**
   * The regex is unanchored in text, but matches() requires the whole string to fit.
   */
  private val versionRegex = "\\d+\\.\\d+\\.\\d+".toRegex()

  /**
   * Converts malformed JSON, which surfaces as IllegalArgumentException, and a missing "main"
   * entry into user-facing errors.
   */
  private fun getMainFileName(str : String): String {
    try {
      val json = Json.parseToJsonElement(str).jsonObject
      return json["main"]?.jsonPrimitive?.content ?: throw UserError("Could not find \"main\" entry in 'package.json'")
    }
    catch (ex: IllegalArgumentException) {
      throw UserError("Failed to parse 'package.json'", ex)
    }
  }

  private fun validateApp(dir: Path) {
    val packageJson = dir.resolve("package.json")
    verify(packageJson.exists(), "Electron requires file 'package.json' to be included at the root of your inputs.")
    val mainFile = getMainFileName(packageJson.readText())
    val mainFilePath = dir.resolve(mainFile)
    verify(mainFilePath.exists(), "Could not find file '$mainFile', which is defined as the \"main\" entry point in 'package.json'. Did you forget to include it into your inputs?")
  }

  /**
   * A packaged app.asar is checked by extracting it, and plain inputs are checked in place.
   * Validation happens before the layout is built.
   */
  override fun build(shell: Shell) {
    val bci = baseConfiguredInputs.result
    val appAsar = bci / "app.asar"
    if (appAsar.exists())
      validateAsarFile(shell, appAsar)
    else
      validateApp(baseConfiguredInputs.result)
    super.build(shell)
  }

  /**
   * If the extraction tool can't run, a warning is printed and the build continues. Validation
   * errors inside the extracted app still fail the build.
   */
  private fun validateAsarFile(shell: Shell, appAsar: Path) {
    try {
      with(shell) {
        cd(mktmp()) {
          // Unpack the archive into the temporary directory and check it like a plain input directory.
          command("npx", "@electron/asar", "extract", appAsar.toString(), "app")
          validateApp(pwd / "app")
        }
      }
    }
    catch (ex: SubprocessFailed) {
      PrintUtils.warnOnce("Unable to validate contents of 'app.asar': ${ex.localizedMessage}")
    }
  }
}
