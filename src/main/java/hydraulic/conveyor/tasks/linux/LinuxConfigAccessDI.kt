package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinuxConfigAccess$DI` {
    @JvmStatic
    fun build(b: Builder) {
        if (b.isAddBeanFor("linux", LinuxConfigAccess::class.java, LinuxPackageContentsBuilder.ConfigAccess::class.java)) {
            b.register(LinuxConfigAccess(
                b.get(AppConfig::class.java, "!appConfig"),
                b.get(LinuxConfig::class.java, "!linux"),
                b.get(Machine::class.java, "!machine"),
                b.get(LinuxKeys::class.java, "!keys")))
        }
    }
}
