package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.Machine;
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
public final class PackageTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{PackageTask.class, TYPE_BuildTaskWithResultPath, BuildTaskWithResult.class, BuildTask.class, Summarizable.class})) {
            builder.register(new PackageTask(
                    (Machine) builder.get(Machine.class, "!machine"),
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build")));
        }
    }
}
