/*
 * Fetches `metadata.properties` from the download site's base URL and stores the outcome as a
 * `Result`. `summarize`, `getResult` and `ignoringKnownCornerCases` only read that stored value,
 * so `build` must run first. Until then the value is a failure holding
 * `IllegalStateException("Metadata not initialized")`. A 404 is stored as success with null
 * properties, and every other error is stored as the failure. `ignoringKnownCornerCases` rethrows
 * that failure, but turns a 403, or a refused connection to a listed host, into null with a
 * warning that this is a first release.
 */
package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.stableToString
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import java.io.StringReader
import java.net.ConnectException
import java.net.URI
import java.util.Properties
import org.tinylog.kotlin.Logger

abstract class AbstractDownloadMetadataTask(
    siteInfoOrNull: DownloadSiteInfo?,
    private val consistencyCheckMode: SiteConfig.ConsistencyCheckMode,
    private val ignoreConnectionErrorForHosts: List<String>,
) : BuildTaskWithResult<Result<Properties?>> {

    /**
     * Lazy, so `siteInfoFrom` runs only on first use, either in `build` or when
     * `ignoringKnownCornerCases` builds its messages.
     */
    private val siteInfo by lazy {
        siteInfoFrom(siteInfoOrNull)
    }

    private var result: Result<Properties?> = Result.failure(IllegalStateException("Metadata not initialized"))

    override fun build(shell: Shell) {
        result = try {
            val uri = siteInfo.baseURL.resolve("metadata.properties")
            val s = HTTP.requestAsString(uri)
            val properties = Properties()
            properties.load(StringReader(s))
            Result.success(properties)
        } catch (e: HTTPException) {
            // A missing metadata file is reported as a successful empty result.
            if (e.statusCode == 404) {
                Result.success(null)
            } else {
                Logger.error(e)
                Result.failure(e)
            }
        } catch (e: Exception) {
            // Exceptions such as `ConnectException` are stored without logging;
            // `ignoringKnownCornerCases` decides later whether they are fatal.
            Result.failure(e)
        }
    }

    private fun getHostPort(uri: URI) = uri.host + (if (uri.port >= 0) ":" + uri.port else "")

    override fun summarize(): String {
        // A success holding null is the 404 case, shown as `<not found>`.
        result.fold({ return it?.stableToString() ?: "<not found>" },
            {
                if (it is HTTPException) return "HTTP error " + it.statusCode + " fetching " + it.uri
                else return it.toString()
            })
    }

    val ignoringKnownCornerCases: Properties? get() = try {
        // Rethrows the stored exception; types other than `HTTPException` and `ConnectException`,
        // such as a parse error, propagate unchanged.
        result.getOrThrow()
    } catch (e: HTTPException) {
        if (e.statusCode == 403) {
            RemoteSiteCheckTask.siteCheckFailure(
                null,
                consistencyCheckMode,
                "Could not download ${siteInfo.baseURL.resolve("metadata.properties")} due to receiving 403 Permission Denied. This can happen when using Amazon S3 buckets that don't have the s3:ListBucket permission."
            )
            PrintUtils.warnOnce("Assuming this will be the first release.")
            null
        } else throw UserError(
            "Could not download ${siteInfo.baseURL.resolve("metadata.properties")}.",
            e
        )
    } catch (e: ConnectException) {
        // The ignore list is matched against the host alone, without the port.
        if (siteInfo.baseURL.host in ignoreConnectionErrorForHosts) {
            PrintUtils.warnOnce("Could not connect to ${getHostPort(siteInfo.baseURL)}. Assuming this will be the first release.")
            null
        } else throw UserError(
            "Could not connect to ${getHostPort(siteInfo.baseURL)}. If the site doesn't exist yet and you're testing Conveyor, you can bypass this check by adding `app.site.ignore-connection-issues-for-hosts += ${siteInfo.baseURL.host}` to your config.",
            e
        )
    }

    override fun getResult(): Result<Properties?> = result
}
