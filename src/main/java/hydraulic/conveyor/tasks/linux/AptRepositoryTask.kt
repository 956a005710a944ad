package hydraulic.conveyor.tasks.linux

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxOsScope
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

/** The apt repository of the download site, in the layout the site check chose. */
@LinuxOsScope
class AptRepositoryTask(
    build: ConveyorBuildContext,
    keys: LinuxKeys,
    appConfig: AppConfig,
    releaseConfig: LinuxReleaseConfigAccess,
    private val remoteSiteCheck: RemoteSiteCheckTask,
) : AbstractAptRepositoryTask(build, keys, appConfig, releaseConfig) {
    override val flatLayout: Boolean? get() = remoteSiteCheck.result.shouldUseFlatDebianLayout
}

/** Registers [AptRepositoryTask] with the injection container. */
@Generated("io.avaje.inject.generator")
object `AptRepositoryTask$DI` {
  @JvmField
  val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(
            *arrayOf<Type>(
                AptRepositoryTask::class.java, AbstractAptRepositoryTask::class.java,
                CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java,
                Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java,
                BuildTaskWithResult::class.java, ProgressReport.Trackable::class.java, Gettable::class.java,
                DiskCacheable::class.java
            )
        )
    ) {
      builder.register(
          AptRepositoryTask(
              builder.get(ConveyorBuildContext::class.java, "!build"),
              builder.get(LinuxKeys::class.java, "!keys"),
              builder.get(AppConfig::class.java, "!appConfig"),
              builder.get(LinuxReleaseConfigAccess::class.java, "!releaseConfig"),
              builder.get(RemoteSiteCheckTask::class.java, "!remoteSiteCheck")
          )
      )
    }
  }
}
