package hydraulic.conveyor.tasks.win

import dev.hydraulic.progress.api.ProgressReport

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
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

@Generated("io.avaje.inject.generator")
object `WindowsMSIXStubTask$DI` {
    @JvmField
    val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(WindowsMSIXStubTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java,
                SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java,
                BuildTaskWithResult::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
            builder.register(WindowsMSIXStubTask(
                builder.get(ConveyorBuildContext::class.java, "!build"),
                builder.get(AppConfig::class.java, "!appConfig"),
                builder.get(WindowsConfig::class.java, "!windowsConfig"),
                builder.get(WindowsIconTask::class.java, "!windowsIcon"),
                builder.get(WindowsSignerTask::class.java, "!signerTask"),
                builder.get(WindowsKeys::class.java, "!keys"),
                builder.get(WindowsMetadataTask::class.java, "!windowsMetadataTask"),
                builder.get(MSIXPackageIdentity::class.java, "!msixPackageIdentity")))
        }
    }
}
