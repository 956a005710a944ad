package hydraulic.conveyor;

import hydraulic.conveyor.app.OsScope;
import hydraulic.conveyor.config.views.WindowsConfig;
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor;
import hydraulic.conveyor.tasks.win.AppUserModelIdTask;
import hydraulic.conveyor.tasks.win.AppUserModelIdTask$DI;
import hydraulic.conveyor.tasks.win.WindowsIconTask;
import hydraulic.conveyor.tasks.win.WindowsIconTask$DI;
import hydraulic.conveyor.tasks.win.WindowsMSIXStubTask;
import hydraulic.conveyor.tasks.win.WindowsMSIXStubTask$DI;
import hydraulic.conveyor.tasks.win.WindowsMetadataTask;
import hydraulic.conveyor.win.MSIXPackageIdentity;
import hydraulic.conveyor.win.MSIXPackageIdentity$DI;
import hydraulic.factory.tasks.cached.SummarizablePathTask;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/**
 * This is a generated module.
 */
@Generated("io.avaje.inject.generator")
@InjectModule(requires = {OsScope.class, WindowsConfig.class}, customScopeType = "hydraulic.conveyor.app.WindowsOsScope")
public final class WindowsOsModule implements io.avaje.inject.spi.Module.Custom {

  private Builder builder;
  private WindowsConfig windowsConfig;
  private final Class<?>[] requires = {OsScope.class, WindowsConfig.class};
  private final Class<?>[] autoProvides = {
    MetadataPropertiesFileContributor.class,
    MSIXPackageIdentity.class,
    SummarizablePathTask.class,
  };


  public WindowsOsModule(WindowsConfig windowsConfig) {
    this.windowsConfig = windowsConfig;
  }

  public Class<?>[] requires() {
    return requires;
  }

  public Class<?>[] autoProvides() {
    return autoProvides;
  }

  @Override
  public Class<?>[] classes() {
    return new Class<?>[] {
        AppUserModelIdTask.class,
        WindowsIconTask.class,
        WindowsMSIXStubTask.class,
        WindowsMetadataTask.class,
        MSIXPackageIdentity.class};
  }

  public void build(Builder builder) {
    builder.withBean(WindowsConfig.class, windowsConfig);
    this.builder = builder;

    build_win_WindowsIconTask();
    build_win_MSIXPackageIdentity();
    build_win_WindowsMetadataTask();
    build_win_AppUserModelIdTask();
    build_win_WindowsMSIXStubTask();
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.win.WindowsIconTask",
      provides = {
          "hydraulic.conveyor.tasks.AbstractIconConversionTask",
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
          "hydraulic.factory.tasks.cached.DiskCacheable<T>",
      },
      dependsOn = {
          "hydraulic.conveyor.app.ConveyorBuildContext",
          "hydraulic.conveyor.config.views.AppConfig",
          "hydraulic.conveyor.tasks.RenderedIconsTask",
      },
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_win_WindowsIconTask() {
    WindowsIconTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.win.MSIXPackageIdentity",
      dependsOn = {
          "hydraulic.conveyor.win.WindowsKeys",
          "hydraulic.conveyor.config.views.WindowsConfig",
      },
      autoProvides = "hydraulic.conveyor.win.MSIXPackageIdentity"
  )
  private void build_win_MSIXPackageIdentity() {
    MSIXPackageIdentity$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.win.WindowsMetadataTask",
      provides = {
          "hydraulic.factory.tasks.cached.CachedTreeTask",
          "hydraulic.factory.tasks.cached.CachedBuildTask",
          "hydraulic.conveyor.tasks.MetadataPropertiesFileContributor",
          "hydraulic.factory.tasks.BuildTask",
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
          "hydraulic.factory.tasks.cached.DiskCacheable<T>",
      },
      dependsOn = {
          "hydraulic.conveyor.app.ConveyorBuildContext",
          "hydraulic.conveyor.config.views.AppConfig",
          "hydraulic.conveyor.config.views.WindowsConfig",
          "hydraulic.conveyor.win.MSIXPackageIdentity",
          "hydraulic.conveyor.tasks.DownloadMetadataTask",
      },
      autoProvides = "hydraulic.conveyor.tasks.MetadataPropertiesFileContributor"
  )
  private void build_win_WindowsMetadataTask() {
    WindowsMetadataTask.DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.win.AppUserModelIdTask",
      provides = {
          "hydraulic.factory.tasks.BuildTaskWithResult<java.lang.String>",
          "hydraulic.factory.tasks.BuildTask",
          "hydraulic.factory.builds.Summarizable",
          "hydraulic.conveyor.tasks.CanRequireSigningKey",
          "hydraulic.factory.tasks.BuildTask",
      },
      dependsOn = "hydraulic.conveyor.win.MSIXPackageIdentity",
      autoProvides = "hydraulic.factory.tasks.BuildTaskWithResult<java.lang.String>"
  )
  private void build_win_AppUserModelIdTask() {
    AppUserModelIdTask$DI.build(builder);
  }

  @DependencyMeta(
      type = "hydraulic.conveyor.tasks.win.WindowsMSIXStubTask",
      provides = {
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
          "hydraulic.factory.tasks.cached.DiskCacheable<T>",
      },
      dependsOn = {
          "hydraulic.conveyor.app.ConveyorBuildContext",
          "hydraulic.conveyor.config.views.AppConfig",
          "hydraulic.conveyor.config.views.WindowsConfig",
          "hydraulic.conveyor.tasks.win.WindowsIconTask",
          "hydraulic.conveyor.win.WindowsSignerTask",
          "hydraulic.conveyor.win.WindowsKeys",
          "hydraulic.conveyor.tasks.win.WindowsMetadataTask",
          "hydraulic.conveyor.win.MSIXPackageIdentity",
      },
      autoProvides = "hydraulic.factory.tasks.cached.SummarizablePathTask"
  )
  private void build_win_WindowsMSIXStubTask() {
    WindowsMSIXStubTask$DI.build(builder);
  }

}
