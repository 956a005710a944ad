package hydraulic.conveyor.tasks.mac;

import dev.hydraulic.progress.api.ProgressReport;
import dev.hydraulic.types.machines.CPUArchitecture;
import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.AppTypeHelper;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;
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
public final class SigningInfoPlistTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{SigningInfoPlistTask.class, CachedBuildTask.class, BuildTaskWithResult.class, BuildTask.class, Summarizable.class, ProgressReport.Trackable.class, Gettable.class, DiskCacheable.class})) {
            builder.register(new SigningInfoPlistTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (AppTypeHelper) builder.get(AppTypeHelper.class, "!appTypeHelper"),
                    (BaseConfiguredInputsTask) builder.get(BaseConfiguredInputsTask.class, "!baseConfiguredInputs"),
                    (CPUArchitecture) builder.get(CPUArchitecture.class, "!cpu")));
        }
    }
}
