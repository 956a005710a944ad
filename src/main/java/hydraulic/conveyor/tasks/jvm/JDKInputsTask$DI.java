package hydraulic.conveyor.tasks.jvm;

import dev.hydraulic.progress.api.ProgressReport;
import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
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
public final class JDKInputsTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{JDKInputsTask.class, ConveyorLayoutTreeTask.class, AbstractLayoutTreeTask.class, CachedTreeTask.class, CachedBuildTask.class, SummarizablePathTask.class, Summarizable.class, TYPE_BuildTaskWithResultPath, BuildTask.class, BuildTaskWithResult.class, ProgressReport.Trackable.class, Gettable.class, DiskCacheable.class})) {
            builder.register(new JDKInputsTask(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (Machine) builder.get(Machine.class, "!machine"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig")));
        }
    }
}
