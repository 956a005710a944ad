package hydraulic.conveyor.tasks.linux

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.LinuxMachine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.tasks.RenderedIconsTask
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
class `DebianPackageTask$DI` {
  companion object {
    @JvmField
    val TYPE_BuildTaskWithResultPath: Type = object: GenericType<BuildTaskWithResult<Path>>() {}.type()

    @JvmStatic
    fun build(builder: Builder) {
      if (builder.isAddBeanFor(*arrayOf(DebianPackageTask::class.java, AbstractDebianPackageTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, CanRequireSigningKey::class.java, BuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTaskWithResult::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java))) {
        builder.register(DebianPackageTask(
           builder.get(ConveyorBuildContext::class.java, "!build") as ConveyorBuildContext,
           builder.get(LinuxAppTask::class.java, "!linuxAppTask") as LinuxAppTask,
           builder.get(LinuxMachine::class.java, "!machine") as LinuxMachine,
           builder.get(LinuxPackageContentsBuilder.ConfigAccess::class.java, "!config") as LinuxPackageContentsBuilder.ConfigAccess,
           builder.get(LinuxReleaseConfigAccess::class.java, "!releaseConfig") as LinuxReleaseConfigAccess,
           builder.get(RemoteSiteCheckTask::class.java, "!remoteSiteCheckTask") as RemoteSiteCheckTask,
           builder.get(RenderedIconsTask::class.java, "!renderedIconsTask") as RenderedIconsTask,
           builder.get(LinuxPackageRootInputsTask::class.java, "!rootInputsTask") as LinuxPackageRootInputsTask));
      }
    }
  }
}
