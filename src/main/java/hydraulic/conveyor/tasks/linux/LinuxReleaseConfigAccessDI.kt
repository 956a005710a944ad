package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.config.views.AppConfig
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinuxReleaseConfigAccess$DI` {
    @JvmStatic
    fun build(b: Builder) {
        if (b.isAddBeanFor(LinuxReleaseConfigAccess::class.java)) {
            b.register(LinuxReleaseConfigAccess(b.get(AppConfig::class.java, "!appConfig")))
        }
    }
}
