/*
 * Downloads the Debian Contents index for one distribution and CPU architecture, caches it, and
 * hands it back as a DebianIndexAccess. Distribution works out which mirrors actually serve the
 * index, but only on first use. build then fetches from one of those mirrors, and loadFrom wraps
 * the downloaded file. The cache key is built from the Distribution's data-class text, so a change
 * to any mirror, dist or arch gives a separate cache entry.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.linux.DebianIndexAccess
import hydraulic.conveyor.linux.getDpkgName
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException

import java.io.IOException
import java.net.URI
import java.nio.file.Path

class DebianIndexesTask(
    buildContext: BuildContext,
    private val distribution: Distribution
) : CachedBuildTask<DebianIndexAccess>(buildContext, 3) {
    override val downloadsFromNetwork: Boolean
        get() = true

    data class Distribution(
        val mirrors: List<URI>,
        val dist: String,
        val arch: CPUArchitecture
    ) {
        /**
         * Lazy, so the network probing runs on first access, normally from build, not when the
         * Distribution is constructed.
         */
        val urls: List<URI> by lazy {
            // Find real existing URLs
            val urls = mirrors.map { it.resolve("dists/$dist/Contents-${arch.getDpkgName()}.gz") }.filter {
                try {
                    HTTP.exists(it)
                } catch (e: Throwable) {
                    // UserError is checked first so it passes through unchanged; HTTP and IO
                    // failures become user-facing errors, and anything else propagates as is.
                    if (e is UserError) throw e
                    if (e is HTTPException || e is IOException) throw UserError(e)
                    throw e
                }
            }
            UserError.verify(
                urls.isNotEmpty(),
                "No Debian index for ${arch.getDpkgName()} found at the given mirrors:\n" +
                        mirrors.bulletedList()
            )
            urls
        }
    }

    override val cacheKey: String get() = """## Debian index

$distribution"""

    override fun build(sh: Shell) {
        // Every URL is the same index on a different mirror, so any one of them will do.
        sh.wget(distribution.urls.random())
    }

    override fun loadFrom(cacheEntry: Path): DebianIndexAccess {
        // The cache entry holds the single file that wget downloaded.
        return DebianIndexAccess(cacheEntry.getSingleEntry())
    }
}
