/*
 * Points the shared metadata download at the site named by `app.site.move-from` and, when that key
 * is unset, reports the task as disabled by it.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.BuildTask

/** The metadata.properties of the site the app moves away from (`app.site.move-from`). */
@BaseScope
class DownloadOldSiteMetadataTask(appConfig: AppConfig) : AbstractDownloadMetadataTask(
    appConfig.site.moveFrom,
    appConfig.site.consistencyChecks,
    appConfig.site.ignoreConnectionIssuesForHosts
) {
    /**
     * Null moveFrom means there is no old site to read.
     */
    private val moving = appConfig.site.moveFrom != null

    /**
     * Any reason the base class gives wins; only when it has none does a missing move-from disable
     * the task.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        super.getTaskUnavailability() ?: if (moving) null else BuildTask.DisabledByConfiguration("app.site.move-from")
}
