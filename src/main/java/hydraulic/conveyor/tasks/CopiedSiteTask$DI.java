package hydraulic.conveyor.tasks;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.SiteConfig;
import hydraulic.factory.tasks.BuildTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class CopiedSiteTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{CopiedSiteTask.class, BuildTask.class})) {
            builder.register(new CopiedSiteTask((SiteTask) builder.get(SiteTask.class, "!site"),
                    (SiteConfig) builder.get(SiteConfig.class, "!config"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (OldSiteTask) builder.getNullable(OldSiteTask.class, "!oldSite")));
        }
    }
}
