package hydraulic.conveyor.tasks.win

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.conveyor.win.WindowsSignerTask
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

/**
 * Dependency injection metadata for hydraulic.conveyor.tasks.win.WindowsMSIXTask
 *
 * @see WindowsMSIXTask
 */
@Generated("io.avaje.inject.generator")
object `WindowsMSIXTask$DI` {

  @JvmField val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

  /**
   * Build method for hydraulic.conveyor.tasks.win.WindowsMSIXTask
   */
  @JvmStatic fun build(builder: Builder) {
    if (builder.isAddBeanFor(WindowsMSIXTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, CanRequireSigningKey::class.java, BuildTask::class.java, MetadataPropertiesFileContributor::class.java, SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTaskWithResult::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
      builder.register(WindowsMSIXTask(
          builder.get(ConveyorBuildContext::class.java, "!build"),
          builder.get(AppConfig::class.java, "!appConfig"),
          builder.get(WindowsConfig::class.java, "!windowsConfig"),
          builder.get(WindowsAppTask::class.java, "!windowsApp"),
          builder.get(WindowsIconTask::class.java, "!windowsIcon"),
          builder.get(CPUArchitecture::class.java, "!cpu"),
          builder.get(WindowsKeys::class.java, "!keys"),
          builder.get(MSIXPackageIdentity::class.java, "!msixPackageIdentity"),
          builder.get(WindowsSignerTask::class.java, "!signerTask"),
          builder.get(WindowsMetadataTask::class.java, "!windowsMetadataTask"),
          builder.get(WindowsMSIXStubTask::class.java, "!msixStubTask")))
    }
  }
}
