package hydraulic.conveyor.mac;

import hydraulic.conveyor.config.views.AppConfig;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class MacKeys$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(MacKeys.class)) {
            builder.register(new MacKeys((AppConfig) builder.get(AppConfig.class, "!appConfig")));
        }
    }
}
