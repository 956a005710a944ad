package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.BuildTask
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `DeploymentTask$DI` {
    @JvmStatic
    fun build(b: Builder) {
        if (b.isAddBeanFor(DeploymentTask::class.java, BuildTask::class.java)) {
            b.register(DeploymentTask(
                b.get(AppConfig::class.java, "!appConfig"),
                b.get(DebianServerPackageTask::class.java, "!serverPackageTask")))
        }
    }
}
