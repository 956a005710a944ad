/*
 * Builds the Windows application directory from one of three sources: a JVM launcher build, an
 * Electron runtime plus the app inputs, or the raw inputs as native EXEs. Every EXE found is then
 * given the configured manifest and possibly the icon, and may have its console/GUI subsystem flag
 * switched. The icon is copied, signable files are signed, and the entry point list is written as
 * entrypoints.json. `build` works inside an `app` subdirectory and writes the JSON one level up,
 * which is the layout that `loadFrom` reads back from a cache entry. `ExeSet` is built lazily from
 * that result and splits the primary entry point from the rest.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveOrBuildASAR
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.conveyor.win.peHeaderOffset
import hydraulic.conveyor.win.WindowsSignerTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.div
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.jsign.pe.PEFile
import net.jsign.pe.Subsystem
import org.tinylog.kotlin.Logger

/**
 * The flavour checks always test `isJVMApp()` before `isElectronApp()`, so a JVM app takes
 * priority even when an Electron dependency is present.
 */
@WindowsMachineScope
class WindowsAppTask(
  private val build: ConveyorBuildContext,
  private val machine: Machine,
  appConfig: AppConfig,
  private val windowsIcon: WindowsIconTask,
  private val windowsConfig: WindowsConfig,
  private val jvmHelper: JVMAppTaskHelper,
  private val baseConfiguredInputs: BaseConfiguredInputsTask,
  private val signerTask: WindowsSignerTask,
  @OptionalDependency private var electron: ElectronTask?,
) : CachedBuildTask<ExecutableProgramDirectory<WindowsAppTask.WindowsEntryPoint>>(build, 10),
  Gettable,
  CanRequireSigningKey {
  init {
    // Throws IllegalArgumentException at construction if the target machine is not Windows.
    require(machine.os == OperatingSystems.Windows)
  }

  private val fsname = appConfig.fsname
  private val appDisplayName = appConfig.displayName
  /**
   * Null when no updates section is configured, which shows as "<not set>" in the cache key. Only
   * an explicit true triggers the CLI-only rejection in `populateJVMApp`.
   */
  private val blockStart = windowsConfig.updates?.blockStart
  private val overrideIcon = windowsConfig.overrideIcon

  /**
   * A JVM app is one for which the helper reports no unavailability reason.
   */
  fun isJVMApp() = jvmHelper.unavailability == null
  private fun isElectronApp() = electron != null

  /**
   * The JVM helper's dependencies are added only for JVM apps; otherwise null is passed to `plus`.
   */
  override fun getTaskDependencies(): TaskDependencies = super.getTaskDependencies().plus(if (isJVMApp()) jvmHelper.dependencies else null)

  /**
   * JVM apps keep launchers in `bin` and app files in `app`. Other flavours use the root for both,
   * so the icon lands at `app/app.ico` or `./app.ico` respectively.
   */
  private val launcherPath get() = Paths.get(if (isJVMApp()) "bin" else ".")
  private val appFilesPath get() = Paths.get(if (isJVMApp()) "app" else ".")
  /**
   * Any change to this text gives a different cache entry. The three `%s` slots are filled in
   * order with the signer result, the rendered manifest and the flavour-specific section; for
   * native apps that section is empty. A null `console` setting is described as
   * "cli-autodetected".
   */
  override val cacheKey get() =
    """
            Editing the EXE to produce a ${if (windowsConfig.console == null) "cli-autodetected" else if (windowsConfig.console == true) "console mode" else "GUI"} Windows app.
            
            FS Name: $fsname
            Display name: $appDisplayName
            Block start? ${blockStart ?: "<not set>"}
            Override icon: ${overrideIcon}

            ## Signing            
            
            %s 
            
            ## Manifest
            
            %s
            
            ## ${if (isJVMApp()) "JVM" else if (isElectronApp()) "Electron" else "Native"}
            
            %s            
        """.trimIndent().format(
      signerTask.result,
      windowsConfig.manifests.exe.render(),
      if (isJVMApp()) jvmHelper.cacheKey else if (isElectronApp()) electron!!.config.toString() else ""
    )

  /**
   * Stored paths are relative to the app directory and are re-rooted here. For example,
   * "bin/MyApp.exe" becomes "<cacheEntry>/app/bin/MyApp.exe". `ExeSet` relies on this when it
   * relativizes the paths against `result.root`.
   */
  override fun loadFrom(cacheEntry: Path) : ExecutableProgramDirectory<WindowsEntryPoint> {
    val jsonEntryPoints = cacheEntry / "entrypoints.json"
    val nativeAppPath = cacheEntry / "app"
    val entryPoints = Json.decodeFromString<List<WindowsEntryPoint>>(jsonEntryPoints.readText())
    val entryPaths = entryPoints.map { it.copy(path = (nativeAppPath / it.entryPointPath).toString()) }
    return ExecutableProgramDirectory(nativeAppPath, entryPaths)
  }

  override fun getPathToGet() = result.root

  /**
   * The order matters: populate, embed resources, copy the icon, then sign. Signing comes after
   * the EXE edits so that the signatures cover the final bytes. The JSON is written last.
   */
  override fun build(shell: Shell) {
    with(shell) {
      jvmHelper.maybeVerifyWeHaveAJVM()
      // Working in `app` keeps `../entrypoints.json` beside the app directory, matching
      // `loadFrom`.
      shell.cd("app")

      val entryPoints = if (isJVMApp())
        populateJVMApp(shell)
      else if (isElectronApp())
        populateElectronApp(shell)
      else {
        shell.cp(baseConfiguredInputs.result, ".")
        val console = windowsConfig.console
        // Sorting gives a stable entry point order between builds.
        val exes = shell.ls("*.exe").sorted()

        UserError.verify(exes.isNotEmpty(), "No EXE files were found in the root of the Windows inputs.")
        val appExeName = "$fsname.exe"
        // A lone EXE is primary whatever its name. With several EXEs, the one named exactly
        // `fsname.exe` (case-sensitive) is primary. For example, with fsname "foo" and [bar.exe,
        // foo.exe], foo.exe is primary.
        val primaryEntryPoint = exes.singleOrNull()
        if (primaryEntryPoint == null) {
          // If there is more than one EXE then one of them must be named to match the fsname because we need to choose one as the primary exe.
          UserError.verify(
            exes.any { it.fileName.toString() == appExeName },
            "When there is more than one EXE you must name one $appExeName to disambiguate the primary entry point:\n${exes.bulletedList { it.fileName.toString() }}"
          )
        }
        // All native EXEs share the global console setting; null leaves their subsystem alone.
        exes.map { exe ->
          WindowsEntryPoint(
            exe.fileName.toString(),
            console,
            (exe == primaryEntryPoint) || (exe.fileName.toString() == appExeName)
          )
        }
      }

      // Fails with IllegalStateException if zero or several entry points are marked primary.
      check(entryPoints.count { it.primaryGUIEntryPoint } == 1)

      UserError.verify(entryPoints.isNotEmpty(), "No Windows executables were found in the inputs.")

      // Embed icon & manifest in Windows executables. All EXEs get the same resources, CLI ones included.
      for (entryPoint in entryPoints) {
        // Entry point paths are relative to the current `app` directory.
        val path = shell.dir() / entryPoint.path
        require(path.extension.lowercase() == "exe")
        // The channel is opened read-write because resources and the subsystem field are patched
        // in place; `use` closes it even on failure.
        FileChannel.open(path, java.nio.file.StandardOpenOption.READ, java.nio.file.StandardOpenOption.WRITE).use { file ->
          // A failure here isn't fatal: warn and carry on with the next EXE.
          try {
            // Failures here, including the `.ico` check inside, are caught below and reported as a
            // warning.
            embedIconsAndManifest(file)
            // A null console mode skips the subsystem change entirely.
            entryPoint.consoleMode?.let { modifySubsystemID(file, it) }
          } catch (e: Exception) {
            PrintUtils.warnOnce("Could not enhance ${path.fileName}. ${e.message}")
            Logger.error(e, "Could not embed icons/manifest or flip subsystem ID for  ${path.fileName}")
          }
        }
      }

      shell.cp(windowsIcon.result, "${appFilesPath}/app.ico")
      signAllCodeFiles(shell)

      // Paths are serialized as relative strings, one level above `app`.
      shell.write("../entrypoints.json", Json.encodeToString(entryPoints))
    }
  }

  /**
   * Copies the Electron runtime into the app directory and the user's inputs into `resources/app`,
   * then lets `moveOrBuildASAR` process `resources`. The single primary entry point expects an EXE
   * named after the display name, which the embedding loop later opens.
   */
  private fun populateElectronApp(shell: Shell) : List<WindowsEntryPoint> {
    check(isElectronApp())
    shell.cp(electron!!.result, shell.dir())
    shell.cp(baseConfiguredInputs.result, shell.mkdir("resources/app"))
    moveOrBuildASAR(shell, build, electron!!.config, "resources")
    return listOf(
      WindowsEntryPoint(
        "${appDisplayName}.exe",
        windowsConfig.console,
        true
      )
    )
  }

  /**
   * Returns early when the signer will not sign. Otherwise each signable file is signed through
   * its own cache entry, keyed by the file's fingerprint and the signer, so unchanged files reuse
   * an earlier signed copy.
   */
  private fun signAllCodeFiles(shell: Shell) {
    with(shell) {
      val signer = signerTask.result
      if (!signer.willSign)
        return
      // Progress is indeterminate because the count is reported only as files are consumed.
      val codeFiles = StreamsAndIterators.withProgress(findAllCodeFiles(shell.dir()), progressTracker, ProgressReport.createIndeterminate("Signing"))
      for (codeFile in codeFiles) {
        // Sign a copy of the file inside a cache entry, then hard-link the signed file back into place.
        cacheGet(
          """
                  |# Signed Windows PE file ${codeFile.fileName}
                  |
                  |Fingerprint: ${codeFile.fingerprint()}
                  |Signer: $signer
                """.trimMargin()
        ) { dir ->
          val signingCopy = Files.copy(codeFile, dir / codeFile.fileName)
          // The signer works on the copy inside the cache directory, never on the build output
          // directly.
          signer.sign(signingCopy)
        }.use { cacheEntry ->
          Files.delete(codeFile)
          // The original must be deleted first because `Files.createLink` fails if the target
          // exists; the output then shares the signed cached file.
          Files.createLink(codeFile, cacheEntry.directory / codeFile.fileName)
        }
      }
    }
  }

  /**
   * Recursively walks the given directory and returns every file the signer considers signable, sorted.
   */
  private fun findAllCodeFiles(dir: Path): List<Path> = Files.walk(dir).use {
    // The walk stream is closed by `use`; sorting gives a deterministic signing order.
    it.filter { path ->
      signerTask.result.isSignable(path)
    }.toList().sorted()
  }

  /**
   * The manifest is always replaced. Icons are replaced only when the EXE has none or
   * `overrideIcon` is set, and the Version resource is always removed. The edited image is written
   * back through the same channel.
   */
  private fun embedIconsAndManifest(file: FileChannel) {
    val icon = windowsIcon.result
    // A non-.ico icon fails this check, which `build` turns into a warning for that EXE.
    check("$icon".lowercase().endsWith(".ico"))
    val manifestText = windowsConfig.manifests.exe.render()
    Logger.debug { "Embedding icon $icon and manifest:\n$manifestText" }
    val editor = PEResourceEditor.loadFrom(file)
    editor.setManifest(manifestText)
    if (editor.icons.isEmpty() || windowsConfig.overrideIcon) {
      Logger.debug("First icon ID is ${editor.firstIconID}")
      editor.setIcons(listOf(ByteBuffer.wrap(Files.readAllBytes(icon))))
    }
    // Remove the version info resource.
    editor.removeResource("Version")
    editor.saveTo(file)
  }

  /**
   * jsign reads the current subsystem, and the file is written only when it differs from the
   * wanted one.
   */
  private fun modifySubsystemID(file: FileChannel, isConsoleApp: Boolean) {
    val parser = PEFile(file)
    val goodSubsystem = if (isConsoleApp) Subsystem.WINDOWS_CUI else Subsystem.WINDOWS_GUI
    if (parser.subsystem != goodSubsystem) {
      Logger.debug { "Changing subsystem ID to ${if (isConsoleApp) "console" else "GUI"}" }
      // 3 is the Windows console subsystem, 2 is Windows GUI. The subsystem field sits 92 bytes past the PE header offset:
      // 4 bytes of PE signature, 20 bytes of COFF header, then offset 68 within the optional header.
      val id = if (isConsoleApp) 3 else 2
      // Writes the 16-bit ID little-endian; for a console app that is the bytes 03 00. `flip`
      // limits the buffer to exactly those two bytes.
      file.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(id.toShort()).flip(), peHeaderOffset(file) + 92)
    }
  }

  /**
   * The check is case-insensitive: "Tool" becomes "Tool.exe", while "Tool.EXE" is returned
   * unchanged.
   */
  private fun ensureExeSuffix(name: String): String {
    return if (!name.lowercase().endsWith(".exe"))
      "$name.exe"
    else name
  }

  /**
   * Builds one GUI launcher and copies it for each CLI config. The JVM helper then lays out
   * launchers, app files and runtime, after which the runtime is adjusted and the entry points are
   * collected with the GUI one first.
   */
  private fun populateJVMApp(shell: Shell): List<WindowsEntryPoint> {
    with(shell) {
      val jvmConfig = jvmHelper.enhancedConfig

      // GUI console mode resolves from the launcher setting, then the Windows setting, then false.
      val gui = JVMLauncher(
        ensureExeSuffix(jvmConfig.gui.exeName ?: "$appDisplayName.exe"),
        machine,
        jvmConfig.gui,
        signerTask.result.willSign,
        consoleMode = jvmConfig.gui.console ?: windowsConfig.console ?: false,
        overrideAPPDATAEnv = jvmConfig.windows.overrideAPPDATAEnv
      )

      UserError.verifyNotNull(gui.jvmConfig.mainClass, "Your application must have a GUI entry point for Windows. If your app is CLI only, try setting its entry point as the GUI entry point anyway.")
      val cliLaunchers = jvmConfig.cli.map {
        val exeName = ensureExeSuffix(it.exeName!!)
        // CLI launchers default to console mode, the GUI launcher defaults to not.
        val console = it.console ?: windowsConfig.console ?: true
        gui.copy(launcherName = exeName, jvmConfig = it, consoleMode = console)
      }

      val options = JVMAppTaskHelper.Options(launcherPath, appFilesPath, Paths.get("."), gui, cliLaunchers, Paths.get("."))
      if (gui.jvmConfig.mainClass == null && blockStart == true) {
        throw UserError("Windows CLI applications cannot use aggressive updates. Windows doesn't check for updates during the CLI launch code path. Try " +
        "setting `app.windows.updates` to `background` or `manual`.")
      }
      jvmHelper.build(shell.dir(), options, progressTracker)

      // Moves `bin/server/jvm.dll` up into `bin`. `Files.move` throws if the source is missing or
      // the target already exists.
      val jdkBinPath = shell.dir() / options.runtimePath / "bin"
      val serverDir = jdkBinPath / "server"
      val serverDLL = serverDir / "jvm.dll"
      val binDLL = jdkBinPath / "jvm.dll"
      Files.move(serverDLL, binDLL)
      // The `server` directory is deleted only when the move left it empty.
      if (serverDir.listDirectoryEntries().isEmpty())
        Files.delete(serverDir)

      // Paths are resolved against the current directory, and missing files are skipped.
      for (fileToRemove in jvmHelper.enhancedConfig.unwantedJDKFiles) {
        if (shell.exists(fileToRemove)) {
          Logger.debug { "Removing unwanted JDK file $fileToRemove" }
          shell.rm(fileToRemove)
        }
      }

      val guiEntryPoint = WindowsEntryPoint(
        path = "${launcherPath / gui.launcherName}",
        consoleMode = gui.consoleMode,
        primaryGUIEntryPoint = true
      )
      val cliEntryPoints = options.cliLaunchers.map {
        WindowsEntryPoint(
          path = "${options.launcherPath / it.launcherName}",
          consoleMode = it.consoleMode,
          primaryGUIEntryPoint = false
        )
      }

      // Any other EXE in the launcher directory becomes an additional, non-primary entry point.
      val expectedEntryPoints = listOf(gui.launcherName) + options.cliLaunchers.map { it.launcherName }
      // Name matching against the expected launchers is exact and case-sensitive.
      val extraEntryPoints = shell.ls(shell.dir() / options.launcherPath)
        .filter { it.fileName.toString().lowercase().endsWith(".exe") }
        .filter { ! expectedEntryPoints.contains(it.fileName.toString()) }
        .map {
          WindowsEntryPoint(
            path = "${options.launcherPath / it.fileName}",
            consoleMode = null, // Leaves the EXE's subsystem ID as it is.
            primaryGUIEntryPoint = false
          )
        }

      if (extraEntryPoints.isNotEmpty())
        Logger.debug("Extra entry points:\n${extraEntryPoints.bulletedList()}")

      return listOf(guiEntryPoint) + cliEntryPoints + extraEntryPoints
    }
  }

  /**
   * Built lazily, on first access to `exes`, from the finished result. `single` throws unless
   * exactly one entry point is primary. Paths become strings relative to the root, for example
   * `/x/app/bin/A.exe` becomes "bin/A.exe".
   */
  inner class ExeSet {
    val startMenuEntryPoints: Set<String>
    val nonStartMenuEntryPoints: Set<String>

    init {
      val primaryGUIEntryPoint = result.entryPoints.single { it.primaryGUIEntryPoint }
      startMenuEntryPoints = sortedSetOf<String>(primaryGUIEntryPoint.entryPointPath.relativeTo(result.root).toString())
      nonStartMenuEntryPoints = result.entryPoints
        .filter { !it.primaryGUIEntryPoint }
        .map { it.entryPointPath.relativeTo(result.root).toString() }
        .toSortedSet()
    }
  }
  val exes by lazy { ExeSet() }

  /**
   * Serialized to entrypoints.json. `path` is relative during `build` and re-rooted by `loadFrom`,
   * and a null `consoleMode` leaves the EXE's subsystem untouched.
   */
  @Serializable
  data class WindowsEntryPoint(
    val path: String,
    val consoleMode: Boolean?,

    /**
     * If this is set to true then the entry point is considered the "primary" one, the one put on the Start menu.
     * Exactly one entry point in the set is primary; all others are secondary.
     */
    val primaryGUIEntryPoint: Boolean
  ) : ExecutableProgramDirectory.EntryPoint {
    /**
     * A new Path is parsed from `path` on each access.
     */
    override val entryPointPath: Path get() = Path.of(path)
  }
}
