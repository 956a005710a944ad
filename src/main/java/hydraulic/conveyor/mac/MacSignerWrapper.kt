package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.ProgressEmitter
import dev.hydraulic.progress.utils.StreamsAndIterators

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell

import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyTo
import kotlin.io.path.deleteExisting
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.walk

import org.tinylog.kotlin.Logger

internal val appleTSURL: String = System.getProperty("conveyor.apple-timestamp-url", "http://timestamp.apple.com/ts01")

/**
 * Generate a binary ID from the bundle ID and the file names of the given Mach-O file and, if given, the JAR it
 * was found in.
 */
fun makeBinaryID(bundleID: String, macho: Path, jarPath: Path? = null): String = buildString {
    append(bundleID)
    append(".")
    if (jarPath != null) {
        // Example: bundle "com.ex", JAR "My Lib.jar" and "libFoo.dylib" give
        // "com.ex.mylib.libfoo".
        append(stripName(jarPath.fileName.toString()).removeSuffix(".jar"))
        append(".")
    }
    // Only one of the two suffixes is stripped because stripping happens after lowercasing, so
    // ".DYLIB" is also removed.
    append(stripName(macho.fileName.toString()).removeSuffix(".dylib").removeSuffix(".jnilib"))
}

/** Keeps only letters, digits, '-', '_' and '.', lowercased. */
private fun stripName(s: String) = s.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }.lowercase()

/**
 * Saves the permissions of all Mach-O files in the bundle and makes them writable, runs [block] and then restores
 * the saved permissions.
 */
fun retainBundlePermissions(bundle: MacBundle, progress: ProgressReport.Tracker, block: () -> Unit) {
    val bundleType = bundle.type.name.lowercase()
    val root = Path.of(".")

    // Files are made writable while saving, so every file in the map has been changed and must be
    // restored.
    val permissions = Shell.at(root).use { sh ->
        buildMap {
            Files.walk(bundle.directory).use { walk ->
                val machOFiles = walk.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && MacBundle.isMachOFile(it) }
                StreamsAndIterators.forEachWithProgress(machOFiles, progress, "Saving permissions for $bundleType bundle ${bundle.displayName}") {
                    put(it, sh.getPermissions(it))
                    sh.chmod(it, "+w")
                }
            }
        }
    }

    // Permissions are restored even when block throws, leaving the bundle as it was found.
    try {
        block()
    } finally {
        Shell.at(root).use { sh ->
            StreamsAndIterators.forEachWithProgress(permissions.entries, progress, "Restoring permissions for $bundleType bundle ${bundle.displayName}") {
                // The saved permissions are reapplied exactly, undoing the added write bit.
                sh.chmod(it.key, it.value, emptySet())
            }
        }
    }
}

/** Adds bundle and JAR signing helpers on top of a [MacSignerLibrary]. */
class MacSignerWrapper(private val library: MacSignerLibrary) {
    @OptIn(ExperimentalPathApi::class)
    fun signBundle(
        path: Path,
        entitlementsPList: ConfigObject,
        attrsDir: Path,
        progress: ProgressReport.Tracker,
    ) {
        attrsDir.verifyIsExistingDirectory()
        // The entitlements are converted before the warning check, so a bad config fails before
        // any file is deleted.
        val plist = asApplePList(entitlementsPList, 4)
        
        // Warn if the get-task-allow entitlement is present.
        if (entitlementsPList.containsKey("com.apple.security.get-task-allow")) {
            PrintUtils.printWarning("The get-task-allow entitlement will yield an un-notarizable binary.")
        }
        
        // Delete existing CodeResources files found directly under a Contents directory.
        for (sub in path.walk()) {
            if (sub.name != "CodeResources") continue
            val contentsDir = sub.parent
            if (contentsDir.name != "Contents") continue
            if (sub.isRegularFile()) {
                Logger.debug { "Deleting $sub" }
                sub.deleteExisting()
            }
        }

        // The bundle is built only after the old CodeResources files are gone.
        val bundle = MacBundle.from(path)
        Logger.debug { "Signing $path with entitlements $entitlementsPList" }
        library.signBundle(bundle, plist, attrsDir, progress)
    }

    /**
     * Signs every Mach-O file inside the JAR in place, each under its own binary ID.
     */
    fun signJarContents(jarFile: Path, entitlementsPList: ConfigObject, bundleId: String, progress: ProgressReport.Tracker) {
        val plist = asApplePList(entitlementsPList, 4)
        Logger.debug { "Signing contents of $jarFile with entitlements $entitlementsPList" }
        library.signingContext {
            FileSystems.newFileSystem(jarFile).use { fs ->
                val entries = ArrayList<Path>()
                // Only Mach-O files are collected; directories and other files inside the JAR are
                // never copied or signed.
                Files.walkFileTree(fs.rootDirectories.single(), object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (attrs.isRegularFile && MacBundle.isMachOFile(file)) entries.add(file)
                        return FileVisitResult.CONTINUE
                    }
                })
                // An empty JAR returns before any progress report or shell is created.
                if (entries.isEmpty()) return@signingContext
                val label = "Sign contents of ${jarFile.fileName}"
                val progEmit = ProgressEmitter(ProgressReport.create(label, entries.size.toLong()), progress)
                Shell.at(Path.of(".")).use { copyShell ->
                    copyShell.cd(copyShell.mktmp()) {
                        for (entry in entries) {
                            // Copy each entry out next to the JAR, sign the copy, then write it back into the JAR.
                            val copy = with(copyShell) { jarFile.parent / (jarFile.name.replace(".", "_") + "_" + entry.name) }
                            entry.copyTo(copy)
                            try {
                                // The JAR's filesystem stays open for the whole loop, so each
                                // signed copy is written straight back over its entry inside the
                                // JAR.
                                this@signingContext.signFile(
                                    copy,
                                    plist,
                                    makeBinaryID(bundleId, entry, jarFile),
                                    "${entry.fileName} in ${jarFile.fileName}"
                                )
                                copy.copyTo(entry, StandardCopyOption.REPLACE_EXISTING)
                            } finally {
                                // Runs even when signing fails, so no loose copy is left beside
                                // the JAR; a failed entry keeps its unsigned bytes.
                                copy.deleteExisting()
                            }
                            progEmit.increment()
                        }
                    }
                }
            }
        }
    }
}
