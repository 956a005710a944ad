package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.tasks.RemoteSiteCheckTask

/**
 * The apt repository for the site in `app.site.move-from`, in the layout that site already has, so that the apt
 * sources installed from it find the new packages (which point apt at the new site).
 */
@LinuxOsScope
class OldSiteAptRepositoryTask(
    build: ConveyorBuildContext,
    keys: LinuxKeys,
    appConfig: AppConfig,
    releaseConfig: LinuxReleaseConfigAccess,
    private val remoteSiteCheck: RemoteSiteCheckTask,
) : AbstractAptRepositoryTask(build, keys, appConfig, releaseConfig) {
    /**
     * Comes from the check of the old site rather than from config, so the repository keeps the
     * layout that site already serves. It may be null.
     */
    override val flatLayout: Boolean? get() = remoteSiteCheck.result.oldSiteShouldUseFlatDebianLayout
}
