package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.OperatingSystem;

import hydraulic.conveyor.app.BaseScope;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@InjectModule(
        requires = {
                BaseScope.class,
                OperatingSystem.class
        },
        customScopeType = "hydraulic.conveyor.app.OsScope"
)
@Generated("io.avaje.inject.generator")
public final class OsModule implements io.avaje.inject.spi.Module.Custom {
  private Builder builder;
  private OperatingSystem operatingSystem;
  private final Class<?>[] requires = {BaseScope.class, OperatingSystem.class};
  private final Class<?>[] autoProvides = {SummarizablePathTask.class};

  public OsModule(OperatingSystem operatingSystem) {
    this.operatingSystem = operatingSystem;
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
      RenderedIconsTask.class
    };
  }

  /**
   * Build the scoped injected beans that are only visible in the given scope.
   */
  public void build(Builder builder) {
    builder.withBean(OperatingSystem.class, operatingSystem);
    this.builder = builder;
    build_tasks_RenderedIconsTask();
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.RenderedIconsTask",
      provides = {
        "hydraulic.conveyor.tasks.AbstractRenderedIconsTask",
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
        "dev.hydraulic.types.machines.OperatingSystem",
        "hydraulic.conveyor.config.views.AppConfig"
      },
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_tasks_RenderedIconsTask() {
    RenderedIconsTask$DI.build(builder);
  }
}
