package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask

/**
 * The Sparkle appcast for the site the app moves away from (`app.site.move-from`): it offers this version, served
 * from the new site, to the apps that still read the old site's appcast.
 */
@MacMachineScope
class OldSiteMacUpdatesTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    keys: MacKeys,
    machine: Machine,
    metadataTask: DownloadMetadataTask,
    oldMetadataTask: DownloadOldSiteMetadataTask?,
    unnotarized: UnnotarizedMacZipTask?,
    notarized: NotarizedMacZipTask?
) : AbstractSparkleAppCastTask(
    build, appConfig, keys, machine, metadataTask, oldMetadataTask, unnotarized, notarized,
    siteConfig = appConfig.site.moveFrom,
    enclosureSite = appConfig.site
) {
    /**
     * The task is disabled when no old site is configured. A reason from the base class is
     * reported first. The enclosures still point at the new site, so apps that read the old
     * appcast are moved onto it.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        super.getTaskUnavailability() ?: BuildTask.DisabledByConfiguration("app.site.move-from").takeIf { siteConfig == null }
}
