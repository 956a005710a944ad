/*
 * Builds a macOS .app bundle for one CPU architecture under app/<appFolderName>, from a JVM,
 * Electron or native input, then signs it and tidies its permissions. build() calls
 * layoutAppFolder, which picks a populate method by app kind; each populate method returns the
 * executables in Contents/MacOS. layoutAppFolder then writes the icon, Info.plist and PkgInfo, and
 * can check each Mach-O binary's minimum macOS version against LSMinimumSystemVersion. Mach-O
 * files are read with the MachO and MachOFat parsers over Kaitai streams through
 * applyToEachMachOArch, which handles both universal and single-architecture files. The icon,
 * Info.plist and base-input task results must exist before building, and the signer reads the
 * Info.plist result when it is first used.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigValueFactory.fromAnyRef

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.conveyor.mac.deobfuscateBinary
import hydraulic.conveyor.mac.injectMacDylib
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveOrBuildASAR
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.verifyExists
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.selectNearestPreferringGreater
import hydraulic.utils.text.ComparableVersion

import io.kaitai.struct.KaitaiStream
import io.kaitai.struct.RandomAccessFileKaitaiStream

import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path

import kotlin.ULong
import kotlin.io.path.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.div
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

/**
 * When electron is injected as non-null and the JVM helper reports no unavailability, the JVM
 * layout still wins, because isJVMApp is tested first everywhere.
 */
