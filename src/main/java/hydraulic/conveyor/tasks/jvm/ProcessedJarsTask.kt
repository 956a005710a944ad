/*
 * Repackages the application's input JARs for one target machine and records what the JVM module
 * system needs from them. build finds every JAR under the configured inputs and repacks each one
 * through processJars into a "jars" directory. While repacking it can strip class debug info, drop
 * signature files that stripping invalidates, and move native libraries into per-machine
 * directories. It then asks the JDK jar tool which JARs declare module names and, when detection
 * is enabled, runs jdeps on the rest. Results are written as text files in the cache entry, and
 * loadFrom reads them back into a JarInfo, so a cached entry can be reused without running build
 * again.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators
import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CLibrary
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JARClassification
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.osdetect.ElfDetector
import hydraulic.conveyor.osdetect.cpuArchitectureFromPE
import hydraulic.conveyor.osdetect.cpuArchitecturesFromMachO
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask
import hydraulic.conveyor.win.WindowsSignerTask
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.safeParallelForEachWithProgress
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readLines
import kotlin.io.path.relativeTo
import kotlin.io.path.writeLines
import kotlin.random.Random
import kotlin.random.nextULong
import kotlin.text.Charsets
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.jetbrains.annotations.VisibleForTesting
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.tinylog.kotlin.Logger

/**
 * Task created per target machine; its cached result is a JarInfo, and through
 * CanRequireSigningKey it reports whether signing keys are needed for this machine's OS.
 */
