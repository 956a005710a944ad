package hydraulic.conveyor.tasks;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;
import java.nio.file.Path;

@Generated("io.avaje.inject.generator")
public final class AppTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{AppTask.class, TYPE_BuildTaskWithResultPath, BuildTask.class,
                BuildTaskWithResult.class, Summarizable.class})) {
            builder.register(new AppTask((ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build")));
        }
    }
}
