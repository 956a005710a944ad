/*
 * Packages Electron apps. The task imports the prebuilt Electron zip that matches the machine's OS
 * and CPU and remaps its layout so the executable carries the app's name. It reports itself
 * unavailable when no Electron version is configured. Before the inherited layout build runs,
 * build checks the inputs: either a plain directory with package.json and its main file, or an
 * app.asar that is extracted with npx and checked the same way. moveOrBuildASAR either moves an
 * existing app.asar into place, or checks and prunes node_modules with npm and packs the app
 * directory with @electron/asar, warning about symbolic links along the way.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.progress.api.ProgressReport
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
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import hydraulic.utils.error.UserError.Companion.verify
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.relativeTo

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
   * The presence of this internal key marks that the Electron stdlib config was included;
   * calculateImports refuses to continue without it.
   */
  private val stdlibWasImported = appConfig.outerConfig.hasPath("internal.electron-stdlib-imported")

  /**
   * A null app.electron.version means this is not an Electron app, and both getTaskUnavailability
   * and calculateImports key off this.
   */
  private val isElectronApp: Boolean = config.version != null

  /**
   * Only valid for Electron apps; reading it otherwise fails the check with IllegalStateException.
   */
  val electronVersion: String
    get() {
      check(isElectronApp)
      return config.version!!
    }

  /**
   * Returns null (available) when a version is set, otherwise a DisabledByConfiguration naming the
   * key that enables the task.
   */
  override fun getTaskUnavailability(): BuildTask.Unavailable? {
    return BuildTask.DisabledByConfiguration("app.electron.version").takeIf { config.version == null }
  }

  /**
   * Produces the platform token used in Electron's release file names; an unsupported OS fails
   * through unreachable.
   */
  private val electronOS: String
    get() = when (machine.os) {
        // Mac builds download the "darwin" Electron distribution, not the App Store's "mas".
        OperatingSystems.macOS -> "darwin"
        OperatingSystems.Windows -> "win32"
        OperatingSystems.Linux -> "linux"
        else -> unreachable("Unsupported Electron operating system ${machine.os}")
    }

  /**
   * Produces the CPU token for the release file name; for example, AARCH64 maps to "arm64".
   */
  private val electronCPU: String
    get() =          when (machine.cpu) {
            CPUArchitectures.AMD64 -> "x64"
            CPUArchitectures.AARCH64 -> "arm64"
            else -> unreachable("Unsupported Electron CPU architecture ${machine.cpu}")
        }

  /**
   * Layout rules handed to importURL, where a leading "-" drops a path and "a -> b" relocates it.
   * On macOS the bundle's Contents becomes the root, minus the stock Electron binary. On Windows
   * and Linux the default app archive is dropped and the executable is renamed after the app.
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

  /**
   * For non-Electron apps no import is made. For example, version 28.1.0 on Windows AMD64 resolves
   * "v28.1.0/electron-v28.1.0-win32-x64.zip" against downloadBaseURL.
   */
  override fun calculateImports() {
    if (!isElectronApp) return
    verify(stdlibWasImported, "Electron not configured correctly. You must have 'include required(\"/stdlib/electron/electron.conf\")' in your config at the top level to use Electron.")
    // Regex.matches requires the whole string to match, so "28.1.0" passes while "^28.1.0" or
    // "28.1.0-beta.1" is rejected.
    verify(versionRegex.matches(electronVersion),
            "You must set a specific Electron version (currently set to \"$electronVersion\") for use with " +
                "Conveyor; semver version ranges aren't supported. The simplest way to do this is to include " +
                "your `package-lock.json` file in the config. See https://docs.example/redir/electron-version " +
                "for details.")
    importURL(
      archiveURL = config.downloadBaseURL.resolve("v${electronVersion}/electron-v${electronVersion}-${electronOS}-${electronCPU}.zip"),
      remap = remap,
      cache = false)
  }

  private val versionRegex = "\\d+\\.\\d+\\.\\d+".toRegex()

  /**
   * A parse error or a non-object top level raises IllegalArgumentException, which is rethrown as
   * a UserError. A missing "main" key gets its own message.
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

  /**
   * Ensures package.json exists at the root of dir and that the file named by its "main" entry
   * exists relative to dir.
   */
  private fun validateApp(dir: Path) {
    val packageJson = dir.resolve("package.json")
    verify(packageJson.exists(), "Electron requires file 'package.json' to be included at the root of your inputs.")
    val mainFile = getMainFileName(packageJson.readText())
    val mainFilePath = dir.resolve(mainFile)
    verify(mainFilePath.exists(), "Could not find file '$mainFile', which is defined as the \"main\" entry point in 'package.json'. Did you forget to include it into your inputs?")
  }

  /**
   * A prebuilt app.asar at the input root takes precedence over checking the directory itself.
   * Validation happens before super.build, so bad inputs fail early.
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
   * If the npx extraction subprocess fails, only a one-time warning is printed. A UserError from
   * validateApp still propagates and fails the build.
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

/**
 * An existing app.asar (and its .unpacked directory) is moved into baseDirectory unchanged.
 * Otherwise the app directory is checked, optionally pruned and packed, and then deleted when
 * packing happens.
 */
