package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import java.io.IOException

/**
 * Looks at the live sites before their files are made. A site that was published with a flat Debian repository
 * (packages and indexes at the top, not under debian/) keeps that layout, because the machines that installed from
 * it look there; `app.site.flat` chooses the layout outright. A site published to a GitHub release is flat, as a release
 * holds files and no folders. Otherwise a first release gets the nested layout. The site the app moves away from is
 * looked at only when `app.site.move-from` is set.
 */
@BaseScope
class RemoteSiteCheckTask(
    appConfig: AppConfig,
    private val metadata: DownloadMetadataTask,
    @OptionalDependency private var oldMetadata: DownloadOldSiteMetadataTask?,
) : BuildTaskWithResult<RemoteSiteCheckTask.Result> {
    private val site = appConfig.site
    /**
     * This is null when site.flat isn't set, which leaves the layout to what the live site shows.
     */
    private val flat: Boolean? = appConfig.config.takeIf { it.hasPath("site.flat") }?.getBoolean("site.flat")

    /** The Debian layouts to use: for the site, and for the site moved from (null when not moving). */
    data class Result(val shouldUseFlatDebianLayout: Boolean, val oldSiteShouldUseFlatDebianLayout: Boolean?)

    /**
     * This is lazy, so the live-site checks run once, whichever of build, getResult or summarize
     * reads it first.
     */
    private val checked: Result by lazy {
        Result(
            flat ?: isPublishedFlat(site, metadata),
            oldMetadata?.let { isPublishedFlat(site.moveFrom!!, it) }
        )
    }

    override fun build(shell: Shell) {
        checked
    }

    override fun getResult(): Result = checked

    override fun summarize(): String = checked.toString()

    /** Whether [siteInfo] is a GitHub release, or has been published, as its metadata says, with its repository's InRelease at the top. */
    private fun isPublishedFlat(siteInfo: DownloadSiteInfo, metadata: AbstractDownloadMetadataTask): Boolean {
        // A GitHub release holds no folders, so it is flat without asking the server.
        if (siteInfo.copyTo?.startsWith("github:") == true) return true
        // With no metadata to go on, the site counts as not flat.
        if (metadata.ignoringKnownCornerCases == null) return false
        return try {
            // Any status from 200 to 299 means flat; any other status, such as 404, means nested.
            HTTP.head(siteInfo.baseURL.resolve("InRelease")).statusCode() in 200..299
        } catch (e: IOException) {
            // This throws in error mode; in warn mode the warning is printed and the site counts
            // as nested.
            siteCheckFailure(e, siteInfo.consistencyChecks, "Could not check the Debian repository layout of ${siteInfo.baseURL}.")
            false
        }
    }

    companion object {
        /** Reports a failed check of a live site: as an error, or as a warning when `app.site.consistency-checks = warn`. */
        @JvmStatic
        fun siteCheckFailure(cause: Throwable?, mode: SiteConfig.ConsistencyCheckMode, message: String) {
            // The cause's message, or its toString when it has no message, goes on its own line.
            val text = message + (cause?.let { "\n" + (it.message ?: it.toString()) } ?: "")
            when (mode) {
                SiteConfig.ConsistencyCheckMode.ERROR -> {
                    val error = "$text\nTo be warned instead, set app.site.consistency-checks = warn."
                    throw if (cause != null) UserError(error, cause) else UserError(error)
                }
                // This only prints, so the caller carries on with its fallback.
                SiteConfig.ConsistencyCheckMode.WARN -> PrintUtils.printWarning(text)
            }
        }
    }
}
