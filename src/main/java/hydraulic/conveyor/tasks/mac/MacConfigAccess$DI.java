package hydraulic.conveyor.tasks.mac;

import dev.hydraulic.types.machines.CPUArchitecture;

import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.MacConfig;
import hydraulic.conveyor.mac.MacKeys;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class MacConfigAccess$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(MacConfigAccess.class)) {
            builder.register(new MacConfigAccess((AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (MacConfig) builder.get(MacConfig.class, "!macConfig"),
                    (MacKeys) builder.get(MacKeys.class, "!keys"),
                    (CPUArchitecture) builder.get(CPUArchitecture.class, "!cpu")));
        }
    }
}
