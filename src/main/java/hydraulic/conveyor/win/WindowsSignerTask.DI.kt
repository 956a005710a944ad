package hydraulic.conveyor.win

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifierTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.SupplierTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsSignerTask$DI` {
    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(WindowsSignerTask::class.java, SupplierTask::class.java, BuildTaskWithResult::class.java,
                BuildTask::class.java, Summarizable::class.java)) {
            builder.register(WindowsSignerTask(
                builder.get(WindowsKeys::class.java, "!keys"),
                builder.get(AppConfig::class.java, "!appConfig"),
                builder.getNullable(WindowsCertificatePathVerifierTask::class.java, "!verifierTask")))
        }
    }
}
