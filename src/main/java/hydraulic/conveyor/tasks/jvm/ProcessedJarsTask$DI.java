package hydraulic.conveyor.tasks.jvm;

import dev.hydraulic.progress.api.ProgressReport;
import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.mac.MacKeys;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;
import hydraulic.conveyor.tasks.CanRequireSigningKey;
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class ProcessedJarsTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{ProcessedJarsTask.class, CachedBuildTask.class, CanRequireSigningKey.class, BuildTaskWithResult.class, BuildTask.class, Summarizable.class, ProgressReport.Trackable.class, Gettable.class, DiskCacheable.class})) {
            builder.register(new ProcessedJarsTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (BaseConfiguredInputsTask) builder.get(BaseConfiguredInputsTask.class, "!baseInputs"),
                    (JDKInputsTask) builder.get(JDKInputsTask.class, "!jdkInputsTask"),
                    (LinkerJDKTask) builder.get(LinkerJDKTask.class, "!linkerJDK"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (MacKeys) builder.get(MacKeys.class, "!macKeys"),
                    (SigningInfoPlistTask) builder.get(SigningInfoPlistTask.class, "!signingInfoPlistTask"),
                    (Machine) builder.get(Machine.class, "!machine")));
        }
    }
}
