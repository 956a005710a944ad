package hydraulic.conveyor.tasks.linux

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.DiskCacheable
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinuxAppTask$DI` {
    @JvmStatic
    fun build(b: Builder) {
        if (b.isAddBeanFor(LinuxAppTask::class.java, ExecutableProgramDirectoryTask::class.java, CachedBuildTask::class.java, BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java, ProgressReport.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java)) {
            b.register(LinuxAppTask(
                b.get(ConveyorBuildContext::class.java, "!build"),
                b.get(AppConfig::class.java, "!appConfig"),
                b.get(LinuxMachine::class.java, "!linuxMachine"),
                b.get(BaseConfiguredInputsTask::class.java, "!baseInputs"),
                b.get(JVMAppTaskHelper::class.java, "!jvmHelper"),
                b.getNullable(ElectronTask::class.java, "!electron")))
        }
    }
}
