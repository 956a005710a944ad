package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.tasks.linux.OldSiteAptRepositoryTask
import hydraulic.conveyor.tasks.mac.OldSiteMacUpdatesTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

/**
 * The site for `app.site.move-from`: the new site's files, with the update feeds that installs from the old site
 * read (the apt repository, the Sparkle appcasts) made for the old site, so they update to the version that moves them.
 */
@SiteScope
class OldSiteTask(
    build: ConveyorBuildContext,
    private val siteConfig: SiteConfig,
    private val siteTask: SiteTask,
) : CachedTreeTask(build, 1) {
    /**
     * This is null when the build has no such task for Linux; the old site then gets no apt
     * repository.
     */
    @OptionalDependency private var aptTask: OldSiteAptRepositoryTask? = build.objectForOperatingSystem(OperatingSystems.Linux, OldSiteAptRepositoryTask::class)
    @OptionalDependency private var sparkleIntel: OldSiteMacUpdatesTask? = build.objectForMachine(Machine.MACOS_AMD64, OldSiteMacUpdatesTask::class)
    @OptionalDependency private var sparkleArm: OldSiteMacUpdatesTask? = build.objectForMachine(Machine.MACOS_AARCH64, OldSiteMacUpdatesTask::class)

    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        super.getTaskUnavailability() ?: if (siteConfig.moveFrom != null) null else BuildTask.DisabledByConfiguration("app.site.move-from")

    /**
     * The key string names only the two base URLs.
     */
    override val cacheKey: String
        get() = "Moving from ${siteConfig.moveFrom?.baseURL} to ${siteConfig.baseURL}"

    override fun build(shell: Shell) {
        // The new site is copied first, and the old-site feeds are copied on top of it after.
        shell.cp(siteTask.result, shell.dir())
        aptTask?.let { shell.cp(it.result, shell.dir()) }
        // Either Mac machine may be absent; only the update tasks that exist are copied.
        for (task in listOfNotNull(sparkleIntel, sparkleArm))
            shell.cp(task.pathToGet, shell.dir())
    }
}
