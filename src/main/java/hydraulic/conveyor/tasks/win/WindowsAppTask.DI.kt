package hydraulic.conveyor.tasks.win

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.WindowsSignerTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `WindowsAppTask$DI` {
    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(WindowsAppTask::class.java, CachedBuildTask::class.java, Gettable::class.java,
                CanRequireSigningKey::class.java, BuildTask::class.java, BuildTaskWithResult::class.java, Summarizable::class.java,
                ProgressReport.Trackable::class.java, DiskCacheable::class.java)) {
            builder.register(WindowsAppTask(
                builder.get(ConveyorBuildContext::class.java, "!build"),
                builder.get(Machine::class.java, "!machine"),
                builder.get(AppConfig::class.java, "!appConfig"),
                builder.get(WindowsIconTask::class.java, "!windowsIcon"),
                builder.get(WindowsConfig::class.java, "!windowsConfig"),
                builder.get(JVMAppTaskHelper::class.java, "!jvmHelper"),
                builder.get(BaseConfiguredInputsTask::class.java, "!baseConfiguredInputs"),
                builder.get(WindowsSignerTask::class.java, "!signerTask"),
                builder.getNullable(ElectronTask::class.java, "!electron")))
        }
    }
}
