package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsSiteCheckTask$DI` {
    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(WindowsSiteCheckTask::class.java, BuildTask::class.java, Summarizable::class.java)) {
            builder.register(WindowsSiteCheckTask(
                builder.get(AppConfig::class.java, "!appConfig"),
                builder.get(MSIXPackageIdentity::class.java, "!msixPackageIdentity"),
                builder.get(WindowsMSIXTask::class.java, "!msix"),
                builder.get(WindowsMetadataTask::class.java, "!windowsMetadataTask"),
                builder.get(DownloadMetadataTask::class.java, "!metadataTask"),
                builder.get(CPUArchitecture::class.java, "!cpu")))
        }
    }
}
