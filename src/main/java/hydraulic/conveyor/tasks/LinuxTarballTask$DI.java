package hydraulic.conveyor.tasks;

import dev.hydraulic.progress.api.ProgressReport;
import dev.hydraulic.types.machines.Machine;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.std.ArchiveTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class LinuxTarballTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{LinuxTarballTask.class, ArchiveTask.class, CachedBuildTask.class,
                BuildTaskWithResult.class, BuildTask.class, Summarizable.class, ProgressReport.Trackable.class,
                Gettable.class, DiskCacheable.class})) {
            builder.register(new LinuxTarballTask((ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (LinuxTarballContentsTask) builder.get(LinuxTarballContentsTask.class, "!contents"),
                    (Machine) builder.get(Machine.class, "!machine")));
        }
    }
}
