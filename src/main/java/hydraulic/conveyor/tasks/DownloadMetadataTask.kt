package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.utils.error.UserError

/** The metadata.properties of the live site at `app.site.base-url`, as the last release left it. */
@BaseScope
class DownloadMetadataTask(appConfig: AppConfig) : AbstractDownloadMetadataTask(
    appConfig.site,
    appConfig.site.consistencyChecks,
    appConfig.site.ignoreConnectionIssuesForHosts
)

/** The site a metadata task reads; only a site that isn't configured (no `app.site.move-from`) is missing. */
fun siteInfoFrom(siteInfo: DownloadSiteInfo?): DownloadSiteInfo =
    siteInfo ?: throw UserError("There is no site to download metadata.properties from: app.site.move-from is not set.")
