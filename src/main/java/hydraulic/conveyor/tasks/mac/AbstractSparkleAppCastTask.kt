package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.SparkleDeltaGenerator
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.MacZipTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.checkNonBlank
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.hashing.fingerprint
import hydraulic.utils.text.ComparableVersion

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties
import java.util.SortedMap

import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.setPosixFilePermissions

import org.apache.commons.compress.archivers.zip.ZipFile

abstract class AbstractSparkleAppCastTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    internal val keys: MacKeys,
    internal val machine: Machine,
    private val metadataTask: DownloadMetadataTask,
    @OptionalDependency
    internal var oldMetadataTask: DownloadOldSiteMetadataTask?,
    @OptionalDependency
    private var unnotarized: UnnotarizedMacZipTask?,
    @OptionalDependency
    private var notarized: NotarizedMacZipTask?,
    /**
     * The site the appcast is for.
     */
    internal val siteConfig: DownloadSiteInfo?,
    /**
     * The site the delta enclosures are served from.
     */
    internal val enclosureSite: DownloadSiteInfo
) : CachedTreeTask(build, 18) {
    internal val fsname = appConfig.fsname
    internal val appDisplayName = appConfig.displayName
    /**
     * Sparkle compares the version together with the revision, as in 1.2.0.3.
     */
    protected val sparkleVersion = "${appConfig.version}.${appConfig.revision}"
    protected val maxPreviousVersions = appConfig.mac?.deltas ?: 0
    /**
     * Metadata key per CPU, so each architecture keeps its own list of known versions.
     */
    protected val knownVersionsMetadataKey = "mac-${machine.cpu.identifier}.known-versions"

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        super.getTaskUnavailability()
        // The appcast needs a zip to describe; with neither zip task present, it is reported as
        // disabled by the app.machines setting.
        return if (notarized == null && unnotarized == null)
            BuildTask.DisabledByConfiguration("app.machines")
        else null
    }

    /**
     * Notarized zips take precedence; reaching unreachable() implies the availability check above
     * was bypassed.
     */
    val zipTask: MacZipTask
        get() = notarized ?: unnotarized ?: unreachable()

    internal val siteBaseURL: URI
        get() = siteConfig!!.baseURL

    protected val previousVersionHashes: SortedMap<String, String> by lazy {
        fun loadPreviousVersions(metadata: Properties?): Map<String, String> {
            // Entries are "version:hash" pairs separated by commas; a missing key yields no
            // versions, and a blank version or hash fails the check.
            val knownVersions = metadata?.getProperty(knownVersionsMetadataKey) ?: return emptyMap()
            return knownVersions.split(",").associate {
                val version = checkNonBlank(it.substringBefore(":"))
                val hash = checkNonBlank(it.substringAfter(":"))
                version to hash
            }
        }

        // Combine the known versions from the old site's metadata with those of the current site;
        // entries from the current site win.
        val combinedPreviousVersions = loadPreviousVersions(oldMetadataTask?.ignoringKnownCornerCases) +
                loadPreviousVersions(metadataTask.ignoringKnownCornerCases)

        // Sorting with previousVersionHashesComparator fixes which versions trimToLast treats as
        // the latest.
        combinedPreviousVersions.toSortedMap(previousVersionHashesComparator)
    }

    internal fun computeRealURL(url: URI, version: String): URI {
        // Pin GitHub's /latest/download/ links to the given version's release.
        return if (url.host == "github.com" && url.path.contains("/latest/download/")) {
            // For example, with version 1.2.0, ".../latest/download/app.zip" becomes
            // ".../download/1.2/app.zip"; only a single trailing ".0" is removed.
            URI(url.toASCIIString().replace(
                "/latest/download/",
                "/download/" + version.removeSuffix(".0") + "/"
            ))
        } else url
    }

    private class CacheMiss : Exception()

    /** Computes deltas against up to [maxPreviousVersions] previously released versions. */
    internal fun Shell.computeDeltas(): List<AppCastRenderer.Delta> {
        /**
         * Only the last maxPreviousVersions entries in comparator order are kept; with deltas
         * unset this is zero, so normally no deltas are produced.
         */
        val map = previousVersionHashes.toMutableMap().trimToLast(maxPreviousVersions)
        if (map.isEmpty())
            return emptyList()

        /**
         * Captured before entering the temporary directory, so each delta's base points at the
         * original working directory.
         */
        val originalCWD = dir()
        val knownVersionDeltas = mutableListOf<AppCastRenderer.Delta>()
        cd(mktmp()) {
            for ((oldVersion, hash) in map) {
                val realURL = computeRealURL(machine.artifactURL(
                    site = enclosureSite.baseURL,
                    appVersion = oldVersion,
                    skipRevision = false,
                ), oldVersion)
                generateDelta(
                    version = oldVersion,
                    hash = hash,
                    url = realURL,
                    base = originalCWD,
                )?.let { knownVersionDeltas += it }
            }
        }

        return knownVersionDeltas
    }

    /** The appcast output lives in the contents subdirectory of the result. */
    override fun getPathToGet(): Path = result.resolve("contents")

    /**
     * Any setting that changes the rendered appcast must appear here, or a stale cached result is
     * reused.
     */
    override val cacheKey: String get() = """
            Sparkle appcast for a ${if (notarized != null) "notarized" else "unnotarized"} package for $fsname $sparkleVersion: $appDisplayName
            URL: $siteBaseURL
            Delta site: ${enclosureSite.baseURL}
            ZIP name: ${zipTask.result.fileName}
            Max number of deltas: $maxPreviousVersions            
        """.trimIndent()

    override fun build(shell: Shell) {
        // Output is written under contents, which is where getPathToGet points.
        shell.cd("contents") {
            generateAppCast(shell)
        }
    }

    /** This version's zip unpacked, once a delta needs it. */
    private var unpackedZip: Path? = null

    /**
     * Writes into the directory of [shell] this version's zip, the deltas to it from earlier versions and the appcast
     * that lists them, each signed with the Sparkle key.
     */
    private fun generateAppCast(shell: Shell) {
        val site = siteConfig!!
        val zip = shell.path(zipTask.result.fileName.toString())
        shell.cp(zipTask.result, zip)
        unpackedZip = null
        val deltas = shell.computeDeltas()
        val renderer = AppCastRenderer(site, appDisplayName, fsname, machine.cpu, keys.sparkleSigningKey)
        renderer.addVersion(sparkleVersion, zip, enclosureSite.baseURL.resolve(zip.fileName.toString()), deltas, progressTracker)
        shell.write(site.appcastURL(machine.cpu).path.substringAfterLast('/'), renderer.render())
    }

    /**
     * Makes in [base] the delta that updates the app of [version], whose zip is at [url] with the fingerprint [hash],
     * to this version. Null, with a warning, when that zip can't be downloaded or isn't the one the version had.
     */
    private fun Shell.generateDelta(version: String, hash: String, url: URI, base: Path): AppCastRenderer.Delta? {
        val oldZip = try {
            wget(url, mktmp().resolve("old.zip"))
        } catch (e: Exception) {
            PrintUtils.warnOnce("No delta update from version $version for $machine: could not download $url (${e.message}).")
            return null
        }
        if (fingerprint(oldZip) != hash) {
            PrintUtils.warnOnce("No delta update from version $version for $machine: $url is not the zip that version was released as.")
            return null
        }
        val newApp = unpackedZip ?: unpackApp(zipTask.result, mktmp()).also { unpackedZip = it }
        val name = "${machine.os.identifier}-${machine.cpu.identifier}-$version-$sparkleVersion.delta"
        SparkleDeltaGenerator().createDelta(unpackApp(oldZip, mktmp()), newApp, base.resolve(name), progressTracker, "Delta from $version: ")
        return AppCastRenderer.Delta(enclosureSite.baseURL.resolve(name), version, base.resolve(name))
    }
}

