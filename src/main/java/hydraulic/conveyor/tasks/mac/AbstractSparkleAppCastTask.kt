package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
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

import java.net.URI
import java.nio.file.Path
import java.util.Properties
import java.util.SortedMap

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
        get() = (notarized ?: unnotarized ?: unreachable()) as MacZipTask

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
                knownVersionDeltas += AppCastRenderer.Delta(
                    version = oldVersion,
                    hash = hash,
                    url = realURL,
                    base = originalCWD,
                )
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
            AppCastRenderer(shell).generate()
        }
    }
}
