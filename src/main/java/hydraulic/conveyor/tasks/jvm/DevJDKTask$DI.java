package hydraulic.conveyor.tasks.jvm;

import dev.hydraulic.progress.api.ProgressReport;
import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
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
public final class DevJDKTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{DevJDKTask.class, CachedBuildTask.class, BuildTaskWithResult.class, BuildTask.class, Summarizable.class, ProgressReport.Trackable.class, Gettable.class, DiskCacheable.class})) {
            builder.register(new DevJDKTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (LinkerJDKTask) builder.get(LinkerJDKTask.class, "!linkerJDK"),
                    (Machine) builder.get(Machine.class, "!machine"),
                    (ProcessedJarsTask) builder.get(ProcessedJarsTask.class, "!processedJars"),
                    (JDKInputsTask) builder.get(JDKInputsTask.class, "!jdkInputs")));
        }
    }
}