/** Versions in release order. */
private val previousVersionHashesComparator: Comparator<String> = compareBy { ComparableVersion(it) }

/** The last [n] entries, in iteration order. */
private fun <K, V> Map<K, V>.trimToLast(n: Int): Map<K, V> = entries.toList().takeLast(n).associate { it.key to it.value }

/** Unpacks [zip] into [dir], keeping Unix modes and symbolic links as an unzip on a Mac does, and returns the `.app` in it. */
private fun unpackApp(zip: Path, dir: Path): Path {
    val modes = LinkedHashMap<Path, Int>()
    ZipFile.builder().setPath(zip).get().use { file ->
        for (entry in file.entries) {
            val dest = dir.resolve(entry.name).normalize()
            check(dest.startsWith(dir)) { "${entry.name} lies outside the zip's directory" }
            when {
                entry.isDirectory -> dest.createDirectories()
                entry.isUnixSymlink -> Files.createSymbolicLink(dest.createParentDirectories(), Path.of(file.getUnixSymlink(entry)))
                else -> file.getInputStream(entry).use { Files.copy(it, dest.createParentDirectories()) }
            }
            if (entry.unixMode != 0 && !entry.isUnixSymlink) modes[dest] = entry.unixMode
        }
    }
    // Directories last, so that a read-only directory is filled first.
    for ((path, mode) in modes.entries.sortedBy { it.key.isDirectory() })
        path.setPosixFilePermissions(PosixFilePermission.entries.filterIndexed { i, _ -> mode and (1 shl (8 - i)) != 0 }.toSet())
    return dir.listDirectoryEntries("*.app").single()
}
