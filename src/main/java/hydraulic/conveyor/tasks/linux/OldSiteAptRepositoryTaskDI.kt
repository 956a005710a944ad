package hydraulic.conveyor.tasks.linux

import dev.hydraulic.progress.api.ProgressReport

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.factory.tasks.cached.SummarizablePathTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
object `OldSiteAptRepositoryTask$DI` {
    @JvmStatic
    fun build(b: Builder) {
        if (b.isAddBeanFor(OldSiteAptRepositoryTask::class.java, AbstractAptRepositoryTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java, BuildTaskWithResult::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
            b.register(OldSiteAptRepositoryTask(
                b.get(ConveyorBuildContext::class.java, "!build"),
                b.get(LinuxKeys::class.java, "!keys"),
                b.get(AppConfig::class.java, "!appConfig"),
                b.get(LinuxReleaseConfigAccess::class.java, "!releaseConfig"),
                b.get(RemoteSiteCheckTask::class.java, "!remoteSiteCheck")))
        }
    }

    @JvmField
    val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()
}
