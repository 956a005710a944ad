package hydraulic.conveyor.tasks.mac

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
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
public object `MacAppTask$DI` {
    @JvmStatic
    public fun build(builder: Builder) {
        if (builder.isAddBeanFor(
                MacAppTask::class.java,
                ExecutableProgramDirectoryTask::class.java,
                CachedBuildTask::class.java,
                CanRequireSigningKey::class.java,
                BuildTask::class.java,
                BuildTaskWithResult::class.java,
                Summarizable::class.java,
                ProgressReport.Trackable::class.java,
                Gettable::class.java,
                DiskCacheable::class.java,
            )
        ) {
            builder.register(
                MacAppTask(
                    builder.get(
                        ConveyorBuildContext::class.java, "!build"),
                    builder.get(
                        AppConfig::class.java, "!appConfig"),
                    builder.get(
                        AppleIconConversionTask::class.java, "!appleICNS"),
                    builder.get(
                        CPUArchitecture::class.java, "!cpu"),
                    builder.get(
                        MacBundleExtrasTask::class.java, "!bundleExtras"),
                    builder.get(
                        MacKeys::class.java, "!keys"),
                    builder.get(
                        MacConfigAccess::class.java, "!config"),
                    builder.get(
                        Machine::class.java, "!machine"),
                    builder.get(
                        JVMAppTaskHelper::class.java, "!jvmHelper"),
                    builder.get(
                        BaseConfiguredInputsTask::class.java, "!baseConfiguredInputs"),
                    builder.get(
                        InfoPlistTask::class.java, "!infoPlistTask"),
                    builder.getNullable(
                        ElectronTask::class.java, "!electron"),
                ),
            )
        }
    }
}
