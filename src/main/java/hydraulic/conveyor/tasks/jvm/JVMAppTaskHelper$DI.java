package hydraulic.conveyor.tasks.jvm;

import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuildContext;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class JVMAppTaskHelper$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{JVMAppTaskHelper.class})) {
            builder.register(new JVMAppTaskHelper(
                    (ConveyorBuildContext) builder.get(ConveyorBuildContext.class, "!build"),
                    (Machine) builder.get(Machine.class, "!machine"),
                    (AppConfig) builder.get(AppConfig.class, "!appConfig"),
                    (BaseConfiguredInputsTask) builder.get(BaseConfiguredInputsTask.class, "!baseInputs"),
                    (JVMTask) builder.get(JVMTask.class, "!jvmTask"),
                    (ProcessedJarsTask) builder.get(ProcessedJarsTask.class, "!processedJars"),
                    (JDKInputsTask) builder.get(JDKInputsTask.class, "!jdkInputs")));
        }
    }
}
