package hydraulic.conveyor.tasks;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;
import java.util.Properties;

import kotlin.Result;

@Generated("io.avaje.inject.generator")
public final class DownloadOldSiteMetadataTask$DI {
    public static final Type TYPE_BuildTaskWithResultResultProperties = new GenericType<BuildTaskWithResult<Result<? extends Properties>>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{DownloadOldSiteMetadataTask.class, AbstractDownloadMetadataTask.class,
                TYPE_BuildTaskWithResultResultProperties, BuildTask.class, BuildTaskWithResult.class, Summarizable.class})) {
            builder.register(new DownloadOldSiteMetadataTask((AppConfig) builder.get(AppConfig.class, "!appConfig")));
        }
    }
}