@MacMachineScope
class MacAppTask(
    private val build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val appleICNS: AppleIconConversionTask,
    private val cpu: CPUArchitecture,
    private val bundleExtras: MacBundleExtrasTask,
    private val keys: MacKeys,
    private val config: MacConfigAccess,
    private val machine: Machine,
    private val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val infoPlistTask: InfoPlistTask,
    @OptionalDependency var electron: ElectronTask?
) : ExecutableProgramDirectoryTask<ExecutableProgramDirectory.EntryPoint>(build, 23), CanRequireSigningKey {

    /**
     * Created on first access, which is either cacheKey or maybeSign, so infoPlistTask must
     * already have a result by then.
     */
    private val signer: MacSigner by lazy { createSigner(appConfig, this) }

    /**
     * The JVM helper's dependencies are added only when it reports the app as a JVM app; Electron
     * and native bundles leave them out.
     */
    override fun getTaskDependencies()
        = super.getTaskDependencies() + jvmHelper.dependencies.takeIf { isJVMApp }

    /**
     * The first non-null reason wins: super's reason, then an arm64 build with signing not
     * requested, then an arm64 build with signing requested but no certificate; other CPUs are
     * never blocked here.
     */
    override fun getTaskUnavailability() = super.getTaskUnavailability()
        ?: BuildTask.DisabledByConfiguration("app.mac.sign").takeIf { cpu == CPUArchitectures.AARCH64 && !config.signingRequested }
        ?: BuildTask.Unavailable("No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory.").takeIf { cpu == CPUArchitectures.AARCH64 && !config.signingAvailable }

    init {
        // A non-macOS machine fails construction with IllegalArgumentException.
        require(machine.os == OperatingSystems.macOS)
    }

    private val isJVMApp get() = jvmHelper.unavailability == null
    private val isElectronApp get() = electron != null

    /**
     * The key joins the Mac config, the flavour-specific input and the signer summary, so a change
     * to any of them gives a new cache entry; reading it also forces the lazy signer into
     * existence.
     */
    override val cacheKey
        get() = """
                ## Config
                        
                %s
        
                ## ${if (isJVMApp) "JVM" else if (isElectronApp) "Electron" else "Native"}
                    
                %s
                
                ## Signing
                
                %s
            """.trimIndent().format(
                config.toString(),
                when {
                    // A JVM app is keyed on the helper's own cache key, an Electron app on its
                    // config text, and a native app contributes an empty section.
                    isJVMApp -> jvmHelper.cacheKey
                    isElectronApp -> electron!!.config.toString()
                    else -> ""
                },
                signer.summarize()
            )

    /**
     * The order is fixed: the layout is built first, signing runs over the finished bundle, and
     * permissions are corrected last on the signed folder.
     */
    override fun build(shell: Shell) {
        jvmHelper.maybeVerifyWeHaveAJVM()

        shell.cd("app") {
            layoutAppFolder(shell)
        }
        maybeSign(shell)

        // Clean up read-only bits and group/other write permissions.
        correctPermissionsAndXAttrs(with(shell) { dir() / "app" / config.appFolderName })
    }

    private fun layoutAppFolder(shell: Shell) {
        shell.cd(config.appFolderName) {
            // Each branch returns the executables in Contents/MacOS; the first entry becomes
            // CFBundleExecutable further down.
            val exeNames = if (isJVMApp) {
                populateJVMApp(shell)
            } else if (isElectronApp) {
                populateElectronApp(shell)
            } else {
                populateNativeApp(shell)
            }

            // An empty list or any non-Mach-O file under Contents/MacOS stops the build with a
            // UserError.
            UserError.verify(exeNames.isNotEmpty(),
                "No executables were found in the Contents/MacOS directory for $machine.")
            for (exeName in exeNames) {
                UserError.verify(MacBundle.isMachOFile(exeName),
                    "File `${exeName.name}` is not a Mach-O binary. " +
                            "Only binaries are meant to be placed under directory Contents/MacOS of your bundle.")
            }

            shell.cd("Contents") {
                // Show the icon for this app
                val icnsFile = appleICNS.result!!
                shell.cp(icnsFile, shell.path("Resources/icon.icns"))
                // Make the app launch in an appropriate way, collect required version, etc
                writeAppInfoPList(shell, exeNames[0].name)
                generatePkgInfo(shell)
                // Add support for per-arch metadata.
                bundleExtras.addMacBundleArchExtras(shell)
            }

            if (config.checkBinaryVersions) {
                ensureMachOBinariesAreCompatibleWithDeclaredMinVersion(shell)
            } else {
                Logger.debug { "Not checking Mach-O binaries against LSMinimumSystemVersion." }
            }
        }
    }

    private fun ensureMachOBinariesAreCompatibleWithDeclaredMinVersion(shell: Shell) {
        // Reads the minimum version back out of the Info.plist task result, so the check uses
        // exactly what the bundle declares.
        val requiredMinVersion =
            infoPlistTask.result!!.toConfig().getValue("LSMinimumSystemVersion").unwrapped() as String
        val filesWithMinOsRequirements = HashMap<Path, ULong>()

        // scan and record versions
        val trackable = shell.progressTracker
        val activity = "Scanning app to calculate min required OS version"
        val entireSystemRequiredMinVersion =
            try {
                // The progress report starts as indeterminate, and the finally block marks it
                // complete as 1 of 1 even if the scan throws.
                trackable?.report(ProgressReport.createIndeterminate(activity))
                scanMacBundleForMinRequiredOSVersion(
                    MacBundle.from(shell.dir()), filesWithMinOsRequirements
                )
            } finally {
                trackable?.report(ProgressReport.create(activity, 1, 1))
            }

        val entireSystemRequiredMinVersionStr =
            formatLCBuildVersionToString(entireSystemRequiredMinVersion)
        Logger.debug { "LSMinimumSystemVersion is $requiredMinVersion, binaries require at least $entireSystemRequiredMinVersionStr" }

        // compare
        val declaredMinVersion = ComparableVersion(requiredMinVersion)
        // Versions are compared as ComparableVersion strings, so an Info.plist value of "11.0"
        // against a binary that needs "12.0.0" raises the error below.
        if (ComparableVersion(entireSystemRequiredMinVersionStr) > declaredMinVersion) {

            // The error lists only files whose own recorded version exceeds the declared one, with
            // paths relative to the bundle.
            val problemFiles =
                filesWithMinOsRequirements.filter {
                    ComparableVersion(formatLCBuildVersionToString(it.value)) > declaredMinVersion
                }.map { it.key.relativeTo(shell.dir()) to it.value }

            throw UserError(
                "Required macOS version mismatch. Your app.mac.info-plist.LSMinimumSystemVersion key is " +
                        "$requiredMinVersion (possibly set automatically), but there are files that declare in their MachO " +
                        "headers that they require at least $entireSystemRequiredMinVersionStr:\n" +
                        problemFiles.bulletedList { "${it.first} (${formatLCBuildVersionToString(it.second)})" }
            )
        }
    }

    /**
     * Decodes the packed Mach-O version as major in the bits from 16 up, minor in bits 8 to 15 and
     * patch in bits 0 to 7; for example, 0x000A0F02 becomes "10.15.2".
     */
    private fun formatLCBuildVersionToString(verCode: ULong) =
        ((verCode shr 16).toString() + "." + ((verCode and 0xff00u) shr 8).toString() + "." + (verCode and 0xffu).toString())

    /**
     * The body is called once for each architecture slice whose CPU maps to x86_64 or arm64;
     * unknown CPU types are logged and skipped.
     */
    private fun applyToEachMachOArch(file: Path, body: (MachO, CPUArchitecture) -> Unit) {
        check(MacBundle.isMachOFile(file))
        var parsedAsFat = false
        val pathStr = file.absolutePathString()
        try {
            // The file is first parsed as a universal (fat) binary, and the reader is closed
            // before any fallback.
            RandomAccessFileKaitaiStream(pathStr).use { reader ->
                val fat = MachOFat(reader)
                for (arch in fat.fatArchs()) {
                    val cpu = arch.cputype().cpuConvert()
                    if (cpu != null) {
                        body(arch.`object`(), cpu)
                    } else {
                        Logger.warn("Skipping unknown MachO CPU for version analysis ${arch.cputype()}")
                    }
                }
            }
            // Set only after the fat parse finishes, so a magic mismatch falls through to the
            // single-architecture parse below.
            parsedAsFat = true
        } catch (e: KaitaiStream.ValidationNotEqualError) {
            // not a fat file
        }

        if (!parsedAsFat) {
            // A second, fresh stream parses the whole file as one thin Mach-O image.
            RandomAccessFileKaitaiStream(pathStr).use { reader ->
                val machO = MachO(reader)
                val cpu = machO.header().cputype().cpuConvert()
                if (cpu != null) {
                    body(machO, cpu)
                } else {
                    Logger.warn("Skipping unknown MachO CPU for version analysis ${machO.header().cputype()}")
                }
            }
        }
    }

    /**
     * The method recurses through nested bundles and returns the highest minimum macOS version
     * that any scanned binary needs. Along the way it records each file's version in the supplied
     * map.
     */
    private fun scanMacBundleForMinRequiredOSVersion(
        bundle: MacBundle, filesWithMinOsRequirements: MutableMap<Path, ULong>
    ): ULong {

        // Zero means that no binary in this bundle declared a version.
        var maxMinVersionRequirementAtBase: ULong = 0u

        bundle.scanResults.machOFiles.forEach { machOFile ->
            try {
                var minVersionRequirementOfFile = ULong.MAX_VALUE

                // Only the slice matching the target machine's CPU counts, so an x86_64 slice's
                // requirement is ignored when building for arm64.
                applyToEachMachOArch(machOFile) { machO, cpu ->
                    if (cpu == machine.cpu) {
                        // min version found in each cpu arch
                        machO.loadCommands().forEach { loadCommand ->
                            val minVersion: ULong? =

                                if (MachO.LoadCommandType.BUILD_VERSION == loadCommand.type()) {
                                    ((loadCommand.body() as MachO.BuildVersionCommand).minos().toULong())
                                } else if (MachO.LoadCommandType.VERSION_MIN_MACOSX == loadCommand.type()) {
                                    (loadCommand.body() as MachO.VersionMinCommand).version().let {
                                        (((it.major() shl 16) or (it.minor() shl 8) or it.release()).toULong())
                                    }
                                } else {
                                    null
                                }

                            // several version load commands in one binary: keep the lowest
                            if (minVersion != null) {
                                Logger.debug { "$machOFile ($cpu) requires macOS ${formatLCBuildVersionToString(minVersion)}" }
                                // If a file has several version commands, the map holds whichever
                                // one was seen last.
                                filesWithMinOsRequirements[machOFile] = minVersion

                                minVersionRequirementOfFile =
                                    minOf(minVersionRequirementOfFile, minVersion)
                            }
                        }
                    }
                }

                // Files with no version load command leave the value at MAX_VALUE and are left
                // out. Otherwise the highest per-file value wins; for example, files needing 11.0
                // and 12.3 give 12.3.
                if (minVersionRequirementOfFile != ULong.MAX_VALUE) {
                    maxMinVersionRequirementAtBase = maxOf(
                        maxMinVersionRequirementAtBase, minVersionRequirementOfFile
                    )
                }
            } catch (e: Exception) {
                // A file that fails to parse is logged and skipped, so it cannot stop the scan.
                Logger.error(
                    e, "Could not scan " + machOFile + " to determine min required macOS version."
                )
            }
        }

        // Frameworks and helper apps inside the bundle count towards the same overall maximum.
        for (nested in bundle.scanResults.nestedBundles) {
            maxMinVersionRequirementAtBase = maxOf(
                maxMinVersionRequirementAtBase,
                scanMacBundleForMinRequiredOSVersion(nested, filesWithMinOsRequirements)
            )
        }

        Logger.debug { "Bundle $bundle requires at least macOS ${formatLCBuildVersionToString(maxMinVersionRequirementAtBase)}" }
        return maxMinVersionRequirementAtBase
    }

    private fun copyElectronLauncher(shell: Shell, dest: Path) {
        val electron = checkNotNull(electron)
        // Get the versions list and map them to comparable versions paired with CDN paths
        val uri = URI(System.getProperty("conveyor.electron-launchers-url", "https://downloads.vendor.example/electron/launchers/"))
        // versions.txt is resolved against the base URL, which the conveyor.electron-launchers-url
        // system property can override.
        val versionsUri = uri.resolve("versions.txt")
        val resp = shell.wgetAsString(versionsUri)
        // Any status other than 200 fails with IllegalStateException.
        check(resp.statusCode() == HttpURLConnection.HTTP_OK)
        val versionsContent = resp.body()

        // Each line X of the list becomes the key X, mapped to the relative path
        // vX/electron-bootstrap-<cpu identifier>.
        val versions =
            versionsContent.splitToLineList().associate { ComparableVersion(it) to "v$it/electron-bootstrap-${cpu.identifier}" }

        // Select the launcher that is closest in specified version
        val requestedVersion = ComparableVersion(electron.electronVersion)
        // selectNearestPreferringGreater picks an entry for the requested Electron version; its
        // second value is the launcher path to download.
        val bestVersion = versions.selectNearestPreferringGreater(requestedVersion)
        Logger.debug { "Selected Electron launcher ${bestVersion.second} for Electron $requestedVersion" }

        // Download that launcher and install it
        val launcherURI = uri.resolve(bestVersion.second)
        shell.wget(launcherURI, dest)
    }

    /**
     * Turns the Electron task's output into this app's bundle and returns the contents of
     * Contents/MacOS after the changes.
     */
    private fun populateElectronApp(shell: Shell): List<Path> {
        val electron = checkNotNull(electron)
        // Copy in the app folder produced by the Electron task.
        shell.cp(electron.result!!, ".")

        // Now do some customizations.
        // Remove the icon that comes with Electron, we'll provide our own.
        shell.rm("Contents/Resources/electron.icns")
        // And the default app, because we'll provide our own app.asar.
        shell.rm("Contents/Resources/default_app.asar")

        // Use a launcher downloaded for this Electron version instead of the stock Electron executable.
        val exePath = "Contents/MacOS/${config.displayName}"
        // The downloaded launcher is written under the display name, in place of the stock
        // Electron executable.
        copyElectronLauncher(shell, shell.path(exePath))

        // Place the user's app into Contents/Resources.
        shell.cp(baseConfiguredInputs.result!!, shell.mkdir("Contents/Resources/app"))

        // Runs after the user's files are in Resources/app, because moveOrBuildASAR works on that
        // folder.
        moveOrBuildASAR( shell, build, electron.config, "Contents/Resources")
        injectSparkle(shell) // Must come after cp of app folder

        // Rename all the Helper apps in Frameworks
        for (oldElectronHelperApp in shell.ls("Contents/Frameworks/Electron Helper*.app")) {
            // Helper names are derived from the bundle name: "Electron Helper (GPU).app" gives
            // "GPU", and a plain "Electron Helper.app" keeps "Helper", since removeSurrounding
            // changes nothing when the brackets are absent.
            val oldFileName = oldElectronHelperApp.fileName.toString()
            val oldExeName = oldFileName.removeSuffix(".app")
            val helperName = oldExeName.removePrefix("Electron ").removeSurrounding("Helper (", ")")
            // The executable is renamed while the bundle still has its old name, because the paths
            // here and the plist path below use oldFileName.
            shell.mv(
                "Contents/Frameworks/$oldFileName/Contents/MacOS/$oldExeName",
                "Contents/Frameworks/$oldFileName/Contents/MacOS/${config.displayName} $helperName"
            )

            // Need to now edit plist in Helper app etc
            val pathOfHelperApp = shell.path("Contents/Frameworks/$oldFileName/Contents/Info.plist")

            // The helper's Info.plist is updated to match the renamed executable; for example, the
            // bundle identifier becomes <rdnsName>.ElectronHelperGPU.
            plistToConfigValue(pathOfHelperApp).withValue(
                "CFBundleExecutable",
                fromAnyRef("${config.displayName} $helperName")
            ).withValue(
                "CFBundleName",
                fromAnyRef("${config.displayName} $helperName")
            ).withValue(
                "CFBundleIdentifier",
                fromAnyRef("${config.rdnsName}.ElectronHelper$helperName")
            ).let {
                shell.write(pathOfHelperApp, ConfigAsPList.asApplePList(it, 4))
            }

            // need to rename the actual app bundle path
            shell.mv(
                "Contents/Frameworks/$oldFileName",
                "Contents/Frameworks/${config.displayName} $helperName.app"
            )
        }

        return shell.ls("Contents/MacOS")
    }

    /**
     * Native inputs are copied as they are, and the executables come back with the display-named
     * one first, as injectSparkle orders them.
     */
    private fun populateNativeApp(shell: Shell): List<Path> {
        shell.cp(baseConfiguredInputs.result!!, ".")
        return injectSparkle(shell)
    }

    /**
     * Lists every entry in Contents/MacOS. A missing directory gives the verifyExists message, and
     * a file in its place fails the check. The list is mutable so callers can reorder it.
     */
    private fun getExeNames(bundleRoot: Path): MutableList<Path> {
        return bundleRoot
            .resolve("Contents")
            .resolve("MacOS")
            .verifyExists("a macOS bundle requires a Contents/MacOS directory.")
            .also { check(it.isDirectory()) }
            .listDirectoryEntries()
            .toMutableList()
    }

    /**
     * Both paths point at the app subfolder, because build() lays the bundle out under app/.
     */
    override fun getRootFromCacheEntry(cacheEntry: Path) = cacheEntry / "app"
    override fun getPathToGet() = super.getPathToGet() / "app"

    /** Locates the main executable from the Info.plist */
    override fun getEntryPointFromRoot(root: Path): Path {
        return root
            .resolve(config.appFolderName)
            .resolve("Contents")
            .verifyIsExistingDirectory()
            .let {
                val macOSDir = it.resolve("MacOS")
                val infoPList = it.resolve("Info.plist")
                // This CFBundleExecutable is the name that writeAppInfoPList wrote, which is the
                // first executable from the layout step.
                val cfBundleExeName = plistToConfigValue(infoPList).toConfig().getString("CFBundleExecutable")
                macOSDir.resolve(cfBundleExeName)
            }
    }

    /**
     * Copies the per-CPU libconveyor resource into Contents/Frameworks, moves the display-named
     * executable to the front, and can add a load command for the library to each GUI-linked
     * executable.
     */
    private fun injectSparkle(shell: Shell): MutableList<Path> {
        shell.mkdir("Contents/Frameworks")
        val libPath = shell.path("Contents/Frameworks/libconveyor.dylib")
        copyResourceTo(shell.javaClass, "/launchers/mac/${cpu.toString().lowercase()}/libconveyor", libPath)
        deobfuscateBinary(libPath)

        val exes = getExeNames(shell.dir())

        // Ensure the executable named after the display name comes first.
        val preferredEntrypointIfPresent = exes.indexOfFirst { it.fileName.toString() == config.displayName }
        // An index of -1 (not present) or 0 (already first) leaves the order unchanged.
        if (preferredEntrypointIfPresent > 0) {
            exes.add(0, exes.removeAt(preferredEntrypointIfPresent))
        }

        if (config.injectSparkleLoader) {
            for (exe in exes) {
                if (!shouldSkipInjection(exe)) {
                    Logger.info { "Injecting libconveyor.dylib into $exe" }
                    // The @executable_path path resolves from Contents/MacOS to
                    // Contents/Frameworks, where the library was just copied.
                    injectMacDylib(
                        exe,
                        "@executable_path/../Frameworks/libconveyor.dylib",
                        false
                    )
                } else {
                    Logger.info { "Not injecting libconveyor.dylib into $exe" }
                }
            }
        }
        return exes
    }

    /**
     * Returns true only when every known architecture slice parses and none of them links a GUI
     * library. The slices are not filtered by target CPU here, unlike the version scan.
     */
    private fun shouldSkipInjection(exe: Path) =
        try {
            // applyToEachMachOArch does not propagate returned value from inner lambda so using a var instead
            var usesGUILibraries = false

            applyToEachMachOArch(exe) { machO, _ ->
                if (searchMachOForGUILibraries(machO, exe)) {
                    usesGUILibraries = true
                }
            }
            !usesGUILibraries
        } catch (e: Exception) {
            Logger.error(e, "Mach-O parse failure in $exe")
            PrintUtils.warnOnce("Could not determine if ${exe.fileName} uses Cocoa due to Mach-O parsing failure. " +
                    "Assuming it does!")
            // On a parse failure the executable is treated as GUI-linked, so injection goes ahead.
            false
        }

    /**
     * Looks at both strong and weak dylib loads and checks every one without stopping early, so
     * each linked name gets a trace line.
     */
    private fun searchMachOForGUILibraries(machO: MachO, exe: Path): Boolean {
        var usesCocoa = false
        for (loadCommand in machO.loadCommands()) {
            if (loadCommand.type() == MachO.LoadCommandType.LOAD_DYLIB
                || loadCommand.type() == MachO.LoadCommandType.LOAD_WEAK_DYLIB) {
                val name = (loadCommand.body() as MachO.DylibCommand).name()
                Logger.trace { "$exe links against $name" }
               // The suffix match catches framework binaries such as
               // .../AppKit.framework/Versions/C/AppKit.
               if (name.endsWith("AppKit") || name.endsWith("Cocoa") || name.endsWith("Electron Framework")) {
                    usesCocoa = true
                }
                if (name.contains("Sparkle")) {
                   usesCocoa = true
                }
            }
        }
        return usesCocoa
    }

    private fun maybeSign(shell: Shell) {
        if (willSign()) {
            signer.signBundle(
                with(shell) { dir() / "app" / config.appFolderName },
                shell.mkdir("attrs"),
                progressTracker
            )
        } else {
            if (cpu == CPUArchitectures.AARCH64)
                throw UserError("No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory.")
        }
    }

    /**
     * Signing needs both the config flag and a loaded code-signing key; without either, an arm64
     * build stops in maybeSign.
     */
    private fun willSign() = config.signingRequested && keys.codeSigningKey != null

    private fun correctPermissionsAndXAttrs(appFolder: Path) {
        val shell = Shell.at(appFolder)
        // Shell.at roots the shell in the bundle, so the relative Contents/MacOS path below
        // resolves inside it.
        shell.chmod(appFolder, "u+rw,g-w", "g-w,o-w")

        val macOS = shell.path("Contents/MacOS/")
        for (file in macOS.listDirectoryEntries()) {
            // Sets mode 755 (rwxr-xr-x) on each direct entry of Contents/MacOS; subdirectories are
            // not walked.
            shell.chmod(file, "755","")
        }
    }

    internal fun writeAppInfoPList(shell: Shell, exeName: String) {
        // The plist task's output is reused unchanged except for the executable name chosen during
        // layout.
        val plist = infoPlistTask.result!!.withValue("CFBundleExecutable", fromAnyRef(exeName))
        shell.write("Info.plist", ConfigAsPList.asApplePList(plist, 4))
    }

    internal fun generatePkgInfo(shell: Shell) {
        // Writes a fixed eight-character PkgInfo file in the Contents directory.
        shell.path("PkgInfo").writeText("APPL????")
    }

    /**
     * The local config holds the JVM helper's enhanced config and shadows the field, so the Mac
     * settings are reached through this.config.
     */
    private fun populateJVMApp(shell: Shell): List<Path> {
        val config = jvmHelper.enhancedConfig
        val jvmLauncher = JVMLauncher("", machine, config.gui, willSign(), this.config.updateMode == AppConfig.UpdatesMode.AGGRESSIVE)

        // what to name the GUI launcher executable?
        // 1. use exeName config
        // 2. if above empty, use displayName
        val guiExeName = config.gui.exeName ?: this.config.displayName
        // For example, with no GUI exeName and a display name of "Foo", the GUI launcher is called
        // "Foo".
        val guiLauncher = jvmLauncher.copy(launcherName = guiExeName)

        UserError.verifyNotNull(guiLauncher.jvmConfig.mainClass, "Your application must have a GUI " + "entry point for macOS. " + "If your app is CLI only, " + "try setting its entry point as the GUI entry point anyway.")

        // create all CLI launches
        val cliLaunchers = config.cli.map {
            // Every CLI entry point must have an exeName, or the build fails with
            // IllegalStateException.
            val cliExeName = checkNotNull(it.exeName)
            jvmLauncher.copy(launcherName = cliExeName, jvmConfig = it)
        }

        // These paths are relative to Contents, which is the directory passed to jvmHelper.build,
        // with the runtime's home at runtime/Contents/Home.
        val options = JVMAppTaskHelper.Options(
            Path("MacOS"),
            Path("Resources"),
            Path("runtime"),
            guiLauncher,
            cliLaunchers,
            Path("Contents", "Home")
        )

        return shell.cd("Contents") {
            jvmHelper.build(shell.dir(), options, shell.progressTracker)
            // Unwanted JDK files are removed only after the helper has written the runtime.
            shell.cd("runtime/Contents/Home") {
                populateJvmRuntime(shell)
            }

            // The executables we created inside the app.
            // the GUI launcher is the first
            listOf(guiLauncher.launcherName)
                .plus(cliLaunchers.map { it.launcherName })
                .map {
                // The GUI launcher comes first, then the CLI launchers, all under Contents/MacOS,
                // because the shell is still inside Contents here.
                with(shell) { dir() / options.launcherPath / it }
            }
        }
    }

    /** Signs with the app's keys, for the bundle ID and minimum macOS version of its Info.plist. */
    private fun createSigner(appConfig: AppConfig, task: MacAppTask) =
        MacSigner(appConfig, task.keys, task.infoPlistTask.result.toConfig())

    /** Removes `app.jvm.unwanted-jdk-files` (paths relative to the JDK home) from the runtime, in [shell]'s directory. */
    private fun populateJvmRuntime(shell: Shell) {
        for (fileToRemove in jvmHelper.enhancedConfig.unwantedJDKFiles) {
            if (shell.exists(fileToRemove)) {
                Logger.debug { "Removing unwanted JDK file $fileToRemove" }
                shell.rm(fileToRemove)
            }
        }
    }

    /**
     * Only x86_64 and arm64 map to an architecture; every other CPU type gives null, which callers
     * log and skip.
     */
    private fun MachO.CpuType.cpuConvert(): CPUArchitecture? =
        when (this) {
            MachO.CpuType.X86_64 -> CPUArchitectures.AMD64
            MachO.CpuType.ARM64 -> CPUArchitectures.AARCH64
            else -> null
        }
}
