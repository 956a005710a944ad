package hydraulic.conveyor.tasks.linux

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.config.AbstractLayoutTreeTask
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
object `LinuxPackageRootInputsTask$DI` {
    @JvmField
    val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

    @JvmStatic
    fun build(b: Builder) {
        if (b.isAddBeanFor(LinuxPackageRootInputsTask::class.java, ConveyorLayoutTreeTask::class.java, AbstractLayoutTreeTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java, BuildTaskWithResult::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
            b.register(LinuxPackageRootInputsTask(
                b.get(ConveyorBuildContext::class.java, "!build"),
                b.get(LinuxConfig::class.java, "!linuxConfig"),
                b.get(LinuxMachine::class.java, "!linuxMachine")))
        }
    }
}
