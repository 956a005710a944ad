package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators

import hydraulic.shell.Shell

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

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
