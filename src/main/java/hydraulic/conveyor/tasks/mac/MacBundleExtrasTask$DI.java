package hydraulic.conveyor.tasks.mac;

import dev.hydraulic.progress.api.ProgressReport;
import dev.hydraulic.types.machines.CPUArchitecture;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.MacConfig;
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.config.AbstractLayoutTreeTask;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.CachedTreeTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;
import java.nio.file.Path;

@Generated("io.avaje.inject.generator")
public final class MacBundleExtrasTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{MacBundleExtrasTask.class, ConveyorLayoutTreeTask.class,
                AbstractLayoutTreeTask.class, CachedTreeTask.class, CachedBuildTask.class, SummarizablePathTask.class,
                Summarizable.class, TYPE_BuildTaskWithResultPath, BuildTask.class, BuildTaskWithResult.class,
                ProgressReport.Trackable.class, Gettable.class, DiskCacheable.class})) {
            builder.register(new MacBundleExtrasTask((ConveyorBuildContext) builder.get(ConveyorBuildContext.class,
                    "!build"), (MacConfig) builder.get(MacConfig.class, "!macConfig"),
                    (CPUArchitecture) builder.get(CPUArchitecture.class, "!cpu")));
        }
    }
}
