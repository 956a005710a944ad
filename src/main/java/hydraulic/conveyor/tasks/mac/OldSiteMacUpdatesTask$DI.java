package hydraulic.conveyor.tasks.mac;

import dev.hydraulic.progress.api.ProgressReport;
import dev.hydraulic.types.machines.Machine;

import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.mac.MacKeys;
import hydraulic.conveyor.tasks.DownloadMetadataTask;
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask;
import hydraulic.conveyor.tasks.NotarizedMacZipTask;
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask;
import hydraulic.factory.builds.Summarizable;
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
public final class OldSiteMacUpdatesTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{OldSiteMacUpdatesTask.class, AbstractSparkleAppCastTask.class,
                CachedTreeTask.class, CachedBuildTask.class, SummarizablePathTask.class, Summarizable.class,
                TYPE_BuildTaskWithResultPath, BuildTask.class, BuildTaskWithResult.class,
                ProgressReport.Trackable.class, Gettable.class, DiskCacheable.class})) {
            builder.register(new OldSiteMacUpdatesTask((ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (MacKeys) builder.get(MacKeys.class, "!keys"),
                    (Machine) builder.get(Machine.class, "!machine"),
                    (DownloadMetadataTask) builder.get(DownloadMetadataTask.class, "!metadataTask"),
                    (DownloadOldSiteMetadataTask) builder.getNullable(DownloadOldSiteMetadataTask.class, "!oldMetadataTask"),
                    (UnnotarizedMacZipTask) builder.getNullable(UnnotarizedMacZipTask.class, "!unnotarized"),
                    (NotarizedMacZipTask) builder.getNullable(NotarizedMacZipTask.class, "!notarized")));
        }
    }
}
