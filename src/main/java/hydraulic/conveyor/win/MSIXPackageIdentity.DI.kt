package hydraulic.conveyor.win

import hydraulic.conveyor.config.views.WindowsConfig

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `MSIXPackageIdentity$DI` {
    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(MSIXPackageIdentity::class.java)) {
            builder.register(MSIXPackageIdentity(
                builder.get(WindowsKeys::class.java, "!keys"),
                builder.get(WindowsConfig::class.java, "!windowsConfig")))
        }
    }
}