@MachineScope
class ProcessedJarsTask(
    build: ConveyorBuildContext,
    val baseInputs: BaseConfiguredInputsTask,
    private val jdkInputsTask: JDKInputsTask,
    private val linkerJDK: LinkerJDKTask,
    internal val appConfig: AppConfig,
    internal val macKeys: MacKeys,
    internal val signingInfoPlistTask: SigningInfoPlistTask,
    internal val machine: Machine
) : CachedBuildTask<ProcessedJarsTask.JarInfo>(build, 18), CanRequireSigningKey {
    /**
     * Only Windows builds look up a signer task; on every other OS this is null.
     */
    internal val windowsSignerTask: WindowsSignerTask? by lazy {
        if (machine.os != OperatingSystems.Windows) null else build.objectForMachine(machine, WindowsSignerTask::class)
    }

    /**
     * Picks the signer on first use: macOS builds a MacSigner from the signing plist task's
     * result, Windows reuses the Windows signer task's result, and other OSes sign nothing, so
     * later code skips signing when this is null.
     */
    private val jarSigner: JarSigner? by lazy {
        when (machine.os) {
            OperatingSystems.macOS -> MacSigner(appConfig, macKeys, signingInfoPlistTask.result.toConfig())
            OperatingSystems.Windows -> windowsSignerTask?.result
            else -> null
        }
    }
    
    /**
     * Adds the Windows signer task as a dependency because jarSigner reads its result.
     */
    override fun getTaskDependencies() = super.getTaskDependencies() + windowsSignerTask
    /**
     * True only when the section for this machine's OS asks for signing; a missing mac or windows
     * section counts as false.
     */
    override val requestingSigningKeyAccess: Boolean
        get() = when (machine.os) {
            OperatingSystems.macOS -> appConfig.mac?.signingRequested ?: false
            OperatingSystems.Windows -> appConfig.windows?.signingRequested ?: false
            else -> false
        }

    /**
     * -J passes options to the JVM that runs the JDK tool; forcing English and UTF-8 keeps output
     * such as "JDK removed internal API" and " jar:file:" in the form the parsers below match
     * against.
     */
    private val setToEnglish = "-J-Duser.language=en -J-Dfile.encoding=utf-8"

    /**
     * Fails with a NullPointerException if JDK detection produced nothing; javaVer, javaHome and
     * the tool commands all depend on it.
     */
    private val jdk: JDK get() = jdkInputsTask.detectedJDK!!

    /**
     * Feature release number, e.g. 17, passed to jdeps as --multi-release and to jar as --release.
     */
    private val javaVer: Int get() = jdk.javaVersion.feature()

    private val javaHome: Path get() = jdk.path!!

    // Maps extracted native library paths (relative to the output directory) to the JAR entry they were taken from.
    private val nativesToSourceJars = mutableMapOf<String, String>()

    /**
     * Detection is on when the modules list contains "detect" and does not contain "-detect"; for
     * example, a list holding both turns it off.
     */
    @get:VisibleForTesting val autoDetectJDKDependencies: Boolean
        get() {
            return "detect" in appConfig.jvm.modules && "-detect" !in appConfig.jvm.modules
        }

    /**
     * Runs jdeps from the linker JDK but resolves against the app JDK's modules via --system;
     * jdepsScan appends the JAR path. The same string is part of this task's cache key and of each
     * per-JAR jdeps cache key.
     */
    internal val jdepsCmd: String
        get() = "'${linkerJDK.result.path!!}/bin/jdeps' $setToEnglish -quiet --multi-release $javaVer --list-deps --ignore-missing-deps --system '$javaHome'"

    private val jarCmd: String
        get() = "'${linkerJDK.result.path!!}/bin/jar' $setToEnglish"

    /**
     * A change to the jdeps command, the strip or extract flags, or the signer's summary gives a
     * different key and so a fresh build instead of a cached result.
     */
    override val cacheKey: String
        get() {
            val jdepsCmdMsg = if (autoDetectJDKDependencies) "Scan for dependencies using command: $jdepsCmd" else "JDeps scan not requested"

            return """
        $jdepsCmdMsg
        
        Stripping debug info: ${appConfig.jvm.stripDebugInfo}
        Extracting native libraries: ${appConfig.jvm.extractNativeLibraries}
        
        ## Signing
        
        ### %s
        
        %s
    """.trimIndent().format(machine.os.displayName, jarSigner?.summarize() ?: "No signing")
        }

    /**
     * Collects every regular file ending in ".jar" under the input directory, including
     * subdirectories, as paths relative to that directory.
     */
    override fun build(shell: Shell) {
        val jars = mutableListOf<Path>()
        shell.cd(baseInputs.result) {
            Files.walk(shell.path(".").normalize()).use { paths ->
                paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".jar") }.forEach { jars.add(it) }
            }
        }
        // "jars" mirrors the input layout, and natives extracted during repacking go under
        // nativeLibsDir of this same path, which is where JarInfo.libsForMachine later looks.
        val outputPath = shell.mkdir("jars")
        val perDirRelativePaths = jars.map { it.relativeTo(baseInputs.result) }
        reprocessAndExtractNatives(perDirRelativePaths, outputPath)

        // Only regular files of the output directory are classified; directories are skipped.
        val finalJars = shell.ls(outputPath).filter { Files.isRegularFile(it) }

        val classification = readJARDependencyInfo(finalJars, jarCmd, shell.progressTracker, javaVer)
        // Each line is "moduleName relativePath", sorted by module name; loadFrom splits each line
        // at the first space.
        shell.write("modular-jars.txt", classification.explicitModulePathsAndNames.sortedBy { it.second }.joinToLines { it.second + " " + it.first.relativeTo(shell.path(".")) })
        
        if (autoDetectJDKDependencies) {
            // Only JARs without an explicit module name need to be scanned with jdeps.
            val explicitPaths = classification.explicitModulePathsAndNames.map { it.first }
            // For example, with outputs a.jar, b.jar and c.jar where only b.jar names a module,
            // a.jar and c.jar are scanned.
            val unknownJars = finalJars - explicitPaths.toSet()
            Logger.trace { "JARs without explicit module names: ${unknownJars.joinToString { it.fileName.toString() }}" }
            val jdepsScanResult = jdepsScan(unknownJars)
            val allRequiredSpecs = jdepsScanResult.allRequiredSpecs
            Logger.trace { "Required by jdeps scan: $allRequiredSpecs" }
            // Requirements from module descriptors are intersected with the JDK's linkable
            // modules, which drops application modules: {java.sql, com.example.lib} becomes
            // {java.sql}.
            val descriptorRequirements = classification.dependencies.values.flatten().toSet()
            Logger.trace { "Required by module descriptors: $descriptorRequirements" }
            val requiredJDKModules =
                    (descriptorRequirements intersect jdkInputsTask.detectedJDK!!.modulesForLinking.toSet()).also {
                        Logger.trace { "Required JDK modules from module descriptors: $it" }
                    }
            // A spec with a slash names module/package: "jdk.unsupported/sun.misc" adds module
            // jdk.unsupported plus that package line, while "java.sql" adds only the module.
            val requiredPublicSurface = allRequiredSpecs + requiredJDKModules
            val allModules = requiredPublicSurface.map { it.substringBefore('/') }.toSortedSet()
            val allPackages = requiredPublicSurface.filter { '/' in it }.toSortedSet()
            // The presence of required-jdk-modules.txt is how loadFrom tells that detection ran.
            shell.write("required-jdk-modules.txt", allModules.joinToLines())
            shell.write("packages-to-open.txt", allPackages.joinToLines())

            shell.mkdir("analysis")
            // Keys are module names, so each file analysis/<module>.txt lists the JAR file names
            // that depend on that module; loadFrom reads these back for its debug log.
            for ((jar, deps) in jdepsScanResult.dependencyMap) {
                shell.path("analysis/$jar.txt").writeLines(deps.toSortedSet())
            }
        }
    }

    /**
     * Rebuilds JarInfo purely from files that build wrote, so it works for both fresh and cached
     * entries.
     */
    override fun loadFrom(cacheEntry: Path): JarInfo {
        val jarsPath = cacheEntry.resolve("jars")

        // Only top-level *.jar files are listed; an empty result triggers a single warning, not an
        // error.
        val jars = jarsPath.listDirectoryEntries("*.jar")
        if (jars.isEmpty()) {
            PrintUtils.warnOnce("There are no JAR files in your inputs. Did you forget to add some?")
        }

        // A line "com.foo jars/foo.jar" gives module com.foo at the absolute path of
        // cacheEntry/jars/foo.jar; a path containing spaces survives because substringAfter keeps
        // everything after the first space.
        val explicitModules = cacheEntry.resolve("modular-jars.txt").readLines().filter { it.isNotBlank() }.map {
            // Each line holds a module name and a path relative to the cache entry.
            JarInfo.ExplicitModule(it.substringBefore(' '), cacheEntry.resolve(it.substringAfter(' ')).toAbsolutePath())
        }

        val jdkModules = cacheEntry.resolve("required-jdk-modules.txt")
        val packagesToOpenFile = cacheEntry.resolve("packages-to-open.txt")
        val requiredJDKModules: Set<String>?
        val requiredOpenPackages: Set<String>?

        if (jdkModules.exists()) {
            // This file exists only when detection ran in build, so a non-null set means jdeps
            // results are available.
            requiredJDKModules = jdkModules.readLines().filter { it.isNotBlank() }.toSortedSet()
            // The packages file may be absent, leaving requiredOpenPackages null even though
            // requiredJDKModules is set.
            val packagesToOpen = if (packagesToOpenFile.exists()) packagesToOpenFile else null
            requiredOpenPackages = packagesToOpen?.readLines()?.filter { it.isNotBlank() }?.toSortedSet()
            // The lambda, and with it the reading of every analysis file, runs only when debug
            // logging is enabled.
            Logger.debug {
                buildString {
                    for (file in cacheEntry.resolve("analysis").listDirectoryEntries()) {
                        appendLine("Dependencies on ${file.fileName.toString().removeSuffix(".txt")}:")
                        for (dep in file.readLines())
                            appendLine("• $dep")
                    }
                }
            }
        } else {
            // Without detection both are null, meaning "not computed" rather than "nothing
            // required".
            requiredJDKModules = null
            requiredOpenPackages = null
        }
        
        return JarInfo(cacheEntry, jars, explicitModules, requiredJDKModules, requiredOpenPackages)
    }

    /**
     * allRequiredSpecs is the union of kept jdeps lines across all JARs; dependencyMap maps each
     * module name to the file names of JARs that need it.
     */
    private class ScanResult(val allRequiredSpecs: Set<String>, val dependencyMap: Map<String, Set<String>>)

    private fun jdepsScan(toScan: List<Path>): ScanResult {
        Logger.trace { "Scanning with jdeps: ${toScan.joinToString { it.fileName.toString() }}" }
        /**
         * The spec set is a concurrent set, while dependencyMap is a plain HashMap whose updates
         * are serialized by the synchronized block below.
         */
        val allRequiredSpecs = ConcurrentHashMap.newKeySet<String>()
        val dependencyMap = HashMap<String, MutableSet<String>>()

        StreamsAndIterators.forEachWithProgress(toScan, progressTracker, "Scanning with jdeps") { jar ->
            Shell.at(Path.of(".")).use { shell ->
                try {
                    // The cache key combines the JAR's content hash with the full command, so an
                    // unchanged JAR scanned with unchanged settings reuses earlier jdeps output.
                    val fingerprint = shell.hash(jar, "fingerprint")
                    val cmd = "# JDeps for ${jar.fileName}\nFile hash: $fingerprint\n$jdepsCmd"
                    Logger.debug(cmd)
                    cacheGet(cmd) { cacheEntry ->
                        // Run jdeps and keep its output in the cache entry.
                        shell.cd(cacheEntry)
                        // The jdeps output is written to a file named "jdeps" inside the cache
                        // entry, which the use block reads back.
                        shell("$jdepsCmd '$jar' >jdeps >log:trace")
                    }.use {
                        shell.cd(it.directory)
                        // A missing output file is treated as a JAR with no dependencies.
                        val jdepsResult = if (shell.exists("jdeps")) shell.path("jdeps").readLines().map(String::trim)
                            .toMutableList() else mutableListOf()
                        Logger.trace { "jdeps result for ${jar.fileName}: $jdepsResult" }
                        // Dependencies on removed JDK internals can't be satisfied, so warn about them and drop them.
                        synchronized(dependencyMap) {
                            val iter = jdepsResult.listIterator()
                            while (iter.hasNext()) {
                                val depSpec = iter.next()
                                val module = depSpec.substringBefore('/')
                                // Specs whose module part is this marker are removed through the
                                // iterator, so they reach neither dependencyMap nor
                                // allRequiredSpecs; the text after '/' is named in the warning.
                                if (module == "JDK removed internal API") {
                                    PrintUtils.warnOnce("Usage of removed internal API. Your app may not run correctly. " +
                                                 "${jar.fileName} depends on package `${depSpec.substringAfter('/')}`")
                                    iter.remove()
                                    continue
                                }
                                // Records this JAR under the module; computeIfAbsent creates the
                                // set on the module's first appearance.
                                dependencyMap.computeIfAbsent(module) { LinkedHashSet() } += jar.fileName.toString()
                            }
                        }
                        allRequiredSpecs.addAll(jdepsResult)
                    }
                } catch (e: SubprocessFailed) {
                    Logger.error(e, "jdeps failure in JAR ${jar.fileName}")
                    // A failure caused by SIGINT is only logged; any other failure also warns the
                    // user. Either way the JAR adds nothing to the result.
                    if (e.signalName != "SIGINT")
                        PrintUtils.warnOnce("Couldn't scan ${jar.fileName} with jdeps. Consider removing `detect` from the app.jvm.modules list (it's there by default), or augmenting it with the known dependencies.")
                }
            }
        }
        return ScanResult(allRequiredSpecs, dependencyMap)
    }

    private fun reprocessAndExtractNatives(jars: List<Path>, outputPath: Path) {
        processJars(jars, outputPath) { jar, out, fileName ->
            var foundOurMachineType = false
            var foundOtherMachineType = false
            for (entry in sortZipEntries(jar)) {
                safetyChecks(entry)
                val guessedOS = guessOSFromName(entry)
                // For example, when building for macOS, "libfoo.dylib" matches this branch,
                // "libfoo.so" sets foundOtherMachineType, and "com/x/A.class" counts as usable
                // here.
                if (guessedOS == machine.os) {
                    foundOurMachineType = true
                } else {
                    // Ordinary content is usable on any machine.
                    if (guessedOS == null && (!entry.isDirectory && !entry.name.startsWith("META-INF/"))) {
                        foundOurMachineType = true
                    } else if (guessedOS != null) {
                        foundOtherMachineType = true
                    }
                }

                when {
                    // Branches are tried in order and the first match wins. With extraction on, a
                    // native entry goes only to the machine directories and is left out of the
                    // output JAR; with extraction off it falls through to the later branches.
                    guessedOS != null && appConfig.jvm.extractNativeLibraries -> {
                        extractToMachineDir(outputPath, guessedOS, jar, entry, fileName)
                    }
                    // Only an entry named exactly "icudtl.dat" at the JAR root matches; it is
                    // filed under Windows x64 and not copied into the output JAR.
                    entry.name == "icudtl.dat" && appConfig.jvm.extractNativeLibraries -> {
                        // icudtl.dat is extracted as a native file for Windows x64.
                        val extracted = extract(outputPath, jar, entry)
                        copyToMachineDir(outputPath, Machine.WINDOWS_AMD64, extracted, entry.name, fileName)
                        Files.delete(extracted)
                    }
                    // Class files are rewritten through ASM; any other branch above that already
                    // matched takes precedence.
                    appConfig.jvm.stripDebugInfo && entry.name.endsWith(".class") -> {
                        val newEntry = createCanonicalEntry(entry)
                        jar.getInputStream(entry).use { inStream ->
                            try {
                                val reader = ClassReader(inStream.readAllBytes())
                                // SKIP_DEBUG drops debug attributes such as line numbers and local
                                // variable tables, and COMPUTE_MAXS has the writer recompute max
                                // stack and locals for the rewritten methods.
                                val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
                                reader.accept(
                                    writer,
                                    ClassReader.SKIP_DEBUG
                                )
                                val bytes = writer.toByteArray()
                                out.putArchiveEntry(newEntry)
                                out.write(bytes)
                                out.closeArchiveEntry()
                                Logger.trace { "Stripped debug info from ${entry.name} in $fileName" }
                            } catch (e: Exception) {
                                // Fall back to copying the class file unchanged.
                                Logger.error(e, "Error whilst processing ${entry.name}")
                                PrintUtils.warnOnce("Failed to strip debug info from class files (app.jvm.strip-debug-info = true): ${e.message}")
                                // On failure the original compressed bytes are copied as is, which
                                // relies on createCanonicalEntry having copied method, sizes and
                                // CRC.
                                jar.getRawInputStream(entry).use { inStream ->
                                    out.addRawArchiveEntry(newEntry, inStream)
                                }
                            }
                        }
                    }
                    // Runs only while stripping is active: entries such as META-INF/CERT.SF,
                    // META-INF/CERT.RSA or META-INF/INDEX.LIST are dropped because no branch
                    // writes them.
                    appConfig.jvm.stripDebugInfo && entry.name.startsWith("META-INF/") &&
                            (isSignatureFile(entry) || entry.name == "META-INF/INDEX.LIST") -> {
                        // The signature can never remain valid if we had to transform class files, so delete it.
                        Logger.debug("Stripping ${entry.name} from ${fileName.fileName} as it is invalidated by changed class files and debug info stripping is active.")
                    }
                    else -> {
                        // Everything else is copied raw, keeping the original compression without
                        // inflating and deflating again.
                        val newEntry = createCanonicalEntry(entry)
                        jar.getRawInputStream(entry).use { inStream ->
                            out.addRawArchiveEntry(newEntry, inStream)
                        }
                    }
                }
            }

            // Warns when a JAR held natives only for other OSes and nothing usable here, e.g. a
            // JAR containing only Linux ".so" files in a macOS build.
            if (!foundOurMachineType && foundOtherMachineType) {
                PrintUtils.warnOnce("${fileName.fileName} doesn't seem to contain artifacts for $machine")
            }
        }
    }

    /**
     * Checks each entry name against extraction-related settings; one case only warns, the other
     * stops the build.
     */
    private fun safetyChecks(entry: ZipArchiveEntry) {
        // Only a warning, and warnOnce prints it once however many entries match.
        if ("jniopenblas" in entry.name && appConfig.jvm.extractNativeLibraries) {
            val message = MimeTypedString.markdown("You appear to be packaging an app that uses JavaCV. It's a good idea to set `app.jvm.extract-native-libraries = false` in your config due to an incompatibility between extraction and the JavaCPP library aliasing mechanism.")
            PrintUtils.warnOnce(message)
        }
        // Fails unless the jna.nosys system property is exactly the string "false"; a missing key
        // fails too.
        if ("jnidispatch" in entry.name && appConfig.jvm.extractNativeLibraries &&
                appConfig.jvm.systemProperties["jna.nosys"] != "false") {
            val message = """Configuration error. You appear to be packaging an app that uses JNA with `app.jvm.extract-native-libraries = true`, but without `app.jvm.system-properties.jna.nosys = false`. This configuration won't work. Please see the documentation on how to import the shared `extract-native-libraries.conf` file which configures popular libraries for you: https://docs.example/latest/configs/jvm/#library-compatibility-generic"""
            // UserError aborts the build.
            throw UserError(message)
        }
    }

    /**
     * Case-sensitive suffix match; callers also require the META-INF/ prefix.
     */
    private fun isSignatureFile(entry: ZipArchiveEntry) =
        entry.name.endsWith(".SF") || entry.name.endsWith(".RSA") || entry.name.endsWith(".DSA")

    /**
     * Copies one native entry into a directory per machine it targets, working out the CPU
     * architectures from the file's own headers.
     */
    private fun extractToMachineDir(cacheEntry: Path, guessedOS: OperatingSystem, jar: ZipFile, entry: ZipArchiveEntry, fileName: Path) {
        val tmpPath = extract(cacheEntry, jar, entry)
        try {
            var linuxFlavor: CLibrary = CLibraries.GLIBC
            // The ELF parse runs only for Linux candidates; a null result means the file did not
            // parse as ELF.
            val linuxCPU = if (guessedOS == OperatingSystems.Linux) ElfDetector.forFile(tmpPath) else null
            if (guessedOS == OperatingSystems.Linux) {
                if (linuxCPU == null) {
                    Logger.debug { "Skipping ${entry.name} as it isn't recognized as an ELF file" }
                    // Didn't parse as an ELF file.
                    return
                }
                // "linux" maps to glibc and "linux-muslc" to musl; any other flavor is skipped
                // without output.
                when (linuxCPU.unixFlavor) {
                    "linux" -> linuxFlavor = CLibraries.GLIBC
                    "linux-muslc" -> linuxFlavor = CLibraries.MUSLC
                    else -> {
                        Logger.debug { "Skipping ${entry.name} due to unsupported flavor ${linuxCPU.unixFlavor}" }
                        return
                    }
                }
            }

            // The else branch returns after warning; the three named OSes are the only ones
            // guessOSFromName produces.
            val architectures = when (guessedOS) {
                OperatingSystems.Linux -> {
                    setOf(linuxCPU!!.architecture)
                }
                OperatingSystems.macOS -> {
                    // A Mach-O file can list several architectures, and the loop below copies it
                    // into each machine's directory.
                    cpuArchitecturesFromMachO(tmpPath)
                }
                OperatingSystems.Windows -> {
                    setOf(cpuArchitectureFromPE(tmpPath))
                }
                else -> {
                    PrintUtils.printWarning("Stripping ${entry.name} from JAR because the format isn't recognized.")
                    return
                }
            }

            // Only a result that is exactly one UNKNOWN stops here; a Mach-O set mixing UNKNOWN
            // with real architectures still proceeds. Unknown Linux files are logged at debug
            // level rather than warned about.
            if (architectures.singleOrNull() == CPUArchitectures.UNKNOWN) {
                val message = "${entry.name}: Unrecognized CPU architecture"
                if (guessedOS != OperatingSystems.Linux)
                    PrintUtils.warnOnce(message)
                else
                    Logger.debug { message }
                return
            }

            for (architecture in architectures) {
                // This local machine shadows the task's property: it is the library's target,
                // which can differ from the machine being built.
                val machine = if (guessedOS == OperatingSystems.Linux)
                    LinuxMachine.of(architecture, linuxFlavor)
                else
                    Machine.of(guessedOS, architecture)
                Logger.debug { "Extracting ${entry.name} for $machine" }
                copyToMachineDir(cacheEntry, machine, tmpPath, entry.name, fileName)
            }
        } finally {
            // Runs on every path, including the early returns above, so no temp file remains next
            // to the output JARs.
            Files.deleteIfExists(tmpPath)
        }
    }

    private fun extract(cacheEntry: Path, jar: ZipFile, entry: ZipArchiveEntry): Path {
        // Extracts the entry to a uniquely named temporary file in cacheEntry.
        val tmpPath = cacheEntry.resolve("tmp-" + Random.nextULong().toString() + "-" + Paths.get(entry.name).fileName)
        Files.newOutputStream(tmpPath).use { outStream ->
            jar.getInputStream(entry).use { inStream ->
                inStream.transferTo(outStream)
            }
        }
        return tmpPath
    }

    private fun copyToMachineDir(cacheEntry: Path, machineWithArch: Machine, file: Path, name: String, fileName: Path) {
        // The entry's directories are flattened: "natives/linux-x64/libfoo.so" lands at <machine
        // dir>/libfoo.so.
        val outDir = nativeLibsDir(cacheEntry).resolve(machineWithArch.toString())
        Files.createDirectories(outDir)
        val outPath = outDir.resolve(name.split('/').last())
        // The lock makes the exists check and the copy one step with respect to other calls, so
        // the first JAR to supply a name keeps it.
        synchronized(nativesToSourceJars) {
            if (outPath.exists()) {
                // Duplicates for machines outside appConfig.machines are ignored silently; for
                // configured machines only differing fingerprints produce a warning.
                if (machineWithArch in appConfig.machines) {
                    // Notify a bit louder if this file already exists for our configured machine.
                    val sourceJar = nativesToSourceJars[outPath.relativeTo(cacheEntry).toString()]
                    Shell.at(outDir).use { shell ->
                        val otherFP = shell.hash(outPath, "fingerprint")
                        val thisFP = shell.hash(file, "fingerprint")
                        // If the hashes aren't the same, we have to worry!
                        if (otherFP != thisFP) {
                            PrintUtils.warnOnce("Conflicting native libraries. $name in ${fileName.fileName} for $machineWithArch has a different version in $sourceJar. Consider removing one of them.")
                            Logger.warn("Conflict was in $outDir")
                        }
                    }
                }
            } else {
                file.copyTo(outPath)
                // Stores "<jar path>/<entry name>" under the output path relative to the cache
                // entry, for use in later conflict warnings.
                nativesToSourceJars[outPath.relativeTo(cacheEntry).toString()] = "$fileName/$name"
            }
        }
    }

    private fun guessOSFromName(entry: ZipArchiveEntry): OperatingSystem? {
        // Lowercasing makes "Foo.DLL" match ".dll"; the ".so." test catches versioned names such
        // as "libfoo.so.1".
        val name = entry.name.lowercase()
        return when {
            name.endsWith(".dll") -> OperatingSystems.Windows
            name.endsWith(".dylib") || name.endsWith(".jnilib") -> OperatingSystems.macOS
            name.contains(".so.") || name.endsWith(".so") -> OperatingSystems.Linux
            else -> null
        }
    }

    /**
     * Builds a fresh entry that copies only the name, compression method, sizes and CRC, so raw
     * compressed data can be copied without recompression.
     */
    private fun createCanonicalEntry(entry: ZipArchiveEntry) = ZipArchiveEntry(entry.name).also { newEntry ->
        newEntry.setLastModifiedTime(FileTime.fromMillis(0))
        newEntry.setCreationTime(FileTime.fromMillis(0))

        // Every entry gets regular-file type and default permissions; symlinks additionally get
        // the link flag, and all other entries get the fixed external attribute bit.
        newEntry.unixMode = UnixStat.FILE_FLAG or UnixStat.DEFAULT_FILE_PERM
        if (entry.isUnixSymlink)
            newEntry.unixMode = newEntry.unixMode or UnixStat.LINK_FLAG
        else
            newEntry.externalAttributes = newEntry.externalAttributes or 0x80000000L

        newEntry.method = entry.method
        newEntry.size = entry.size
        newEntry.compressedSize = entry.compressedSize
        newEntry.crc = entry.crc
    }

    /**
     * Runs process once per JAR with an open input ZipFile and a new output stream at the same
     * relative path under cacheEntry.
     */
    private fun processJars(jars: List<Path>, cacheEntry: Path, process: (ZipFile, ZipArchiveOutputStream, Path) -> Unit) {
        val signedTmpPath = cacheEntry.resolve("signed")
        Files.createDirectories(signedTmpPath)

        safeParallelForEachWithProgress(jars, progressTracker, "Repacking JARs") { fileName ->
            check(!fileName.isAbsolute)
            Logger.trace { "Repacking $fileName" }

            val outPath = cacheEntry.resolve(fileName)
            // Two inputs mapping to the same output path fail this check.
            check(!outPath.exists())
            outPath.parent.createDirectories()

            val signJarPath = signedTmpPath.resolve(fileName)
            // With extraction on, the JAR is repacked straight from the input; otherwise a copy
            // under "signed" is signed first and repacked from that.
            val reprocessFrom = if (appConfig.jvm.extractNativeLibraries) {
                baseInputs.result.resolve(fileName)
            } else {
                // Sign a copy of the JAR and repack from that.
                check(!signJarPath.exists())
                signJarPath.parent.createDirectories()
                baseInputs.result.resolve(fileName).copyTo(signJarPath)
                // Without a signer the copy is repacked unsigned.
                jarSigner?.signJarContents(signJarPath, progressTracker)
                signJarPath
            }

            // Open the output jar and the input jar
            ZipArchiveOutputStream(outPath).use { out ->
                Files.newByteChannel(reprocessFrom).use { channel ->
                    ZipFile(channel).use { inZip ->
                        process(inZip, out, fileName)
                    }
                }
            }

            // Delete the now pointless file.
            signJarPath.deleteIfExists()
        }

        // Removed before the final delete, which throws if any other file is still left in
        // "signed".
        signedTmpPath.resolve("defaultgui").deleteIfExists()

        // It should now be empty.
        Files.delete(signedTmpPath)
    }

    /**
     * Orders entries with entryOrder before repacking.
     */
    private fun sortZipEntries(sourceZip: ZipFile): List<ZipArchiveEntry> =
        Collections.list(sourceZip.entries).sortedWith { a, b -> entryOrder(a, b) }

    /**
     * Runs the jar tool's --describe-module on each JAR and turns its output into module names and
     * descriptor requirements.
     */
    private fun readJARDependencyInfo(jars: List<Path>, withJarCmd: String, progress: ProgressReport.Tracker, releaseVer: Int): JARClassification {
        // Run the JDK jar command on each JAR to find out if it has a module name.
        val archiveDescriptions = ConcurrentHashMap<Path, List<String>>()

        // Output is cached per JAR fingerprint, so an unchanged JAR reuses its earlier
        // description.
        StreamsAndIterators.forEachWithProgress(jars, progress, "Scanning JARs") { path ->
            val description = cacheGet("JAR scan for ${path.fingerprint()}") { cacheEntry ->
                Shell.at(cacheEntry).use { shell ->
                    shell("$withJarCmd --describe-module -f '$path' --release $releaseVer >module.txt >log:trace")
                }
            }.use { cacheDir ->
                InputStreamReader(Files.newInputStream(cacheDir.directory.resolve("module.txt")), Charsets.UTF_8).
                        readLines()
            }
            // Written into a ConcurrentHashMap so every result is kept before the loop below reads
            // the map.
            archiveDescriptions[path] = description
        }

        val explicitModulePathsAndNames = mutableListOf<Pair<Path, String>>()
        val dependencies = mutableMapOf<Path, MutableSet<String>>()

        // Now read the JAR descriptions into the module names of explicit modules and their non-static requirements.
        for ((path, lines) in archiveDescriptions) {
            val jarSpec = lines.firstOrNull { " jar:file:" in it }
            if (jarSpec != null) {
                val moduleName = jarSpec.substringBefore(" ").substringBefore('@')
                Logger.trace { "Module name of $path is $moduleName" }
                explicitModulePathsAndNames += path to moduleName
                for (line in lines) {
                    // "requires java.sql" adds java.sql, while a line ending in " static" is
                    // skipped.
                    if (line.startsWith("requires ") && !line.endsWith(" static")) {
                        val requires = line.split(" ").get(1)
                        dependencies.computeIfAbsent(path) { HashSet() } += requires
                    }
                }
            }
        }

        return JARClassification(explicitModulePathsAndNames, dependencies)
    }

    /**
     * Cached result: the repacked JARs, explicit modules, and jdeps-derived sets that are null
     * when detection was off.
     */
    class JarInfo(
        private val cacheEntry: Path,

        val jars: List<Path>,
        val explicitModules: List<ExplicitModule>,

        // Only computed if jdeps was run.
        val requiredJDKModules: Set<String>?,
        val requiredOpenPackages: Set<String>?,
    ) : Gettable {
        data class ExplicitModule(val moduleName: String, val path: Path)

        /**
         * Lists the files in nativeLibsDir(jars)/<machine>, the same place copyToMachineDir writes
         * to, or returns an empty list when that directory does not exist.
         */
        fun libsForMachine(machine: Machine): List<Path> =
            nativeLibsDir(pathToGet).resolve(machine.toString()).let {
                if (it.isDirectory()) it else null
            }?.listDirectoryEntries() ?: listOf()

        /**
         * Points at the "jars" directory of the cache entry.
         */
        override fun getPathToGet(): Path = cacheEntry.resolve("jars")
    }
}

/*
 Entries are sorted alphabetically, then:
 - Uncompressed entries are moved to the end.
 - Directories are moved ahead of the entries they contain.
 */
private fun entryOrder(a: ZipArchiveEntry, b: ZipArchiveEntry): Int {
    val aName = a.name
    val bName = b.name
    // Examples: a STORED "a.txt" sorts after a DEFLATED "z.txt"; directory "lib/" sorts before
    // "lib/x.so"; otherwise names compare lexicographically, e.g. "a/b" before "a/c".
    return when {
        a.method == ZipEntry.STORED && b.method != ZipEntry.STORED ->
            1
        b.method == ZipEntry.STORED && a.method != ZipEntry.STORED ->
            -1
        a.isDirectory && !b.isDirectory && bName.startsWith(aName) ->
            -1
        b.isDirectory && !a.isDirectory && aName.startsWith(bName) ->
            1
        else ->
            aName.compareTo(bName)
    }
}
