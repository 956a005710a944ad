package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.WindowsKeys
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.SupplierTask

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsCertificatePathTask$DI` {
    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(WindowsCertificatePathTask::class.java, SupplierTask::class.java, CanRequireSigningKey::class.java,
                BuildTask::class.java, BuildTaskWithResult::class.java, Summarizable::class.java)) {
            builder.register(WindowsCertificatePathTask(
                builder.get(AppConfig::class.java, "!appConfig"),
                builder.get(WindowsKeys::class.java, "!keys"),
                builder.get(WindowsCertificatePathVerifierTask::class.java, "!verifierTask")))
        }
    }
}
