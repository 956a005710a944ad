package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.hydraulic.types.machines.Machine;
import dev.hydraulic.types.machines.OperatingSystem;

import hydraulic.conveyor.app.BaseScope;
import hydraulic.conveyor.tasks.electron.ElectronTask;
import hydraulic.conveyor.tasks.electron.ElectronTask$DI;
import hydraulic.conveyor.tasks.jvm.DevJDKTask;
import hydraulic.conveyor.tasks.jvm.DevJDKTask$DI;
import hydraulic.conveyor.tasks.jvm.JDKInputsTask;
import hydraulic.conveyor.tasks.jvm.JDKInputsTask$DI;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper$DI;
import hydraulic.conveyor.tasks.jvm.JVMTask;
import hydraulic.conveyor.tasks.jvm.JVMTask$DI;
import hydraulic.conveyor.tasks.jvm.LinkerJDKTask;
import hydraulic.conveyor.tasks.jvm.LinkerJDKTask$DI;
import hydraulic.conveyor.tasks.jvm.ProcessedJarsTask;
import hydraulic.conveyor.tasks.jvm.ProcessedJarsTask$DI;
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask;
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask$DI;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@InjectModule(
        requires = {
                BaseScope.class,
                Machine.class,
                OperatingSystem.class,
                CPUArchitecture.class
        },
        customScopeType = "hydraulic.conveyor.app.MachineScope"
)
@Generated("io.avaje.inject.generator")
public final class MachineModule implements io.avaje.inject.spi.Module.Custom {
  private Builder builder;
  private Machine machine;
  private OperatingSystem operatingSystem;
  private CPUArchitecture cpuarchitecture;
  private final Class<?>[] requires = {BaseScope.class, Machine.class, OperatingSystem.class, CPUArchitecture.class};
  private final Class<?>[] autoProvides = {AppTypeHelper.class, CanRequireSigningKey.class, JVMAppTaskHelper.class, SummarizablePathTask.class};

  public MachineModule(Machine machine, OperatingSystem operatingSystem, CPUArchitecture cpuarchitecture) {
    this.machine = machine;
    this.operatingSystem = operatingSystem;
    this.cpuarchitecture = cpuarchitecture;
  }

  /**
   * Return the types required on build().
   */
  public Class<?>[] requires() {
    return requires;
  }

  /**
   * Return the auto Provides types.
   */
  public Class<?>[] autoProvides() {
    return autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class<?>[]{
      AppTypeHelper.class,
      BaseConfiguredInputsTask.class,
      PackageTask.class,
      ElectronTask.class,
      DevJDKTask.class,
      JDKInputsTask.class,
      JVMAppTaskHelper.class,
      JVMTask.class,
      LinkerJDKTask.class,
      ProcessedJarsTask.class,
      SigningInfoPlistTask.class
    };
  }