fun moveOrBuildASAR(shell: Shell, buildContext: BuildContext, config: ElectronConfig, baseDirectory: String): Unit = with(shell) {
    val appDir = path("$baseDirectory/app")
    val preBuiltASAR = appDir / "app.asar"
    if (Files.isRegularFile(preBuiltASAR)) {
        // An app.asar already exists, just move it rather than rebuilding.
        mv(preBuiltASAR, baseDirectory)
        val unpacked = appDir / "app.asar.unpacked"
        if (Files.isDirectory(unpacked))
            mv(unpacked, "$baseDirectory/app.asar.unpacked")

        if (ls(appDir).isEmpty()) {
            // Remove the now empty app directory.
            rm(appDir)
        }
        return
    }

    // We are building the asar file and need to check the input
    val hasNodeModules = Files.isDirectory(appDir / "node_modules")
    // These checks run only when node_modules exists, inside the app directory.
    if (hasNodeModules) cd(appDir) {
        val npmVersion = try {
            invoke<String>("npm --version").trim()
        } catch (t: Throwable) {
            // A UserError passes through unchanged; a failed npm subprocess becomes a UserError
            // suggesting npm may be missing.
            if (t is UserError) throw t
            if (t is SubprocessFailed) {
                throw UserError("Unable to determine the installed version of NPM. Do you have it installed?", t)
            }
            throw t
        }
        // Only the major version is compared. For example, "6.14.4" gives 6 and warns, "10.2.0"
        // gives 10 and does not, and an unparseable value counts as 0 and warns.
        if ((npmVersion.substringBefore(".").toIntOrNull() ?: 0) < 7)
            PrintUtils.warnOnce("You seem to be using an unsupported version of npm ($npmVersion). Consider upgrading to a newer version.")

        // The npm ls call below reads only the lock file, so one is generated temporarily when
        // absent and deleted afterwards.
        val lockPreexists = path("package-lock.json").exists()
        if (!lockPreexists) {
            // User didn't provide a lock file, so let's do that.
            invoke("npm --silent i --package-lock-only")
        }

        // Symbolically linked dependencies must be installed as regular dependencies.
        val displayError = "You can use `npm i --install-links` to install those nodes as regular dependencies:"
        // The first parseable line is the project root. Each later entry is stripped of the root
        // and the "/node_modules/" prefix, with backslashes normalized. For example,
        // "/w/app/node_modules/foo" becomes "foo".
        val symLinks = invoke<List<String>>("npm ls --link --parseable --omit=dev --package-lock-only")
        val rootPath = symLinks.first()
        val nonRootSymLinks = symLinks.drop(1).map {
            val relative = it.removePrefix(rootPath).replace("\\", "/")
            relative.removePrefix("/node_modules/")
        }
        if (nonRootSymLinks.isNotEmpty()) {
            throw UserError("Nodes set as symbolic links are not supported. $displayError\n" + nonRootSymLinks.bulletedList())
        }

        if (!lockPreexists) {
            // Restore state.
            rm("package-lock.json")
        }
    }

    // Nothing to prune in an app that has no node_modules!
    if (hasNodeModules && config.prune) {
        // The finally block marks progress complete even if pruning fails.
        try {
            progressTracker?.report(ProgressReport.createIndeterminate("Pruning dev only nodes"))
            cd(appDir) {
                invoke("npm --silent prune --omit=dev >log:info")
            }
        } finally {
            progressTracker?.report(ProgressReport.create("Pruning dev only nodes", 1, 1))
        }
    }

    // Without asar settings the app directory is left unpacked in place.
    val asarInfo = config.asar ?: return
    NPXRunner.with(buildContext.cache, "@electron/asar@${asarInfo.version}") {
        // Each option is wrapped in single quotes so globs reach asar rather than being expanded
        // by the shell.
        val args = buildList {
            if (asarInfo.ordering != null)
                add("'--ordering=${asarInfo.ordering!!.toAbsolutePath()}'")
            for (file in asarInfo.unpack)
                add("'--unpack=$file'") // It can be a glob so keep the quotes.
            for (dir in asarInfo.unpackDir)
                add("'--unpack-dir=$dir'")
        }.joinToString(" ")
        checkForSymlinks(appDir) // If symlinks are found, warn the user.
        try {
            progressTracker?.report(ProgressReport.createIndeterminate("Generating app.asar"))
            invoke(npx("@electron/asar p $args '$appDir' '$baseDirectory/app.asar'"))
        } finally {
            progressTracker?.report(ProgressReport.create("Generating app.asar", 1, 1))
        }

        // Done generating the asar file, remove the app dir.
        rm(appDir)
    }
}

/**
 * parallelWalk may call the callback concurrently, so matches are collected in a
 * ConcurrentLinkedQueue. Paths are reported relative to appDir, and a single warning lists them
 * all.
 */
private fun Shell.checkForSymlinks(appDir: Path) {
    val symLinks = ConcurrentLinkedQueue<Path>()
    parallelWalk(appDir) { file ->
        if (Files.isSymbolicLink(file)) {
            symLinks.add(file.relativeTo(appDir))
        }
    }
    if (symLinks.isNotEmpty()) {
        val message = "The following files are symbolic links. When packaged in an ASAR archive, they might not " +
                "work correctly in Windows. You might want to remove them from your inputs:\n" +
                symLinks.bulletedList()
        PrintUtils.warnOnce(message)
    }
}