  /**
   * Build the scoped injected beans that are only visible in the given scope.
   */
  public void build(Builder builder) {
    builder.withBean(Machine.class, machine);
    builder.withBean(OperatingSystem.class, operatingSystem);
    builder.withBean(CPUArchitecture.class, cpuarchitecture);
    this.builder = builder;
    build_jvm_JDKInputsTask();
    build_tasks_BaseConfiguredInputsTask();
    build_electron_ElectronTask();
    build_tasks_PackageTask();
    build_tasks_AppTypeHelper();
    build_jvm_LinkerJDKTask();
    build_mac_SigningInfoPlistTask();
    build_jvm_ProcessedJarsTask();
    build_jvm_JVMTask();
    build_jvm_DevJDKTask();
    build_jvm_JVMAppTaskHelper();
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
      provides = {
        "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask",
        "hydraulic.factory.config.AbstractLayoutTreeTask",
        "hydraulic.factory.tasks.cached.CachedTreeTask",
        "hydraulic.factory.tasks.cached.CachedBuildTask",
        "hydraulic.factory.tasks.cached.SummarizablePathTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.tasks.BuildTaskWithResult<T>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.builds.Summarizable",
        "dev.hydraulic.progress.api.ProgressReport.Trackable",
        "hydraulic.factory.tasks.Gettable",
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "dev.hydraulic.types.machines.Machine",
        "hydraulic.conveyor.config.views.AppConfig"
      },
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_jvm_JDKInputsTask() {
    JDKInputsTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
      provides = {
        "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask",
        "hydraulic.factory.config.AbstractLayoutTreeTask",
        "hydraulic.factory.tasks.cached.CachedTreeTask",
        "hydraulic.factory.tasks.cached.CachedBuildTask",
        "hydraulic.factory.tasks.cached.SummarizablePathTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.tasks.BuildTaskWithResult<T>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.builds.Summarizable",
        "dev.hydraulic.progress.api.ProgressReport.Trackable",
        "hydraulic.factory.tasks.Gettable",
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "hydraulic.conveyor.config.views.AppConfig",
        "dev.hydraulic.types.machines.Machine"
      },
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_tasks_BaseConfiguredInputsTask() {
    BaseConfiguredInputsTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.electron.ElectronTask",
      provides = {
        "hydraulic.conveyor.tasks.ConveyorLayoutTreeTask",
        "hydraulic.factory.config.AbstractLayoutTreeTask",
        "hydraulic.factory.tasks.cached.CachedTreeTask",
        "hydraulic.factory.tasks.cached.CachedBuildTask",
        "hydraulic.factory.tasks.cached.SummarizablePathTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.tasks.BuildTaskWithResult<T>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.builds.Summarizable",
        "dev.hydraulic.progress.api.ProgressReport.Trackable",
        "hydraulic.factory.tasks.Gettable",
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "dev.hydraulic.types.machines.Machine",
        "hydraulic.conveyor.config.views.AppConfig",
        "hydraulic.conveyor.tasks.BaseConfiguredInputsTask"
      },
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_electron_ElectronTask() {
    ElectronTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.PackageTask",
      provides = {
        "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable"
      },
      dependsOn = {
        "dev.hydraulic.types.machines.Machine",
        "hydraulic.conveyor.app.ConveyorBuildContext"
      },
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>"
  )
  private void build_tasks_PackageTask() {
    PackageTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.AppTypeHelper",
      dependsOn = {
        "hydraulic.conveyor.config.views.AppConfig",
        "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
      },
      autoProvides = "hydraulic.conveyor.tasks.AppTypeHelper"
  )
  private void build_tasks_AppTypeHelper() {
    AppTypeHelper$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
      provides = {
        "hydraulic.factory.tasks.cached.CachedBuildTask",
        "hydraulic.factory.tasks.BuildTaskWithResult<T>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.builds.Summarizable",
        "dev.hydraulic.progress.api.ProgressReport.Trackable",
        "hydraulic.factory.tasks.Gettable",
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
      },
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>"
  )
  private void build_jvm_LinkerJDKTask() {
    LinkerJDKTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.mac.SigningInfoPlistTask",
      provides = {
        "hydraulic.factory.tasks.cached.CachedBuildTask",
        "hydraulic.factory.tasks.BuildTaskWithResult<T>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.builds.Summarizable",
        "dev.hydraulic.progress.api.ProgressReport.Trackable",
        "hydraulic.factory.tasks.Gettable",
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "hydraulic.conveyor.config.views.AppConfig",
        "hydraulic.conveyor.tasks.AppTypeHelper",
        "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
        "dev.hydraulic.types.machines.CPUArchitecture"
      },
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>"
  )
  private void build_mac_SigningInfoPlistTask() {
    SigningInfoPlistTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
      provides = {
        "hydraulic.factory.tasks.cached.CachedBuildTask",
        "hydraulic.conveyor.tasks.CanRequireSigningKey",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.tasks.BuildTaskWithResult<T>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.builds.Summarizable",
        "dev.hydraulic.progress.api.ProgressReport.Trackable",
        "hydraulic.factory.tasks.Gettable",
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
        "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
        "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
        "hydraulic.conveyor.config.views.AppConfig",
        "hydraulic.conveyor.mac.MacKeys",
        "hydraulic.conveyor.tasks.mac.SigningInfoPlistTask",
        "dev.hydraulic.types.machines.Machine"
      },
      autoProvides = "hydraulic.conveyor.tasks.CanRequireSigningKey"
  )
  private void build_jvm_ProcessedJarsTask() {
    ProcessedJarsTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.JVMTask",
      provides = {
        "hydraulic.factory.tasks.cached.CachedBuildTask",
        "hydraulic.factory.tasks.BuildTaskWithResult<T>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.builds.Summarizable",
        "dev.hydraulic.progress.api.ProgressReport.Trackable",
        "hydraulic.factory.tasks.Gettable",
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "hydraulic.conveyor.config.views.AppConfig",
        "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
        "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
        "dev.hydraulic.types.machines.Machine",
        "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask"
      },
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>"
  )
  private void build_jvm_JVMTask() {
    JVMTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.DevJDKTask",
      provides = {
        "hydraulic.factory.tasks.cached.CachedBuildTask",
        "hydraulic.factory.tasks.BuildTaskWithResult<T>",
        "hydraulic.factory.tasks.BuildTask",
        "hydraulic.factory.builds.Summarizable",
        "hydraulic.factory.builds.Summarizable",
        "dev.hydraulic.progress.api.ProgressReport.Trackable",
        "hydraulic.factory.tasks.Gettable",
        "hydraulic.factory.tasks.cached.DiskCacheable<T>"
      },
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "hydraulic.conveyor.config.views.AppConfig",
        "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
        "dev.hydraulic.types.machines.Machine",
        "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
        "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
      },
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<T>"
  )
  private void build_jvm_DevJDKTask() {
    DevJDKTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper",
      dependsOn = {
        "hydraulic.conveyor.app.ConveyorBuildContext",
        "dev.hydraulic.types.machines.Machine",
        "hydraulic.conveyor.config.views.AppConfig",
        "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
        "hydraulic.conveyor.tasks.jvm.JVMTask",
        "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
        "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
      },
      autoProvides = "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper"
  )
  private void build_jvm_JVMAppTaskHelper() {
    JVMAppTaskHelper$DI.build(builder);
  }
}
